/*
 * Holds the settings for reaching an LDAP directory through a connection pool and for managing its
 * users: SSL, timeouts and pool sizes, search paging, object classes for creating and finding
 * users, search filters, admin bind credentials, password hashing and group settings. Each value
 * is read from a Properties object in a constructor, and no setter is present. One constructor
 * builds a full configuration from built-in defaults plus the given keys. The other layers a delta
 * of keys over an existing instance and inherits whatever the delta leaves missing or empty.
 * Getters hand the values to callers, and log() writes them at debug level with the bind password
 * hidden.
 */
package com.talvalor.ldc.config;

import com.talvalor.ldc.auth.LdapPasswordEncoding;
import com.talvalor.ldc.util.NumberUtils;
import com.talvalor.ldc.util.PropertiesUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnPremLdapConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnPremLdapConfiguration.class);
    
    
    /**
     * Pool name Configuration property name
     */
    public static final String POOL_NAME_PROPERTY_NAME = "ldap.pool.name";
    
    
    /**
     * Pool use an SSL connection Property name
     */
    public static final String POOL_USE_SSL_PROPERTY_NAME = "ldap.pool.ssl";
    
    
    /**
     * Pool connection timeout Property name
     */
    public static final String POOL_CONNECTION_TIMEOUT_PROPERTY_NAME = "ldap.pool.connectionTimeout";
    
        
    /**
     * Pool response timeout Property name
     */
    public static final String POOL_RESPONSE_TIMEOUT_PROPERTY_NAME = "ldap.pool.responseTimeout";
    
        
    /**
     * Pool initialConnections Property name
     */
    public static final String POOL_INITIAL_CONNECTIONS_PROPERTY_NAME = "ldap.pool.initialConnections";
    
        
    /**
     * Pool maxConnections Property name
     */
    public static final String POOL_MAX_CONNECTIONS_PROPERTY_NAME = "ldap.pool.maxConnections";
    
        
    /**
     * Pool verbose Property name
     */
    public static final String POOL_VERBOSE_PROPERTY_NAME = "ldap.pool.verbose";
    
    
    /**
     * Enable Deletion of users Property name
     */
    public static final String LDAP_USERS_DELETE_ENABLED_PROPERTY_NAME = "ldap.config.userDeleteEnabled";
    
    
    /**
     * ObjectClasses to be when create users (comma-separated). Property name
     */
    public static final String USER_CREATE_OBJECT_CLASSES_PROPERTY_NAME = "ldap.config.userCreateObjectClasses";
    
    /**
     * ObjectClasses to be when create users (comma-separated) default value
     */
    public static final String USER_CREATE_OBJECT_CLASSES_DEFAULT = "inetOrgPerson,organizationalPerson,person,top";
    
    
    /**
     * ObjectClasses to be found when search users (comma-separated). Property name
     */
    public static final String USER_SEARCH_OBJECT_CLASSES_PROPERTY_NAME = "ldap.config.userSearchObjectClasses";
    
    /**
     * ObjectClasses to be found when search users (comma-separated) default value
     */
    public static final String USER_SEARCH_OBJECT_CLASSES_DEFAULT = "inetOrgPerson,organizationalPerson,person";


    /**
     * Extra LDAP attributes to be synced
     */
    public static final String LDAP_EXTRA_ATTRIBUTES_PNAME = "ldc.ldap.extra.attributes";
    

    /**
     * Search Filter If you want to user only OUs that matches with the criteria.
     */
    public static final String LDAP_OUS_SCAN_SEARCH_FILTER_PROPERTY_NAME = "ldc.ldap.ous.scan.search.filter";

        
    /**
     * Pool connection timeout limits
     */
    public static final int POOL_CONNECTION_TIMEOUT_MIN = 1000;
    /**
     * Both constructors parse the configured value and pass it to NumberUtils.clamp with MIN and
     * MAX; DEFAULT is used only by the properties-only constructor, and only when the key is
     * missing.
     */
    public static final int POOL_CONNECTION_TIMEOUT_MAX = 30000;
    public static final int POOL_CONNECTION_TIMEOUT_DEFAULT = 10000;
    
        
    /**
     * Pool response timeout limits
     */
    public static final int POOL_RESPONSE_TIMEOUT_MIN = 1000;
    /**
     * Read as a long rather than an int, but handled the same way as the connection timeout:
     * parsed, then passed to clamp with MIN and MAX; DEFAULT applies only in the properties-only
     * constructor when the key is missing.
     */
    public static final int POOL_RESPONSE_TIMEOUT_MAX = 60000;
    public static final int POOL_RESPONSE_TIMEOUT_DEFAULT = 30000;
    
        
    /**
     * Pool connections limits
     */
    public static final int POOL_MIN_CONNECTIONS = 1;
    /**
     * POOL_MAX_CONNECTIONS is both the upper bound for ldap.pool.maxConnections and, in the
     * properties-only constructor, its default, so an unset key yields 50.
     */
    public static final int POOL_MAX_CONNECTIONS = 50;
    /**
     * Initial and maximum connections are bounded separately, and nothing in this class compares
     * one with the other.
     */
    public static final int POOL_INITIAL_CONNECTIONS_MIN = 2;
    public static final int POOL_INITIAL_CONNECTIONS_MAX = 50;
    public static final int POOL_INITIAL_CONNECTIONS_DEFAULT = 5;
    
    
    /**
     * User specific Properties
     * 
     */
    public static final String USER_SCAN_SEARCH_FILTER_PROPERTY_NAME = "ldc.ldap.user.scan.search.filter";

    /**
     * Stored as the raw string with no check against known encodings; the properties-only
     * constructor defaults it to the name of LdapPasswordEncoding.CLEARTEXT.
     */
    public static final String USER_PASSWORD_HASH_ALGORITHM_PROPERTY_NAME = "ldc.ldap.user.password.hash.algorithm";

    public static final String USER_PASSWORD_MODIFY_RFC3062_ENABLED_PROPERTY_NAME = "ldc.ldap.user.password.modify.rfc3062.enabled";

    public static final String SEARCH_PAGING_ENABLED_PROPERTY_NAME = "ldc.ldap.search.paging.enabled";

    /**
     * Parsed with Integer.parseInt, so a non-numeric value such as "big" throws
     * NumberFormatException out of either constructor and no instance is created.
     */
    public static final String SEARCH_PAGING_SIZE_PROPERTY_NAME = "ldc.ldap.search.paging.size";

    public static final String ADMIN_BIND_DN_PROPERTY_NAME = "ldc.ldap.admin.bind.dn";

    /**
     * The value is held as plain text in memory; log() prints asterisks in its place, and only
     * when it is set.
     */
    public static final String ADMIN_BIND_PASSWORD_PROPERTY_NAME = "ldc.ldap.admin.bind.password";

    /**
     * Passed to PropertiesUtils.matchAndRename with an empty replacement to build groupProperties.
     */
    public static final String PREFIX_GROUP = "ldc.ldap.group";



    /**
     * True once ldap.pool.ssl has had a non-empty value in this instance or in any configuration
     * it was derived from. This lets callers tell an explicit false from an unset key, since
     * useSSL is false in both cases.
     */
    private final boolean useSSLConfigured;
    
    private final boolean useSSL;
    
    private final boolean userDeleteEnabled;
    
    /**
     * Split on commas and trimmed. For example, "inetOrgPerson, person ,top" becomes
     * [inetOrgPerson, person, top]. The array itself is returned by the getter and shared by
     * reference with configurations derived from this one.
     */
    private final String[] userCreateObjectClasses;
    
    private final String[] userSearchObjectClasses;
    
    private final String userSearchFilter;

    private final String ldapExtraAttributes;
    private final String ousSearchFilter;

    private final boolean pagingEnabled;
    
    private final String userPasswordHashAlgorithm;
    
    private final boolean userPasswordModifyRfc3062Enabled;
    
    private final int pageSize;
    
    private final String adminBindDn;

    private final String adminBindPassword;
    
    /**
     * These pool fields are not final, but they are assigned only in the constructors.
     */
    private String poolName;
    
    private int connectionTimeout;
    
    private long responseTimeout;
    
    private int initialConnections;
    
    private int maxConnections;
    /**
     * Both constructors set this to true, and no other code in this class changes it.
     */
    private boolean completeOuTree;
    
    private final boolean verbose;
    
    private final Properties groupProperties; 
    
    

    
    //Constructor
    /**
     * OnPremLdapConfiguration constructor for use when existing Config exists<br/>
     * Creates a new OnPremLdapConfiguration Object using the existing OnPremLdapConfiguration Object plus a <b>delta</b> Properties object
     * @param existingConfig can not be null
     * @param properties can not be null
     * @throws ConfigurationException if existingConfig or properties is null
     */
    public OnPremLdapConfiguration(OnPremLdapConfiguration existingConfig, Properties properties) throws ConfigurationException {
        if ( existingConfig == null ) {
            throw new ConfigurationException("null existing OnPremLdapConfiguration");
        }
        if ( properties == null ) {
            throw new ConfigurationException("null configuration Properties");
        }
        
        // Each key below overrides the existing value only when present and non-empty; otherwise
        // it is inherited. One exception: the pool name takes any present value.
        String value = null;
        
        //ldap.pool.name
        value = properties.getProperty(POOL_NAME_PROPERTY_NAME);
        // Because any present value wins here, an empty ldap.pool.name in the delta replaces the
        // inherited name with an empty string.
        if ( value != null ) {
            poolName = value;
        } else {
            poolName = existingConfig.poolName;
        }

        // ldap.pool.ssl
        value = properties.getProperty(POOL_USE_SSL_PROPERTY_NAME);
        // Only the exact lowercase string true turns SSL on. "TRUE" or "yes" give useSSL false
        // while still marking it as configured.
        if ( StringUtils.isNotEmpty(value) ) {
            useSSLConfigured = true;
            useSSL = "true".equals(value);
        } else {
            useSSLConfigured = existingConfig.useSSLConfigured;
            useSSL = existingConfig.useSSL;
        }

        // ldap.config.userDeleteEnabled
        value = properties.getProperty(LDAP_USERS_DELETE_ENABLED_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            userDeleteEnabled = "true".equals(value);
        } else {
            userDeleteEnabled = existingConfig.userDeleteEnabled;
        }
        
        // ldap.config.userCreateObjectClasses
        value = properties.getProperty(USER_CREATE_OBJECT_CLASSES_PROPERTY_NAME);
        // A value given here replaces the whole inherited list instead of merging with it. "a,,b"
        // keeps an empty middle entry, while trailing empty entries such as the one in "a,b," are
        // dropped by String.split.
        if ( StringUtils.isNotEmpty(value) ) {
            userCreateObjectClasses = value.split(",");
            for (int i = 0; i < userCreateObjectClasses.length; i++) {
                userCreateObjectClasses[i] = userCreateObjectClasses[i].trim();
            }
        } else {
            // The inherited array is the same object as in existingConfig, not a copy.
            userCreateObjectClasses = existingConfig.userCreateObjectClasses;
        }

        // ldap.config.userSearchObjectClasses
        value = properties.getProperty(USER_SEARCH_OBJECT_CLASSES_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            userSearchObjectClasses = value.split(",");
            for (int i = 0; i < userSearchObjectClasses.length; i++) {
                userSearchObjectClasses[i] = userSearchObjectClasses[i].trim();
            }
        } else {
            userSearchObjectClasses = existingConfig.userSearchObjectClasses;
        }
        
        // ldc.ldap.search.paging.enabled
        value = properties.getProperty(SEARCH_PAGING_ENABLED_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            pagingEnabled = "true".equals(value);
        } else {
            pagingEnabled = existingConfig.pagingEnabled;
        }
        

        // ldc.ldap.search.paging.size
        value = properties.getProperty(SEARCH_PAGING_SIZE_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            // Integer.parseInt does not trim, so " 500" or "abc" throws NumberFormatException; it
            // is not caught, so this constructor fails.
            int tmpInt = Integer.parseInt(value);
            pageSize = NumberUtils.clamp(tmpInt, 1, 1000); // Minimal 1 and up to 1000.
        } else {
            pageSize = existingConfig.pageSize;
        }

        // ldap.pool.connectionTimeout
        value = properties.getProperty(POOL_CONNECTION_TIMEOUT_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            // Only a value supplied by the delta goes through clamp here. An inherited value has
            // already passed through clamp in whichever constructor first read it.
            connectionTimeout = Integer.parseInt(value);
            connectionTimeout = NumberUtils.clamp(connectionTimeout,
                    POOL_CONNECTION_TIMEOUT_MIN, POOL_CONNECTION_TIMEOUT_MAX);
        } else {
            connectionTimeout = existingConfig.connectionTimeout;
        }
        
        // ldap.pool.responseTimeout
        value = properties.getProperty(POOL_RESPONSE_TIMEOUT_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            responseTimeout = Long.parseLong(value);
            responseTimeout = NumberUtils.clamp(responseTimeout,
                    (long) POOL_RESPONSE_TIMEOUT_MIN, (long) POOL_RESPONSE_TIMEOUT_MAX);
        } else {
            responseTimeout = existingConfig.responseTimeout;
        }
        
        // ldap.pool.initialConnections
        value = properties.getProperty(POOL_INITIAL_CONNECTIONS_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            initialConnections = Integer.parseInt(value);
            initialConnections = NumberUtils.clamp(initialConnections,
                    POOL_INITIAL_CONNECTIONS_MIN, POOL_INITIAL_CONNECTIONS_MAX);
        } else {
            initialConnections = existingConfig.initialConnections;
        }
        
        // ldap.pool.maxConnections
        value = properties.getProperty(POOL_MAX_CONNECTIONS_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            maxConnections = Integer.parseInt(value);
            maxConnections = NumberUtils.clamp(maxConnections,
                    POOL_MIN_CONNECTIONS, POOL_MAX_CONNECTIONS);
        } else {
            maxConnections = existingConfig.maxConnections;
        }
        
        // ldap.pool.verbose
        value = properties.getProperty(POOL_VERBOSE_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
                    // Boolean.valueOf ignores case, unlike the "true".equals checks used for the
                    // other flags. So "TRUE" turns verbose on, but the same text leaves
                    // userDeleteEnabled false. Reading the key again with a default gives the same
                    // string as value, because the key is known to be present.
                    verbose = Boolean.valueOf(properties.getProperty("ldap.pool.verbose", "false"));
        } else {
            verbose = existingConfig.verbose;
        }


        // ldc.ldap.user.scan.search.filter
        value = properties.getProperty(USER_SCAN_SEARCH_FILTER_PROPERTY_NAME);
        // The filter is stored verbatim with no syntax check. Since an empty value means inherit,
        // a delta cannot clear a filter, bind value or algorithm that an earlier configuration
        // set; it can only replace it.
        if ( StringUtils.isNotEmpty(value) ) {
            userSearchFilter = value;
        } else {
            userSearchFilter = existingConfig.userSearchFilter;
        }


        // ldc.ldap.admin.bind.dn
        value = properties.getProperty(ADMIN_BIND_DN_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            adminBindDn = value;
        } else {
            adminBindDn = existingConfig.adminBindDn;
        }


        // ldc.ldap.admin.bind.password
        value = properties.getProperty(ADMIN_BIND_PASSWORD_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            adminBindPassword = value;
        } else {
            adminBindPassword = existingConfig.adminBindPassword;
        }


        // ldc.ldap.user.password.hash.algorithm
        value = properties.getProperty(USER_PASSWORD_HASH_ALGORITHM_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            userPasswordHashAlgorithm = value;
        } else {
            userPasswordHashAlgorithm = existingConfig.userPasswordHashAlgorithm;
        }


        // ldc.ldap.user.password.modify.rfc3062.enabled
        value = properties.getProperty(USER_PASSWORD_MODIFY_RFC3062_ENABLED_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            userPasswordModifyRfc3062Enabled = "true".equals(value);
        } else {
            userPasswordModifyRfc3062Enabled = existingConfig.userPasswordModifyRfc3062Enabled;
        }

        // The group keys are treated as one unit. If the delta yields any group properties, they
        // replace the inherited set entirely, so a key found only in the old set is dropped rather
        // than merged.
        Properties newGroupProperties = PropertiesUtils.matchAndRename(properties, PREFIX_GROUP, "");

        if (newGroupProperties.isEmpty()) {
            groupProperties = existingConfig.groupProperties;
        } else {

            groupProperties = newGroupProperties;
        }


        // ldc.ldap.extra.attributes
        value = properties.getProperty(LDAP_EXTRA_ATTRIBUTES_PNAME);
        if ( StringUtils.isNotEmpty(value) ) {
            ldapExtraAttributes = value;
        } else {
            ldapExtraAttributes = existingConfig.ldapExtraAttributes;
        }



        // ldc.ldap.ous.scan.search.filter
        value = properties.getProperty(LDAP_OUS_SCAN_SEARCH_FILTER_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            ousSearchFilter = value;
        } else {
            ousSearchFilter = existingConfig.ousSearchFilter;
        }

        // This is set unconditionally and is not inherited from existingConfig.
        this.completeOuTree = true;
    }

    
    /**
     * OnPremLdapConfiguration constructor for use when not other configuration exists<br/>
     * Creates a new OnPremLdapConfiguration Object with default values
     * @param properties can not be null
     * @throws ConfigurationException if properties is null
     */
    public OnPremLdapConfiguration(Properties properties) throws ConfigurationException {
        if ( properties == null ) {
            throw new ConfigurationException("null configuration Properties");
        }
        
        // The default applies only when the key is missing; a present empty value is kept as an
        // empty pool name.
        poolName = properties.getProperty(POOL_NAME_PROPERTY_NAME, "ldap-default-pool");

        String value = properties.getProperty(POOL_USE_SSL_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            useSSLConfigured = true;
            // With the key missing or empty, both SSL fields end up false, so useSSLConfigured
            // shows that no choice was made.
            useSSL = "true".equals(value); // Is false by default
        } else {
            useSSLConfigured = false;
            useSSL = false;
        }



        
        value = properties.getProperty(LDAP_USERS_DELETE_ENABLED_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            userDeleteEnabled = "true".equals(value); // Is false by default
        } else {
            userDeleteEnabled = false;
        }

        value = properties.getProperty(SEARCH_PAGING_ENABLED_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            // Any non-empty value other than the exact string true turns paging off.
            pagingEnabled = "true".equals(value); // Is true by default
        } else {
            pagingEnabled = true;
        }

        value = properties.getProperty(SEARCH_PAGING_SIZE_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            int tmpInt = Integer.parseInt(value);
            pageSize = NumberUtils.clamp(tmpInt, 1, 1000); // Minimal 1 and up to 1000.
        } else {
            // 250 is used when the key is missing or empty.
            pageSize = 250;
        }


        // Missing keys leave this, userSearchFilter, ldapExtraAttributes and both admin bind
        // values null. Their getters then return null, and log() prints empty text or skips the
        // line for some of them.
        ousSearchFilter = properties.getProperty(LDAP_OUS_SCAN_SEARCH_FILTER_PROPERTY_NAME);


        // getProperty applies the default only for a missing key. A present empty value splits
        // into a single empty entry, [""].
        value = properties.getProperty(USER_CREATE_OBJECT_CLASSES_PROPERTY_NAME, USER_CREATE_OBJECT_CLASSES_DEFAULT);
        userCreateObjectClasses = value.split(",");
        for (int i = 0; i < userCreateObjectClasses.length; i++) {
            userCreateObjectClasses[i] = userCreateObjectClasses[i].trim();
        }
        
        value = properties.getProperty(USER_SEARCH_OBJECT_CLASSES_PROPERTY_NAME, USER_SEARCH_OBJECT_CLASSES_DEFAULT);
        userSearchObjectClasses = value.split(",");
        for (int i = 0; i < userSearchObjectClasses.length; i++) {
            userSearchObjectClasses[i] = userSearchObjectClasses[i].trim();
        }
        
        // This constructor treats an empty string as a present value, unlike the delta
        // constructor, so an empty or non-numeric timeout throws NumberFormatException. With the
        // key unset, "10000" is parsed and then passed to clamp with 1000 and 30000.
        connectionTimeout = Integer.parseInt(properties.getProperty(POOL_CONNECTION_TIMEOUT_PROPERTY_NAME, Integer.toString(POOL_CONNECTION_TIMEOUT_DEFAULT)));
        connectionTimeout = NumberUtils.clamp(connectionTimeout,
                POOL_CONNECTION_TIMEOUT_MIN, POOL_CONNECTION_TIMEOUT_MAX);

        responseTimeout = Long.parseLong(properties.getProperty(POOL_RESPONSE_TIMEOUT_PROPERTY_NAME, Long.toString(POOL_RESPONSE_TIMEOUT_DEFAULT)));
        responseTimeout = NumberUtils.clamp(responseTimeout,
                (long) POOL_RESPONSE_TIMEOUT_MIN, (long) POOL_RESPONSE_TIMEOUT_MAX);

        initialConnections = Integer.parseInt(properties.getProperty(POOL_INITIAL_CONNECTIONS_PROPERTY_NAME, Integer.toString(POOL_INITIAL_CONNECTIONS_DEFAULT)));
        initialConnections = NumberUtils.clamp(initialConnections,
                POOL_INITIAL_CONNECTIONS_MIN, POOL_INITIAL_CONNECTIONS_MAX);

        maxConnections = Integer.parseInt(properties.getProperty(POOL_MAX_CONNECTIONS_PROPERTY_NAME, Integer.toString(POOL_MAX_CONNECTIONS)));
        maxConnections = NumberUtils.clamp(maxConnections,
                POOL_MIN_CONNECTIONS, POOL_MAX_CONNECTIONS);

        // Boolean.valueOf is case-insensitive, so "True" enables verbose; a missing key gives
        // false.
        verbose = Boolean.valueOf(properties.getProperty(POOL_VERBOSE_PROPERTY_NAME, "false"));

        userSearchFilter = properties.getProperty(USER_SCAN_SEARCH_FILTER_PROPERTY_NAME);


        ldapExtraAttributes = properties.getProperty(LDAP_EXTRA_ATTRIBUTES_PNAME);


        adminBindDn = properties.getProperty(ADMIN_BIND_DN_PROPERTY_NAME);
        adminBindPassword = properties.getProperty(ADMIN_BIND_PASSWORD_PROPERTY_NAME);

        userPasswordHashAlgorithm = properties.getProperty(USER_PASSWORD_HASH_ALGORITHM_PROPERTY_NAME, LdapPasswordEncoding.CLEARTEXT.getName());

        value = properties.getProperty(USER_PASSWORD_MODIFY_RFC3062_ENABLED_PROPERTY_NAME);
        if ( StringUtils.isNotEmpty(value) ) {
            userPasswordModifyRfc3062Enabled = "true".equals(value); // Is false by default
        } else {
            userPasswordModifyRfc3062Enabled = false;
        }

        // log() calls isEmpty on this result, so log() depends on it being non-null.
        groupProperties = PropertiesUtils.matchAndRename(properties, PREFIX_GROUP, "");

        completeOuTree = true;
    }

    
    
    public boolean isUserDeleteEnabled() {
        return userDeleteEnabled;
    }
    
    
    /**
     * Returns the internal array. Changing its elements changes this configuration and any derived
     * configuration that shares the array.
     */
    public String[] getUserCreateObjectClasses() {
        return userCreateObjectClasses;
    }
    

    /**
     * Return the objectClasses to be found when search users
     * @return a String[] with the objectClasses to discover Users
     */
    public String[] getUserSearchObjectClasses() {
        return userSearchObjectClasses;
    }


    // User's filter
    public String getUserSearchFilter() {
        return userSearchFilter;
    }

    public String getUserPasswordHashAlgorithm() {
        return userPasswordHashAlgorithm;
    }

    public boolean isUserPasswordModifyRfc3062Enabled() {
        return userPasswordModifyRfc3062Enabled;
    }

    public String getAdminBindDn() {
        return adminBindDn;
    }


    public String getAdminBindPassword() {
        return adminBindPassword;
    }

    /**
     * Read together with useSSL(): when this is false, useSSL() is false only because no value was
     * ever given.
     */
    public boolean useSSLConfigured() {
        return useSSLConfigured;
    }


    public boolean useSSL() {
        return useSSL;
    }


    public boolean isPagingEnabled() {
        return pagingEnabled;
    }


    public int getPageSize() {
        return pageSize;
    }


    public String getPoolName() {
        return poolName;
    }
    
    
    public int getConnectionTimeout() {
        return connectionTimeout;
    }
    
    
    public long getResponseTimeout() {
        return responseTimeout;
    }
    
    
    public int getInitialConnections() {
        return initialConnections;
    }
    
    
    public int getMaxConnections() {
        return maxConnections;
    }


    public boolean isVerbose() {
        return verbose;
    }



    /**
     * Returns the stored Properties object, which derived configurations that inherited it also
     * hold.
     */
    public Properties getGroupProperties () {
        return groupProperties;
    }


    public String getLdapExtraAttributes () {
        return ldapExtraAttributes;
    }

    /**
     * Return the filter to complete the ou search
     *
     * @return a String filter
     */
    public String getOusSearchFilter() {
        return ousSearchFilter;
    }

    public boolean isCompleteOuTree() {
        return completeOuTree;
    }

    /**
     * Print the OnPremLdapConfiguration content
     */
    public void log() {
        // Every line goes out at debug level. The strings are built by concatenation before each
        // call, even when debug output is turned off.
        LOGGER.debug("   OnPremLdapConfiguration");
        LOGGER.debug("   {");
        LOGGER.debug("       userDeleteEnabled=" + userDeleteEnabled);

        LOGGER.debug("       ousSearchFilter=" + String.join(",", ousSearchFilter));


        LOGGER.debug("       userCreateObjectClasses=" + String.join(",", userCreateObjectClasses));


        LOGGER.debug("       userSearchObjectClasses=" + String.join(",", userSearchObjectClasses));


        LOGGER.debug("       userSearchFilter=" + (userSearchFilter != null ? userSearchFilter : ""));

        LOGGER.debug("       ldapExtraAttributes=" + (ldapExtraAttributes != null ? ldapExtraAttributes : ""));

        LOGGER.debug("       userPasswordHashAlgorithm=" + userPasswordHashAlgorithm);

        LOGGER.debug("       userPasswordModifyRfc3062Enabled=" + userPasswordModifyRfc3062Enabled);

        LOGGER.debug("       searchPagingEnabled=" + pagingEnabled);

        LOGGER.debug("       searchPagingSize=" + pageSize);

        // Null admin values are skipped instead of being printed as "null".
        if (adminBindDn != null) {
            LOGGER.debug("       adminBindDn=" + adminBindDn);
        }

        if (adminBindPassword != null) {
            // The log records only that a password is set, never its value.
            LOGGER.debug("       adminBindPassword=********");
        }

        LOGGER.debug("       poolConfig");
        LOGGER.debug("       {");
        LOGGER.debug("          poolName=" + poolName);
        LOGGER.debug("          useSSLConfigured=" + useSSLConfigured);
        LOGGER.debug("          useSSL=" + useSSL);
        LOGGER.debug("          connectionTimeout=" + connectionTimeout);
        LOGGER.debug("          responseTimeout=" + responseTimeout);
        LOGGER.debug("          initialConnections=" + initialConnections);
        LOGGER.debug("          maxConnections=" + maxConnections);
        LOGGER.debug("          verbose=" + verbose);
        LOGGER.debug("       }");

        LOGGER.debug("       groupProperties");
        LOGGER.debug("       {");
        if (!groupProperties.isEmpty()) {
            // Properties.list writes to a PrintStream, so its output is collected in memory and
            // logged as one multi-line message. list adds a header line and shortens values longer
            // than 40 characters.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            groupProperties.list(ps);

            LOGGER.debug("       " + baos.toString());
        }
        LOGGER.debug("       }");
        LOGGER.debug("   }");
    }

}
