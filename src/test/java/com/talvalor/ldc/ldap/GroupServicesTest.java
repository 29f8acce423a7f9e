/*
 * Runs UnboundIdLdapClient against an in-memory UnboundID directory on a loopback port and checks
 * which group DNs each ldc.ldap.group.* setting puts into ann's memberOf field. It also checks
 * that deleting a user removes it from static groups. The directory is built once for the class
 * and shared by every test. Ann has her own memberOf value and belongs to a groupOfNames, a
 * groupOfUniqueNames, a posixGroup and a groupOfURLs; another group does not include her.
 */
package com.talvalor.ldc.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.ldc.config.LdapConfiguration;
import com.talvalor.ldc.config.OnPremLdapConfiguration;
import com.talvalor.ldc.model.User;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import java.net.InetAddress;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each group service as UnboundIdLdapClient builds it from the ldc.ldap.group.* settings. */
class GroupServicesTest {

    static final String BASE = "dc=example,dc=com";
    static final String ANN = "uid=ann,ou=Sales," + BASE;
    /**
     * A suffix, not a DN: "cn=names" + G gives cn=names,ou=Groups,dc=example,dc=com.
     */
    static final String G = ",ou=Groups," + BASE;
    static InMemoryDirectoryServer ds;

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig(BASE);
        // A null schema turns off schema checking, so memberOf can be set on an inetOrgPerson
        // entry.
        c.setSchema(null);
        c.addAdditionalBindCredentials("cn=admin", "secret");
        // Port 0 lets the system choose a free port; ldap() reads it back with getListenPort.
        c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ds = new InMemoryDirectoryServer(c);
        ds.add("dn: " + BASE, "objectClass: domain", "dc: example");
        ds.add("dn: ou=Sales," + BASE, "objectClass: organizationalUnit", "ou: Sales");
        ds.add("dn: ou=Groups," + BASE, "objectClass: organizationalUnit", "ou: Groups");
        // The cn=direct group has no entry, so it can only appear in a result through ann's own
        // attribute.
        ds.add("dn: " + ANN, "objectClass: inetOrgPerson", "uid: ann", "sn: Ames", "cn: Ann Ames",
                "memberOf: cn=direct" + G);
        ds.add("dn: cn=names" + G, "objectClass: groupOfNames", "cn: names", "member: " + ANN);
        ds.add("dn: cn=unique" + G, "objectClass: groupOfUniqueNames", "cn: unique", "uniqueMember: " + ANN);
        // Ann is not a member here, so cn=other must never show up in her result.
        ds.add("dn: cn=other" + G, "objectClass: groupOfNames", "cn: other", "member: uid=bob," + BASE);
        // posixGroup lists members by uid, not by DN.
        ds.add("dn: cn=posix" + G, "objectClass: posixGroup", "cn: posix", "memberUid: ann");
        ds.add("dn: cn=sales" + G, "objectClass: groupOfURLs", "cn: sales",
                "memberURL: ldap:///ou=Sales," + BASE + "??sub?(objectClass=inetOrgPerson)");
        ds.startListening();
    }

    @AfterAll
    static void stopDirectory() {
        ds.shutDown(true);
    }

    static LdapConfiguration ldap() throws Exception {
        return new LdapConfiguration.Builder().setLdapServerHosts(new String[] {"127.0.0.1"})
                .setLdapServerPorts(new Integer[] {ds.getListenPort()}).setBindDn("cn=admin").setPassword("secret")
                .setBaseDn(BASE).setUuidAttribute("entryUUID").build();
    }

    /** The member_of value the client gives the user, with the given group settings. */
    static String memberOf(String... settings) throws Exception {
        Properties p = new Properties();
        // Arguments are key/value pairs without the ldc.ldap.group. prefix. For example,
        // ("search.type", "static") sets ldc.ldap.group.search.type=static. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            p.setProperty("ldc.ldap.group." + settings[i], settings[i + 1]);
        }
        UnboundIdLdapClient client = new UnboundIdLdapClient(
                new UnboundIdLdapClientConfig(new OnPremLdapConfiguration(p), ldap(), false));
        client.start();
        try {
            client.reloadGroupCache(new CancelFlag());
            // Only sn and memberOf are requested. Several groups come back as DNs joined by ";",
            // as the expected strings below show.
            return client.getUser(ANN, new String[] {"sn", "memberOf"}).get(User.StaticField.MEMBEROF);
        } finally {
            client.stop();
        }
    }

    @Test
    void noOpByDefaultAndOpenLdapKeepTheEntrysMemberOf() throws Exception {
        // With no settings, and with the OpenLDAP memberof service, only the entry's own cn=direct
        // is reported.
        assertEquals("cn=direct" + G, memberOf());
        assertEquals("cn=direct" + G, memberOf("search.type", "memberof",
                "service.memberof.factory.class", OpenLdapMemberOfGroupServiceFactory.class.getName()));
    }

    @Test
    void staticFindsGroupOfNamesGroupOfUniqueNamesAndPosixGroup() throws Exception {
        // The static service adds each group listing ann in member, uniqueMember or memberUid;
        // cn=other and the groupOfURLs group stay out.
        String expected = "cn=direct" + G + ";cn=names" + G + ";cn=posix" + G + ";cn=unique" + G;
        String factory = StaticGroupServiceFactory.class.getName();
        assertEquals(expected, memberOf("search.type", "static", "service.static.factory.class", factory));
        assertEquals(expected, memberOf("search.type", "static", "service.static.factory.class", factory,
                "service.static.config.cache-enabled", "true"));
        // Restricting the classes to groupOfNames drops cn=posix and cn=unique.
        assertEquals("cn=direct" + G + ";cn=names" + G, memberOf("search.type", "static",
                "service.static.factory.class", factory, "service.static.config.classes", "groupOfNames"));
    }

    @Test
    void deleteAfterARestartTakesTheUserOutOfItsStaticGroups() throws Exception {
        String dan = "uid=dan,ou=Sales," + BASE;
        ds.add("dn: " + dan, "objectClass: inetOrgPerson", "uid: dan", "sn: Dale", "cn: Dan Dale");
        // Dan is added by DN to cn=names and by uid to cn=posix, so both membership forms must be
        // removed.
        ds.modify("dn: cn=names" + G, "changetype: modify", "add: member", "member: " + dan);
        ds.modify("dn: cn=posix" + G, "changetype: modify", "add: memberUid", "memberUid: dan");
        Properties p = new Properties();
        p.setProperty("ldc.ldap.group.search.type", "static");
        p.setProperty("ldc.ldap.group.service.static.factory.class", StaticGroupServiceFactory.class.getName());
        UnboundIdLdapClient client = new UnboundIdLdapClient(new UnboundIdLdapClientConfig(new OnPremLdapConfiguration(p), ldap(), false));
        // Start, stop and start again, so the delete runs on a restarted client.
        client.start();
        client.stop();
        client.start();
        try {
            assertTrue(client.deleteUser(dan));
        } finally {
            client.stop();
        }
        assertFalse(ds.getEntry("cn=names" + G).hasAttributeValue("member", dan));
        assertFalse(ds.getEntry("cn=posix" + G).hasAttributeValue("memberUid", "dan"));
    }

    @Test
    void dynamicMatchesTheMemberUrl() throws Exception {
        String factory = DynamicGroupServiceFactory.class.getName();
        // The dynamic service adds cn=sales because ann matches its memberURL; the static groups
        // are not included.
        String expected = "cn=direct" + G + ";cn=sales" + G;
        assertEquals(expected, memberOf("search.type", "dynamic", "service.dynamic.factory.class", factory));
        assertEquals(expected, memberOf("search.type", "dynamic", "service.dynamic.factory.class", factory,
                "service.dynamic.config.cache-enabled", "true"));
    }
}
