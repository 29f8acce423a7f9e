/*
 * Works on users and caches built in memory, with no server. The MD5 digest must stay the same
 * when only the cloud id is added, and must change when mail or another attribute changes. Cached
 * users are split by lists of included and excluded OUs.
 */
package com.talvalor.ldc.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.talvalor.ldc.model.SyncUser;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.util.UserUtils;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** The rules a sync pass rests on: the digest it compares and the OUs it selects. */
class SyncRulesTest {

    static String digest(User u) {
        return UserUtils.computeMD5Digest(u, false, null);
    }

    @Test
    void digestOfTheCreatedUserMatchesTheEntryUntilAFieldChanges() {
        User.Builder b = new User.Builder().setField(User.StaticField.MAIL, "ann@example.com")
                .setField(User.StaticField.DN, "uid=ann,ou=Sales,dc=example,dc=com").setField("title", "Seller")
                .setField("l", "Oslo");
        User entry = b.build();
        // AddUserSyncWorker keeps the digest of the user it sent, with the cloud's id added.
        User created = new User.Builder(entry).setField(User.StaticField.ONELOGIN_ID, "100").build();
        assertEquals(digest(entry), digest(created));
        // b still holds the original fields, so only mail differs from entry.
        assertNotEquals(digest(entry), digest(b.setField(User.StaticField.MAIL, "ann@new.example.com").build()));
        assertNotEquals(digest(entry), digest(new User.Builder(entry).setField("title", "Boss").build()));
    }

    @Test
    void usersOutsideTheOusOrInAnExcludedOuAreUnselected() {
        Map<String, SyncUser> cache = new HashMap<>();
        // b sits under OU=SALES in capitals and is still selected, so OU matching ignores case. d
        // is under Eng but inside the excluded Interns OU.
        for (String dn : new String[] {"uid=a,ou=Sales,dc=x", "uid=b,ou=West,OU=SALES,dc=x", "uid=c,ou=Other,dc=x",
                "uid=d,ou=Interns,ou=Eng,dc=x", "uid=e,ou=Eng,dc=x"}) {
            // The DN is also used as the external id, so the unselected result can be compared as
            // DNs.
            cache.put(dn, new SyncUser(dn, dn, 1, "d"));
        }
        List<String> unselected = UserUtils.getUnselectedUsersList(cache, Arrays.asList("ou=Sales,dc=x", "ou=Eng,dc=x"),
                Arrays.asList("ou=Interns,ou=Eng,dc=x")).stream().map(SyncUser::getExternalId).sorted()
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("uid=c,ou=Other,dc=x", "uid=d,ou=Interns,ou=Eng,dc=x"), unselected);
    }
}
