/*
 * Starts the LDAP connector from the command line. It first handles the help and version flags,
 * then checks the Java runtime and the cryptography policy, and then builds an OnPremConfiguration
 * from the parsed command line and the services configuration loaded from it. That configuration
 * is put together in three parts, API, LDAP and sync, each read from the same
 * OnPremServicesConfiguration and validated, and any bad required value raises
 * ConfigurationException. The API part also reads a properties file, either chosen from the
 * environment and location or given as an external file, and may set JVM-wide proxy system
 * properties. The finished configuration drives a StdLdapConnector on its own thread, and the
 * process exit status shows whether startup failed.
 */
package com.talvalor.ldc.console;

import com.talvalor.ldc.auth.LdapPasswordEncoding;
import com.talvalor.ldc.common.http.proxy.ProxyAuthType;
import com.talvalor.ldc.common.http.proxy.ProxyConfiguration;
import com.talvalor.ldc.common.http.proxy.ProxyCredentials;
import com.talvalor.ldc.common.http.proxy.ProxyCredentialsKeys;
import com.talvalor.ldc.common.http.proxy.StdProxyCredentials;
import com.talvalor.ldc.common.version.JavaVersion;
import com.talvalor.ldc.common.version.Version;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.OnPremApiConfiguration;
import com.talvalor.ldc.config.OnPremConfiguration;
import com.talvalor.ldc.config.OnPremLdapConfiguration;
import com.talvalor.ldc.config.OnPremServicesConfiguration;
import com.talvalor.ldc.config.OnPremSyncConfiguration;
import com.talvalor.ldc.config.concurrent.ThreadConfig;
import com.talvalor.ldc.connector.LdapConnector;
import com.talvalor.ldc.connector.LdapConnectorVersion;
import com.talvalor.ldc.connector.StdLdapConnector;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.util.JvmUtil;
import com.talvalor.ldc.util.SecurityUtils;
import com.talvalor.ldc.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDC command line console
 */
public class Main {

    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    // Formats
    private static final String STARTING_MSG_PATTERN = "Starting: %s: %s: %s";
    /**
     * The %d is filled with the current calendar year in main, so the range always ends at the
     * year the process starts.
     */
    private static final String COPYRIGHT_MSG_PATTERN = "Copyright 2010-%d, Example Vendor Ltd., All Rights Reserved";
    private static final String VM_ARGUMENTS_MSG_PATTERN = "VM invocation arguments: %s";

    
    /**
     * Default and clamp bounds for the sync interval: a configured value below 15 is raised to 15,
     * and one above 24*60*60 = 86400 is lowered to 86400.
     */
    private static final int DEFAULT_SYNC_INTERVAL = 30;
    private static final int MIN_SYNC_INTERVAL = 15;
    private static final int MAX_SYNC_INTERVAL = 24 * 60 * 60;

    /**
     * Default and clamp bounds for the sync thread count, applied the same way as the interval, so
     * 0 becomes 1 and 50 becomes 20.
     */
    private static final int DEFAULT_SYNC_THREADS = 5;
    private static final int MIN_SYNC_THREADS = 1;
    private static final int MAX_SYNC_THREADS = 20;

    /**
     * Location used when ldc.api.location is unset. It becomes part of the bundled production and
     * preprod file names, for example ldc-location-prod-US.conf.
     */
    private static final String DEFAULT_LOCATION = "US";
    private static final String PRODUCTION_CONFIG_ENV = "production";

    /**
     * The accepted values of ldc.api.env are production, dev and preprod, matched ignoring case,
     * plus any value whose lower-case form starts with shadow, such as shadow2.
     */
    private static final String DEVELOPMENT_CONFIG_ENV = "dev";
    private static final String SHADOW_CONFIG_ENV = "shadow";
    private static final String DEFAULT_CONFIG_ENV = PRODUCTION_CONFIG_ENV;
    private static final String PREPROD_CONFIG_ENV = "preprod";

    /**
     * Compared against the java.version system property through JavaVersion; a lower runtime stops
     * the process.
     */
    private static final String MINIMUM_JAVA_VERSION = "1.8";
    
    
    /**
     * Keys looked up in the services configuration. API_ACTIVATE_USER_ENABLED is also read from
     * the selected API properties file.
     */
    private static final String API_ENV_PNAME = "ldc.api.env";
    private static final String API_LOCATION_PNAME = "ldc.api.location";
    private static final String API_LOCATION_EXTERNAL_FILE_PNAME = "ldc.api.location.file";
    private static final String API_ACTIVATE_USER_ENABLED = "ldc.api.activate.user.enabled";
    
    private static final String SYNC_INTERVAL_PNAME = "ldc.sync.interval";
    private static final String SYNC_THREADS_PNAME = "ldc.sync.threads";
    private static final String SYNC_FORCE_UPDATE_PNAME = "ldc.sync.force.update.enabled";
    private static final String LDAP_SSL_ENABLED_PNAME = "ldc.ldap.ssl";
    private static final String LDAP_DELETE_ENABLED_PNAME = "ldc.ldap.delete";
    /**
     * When these two keys are unset, LDAP loading falls back to fixed object class lists for
     * creating and searching users.
     */
    private static final String LDAP_USER_CREATE_OBJECT_CLASSES_PNAME = "ldc.ldap.uc";
    private static final String LDAP_USER_SEARCH_OBJECT_CLASSES_PNAME = "ldc.ldap.us";
    private static final String LDAP_SEARCH_PAGING_ENABLED_PNAME = "ldc.ldap.search.paging.enabled";
    private static final String LDAP_SEARCH_PAGING_SIZE_PNAME = "ldc.ldap.search.paging.size";
    
    /**
    * ldcConnector's main method
    * @param arg Array of command line arguments
    */
    public static void main(String[] arg) {
        // Stays 0 unless a configuration error or another exception is caught below. It then
        // becomes 1 and is passed to System.exit.
        int exitStatus = 0;
        // Help and version flags are handled first, so they work even on a runtime that would fail
        // the Java or JCE checks that follow.
        checkForHandleAndExitOptions(arg);
        requireJavaVersion();
        requireJCE();
        ThreadConfig.configure();

        LdapConnector ldc = null;

        // Connector version
        Version v = LdapConnectorVersion.getInstance();
        
        // The singleton connector version supplies the name, version string and build date, which
        // are joined into one log line.
        String startingMessage = String.format(STARTING_MSG_PATTERN, v.getName(), v.getVersion(), v.getBuildDate());
        String copyrightMessage = String.format(COPYRIGHT_MSG_PATTERN, GregorianCalendar.getInstance().get(Calendar.YEAR));
        String arguments = String.format(VM_ARGUMENTS_MSG_PATTERN, JvmUtil.getVMArguments());

        // Print program's details
        LOGGER.info(startingMessage);
        LOGGER.info(copyrightMessage);
        LOGGER.info(JvmUtil.getMaxMemoryFootprintMessage());
        LOGGER.info(arguments);

        try {

            // Program logic
            OnPremConfiguration onPremConfig = loadOnPremConfiguration(arg);

            // The verbose flag comes from ldc.debug.verbose, and the whole configuration is logged
            // only when it is set.
            if(onPremConfig.getVerbose()) {
                onPremConfig.log();
            }

            ldc = new StdLdapConnector(onPremConfig);

            // The connector runs as a Runnable on a thread named ldc-main. The main thread blocks
            // in join until that run method returns.
            Thread connectorThread = new Thread(ldc, "ldc-main");
            connectorThread.start();
            try {
                connectorThread.join();
            }
            catch (InterruptedException e) {
                // If the wait is interrupted, the trace is printed and execution falls through to
                // destroy without waiting any longer.
                e.printStackTrace();
            }
            // Reached only after the connector thread has finished or the join was interrupted, so
            // cleanup happens after the run loop ends.
            ldc.destroy();
        }
        catch (ConfigurationException e) {
            // Configuration problems print the usage text before the stack trace, so the operator
            // sees the accepted options. The error is also recorded in the shared health report.
            Help.printHelp();
            e.printStackTrace();

            LOGGER.error("Configuration error: ", e);
            HealthReport.getInstance().getConnectorHealth().reportError("Configuration error: " + e.getMessage());

            // Bye
            exitStatus = 1;
        }
        catch (Exception e) {
            // Any other exception, whether from loading or from building the connector, is logged
            // and reported the same way and also yields exit status 1.
            LOGGER.error("Unexpected runtime exception, exiting: ", e);
            HealthReport.getInstance().getConnectorHealth().reportError("Unexpected runtime exception, exiting: " + e.getMessage());
            exitStatus = 1;
        }

        // Exit is forced here, so the process ends with the chosen status even if other non-daemon
        // threads are still alive.
        System.exit(exitStatus);
    }


    /**
     * Check the supplied args to see if there is a request for help or version information.
     * If help or version info is requested, print the help or version and exit the jvm.
     * @param arg command line args
     */
    private static void checkForHandleAndExitOptions(String[] arg) {

        // Check if help is required
        if (StringUtils.containsString(arg, "-h", true) || StringUtils.containsString(arg, "--help", true)) {
            // Help is checked before version, so an argument list holding both -h and -v prints
            // only the help text. Either flag exits with status 0 before any other startup work.
            Help.printHelp();
            System.exit(0);
        }

        // Check if version is required
        if (StringUtils.containsString(arg, "-v", true) || StringUtils.containsString(arg, "--version", true)) {
            printVersion();
            System.exit(0);
        }
    }


    private static void requireJCE() {
        // SecurityUtils decides whether the unlimited strength policy is present. Without it the
        // error is logged and the JVM exits with status -1 before any configuration is read.
        if(!SecurityUtils.isJCEInstalled()) {
            LOGGER.error("FATAL: Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files is not installed \n" +
                         "Download from http://www.oracle.com/technetwork/java/javase/downloads/index.html");
            System.exit(-1);
        }
    }
    
    private static void requireJavaVersion() {
        String javaVersion = System.getProperty("java.version");
        JavaVersion currentVersion = new JavaVersion(javaVersion);
        JavaVersion minimumVersion = new JavaVersion(MINIMUM_JAVA_VERSION);
        
        // A compareTo result above zero means the minimum is newer than the running version, for
        // example minimum 1.8 against a 1.7 runtime. An equal or newer runtime passes.
        if(minimumVersion.compareTo(currentVersion) > 0) {
            LOGGER.error("FATAL: Java Runtime Environment " + currentVersion.get() + " is not supported \n" +
                        "Minimum version required is " + minimumVersion.get());
            System.exit(-1);
        }
    }

    /**
     * Load all supported configuration properties from on the prem services configuration
     * and create configuration object.
     *
     * @param arg Command line arguments
     * @return OnPremConfiguration for configuring the Connector
     * @throws ConfigurationException
     */
    private static OnPremConfiguration loadOnPremConfiguration(String[] arg) throws ConfigurationException  {

        OnPremConfiguration onPremConfig = null;
        boolean verbose = false;

        // Connector version
        Version version = LdapConnectorVersion.getInstance();
        // Builds a dotted numeric version from the singleton, so major 3, minor 2 and patch 1 give
        // 3.2.1. This string is handed to OnPremConfiguration.
        String ldcVersion = String.format("%d.%d.%d", version.getMajorVersion(), version.getMinorVersion(), version.getPatchNumber());


        // parse command line
        CommandLine cmdLine = null;
        try {
            // Parse failures are wrapped as ConfigurationException, so main prints the help text
            // for them too.
            cmdLine = CommandLineUtils.parseCommandLine(arg);
        }
        catch (ParseException e) {
            throw new ConfigurationException("Invalid command cmdLine.options", e);
        }

        // Load the on-prem services configuration
        OnPremServicesConfiguration servicesConfig =  ConsoleUtils.loadOnPremServicesConfiguration(cmdLine);

        // Only a value equal to true, ignoring case, turns verbose on; a missing key falls back to
        // false.
        verbose = "true".equalsIgnoreCase(servicesConfig.getProperty("ldc.debug.verbose", "false"));

        // Api configuration
        OnPremApiConfiguration apiConfig = loadOnPremApiConfiguration(servicesConfig);

        // LDAP configuration
        OnPremLdapConfiguration ldapConfig = loadOnPremLdapConfiguration(servicesConfig);

        // Sync specific configuration
        OnPremSyncConfiguration syncConfig = loadOnPremSyncConfiguration(servicesConfig);

        // Now create the OnPrem Configuration for the connector
        onPremConfig = new OnPremConfiguration(ldcVersion, verbose, apiConfig, ldapConfig, syncConfig, servicesConfig);
        return onPremConfig;
    }


    /**
     * Load all supported Api configuration properties from on the prem services configuration
     * and validate it. Then an OnPremApiConfiguration is created and returned
     *
     * @param servicesConfig service configuration (from cmdLine and config file)
     * @return OnPremApiConfiguration based on supplied OnPremConfiguration
     * @throws ConfigurationException
     */
    private static OnPremApiConfiguration loadOnPremApiConfiguration(OnPremServicesConfiguration servicesConfig) throws ConfigurationException {

        // Api Configuration details
        String token = null;

        // Defaults used when the environment and location keys are absent. The mux and proxy ports
        // start with initial values that are replaced once validated values are read.
        String configLocation = DEFAULT_LOCATION;
        String configEnv = DEFAULT_CONFIG_ENV;
        boolean externalConfigFile = false;
        String apiBaseUrl = null;

        String muxEndpoint = null;
        int muxPort = 443;
        // Starts as true. The API properties file can change it first, and then the services
        // configuration can change it again and has the last word.
        boolean sendActivatedUser = true;

        // proxy
        boolean proxyEnabled = false;
        String proxyHost = null;
        int proxyPort = 8080;
        ProxyAuthType authType = ProxyAuthType.NONE;
        ProxyCredentials proxyCredentials = null;

        // API access token
        token = servicesConfig.getProperty("ldc.api.token");

        // A missing token, or one made only of whitespace, is rejected because the token has no
        // default.
        if (token == null ||  StringUtils.isEmpty(token.trim())) {
            throw new ConfigurationException("required configuration property ldc.api.token is missing");
        }

        // Config environment and config location
        String s = servicesConfig.getProperty(API_ENV_PNAME);
        if(s != null) {
            // The check ignores case, and shadow is matched as a prefix, so a numbered shadow
            // environment such as Shadow4 passes and is stored as shadow4.
            if (!s.equalsIgnoreCase(PRODUCTION_CONFIG_ENV) && !s.toLowerCase().startsWith(SHADOW_CONFIG_ENV) && !s.equalsIgnoreCase(DEVELOPMENT_CONFIG_ENV) && !s.equalsIgnoreCase(PREPROD_CONFIG_ENV)) {
                throw new ConfigurationException(String.format("ldc.api.env has an invalid environment option (%s): use production, preprod, shadow, or dev", s));
            }
            configEnv = s.toLowerCase();
        }

        // Location
        s = servicesConfig.getProperty(API_LOCATION_PNAME);

        if(s != null) {
            // Location is upper-cased before it goes into file names, so eu selects
            // ldc-location-prod-EU.conf.
            configLocation = s.toUpperCase();
        }

        // Check if an external config file is provided
        String configFile;
        s = servicesConfig.getProperty(API_LOCATION_EXTERNAL_FILE_PNAME);

        // Config file selection based on configEnv and configLocation
        if (StringUtils.isNotEmpty(s)) {

            // A non-empty ldc.api.location.file takes priority over the environment and location.
            // That file is read through ConsoleUtils rather than as a class path resource.
            externalConfigFile = true;
            configFile = s;
        }
        else {

            externalConfigFile = false;

            // For bundled files, dev and any shadow environment each use one fixed file and ignore
            // the location. Preprod and production include the location, so preprod with CA gives
            // ldc-location-preprod-CA.conf.
            if (configEnv.equalsIgnoreCase(DEVELOPMENT_CONFIG_ENV)) {
                configFile = "ldc-location-dev.conf";
            }
            else if (configEnv.startsWith(SHADOW_CONFIG_ENV)) {
                configFile = "ldc-location-shadow.conf";
            }
            else if (configEnv.startsWith(PREPROD_CONFIG_ENV)) {
                configFile = "ldc-location-preprod-" + configLocation + ".conf";
            }
            else {
                configFile = "ldc-location-prod-" + configLocation + ".conf";
            }
        }


        // Load and validate the configuration file
        Properties p = null;

        // External files go through ConsoleUtils, while bundled names are resolved with the
        // context class loader in loadResourceApiConfigFile.
        if(externalConfigFile) {
            p = ConsoleUtils.loadExternalConfigFile(configFile);
        }
        else {
            p = loadResourceApiConfigFile(configFile);
        }

         // API_BASE_URL is required in the selected file, and a blank value counts as missing.
         apiBaseUrl = p.getProperty("API_BASE_URL");

        if (apiBaseUrl == null || "".equals(apiBaseUrl.trim())) {
            throw new ConfigurationException("API configuration file property: API_BASE_URL is missing or has no value");
        }

        // Shadow environments insert their number into the URL
        if(configEnv.startsWith(SHADOW_CONFIG_ENV)){
            // The text after the shadow prefix is the shadow number; it is empty for plain shadow,
            // which leaves the URL unchanged. The number is inserted five characters before the
            // end, so with shadow2 a URL ending in abcde ends in 2abcde.
            String shadowNumber = configEnv.substring(SHADOW_CONFIG_ENV.length());
            StringBuilder sb = new StringBuilder(apiBaseUrl);
            sb.insert(apiBaseUrl.length()-5, shadowNumber);
            apiBaseUrl = sb.toString();
        }

        try {
            // The URL constructor rejects bad syntax and unknown protocols. The prefix check then
            // allows only http and https, so a well-formed ftp URL still fails.
            new URL(apiBaseUrl);
            String lowerCaseUrl = apiBaseUrl.toLowerCase();
            if (!lowerCaseUrl.startsWith("https://") && !lowerCaseUrl.startsWith("http://")) {
                // This ConfigurationException is not a MalformedURLException, so it passes through
                // the catch below unchanged.
                throw new ConfigurationException("API_BASE_URL does not start with 'https://' or 'http://'");
            }
        }
        catch (MalformedURLException e) {
            throw new ConfigurationException("API_BASE_URL is malformed", e);
        }

        // MUX_ENDPOINT gets the same required-value, shadow-number and scheme checks as
        // API_BASE_URL, in the same order.
        muxEndpoint = p.getProperty("MUX_ENDPOINT");
        if (muxEndpoint == null || "".equals(muxEndpoint.trim())) {
            throw new ConfigurationException("configuration file property: MUX_ENDPOINT is missing or has no value");
        }

        // Shadow configuration
        if(configEnv.startsWith(SHADOW_CONFIG_ENV)) {
            String shadowNumber = configEnv.substring(SHADOW_CONFIG_ENV.length());
            StringBuilder sb = new StringBuilder(muxEndpoint);
            sb.insert(muxEndpoint.length()-5, shadowNumber);
            muxEndpoint = sb.toString();
        }

        try {
            new URL(muxEndpoint);
            String lowerCaseUrl = muxEndpoint.toLowerCase();
            if (!lowerCaseUrl.startsWith("https://") && !lowerCaseUrl.startsWith("http://")) {
                throw new ConfigurationException("MUX_ENDPOINT does not start with 'https://' or 'http://'");
            }

        }
        catch (MalformedURLException e) {
            throw new ConfigurationException("MUX_ENDPOINT is malformed", e);
        }

        s = p.getProperty("MUX_PORT");
        if (s == null || "".equals(s.trim())) {
            throw new ConfigurationException("configuration file property: MUX_PORT is missing or has no value");
        }
        try {
            // The port must parse as an int of at least 1. So 443 passes, 0 is rejected, and text
            // such as abc turns the NumberFormatException into a ConfigurationException.
            muxPort = Integer.parseInt(s);
            if (muxPort < 1) {
                throw new ConfigurationException("MUX_PORT is invalid: " + s + ", must be greater than 1");
            }
        }
        catch (NumberFormatException e) {
            throw new ConfigurationException("MUX_PORT is not a valid integer number: " + s, e);
        }

        s = p.getProperty(API_ACTIVATE_USER_ENABLED);
        if (!(s == null || "".equals(s.trim()))) {
            // Boolean.parseBoolean gives true only for true ignoring case, so any other non-blank
            // value, such as yes, sets false.
            sendActivatedUser = Boolean.parseBoolean(s);
        }

        // proxy configuration
        // enabled?
        String propertyValue = servicesConfig.getProperty("ldc.proxy.enabled");

        // The proxy is actually set up only when ldc.proxy.enabled is true (ignoring case) and
        // ldc.proxy.host is non-empty.
        if(StringUtils.isNotEmpty(propertyValue) && propertyValue.equalsIgnoreCase("true")) {
            proxyEnabled = true;

            // host
            propertyValue = servicesConfig.getProperty("ldc.proxy.host");
            if(StringUtils.isNotEmpty(propertyValue)) {
                proxyHost = propertyValue;

                try {
                    // Resolving the host name performs a lookup at startup, so a proxy name that
                    // cannot be resolved fails configuration here instead of failing later
                    // requests.
                    InetAddress.getByName(proxyHost);
                }
                catch (UnknownHostException e) {
                    throw new ConfigurationException("configuration file property: ldc.proxy.host is invalid, " + e.getMessage());
                }

                // Need port if using a host name
                propertyValue = servicesConfig.getProperty("ldc.proxy.port");
                // A host without a port is rejected rather than falling back to the 8080 initial
                // value. The port then follows the same at-least-1 rule as MUX_PORT.
                if(StringUtils.isEmpty(propertyValue)) {
                    throw new ConfigurationException("configuration file property: ldc.proxy.host is configured but ldc.proxy.port is missing or has no value");
                }
                try {
                    proxyPort = Integer.parseInt(propertyValue);
                    if (proxyPort < 1) {
                        throw new ConfigurationException("ldc.proxy.port is invalid: " + propertyValue + ", must be greater than 1");
                    }
                }
                catch (NumberFormatException e) {
                    throw new ConfigurationException("ldc.proxy.port is not a valid integer number: " + propertyValue, e);
                }

                // authentication type
                propertyValue = servicesConfig.getProperty("ldc.proxy.auth.type");

                if(StringUtils.isNotEmpty(propertyValue)) {
                    // An unknown auth type name makes getByName return null and is rejected with
                    // the list of valid names. A missing type keeps NONE and only logs a warning.
                    authType = ProxyAuthType.getByName(propertyValue);
                    if(authType == null) {
                        throw new ConfigurationException(" invalid configuration file property: ldc.proxy.auth.type = " + propertyValue + ", valid values: " + ProxyAuthType.getNames());
                    }

                    // load credentials for the auth type
                    proxyCredentials = loadProxyCredentials(authType, servicesConfig);
                }
                else {
                    LOGGER.warn(" missing configuration property:ldc.proxy.auth.type defaulting to " + authType);
                }

                // Proxy specific system properties
                System.setProperty("proxySet", "true");

                System.setProperty("http.proxyHost", proxyHost);
                System.setProperty( "http.proxyPort", Integer.toString(proxyPort) );

                // NTLM requires an additional system property
                if(proxyCredentials != null && ProxyAuthType.NTLM.equals(proxyCredentials.getType())) {
                    System.setProperty("http.auth.ntlm.domain", proxyCredentials.getCredential(ProxyCredentialsKeys.DOMAIN.key()));
                }

                LOGGER.debug("Proxy is successfully configured");

            }
        }
        // OnPremProxyConfiguration
        ProxyConfiguration onPremProxyConfiguration = null;
        // The proxy configuration object is built only when the proxy flag is on; otherwise null
        // is passed on.
        if(proxyEnabled) {
            onPremProxyConfiguration = new ProxyConfiguration(proxyHost, proxyPort, authType, proxyCredentials);
        }

        // The services configuration overrides the config file setting for activated users
        s = servicesConfig.getProperty(API_ACTIVATE_USER_ENABLED);
        // Read after the file value, so a non-blank services setting overrides it. A blank or
        // missing value leaves the file value or the default in place.
        if (!(s == null || "".equals(s.trim()))) {
            sendActivatedUser = Boolean.parseBoolean(s);
        }

        OnPremApiConfiguration apiConfig = new OnPremApiConfiguration(token, configLocation, configEnv,
                                                                      configFile, apiBaseUrl,
                                                                      muxEndpoint, muxPort, sendActivatedUser,
                                                                      proxyEnabled, onPremProxyConfiguration);
        return apiConfig;
    }



    /**
     * Copies LDAP settings from the services configuration into a Properties object, renaming keys
     * to the names OnPremLdapConfiguration reads. It also applies defaults for object classes and
     * password hashing, and raises ConfigurationException only for an unknown hash algorithm.
     */
    private static OnPremLdapConfiguration loadOnPremLdapConfiguration(OnPremServicesConfiguration servicesConfig)
            throws ConfigurationException {

        // LDAP Configuration details

        Properties p  = new Properties();
        String s = null;

        // SSL enabled property is used by pool configuration
        // use_ssl property is expected to be true or false
        s = servicesConfig.getProperty(LDAP_SSL_ENABLED_PNAME);
        if (s != null) {
            // Only the exact lowercase string true enables SSL; TRUE or yes become false. The
            // pool-specific use_ssl key below overwrites this value when it is non-empty.
            p.setProperty("ldap.pool.ssl",  "true".equals(s) ? "true" : "false");
        }

        s = servicesConfig.getProperty(LDAP_DELETE_ENABLED_PNAME);
        if (s != null) {
            // Deletes use the same exact match: true is kept, and any other value is stored as
            // false.
            p.setProperty("ldap.config.userDeleteEnabled", "true".equals(s) ? s : "false");
        }

        s = servicesConfig.getProperty("ldc.ldap.ous.scan.search.filter");
        if (s != null) {
            p.setProperty("ldc.ldap.ous.scan.search.filter", s);
        }

        // Defaults apply when the key is absent, so both object class properties are always set.
        // Each value is a comma-separated list passed through unchanged.
        s = servicesConfig.getProperty(LDAP_USER_CREATE_OBJECT_CLASSES_PNAME, "inetOrgPerson,organizationalPerson,person,top");
        p.setProperty("ldap.config.userCreateObjectClasses", s);

        s = servicesConfig.getProperty(LDAP_USER_SEARCH_OBJECT_CLASSES_PNAME, "inetOrgPerson,organizationalPerson,person");
        p.setProperty("ldap.config.userSearchObjectClasses", s);

        s = servicesConfig.getProperty("ldc.ldap.user.scan.search.filter");
        if (s != null) {
            p.setProperty("ldc.ldap.user.scan.search.filter", s);
        }

        s = servicesConfig.getProperty("ldc.ldap.extra.attributes");
        if (s != null) {
            p.setProperty("ldc.ldap.extra.attributes", s);
        }

        s = servicesConfig.getProperty(LDAP_SEARCH_PAGING_ENABLED_PNAME);
        if (s != null) {
            p.setProperty("ldc.ldap.search.paging.enabled", s);
        }

        s = servicesConfig.getProperty(LDAP_SEARCH_PAGING_SIZE_PNAME);
        if (s != null) {
            p.setProperty("ldc.ldap.search.paging.size", s);
        }

        s = servicesConfig.getProperty("ldc.ldap.user.password.hash.algorithm");
        // A missing algorithm falls back to the cleartext encoding name with a warning. A name
        // that LdapPasswordEncoding.getAlgorithm does not recognise is logged and stops startup.
        if (s == null) {
            LOGGER.warn("Missing user password hash algorithm configuration property: 'ldc.ldap.user.password.hash.algorithm', using default value: " + LdapPasswordEncoding.CLEARTEXT.getName());
            s = LdapPasswordEncoding.CLEARTEXT.getName();
        }
        else {
            if (LdapPasswordEncoding.getAlgorithm(s) == null) {

                LOGGER.error("Invalid ldc.ldap.user.password.hash.algorithm configuration property: '" + s
                              + "', valid values include: " + LdapPasswordEncoding.getAllNames());

                throw new ConfigurationException("Invalid ldc.ldap.user.password.hash.algorithm configuration property: '" + s
                                                  + "', valid values include: " + LdapPasswordEncoding.getAllNames());
            }
        }
        p.setProperty("ldc.ldap.user.password.hash.algorithm", s);

        s = servicesConfig.getProperty("ldc.ldap.user.password.modify.rfc3062.enabled");
        if (s != null) {
            p.setProperty("ldc.ldap.user.password.modify.rfc3062.enabled", s);
        }

        // The admin bind DN and password are copied only when present; no default is supplied.
        s = servicesConfig.getProperty("ldc.ldap.admin.bind.dn");
        if(s != null) {
            p.setProperty("ldc.ldap.admin.bind.dn", s);
        }

        s = servicesConfig.getProperty("ldc.ldap.admin.bind.password");
        if(s != null) {
            p.setProperty("ldc.ldap.admin.bind.password", s);
        }


        // Default and only LDAP connection pool
        String propValue;
        // A single pool named ldap-rw is configured. Its settings come from keys with the prefix
        // ldc.ldap.connection.pool.ldap-rw, for example
        // ldc.ldap.connection.pool.ldap-rw.max_connections.
        String poolName = "ldap-rw";

        String propNamePrefix = "ldc.ldap.connection.pool." + poolName;

        // pool name
        p.setProperty("ldap.pool.name", poolName);

        // ssl
        propValue = servicesConfig.getProperty(propNamePrefix + ".use_ssl");
        if (StringUtils.isNotEmpty(propValue)) {
            if ("true".equals(propValue)) {
                p.setProperty("ldap.pool.ssl", "true");
            } else {
                p.setProperty("ldap.pool.ssl", "false");
            }
        }

        // max and initial connections
        propValue = servicesConfig.getProperty(propNamePrefix + ".max_connections");
        // Pool sizes and timeouts are copied as raw strings, with no numeric check here.
        if (StringUtils.isNotEmpty(propValue)) {
            p.setProperty("ldap.pool.maxConnections", propValue);
        }

        propValue = servicesConfig.getProperty(propNamePrefix + ".init_connections");
        if (StringUtils.isNotEmpty(propValue)) {
            p.setProperty("ldap.pool.initialConnections", propValue);
        }

        // timeouts
        propValue = servicesConfig.getProperty(propNamePrefix + ".connection_timeout");
        if (StringUtils.isNotEmpty(propValue)) {
            p.setProperty("ldap.pool.connectionTimeout", propValue);
        }

        propValue = servicesConfig.getProperty(propNamePrefix + ".response_timeout");
        if (StringUtils.isNotEmpty(propValue)) {
            p.setProperty("ldap.pool.responseTimeout", propValue);
        }

        // verbose pool configuration
        propValue = servicesConfig.getProperty(propNamePrefix + ".verbose");
        // As with use_ssl, only the exact string true enables verbose pool logging; any other
        // non-empty value stores false.
        if (StringUtils.isNotEmpty(propValue)) {
            if ("true".equals(propValue)) {
                p.setProperty("ldap.pool.verbose", "true");
            } else {
                p.setProperty("ldap.pool.verbose", "false");
            }
        }

        // group provisioning properties
        for (String propName : servicesConfig.getPropertyNames()) {
            // Every services key starting with ldc.ldap.group is copied under its own name, so new
            // group settings pass through without changes here.
            if (propName.startsWith("ldc.ldap.group")) {
                s = servicesConfig.getProperty(propName);
                p.setProperty(propName, s);
            }
        }

        return new OnPremLdapConfiguration(p);
    }

    /**
     * Builds credentials for BASIC or NTLM from the ldc.proxy.auth keys and throws
     * ConfigurationException when a required value is missing or empty. Any other type, including
     * NONE, returns null.
     */
    private static ProxyCredentials loadProxyCredentials(ProxyAuthType proxyAuthType,
                                                         OnPremServicesConfiguration servicesConfig)
    throws ConfigurationException {

        ProxyCredentials proxyCredentials = null;

        if(ProxyAuthType.BASIC == proxyAuthType) {

            // username and password are required
            String username = servicesConfig.getProperty("ldc.proxy.auth.basic.username");
            String password = servicesConfig.getProperty("ldc.proxy.auth.basic.password");

            // A missing or empty username is rejected before the password is checked.
            if(!StringUtils.isNotEmpty(username)) {
                throw new ConfigurationException("configuration file property: ldc.proxy.auth.basic.username" +
                                                 " is required for ldc.proxy.auth.type" +
                                                 " = " + ProxyAuthType.BASIC);
            }
            if(StringUtils.isEmpty(password)) {
                throw new ConfigurationException("configuration file property: ldc.proxy.auth.basic.username" +
                                                 " is configured but ldc.proxy.auth.basic.password" +
                                                 " is missing or has no value");
            }
            proxyCredentials = StdProxyCredentials.createBasicProxyCredentials(username, password);
        }
        else if(ProxyAuthType.NTLM == proxyAuthType) {

            // NTLM requires all of username, password, domain and workstation
            String username = servicesConfig.getProperty("ldc.proxy.auth.ntlm.username");

            // NTLM checks username, password, domain and workstation in that order, so the first
            // missing one is the one reported.
            if(!StringUtils.isNotEmpty(username)) {
                throw new ConfigurationException("configuration file property: ldc.proxy.auth.ntlm.username" +
                                                 " is required for ldc.proxy.auth.type" +
                                                 " = " + ProxyAuthType.NTLM);
            }
            String password = servicesConfig.getProperty("ldc.proxy.auth.ntlm.password");
            if(StringUtils.isEmpty(password)) {
                throw new ConfigurationException("configuration file property: ldc.proxy.auth.ntlm.username" +
                                                 " is configured but ldc.proxy.auth.ntlm.password" +
                                                 " is missing or has no value");
            }

            String s = servicesConfig.getProperty("ldc.proxy.auth.ntlm.domain");
            if(!StringUtils.isNotEmpty(s)) {
                throw new ConfigurationException("configuration file property: ldc.proxy.auth.ntlm.domain" +
                                                 " is required for ldc.proxy.auth.type" +
                                                 " = " + ProxyAuthType.NTLM);
            }
            String domain = s;

            s = servicesConfig.getProperty("ldc.proxy.auth.ntlm.workstation");
            if(!StringUtils.isNotEmpty(s)) {
                throw new ConfigurationException("configuration file property: ldc.proxy.auth.ntlm.workstation" +
                                                 " is required for ldc.proxy.auth.type" +
                                                 " = " + ProxyAuthType.NTLM);
            }
            String workstation = s;

            proxyCredentials = StdProxyCredentials.createNTLMProxyCredentials(username, password, domain, workstation);
        }

        // NONE is a valid option
        return proxyCredentials;
    }

    /**
     * Load all supported sync configuration properties and create OnPremSyncConfiguration object.
     *
     * @param servicesConfig service configuration (from cmdLine and config file)
     * @return OnPremSyncConfiguration based on supplied servicesConfig
     */
    private static OnPremSyncConfiguration loadOnPremSyncConfiguration(OnPremServicesConfiguration servicesConfig) throws ConfigurationException {

        // sync specific configuration

        int syncInterval = DEFAULT_SYNC_INTERVAL;

        // The interval is validated only when the key is present; without it the default of 30 is
        // used as is.
        String s = servicesConfig.getProperty(SYNC_INTERVAL_PNAME);
        if(s != null) {

            try {

                // A non-numeric value logs a warning and keeps the default of 30, which then
                // passes the clamp checks below unchanged.
                syncInterval = Integer.parseInt(s);
            }
            catch (NumberFormatException e) {
                LOGGER.warn(String.format("interval: invalid value (%s): must be a positive number", s));
            }

            // Ignore super-fast sync intervals
            if (syncInterval < MIN_SYNC_INTERVAL) {
                // Out-of-range values are clamped rather than rejected, so 5 becomes 15 and 100000
                // becomes 86400.
                LOGGER.info(String.format("interval value (%s) on command line is less than the minimum supported value (%d)", syncInterval, MIN_SYNC_INTERVAL));
                LOGGER.info(String.format("using interval value (%s)", MIN_SYNC_INTERVAL));
                syncInterval = MIN_SYNC_INTERVAL;
            }

            // Cap overly long sync intervals
            if (syncInterval > MAX_SYNC_INTERVAL) {
                LOGGER.info(String.format("interval value (%s) on command line is more than the maximum supported value (%d)", syncInterval, MAX_SYNC_INTERVAL));
                LOGGER.info(String.format("using interval value (%s)", MAX_SYNC_INTERVAL));
                syncInterval = MAX_SYNC_INTERVAL;
            }
        }


        // Maximum sync threads
        int maxSyncThreads = DEFAULT_SYNC_THREADS;

        String syncThreadsValue = servicesConfig.getProperty(SYNC_THREADS_PNAME);
        if(syncThreadsValue != null) {

            try {
                // The thread count follows the same rules: abc keeps 5, 0 becomes 1 and 50 becomes
                // 20.
                maxSyncThreads = Integer.parseInt(syncThreadsValue);
            }
            catch (NumberFormatException e) {
                LOGGER.warn(String.format("threads: invalid  maximum sync threads value (%s): must be a positive number", syncThreadsValue));
            }

            if (maxSyncThreads < MIN_SYNC_THREADS) {
                LOGGER.info(String.format("threads value (%s) on command line is less than the minimum supported value (%d)", maxSyncThreads, MIN_SYNC_THREADS));
                LOGGER.info(String.format("using threads value (%s)", MIN_SYNC_THREADS));
                maxSyncThreads = MIN_SYNC_THREADS;
            }

            if (maxSyncThreads > MAX_SYNC_THREADS) {
                LOGGER.info(String.format("threads value (%s) on command line is more than the maximum supported value (%d)", maxSyncThreads, MAX_SYNC_THREADS));
                LOGGER.info(String.format("using threads value (%s)", MAX_SYNC_THREADS));
                maxSyncThreads = MAX_SYNC_THREADS;
            }
        }

        // Force update

        boolean forceUpdateEnable = false;
        String forceUpdateValue = servicesConfig.getProperty(SYNC_FORCE_UPDATE_PNAME);
        // Force update is on only for true ignoring case. It is logged at info level so the full
        // user update shows in the output.
        if(StringUtils.isNotEmpty(forceUpdateValue) && forceUpdateValue.equalsIgnoreCase("true")) {
            forceUpdateEnable = true;
            LOGGER.info(String.format("The sync process will perform a full update of users, %s is true", SYNC_FORCE_UPDATE_PNAME));
        }

        return new OnPremSyncConfiguration(syncInterval, maxSyncThreads, forceUpdateEnable);
    }


    /**
     * Load Resource API from the jar attached to this connector.
     * @param configFile resource name (relative to connector jar)
     * @return the API configuration
     * @throws ConfigurationException
     */
    private static Properties loadResourceApiConfigFile(String configFile) throws ConfigurationException {
        if (configFile == null) {
            throw new ConfigurationException("null Resource API config file name");
        }

        // The context class loader resolves the bundled name, such as ldc-location-prod-US.conf,
        // from the class path root.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Properties p = new Properties();
        InputStream is = null;

        try {
            is = classLoader.getResourceAsStream(configFile);

            // the resource must exist
            if (is == null) {
                // This is thrown inside the try but is not an IOException, so it passes the catch.
                // The finally block still runs and sees a null stream.
                throw new ConfigurationException("Error API config file: " + configFile + " doesn't exist");
            }

            p.load(is);
        }
        catch (IOException e) {
            throw new ConfigurationException("Error reading resource API config file: " + configFile, e);
        }
        finally {
            // The stream is closed in finally whether loading succeeded or failed. A close failure
            // is only logged, so the loaded properties are still returned.
            if (is != null) {
                try {
                    is.close();
                    is = null;
                }
                catch (IOException e) {
                    LOGGER.warn("IOException when attempting to close resource API config file InputStream: " + configFile, e);
                }
            }
        }
        return p;
    }

    /**
     * Print the version information for the connector
     */
    private static void printVersion() {

        Version ldcVersion = LdapConnectorVersion.getInstance();
        // Writes to standard output rather than the logger, and is reached only from the version
        // flag check before startup continues.
        System.out.println(ldcVersion.getName() + ": " + ldcVersion.getVersion());
    }
}
