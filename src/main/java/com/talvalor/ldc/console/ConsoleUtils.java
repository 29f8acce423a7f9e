package com.talvalor.ldc.console;

import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.OnPremServicesConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * ConsoleUtils console utility methods for loading configuration
 * files and properties.
 *
 */

public class ConsoleUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsoleUtils.class);


    /**
     * Load a properties configuration load from resources (default).
     * The method simply loads the contents of the file into a properties
     * file object--nomore nor less.
     * @param configFile - the name of the configuration file, must not be null
     * @return loaded Properties object.
     * @throws ConfigurationException - if not successfully loaded and parsed
     */
    public static Properties loadResourceConfigFile(String configFile) throws ConfigurationException {
        // Null is rejected first so the caller gets a ConfigurationException instead of an
        // exception from the class loader lookup.
        if (configFile == null) {
            throw new ConfigurationException("null Resource config file name");
        }
        // The name is resolved from the class-path root of the context class loader, without a
        // leading slash, e.g. "connector-services.conf".
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Properties p = new Properties();
        InputStream is = null;
        try {
            is = classLoader.getResourceAsStream(configFile);
            if (is == null) {
                throw new ConfigurationException("Resource config file not found: " + configFile);
            }
            p.load(is);
        } catch (IOException e) {
            throw new ConfigurationException("Error reading resource API file: " + configFile, e);
        } finally {
            // A failure to close is only logged, so Properties that were already loaded are still
            // returned.
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    LOGGER.warn("IOException when attempting to close resource config file InputStream: " + configFile, e);
                }
            }
        }
        return p;
    }

    /**
     * Load a properties configuration file from external location or from a path
     * called by command line.
     * @param configFile - the name of the configuration file, must not be null
     * @return loaded Properties object.
     * @throws ConfigurationException - if not successfully loaded and parsed
     */
    public static Properties loadExternalConfigFile(String configFile) throws ConfigurationException {
        if (configFile == null) {
            throw new ConfigurationException("null External location configuration file name");
        }
        // Existence and readability are checked before opening so each case gets its own message.
        File f = new File(configFile);
        if (!f.exists()) {
            throw new ConfigurationException("External location configuration file does not exist: " + configFile);
        }
        if (!f.canRead()) {
            throw new ConfigurationException("External location configuration file does not have read permission: " + configFile);
        }
        Properties p = new Properties();
        InputStream is = null;
        try {
            is = new FileInputStream(configFile);
            p.load(is);
        } catch (IOException e) {
            throw new ConfigurationException("Error reading external location configuration file: " + configFile, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    LOGGER.warn("IOException when attempting to close external location configuration file InputStream: " + configFile, e);
                }
            }
        }
        return p;
    }

    /**
     * Builds the service configuration from three layers, later ones winning key by key: the
     * bundled connector-services.conf resource, then the -d file, then the -f file. With -p the -f
     * properties are decrypted first, so -p without -f fails with a ConfigurationException because
     * there is nothing to decrypt.
     */
    public static OnPremServicesConfiguration loadOnPremServicesConfiguration(CommandLine cmdLine) throws ConfigurationException {
        String configFile = "connector-services.conf";

        Properties resProperties = loadResourceConfigFile(configFile);
        Properties defaultFileProperties = null;
        // command line may override
        if (cmdLine.hasOption("d")) {
            String extConfigPath = cmdLine.getOptionValue("d");
            // -d may be given without a value; the path is then null and loadExternalConfigFile
            // rejects it.
            defaultFileProperties = loadExternalConfigFile(extConfigPath);
        }
        // start from the resource properties
        Properties defaultServicesProperties = resProperties;
        // and then let the default file properties override them
        if (defaultFileProperties != null) {
            // stringPropertyNames lists only entries whose key and value are both strings, so only
            // those are carried over.
            Set<String> nameSet = defaultFileProperties.stringPropertyNames();
            for (String name : nameSet) {
                defaultServicesProperties.put(name, defaultFileProperties.getProperty(name));
            }
        }

        Properties extProperties = null;
        if (cmdLine.hasOption("f")) {
            String extConfigPath = cmdLine.getOptionValue("f");
            extProperties = loadExternalConfigFile(extConfigPath);
        }
        if (cmdLine.hasOption("p")) {
            String password = cmdLine.getOptionValue("p");
            SecureProperties secureProperties = new SecureProperties(password);
            // Values of the form ENC(...) are decrypted when read through getProperty, so the copy
            // below stores plain text; other values pass through unchanged.
            extProperties = secureProperties.decryptProperties(extProperties);
        }
        // start from the default services properties
        Properties servicesProperties = defaultServicesProperties;
        // and then let the external properties override them
        if (extProperties != null) {
            Set<String> nameSet = extProperties.stringPropertyNames();
            for (String name : nameSet) {
                servicesProperties.put(name, extProperties.getProperty(name));
            }
        }
        return new OnPremServicesConfiguration(servicesProperties);
    }

}
