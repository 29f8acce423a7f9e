/*
 * Part of the stand-in of the cloud service (stubs/), not a real directory server: the LDAP
 * directory for runs, UnboundID's in-memory server seeded from stubs/data/directory.ldif.
 */
package com.talvalor.ldc.stubs;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryExtendedOperationHandler;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.SaltedMessageDigestInMemoryPasswordEncoder;
import com.unboundid.ldap.listener.UnsaltedMessageDigestInMemoryPasswordEncoder;
import com.unboundid.ldap.sdk.ExtendedRequest;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ReadOnlyEntry;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldap.sdk.unboundidds.extensions.PasswordPolicyStateExtendedRequest;
import com.unboundid.ldap.sdk.unboundidds.extensions.PasswordPolicyStateExtendedResult;
import com.unboundid.ldap.sdk.unboundidds.extensions.PasswordPolicyStateOperation;

import java.net.InetAddress;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Starts the in-memory directory on 127.0.0.1 with the base DN, bind DN and password of the
 * stand-in's configuration. Besides the server's own extended operations (password modify among
 * them) it answers the password policy state operation for the account-disabled state, which it
 * keeps on the entry in ds-pwp-account-disabled. Binds accept clear text and {SHA}/{SSHA} values.
 */
public final class StubDirectory {

    static final String ACCOUNT_DISABLED_ATTRIBUTE = "ds-pwp-account-disabled";

    private StubDirectory() {
    }

    public static InMemoryDirectoryServer start(int port, Path dataDir, JSONObject configuration) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(configuration.getString("base_dn"));
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
        config.addAdditionalBindCredentials(configuration.getString("bind_dn"), configuration.getString("password"));
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(),
                Schema.getSchema(dataDir.resolve("schema.ldif").toFile())));
        config.setPasswordEncoders(null, sha("{SHA}"), sha("{sha}"), ssha("{SSHA}"), ssha("{ssha}"));
        config.addExtendedOperationHandler(new AccountDisabledStateHandler());
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
        ds.importFromLDIF(true, dataDir.resolve("directory.ldif").toFile());
        ds.startListening();
        return ds;
    }

    private static UnsaltedMessageDigestInMemoryPasswordEncoder sha(String prefix) throws Exception {
        return new UnsaltedMessageDigestInMemoryPasswordEncoder(prefix,
                Base64PasswordEncoderOutputFormatter.getInstance(), MessageDigest.getInstance("SHA-1"));
    }

    private static SaltedMessageDigestInMemoryPasswordEncoder ssha(String prefix) throws Exception {
        return new SaltedMessageDigestInMemoryPasswordEncoder(prefix,
                Base64PasswordEncoderOutputFormatter.getInstance(), MessageDigest.getInstance("SHA-1"), 8, true, true);
    }

    /**
     * The password policy state extended operation, for its account-disabled operations only:
     * get, set and clear. The result carries the entry's state as the get operation's value.
     */
    static final class AccountDisabledStateHandler extends InMemoryExtendedOperationHandler {

        @Override
        public String getExtendedOperationHandlerName() {
            return "password policy state (account disabled)";
        }

        @Override
        public List<String> getSupportedExtendedRequestOIDs() {
            return Collections.singletonList(PasswordPolicyStateExtendedRequest.PASSWORD_POLICY_STATE_REQUEST_OID);
        }

        @Override
        public ExtendedResult processExtendedOperation(InMemoryRequestHandler handler, int messageID, ExtendedRequest request) {
            try {
                PasswordPolicyStateExtendedRequest r = new PasswordPolicyStateExtendedRequest(request);
                ReadOnlyEntry entry = handler.getEntry(r.getUserDN());
                if (entry == null) {
                    return new ExtendedResult(messageID, ResultCode.NO_SUCH_OBJECT, "no entry " + r.getUserDN(),
                            null, null, null, null, null);
                }
                boolean disabled = Boolean.TRUE.equals(entry.getAttributeValueAsBoolean(ACCOUNT_DISABLED_ATTRIBUTE));
                boolean changed = false;
                for (PasswordPolicyStateOperation op : r.getOperations()) {
                    if (op.getOperationType() == PasswordPolicyStateOperation.OP_TYPE_SET_ACCOUNT_DISABLED_STATE) {
                        disabled = op.getBooleanValue();
                        changed = true;
                    } else if (op.getOperationType() == PasswordPolicyStateOperation.OP_TYPE_CLEAR_ACCOUNT_DISABLED_STATE) {
                        disabled = false;
                        changed = true;
                    } else if (op.getOperationType() != PasswordPolicyStateOperation.OP_TYPE_GET_ACCOUNT_DISABLED_STATE) {
                        return new ExtendedResult(messageID, ResultCode.UNWILLING_TO_PERFORM,
                                "operation type " + op.getOperationType() + " is not kept by this directory",
                                null, null, null, null, null);
                    }
                }
                if (changed) {
                    Modification m = disabled
                            ? new Modification(ModificationType.REPLACE, ACCOUNT_DISABLED_ATTRIBUTE, "TRUE")
                            : new Modification(ModificationType.REPLACE, ACCOUNT_DISABLED_ATTRIBUTE);
                    handler.modifyEntry(entry.getDN(), Collections.singletonList(m));
                }
                // The result always holds one get-account-disabled operation, whatever operations
                // the request named, where a full server answers with the state for each requested
                // operation.
                PasswordPolicyStateOperation state = new PasswordPolicyStateOperation(
                        PasswordPolicyStateOperation.OP_TYPE_GET_ACCOUNT_DISABLED_STATE,
                        new ASN1OctetString[] {new ASN1OctetString(String.valueOf(disabled))});
                return new PasswordPolicyStateExtendedResult(messageID, ResultCode.SUCCESS, null, null, null,
                        entry.getDN(), new PasswordPolicyStateOperation[] {state}, null);
            } catch (LDAPException e) {
                return new ExtendedResult(messageID, e.getResultCode(), e.getDiagnosticMessage(), e.getMatchedDN(),
                        e.getReferralURLs(), null, null, null);
            }
        }
    }
}
