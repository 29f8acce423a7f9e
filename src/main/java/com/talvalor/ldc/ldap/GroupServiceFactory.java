package com.talvalor.ldc.ldap;

import java.util.Properties;

/**
 * This interface defines the contract implemented by <code>GroupService</code> factories
 * i.e. classes that create <code>GroupService</code> objects
 */
public interface GroupServiceFactory {

    /**
     * Creates a <code>GroupService</code> object.
     * <p/>
     * Creates and initializes a <code>GroupService</code> object for the Forest Server
     * This method raises an exception if the implementation class does not support
     * group service or if the configuration properties are incorrectly specified.
     * <p/>
     *
     * @param groupServiceProps Properties containing the configuration properties for the group service
     * @param baseDN
     * @param connectionPool
     * @param pagingEnabled
     * @param pageSize
     * @param cancelFlag
     * @param groupServiceConfigMap the map from property name to corresponding group service impl specific config properties object
     * @return the created group service
     * @throws GroupServiceFactoryException on error
     */
    public GroupService create(Properties groupServiceProps,
                               String baseDN,
                               UnboundIdLdapConnectionPool connectionPool,
                               boolean pagingEnabled,
                               int pageSize,
                               CancelFlag cancelFlag,
                               Properties groupServiceConfigMap)
            throws GroupServiceFactoryException;

}
