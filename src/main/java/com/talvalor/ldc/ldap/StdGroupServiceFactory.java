/*
 * Picks and configures the group service factory for the configured group search type, then hands
 * service creation to it. At construction the search type (default "none") chooses a config prefix
 * and a factory class name. The factory class is loaded by reflection, and the matching config
 * properties are kept in groupProperties. Each create call merges its config into those kept
 * properties and forwards everything to the delegate. Reflection failures become
 * GroupServiceFactoryException internally and ConfigurationException when they leave a
 * constructor.
 */
package com.talvalor.ldc.ldap;

import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.util.PropertiesUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StdGroupServiceFactory implements GroupServiceFactory {

    public static final String GROUP_SEARCH_TYPE_PROPERTY_NAME = "ldc.ldap.group.search.type";
    /**
     * Prefix of the per-type keys: for search type "static" the config prefix is
     * ldc.ldap.group.service.static.config. and the factory key is
     * ldc.ldap.group.service.static.factory.class.
     */
    public static final String GROUP_SERVICE_PREFIX_PROPERTY_NAME = "ldc.ldap.group.service.";
    public static final String FACTORY_CLASS_PROPERTY_NAME = ".factory.class";
    public static final String DEFAULT_GROUP_SEARCH_TYPE = "none";
    /**
     * Used when the per-type factory class key is absent, so an unconfigured search type yields a
     * NoOpGroupServiceFactory.
     */
    public static final String DEFAULT_GROUP_FACTORY_CLASS = "com.talvalor.ldc.ldap.NoOpGroupServiceFactory";
    /**
     * Key removed from groupProperties by the three-argument constructor when
     * removeAdditionalGroups is true.
     */
    public static final String ADD_GROUP = "add-group";


    private static final Logger LOGGER = LoggerFactory.getLogger(StdGroupServiceFactory.class);

    /**
     * Filled by loadGroupServiceFactory and then extended by every create call, so values merged
     * by one call remain for later calls on the same instance.
     */
    private Properties groupProperties;

    /**
     * Delegate chosen at construction; create always forwards to it.
     */
    private GroupServiceFactory groupServiceFactory;

    /**
     * Constructor.
     *
     * @param properties       Properties for factory
     * @throws ConfigurationException on Error
     *
     */
    public StdGroupServiceFactory(Properties properties) throws ConfigurationException {
            // Falls back to "none" when the search-type key is missing.
            String groupSearchType = properties.getProperty(GROUP_SEARCH_TYPE_PROPERTY_NAME, DEFAULT_GROUP_SEARCH_TYPE);
            groupServiceFactory = loadGroupServiceFactory(properties, groupSearchType);
    }

    /**
     * Constructor.
     *
     * @param properties        Properties for factory
     * @param groupSearchType    Group Search Type
     * @param removeAdditionalGroups flag for removal
     * @throws ConfigurationException on Error
     *
     */
    public StdGroupServiceFactory(Properties properties, String groupSearchType, Boolean removeAdditionalGroups) throws ConfigurationException {
        // Must run first because it assigns groupProperties, which the removal below then edits.
        groupServiceFactory = loadGroupServiceFactory(properties, groupSearchType);
        if(removeAdditionalGroups) {
            groupProperties.remove(ADD_GROUP);
        }
    }


    @Override
    public GroupService create(Properties config, String baseDn,
            UnboundIdLdapConnectionPool connectionPool, boolean pagingEnabled,
            int pageSize, CancelFlag cancelFlag, Properties configMap) throws GroupServiceFactoryException {

        // A null or empty config leaves the kept properties untouched; otherwise its keys
        // overwrite kept keys of the same name.
        if (config != null && !config.isEmpty()) {
            groupProperties.putAll(config);
        }
        return groupServiceFactory.create(groupProperties, baseDn, connectionPool, pagingEnabled,
                pageSize, cancelFlag, configMap);
    }

    /* Create GroupServiceFactory with factoryClassName
     * @param factoryClassName     factory class name
     * @return GroupServiceFactory
     * @throws GroupServiceFactoryException on error
     * */
     private GroupServiceFactory createGroupServFactory(String factoryClassName) throws GroupServiceFactoryException {
        GroupServiceFactory groupServiceFactory = null;
        try {
            // The class is resolved by name, and instantiation below needs a no-argument
            // constructor reachable through getDeclaredConstructor.
            Class<?> clazz = Class.forName(factoryClassName);
            // Checked before instantiation, so a class of the wrong type is rejected without
            // running its constructor.
            if (!GroupServiceFactory.class.isAssignableFrom(clazz)) {
                throw new GroupServiceFactoryException(
                        "Error occurred instantiating GroupServiceFactory, class=" + factoryClassName +
                        " not implement GroupServiceFactory interface");
            }
            // A missing no-argument constructor gives NoSuchMethodException, and an exception
            // thrown by the constructor arrives wrapped in InvocationTargetException. Each case
            // below is logged and rethrown with the class name and the original cause.
            groupServiceFactory = (GroupServiceFactory) clazz.getDeclaredConstructor().newInstance();
            LOGGER.debug("StdGroupServiceFactory configured factory class implements GroupServiceFactory");
        } catch (ClassNotFoundException cnfe) {
            LOGGER.error("StdGroupServiceFactory ClassNotFoundException error" + cnfe.getMessage());
            throw new GroupServiceFactoryException(
                    "StdGroupServiceFactory ClassNotFoundException Error occurred instantiating GroupServiceFactory, class="
                            + factoryClassName,  cnfe);
        } catch (InstantiationException ie) {
            LOGGER.error("StdGroupServiceFactory InstantiationException error "+ ie.getMessage());
            throw new GroupServiceFactoryException("Error occurred instantiating GroupServiceFactory, class="
                            + factoryClassName,  ie);
        } catch (IllegalAccessException iae) {
            LOGGER.error("StdGroupServiceFactory IllegalAccessException error " + iae.getMessage());
            throw new GroupServiceFactoryException(
                    "StdGroupServiceFactory IllegalAccessException  Error occurred instantiating GroupServiceFactory, class="
                            + factoryClassName,  iae);
        } catch (IllegalArgumentException iae) {
            LOGGER.error("StdGroupServiceFactory IllegalArgumentException error"+ iae.getMessage());
            throw new GroupServiceFactoryException(
                    "StdGroupServiceFactory IllegalArgumentException Error occurred instantiating GroupServiceFactory, class="
                            + factoryClassName,  iae);
        } catch (InvocationTargetException ite) {
            LOGGER.error("StdGroupServiceFactory InvocationTargetException error" + ite.getMessage());
            throw new GroupServiceFactoryException(
                    "StdGroupServiceFactory InvocationTargetException Error occurred instantiating GroupServiceFactory, class="
                            + factoryClassName,  ite);
        } catch (NoSuchMethodException nsme) {
            LOGGER.error("StdGroupServiceFactory NoSuchMethodException error" + nsme.getMessage());
            throw new GroupServiceFactoryException(
                    "StdGroupServiceFactory NoSuchMethodException Error occurred instantiating GroupServiceFactory, class="
                            + factoryClassName,  nsme);
        } catch (SecurityException se) {
            LOGGER.error("StdGroupServiceFactory SecurityException error"+ se.getMessage());
            throw new GroupServiceFactoryException(
                    "StdGroupServiceFactory SecurityException Error occurred instantiating GroupServiceFactory, class="
                            + factoryClassName,  se);
        }
        return groupServiceFactory;
    }

    /* Helper to create StdGroupServiceFactory
     * @param properties     Properties
     * @param groupSearchType   GroupSearchType
     * @throws ConfigurationException
     * */
    private GroupServiceFactory loadGroupServiceFactory(Properties properties, String groupSearchType)
            throws ConfigurationException {

        // Passes the same prefix, ldc.ldap.group.service.<type>.config., as both arguments and
        // replaces any earlier groupProperties with the result.
        groupProperties = PropertiesUtils.matchAndRename(properties,
                GROUP_SERVICE_PREFIX_PROPERTY_NAME + groupSearchType + ".config.",
                GROUP_SERVICE_PREFIX_PROPERTY_NAME + groupSearchType + ".config.");

        LOGGER.debug("StdGroupServiceFactory Created, groupProperties size:" + groupProperties.size());
        LOGGER.debug("       {");
        if (!groupProperties.isEmpty()) {
            // Properties.list writes to a stream, so its output is captured in memory and logged
            // as a single debug message.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            groupProperties.list(ps);
            LOGGER.debug("       " + baos.toString());
        }
        LOGGER.debug("       }");

        // Read from the full properties, not from groupProperties.
        String groupFactoryClassName = properties.getProperty(GROUP_SERVICE_PREFIX_PROPERTY_NAME + groupSearchType
                + FACTORY_CLASS_PROPERTY_NAME, DEFAULT_GROUP_FACTORY_CLASS);

        LOGGER.debug("StdGroupServiceFactory configured groupFactoryClassName:" + groupFactoryClassName);
        GroupServiceFactory groupServiceFactory = null;
        try {
            groupServiceFactory = createGroupServFactory(groupFactoryClassName);
        } catch (GroupServiceFactoryException e) {
            LOGGER.error("StdGroupServiceFactory error" + e.getMessage());
            throw new ConfigurationException("StdGroupServiceFactory Error occurred instantiating GroupServiceFactory",
                    e);
        }
        return groupServiceFactory;
    }
}
