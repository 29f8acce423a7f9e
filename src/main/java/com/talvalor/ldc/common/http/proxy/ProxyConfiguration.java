/*
 * Holds the proxy host, port, auth type and credentials, set once in the constructor and read by
 * HttpUtils.getSimpleProxyHttpClient. The constants are names for the ldc.proxy.* settings; this
 * class only exposes them. log() writes the settings at debug level and masks any password.
 */
package com.talvalor.ldc.common.http.proxy;

import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyConfiguration.class);

    public static final String PROXY_ENABLED = "ldc.proxy.enabled";

    public static final String PROXY_HOST = "ldc.proxy.host";
    public static final String PROXY_PORT = "ldc.proxy.port";

    public static final String PROXY_AUTH_TYPE = "ldc.proxy.auth.type";

    public static final String PROXY_AUTH_BASIC_USER = "ldc.proxy.auth.basic.username";
    public static final String PROXY_AUTH_BASIC_PASS = "ldc.proxy.auth.basic.password";
    /**
     * The NTLM keys add domain and workstation to user and password, matching the four values in
     * StdProxyCredentials NTLM credentials.
     */
    public static final String PROXY_AUTH_NTLM_USER = "ldc.proxy.auth.ntlm.username";
    public static final String PROXY_AUTH_NTLM_PASS = "ldc.proxy.auth.ntlm.password";
    public static final String PROXY_AUTH_NTLM_DOMAIN = "ldc.proxy.auth.ntlm.domain";
    public static final String PROXY_AUTH_NTLM_WORKSTATION = "ldc.proxy.auth.ntlm.workstation";

    private final String proxyHost;
    private final int proxyPort;
    private final ProxyAuthType proxyAuthType;
    private final ProxyCredentials proxyCredentials;

    /**
     * @param proxyHost String
     * @param proxyPort int
     * @param proxyAuthType ProxyAuthType
     * @param proxyCredentials ProxyCredentials
     *
     * @throws ConfigurationException
     */
    public ProxyConfiguration(String proxyHost,
                              int proxyPort,
                              ProxyAuthType proxyAuthType,
                              ProxyCredentials proxyCredentials)
                        throws ConfigurationException {
        // Stores the arguments as given; the credentials are expected to match proxyAuthType.
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyAuthType = proxyAuthType;
        this.proxyCredentials = proxyCredentials;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * Only NONE is tested, so BASIC, NTLM and a null type all count as needing authentication.
     */
    public boolean isProxyAuthenticationRequired() {
        if (ProxyAuthType.NONE.equals(proxyAuthType)) {
            return false;
        }
        return true;
    }

    public ProxyCredentials getProxyCredentials() {
        return proxyCredentials;
    }

    public void log() {
         LOGGER.debug("   ProxyConfiguration");
         LOGGER.debug("   {");
         LOGGER.debug("      proxyHost=" + proxyHost);
         LOGGER.debug("      proxyPort=" + proxyPort);
         // auth.type none (or unset) has no credentials to log
         if (proxyCredentials != null) {
         LOGGER.debug("      ProxyCredentials");
         LOGGER.debug("      {");
         // name() gives the constant name, such as BASIC, not the lowercase name held inside
         // ProxyAuthType.
         LOGGER.debug("         proxyAuthenticationType=" + proxyCredentials.getType().name());
         LOGGER.debug("         proxyUser=" + proxyCredentials.getCredential(ProxyCredentialsKeys.USERNAME.key()));
         // A non-empty password is shown as six stars whatever its length; an empty or absent one
         // is shown as blank.
         LOGGER.debug("         proxyPassword=" + (StringUtils.isEmpty(proxyCredentials.getCredential(ProxyCredentialsKeys.PASSWORD.key())) ? "" : "******"));
         LOGGER.debug("         proxyDomain=" + proxyCredentials.getCredential(ProxyCredentialsKeys.DOMAIN.key()));
         LOGGER.debug("      }");
         }
         LOGGER.debug("   }");
     }
}
