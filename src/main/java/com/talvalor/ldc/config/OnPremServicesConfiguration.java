/*
 * Wraps a Properties object for lookup by name and writes its entries to the debug log. The
 * reference is kept, not copied, so getProperty reflects later changes to it. The key set from
 * getPropertyNames, however, is computed once and cached.
 */
package com.talvalor.ldc.config;

import com.talvalor.ldc.util.StringUtils;

import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnPremServicesConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnPremServicesConfiguration.class);

    private final Properties properties;

    private Set<String> propertyNamesSet;
    private Object LOCK = new Object();

    public OnPremServicesConfiguration(Properties properties) throws ConfigurationException {
        if ( properties == null ) {
            throw new ConfigurationException("null Properties object");
        }

        this.properties = properties;
    }

    public String getProperty(String name) {
        if (name == null) {
            return null;
        }

        return properties.getProperty(name);
    }

    /**
     * A null name returns null even when a default is given. The default applies only to a missing
     * key, not to an empty value.
     */
    public String getProperty(String name, String defaultValue) {
        if (name == null) {
            return null;
        }

        String value = properties.getProperty(name);
        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    /**
     * Built on first use under LOCK with a second null check. stringPropertyNames returns a
     * snapshot, so keys added afterwards appear neither here nor in log().
     */
    public Set<String> getPropertyNames() {
        if (propertyNamesSet == null) {
            synchronized (LOCK) {
                if (propertyNamesSet == null) {
                    propertyNamesSet = properties.stringPropertyNames();
                }
            }
        }
        return propertyNamesSet;
    }

    /**
     * Print the OnPremServicesConfiguration content
     */
    public void log() {
        Set<String> nameSet = getPropertyNames();

        // Names are sorted so the log lists them alphabetically. The API token and admin bind
        // password values go through StringUtils.mask, the password with arguments 0 and 0.
        String[] nameArray = nameSet.toArray(StringUtils.EMPTY_STRING_ARRAY);
        Arrays.sort(nameArray);

        LOGGER.debug("   OnPremServicesConfiguration");
        LOGGER.debug("   {");
        for (String name: nameArray) {
            if ("ldc.api.token".equals(name)) {
                LOGGER.debug(String.format("      %s=%s", name, StringUtils.mask(properties.getProperty(name))));
            } else if ("ldc.ldap.admin.bind.password".equals(name)) {
                LOGGER.debug(String.format("      %s=%s", name, StringUtils.mask(properties.getProperty(name), 0, 0)));
            } else {
                LOGGER.debug(String.format("      %s=%s", name, properties.getProperty(name)));
            }
        }
        LOGGER.debug("   }");
    }
}
