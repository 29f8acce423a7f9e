package com.talvalor.ldc.sync;

import com.talvalor.ldc.api.ApiClient;
import com.talvalor.ldc.common.lifecycle.Lifecycle;
import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.OnPremConfiguration;
import com.talvalor.ldc.connector.MutableLdapConnectorStatus;
import com.talvalor.ldc.event.NotificationServiceManager;
import com.talvalor.ldc.ldap.LdapClient;
import com.talvalor.ldc.model.SyncUser;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker service to run all data sync operations.
 *
 */
public class UserSyncWorkerService implements Lifecycle, Runnable
{
  /** The logger for this class */
  private static final Logger LOGGER = LoggerFactory.getLogger( UserSyncWorkerService.class );


  // ----------------------------------
  // immutable
  //

  private final OnPremConfiguration onPremConfig;

  private final Configuration configuration;

  private MutableLdapConnectorStatus mutableLdapConnectorStatus;

  private final Map<String,SyncUser> syncUserMap;

  private final Map<String,SyncUser> syncInvalidUserMap;

  private final ApiClient apiClient;

  private final LdapClient ldapClient;

  private final NotificationServiceManager notificationServiceManager;


  // ----------------------------------
  // mutable
  //

  private OneLoginUserSyncWorkerService olUserSyncService;

  private LdapProvisioningWorkerService ldapProvService;

  private Thread syncWorkerThread;

  private volatile boolean started;


  // ----------------------------------
  // -- PUBLIC
  //

  /**
   * Constructor method
   *
   * @param onPremConfig
   * @param configuration
   * @param mutableLdapConnectorStatus
   * @param syncUserMap
   * @param syncInvalidUserMap
   * @param apiClient
   * @param ldapClient
   * @param notificationServiceManager
   * @throws ConfigurationException
   */
  public UserSyncWorkerService(OnPremConfiguration onPremConfig,
      Configuration configuration, MutableLdapConnectorStatus mutableLdapConnectorStatus,
      Map<String,SyncUser> syncUserMap, Map<String,SyncUser> syncInvalidUserMap,
      ApiClient apiClient, LdapClient ldapClient, NotificationServiceManager notificationServiceManager)
      throws ConfigurationException
  {
    // fail fast
    if ( onPremConfig == null )
    {
      throw new ConfigurationException( "null OnPremConfiguration" );
    }
    if ( configuration == null )
    {
      throw new ConfigurationException( "null Configuration" );
    }
    if ( mutableLdapConnectorStatus == null )
    {
      throw new ConfigurationException( "null MutableLdapConnectorStatus" );
    }
    if ( syncUserMap == null )
    {
      throw new ConfigurationException( "null SyncUser Map" );
    }
    if ( syncInvalidUserMap == null )
    {
      throw new ConfigurationException( "null syncInvalidUser Map" );
    }
    if ( apiClient == null )
    {
      throw new ConfigurationException( "null ApiClient" );
    }
    if ( ldapClient == null )
    {
      throw new ConfigurationException( "null LdapClient" );
    }
    if ( notificationServiceManager == null )
    {
      throw new ConfigurationException( "null NotificationServiceManager" );
    }

    this.onPremConfig = onPremConfig;
    this.configuration = configuration;
    this.mutableLdapConnectorStatus = mutableLdapConnectorStatus;
    this.syncUserMap = syncUserMap;
    this.syncInvalidUserMap = syncInvalidUserMap;
    this.apiClient = apiClient;
    this.ldapClient = ldapClient;
    this.notificationServiceManager = notificationServiceManager;

    // instantiate OneLoginUserSyncService
    this.olUserSyncService = new StdOneLoginUserSyncWorkerService(
        onPremConfig, configuration, apiClient,
        syncUserMap, syncInvalidUserMap );

    // instantiate LdapProvisioningService
    if ( configuration.getSyncConfiguration().isProvisioningEnabled() )
    {
      this.ldapProvService = new StdLdapProvisioningWorkerService( onPremConfig, configuration, apiClient, ldapClient,
          syncUserMap, syncInvalidUserMap, notificationServiceManager );
    }

    this.syncWorkerThread = new Thread( this, "user-sync-worker" );
    this.started = false;
  }


  /**
   * Starts the sync work.
   *
   * @throws LifecycleException
   * @see com.talvalor.ldc.common.lifecycle.Lifecycle#start()
   */
  @Override
  public void start() throws LifecycleException
  {
    if ( started )
    {
      LOGGER.warn( "ignoring request: already started" );
      return;
    }

    // start OneLoginUserSyncService
    LOGGER.info( "starting OneLoginUserSyncService" );
    this.olUserSyncService.start();

    // start LdapProvisioningService, if enabled
    if ( this.ldapProvService != null )
    {
      LOGGER.info( "starting LdapProvisioningService" );
      this.ldapProvService.start();
    }

    // start/run thread
    this.started = true;
    this.syncWorkerThread = new Thread( this, "user-sync-worker" );
    LOGGER.info( "starting thread: " + syncWorkerThread.getName() );
    this.syncWorkerThread.start();
  }


  /**
   * Stops the sync work.
   *
   * @throws LifecycleException
   * @see com.talvalor.ldc.common.lifecycle.Lifecycle#stop()
   */
  @Override
  public void stop() throws LifecycleException
  {
    if ( !started )
    {
      LOGGER.warn( "ignoring request: not started" );
      return;
    }

    LOGGER.info( "stopping UserSyncWorkerService" );

    // stop OneLoginUserSyncService
    if ( this.olUserSyncService != null )
    {
      LOGGER.info( "stopping OneLoginUserSyncService" );
      this.olUserSyncService.stop();
    }

    // stop LdapProvisioningService
    if ( this.ldapProvService != null )
    {
      LOGGER.info( "stop(): stopping LdapProvisioningService" );
      this.ldapProvService.stop();
    }

    this.started = false;
  }


  /**
   * Returns if the sync work is started.
   *
   * @return true if service is started, false otherwise.
   * @see com.talvalor.ldc.common.lifecycle.Lifecycle#isStarted()
   */
  @Override
  public boolean isStarted()
  {
    return this.started;
  }


  /**
   * Returns if the thread running the work is alive.
   *
   * @return true if the thread is alive, false otherwise
   * @see java.lang.Thread#isAlive()
   */
  @Override
  public boolean isAlive()
  {
    return syncWorkerThread.isAlive();
  }


  /**
   * Do nothing but wait until the service is stopped.
   *
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run()
  {
    LOGGER.info( "Starting UserSyncWorkerService" );

    while ( this.started )
    {
      try
      {
        Thread.sleep( 500 );
      }
      catch ( InterruptedException e )
      {
        // keep polling the started flag
      }
    }

    LOGGER.info( "Exiting UserSyncWorkerService" );
  }


  /**
   * Destroy the service, removing any references.
   */
  public void destroy()
  {
    LOGGER.debug( "Destroying UserSyncWorkerService" );

    // stop self
    if ( started )
    {
      try
      {
        stop();
      }
      catch ( LifecycleException e )
      {
        LOGGER.warn( "Error while stopping service", e );
      }
    }

    // destroy references
    this.mutableLdapConnectorStatus = null;
    this.olUserSyncService = null;
    this.ldapProvService = null;
    this.syncWorkerThread = null;
    this.started = false;

    LOGGER.debug( "Destroyed UserSyncWorkerService" );
  }


  public OneLoginUserSyncWorkerService getOneLoginUserSyncService()
  {
    return this.olUserSyncService;
  }


  public LdapProvisioningWorkerService getLdapProvisioningService()
  {
    return this.ldapProvService;
  }


  /**
   * Remove user from cache of invalid users, if exists.
   *
   * @param externalId the externalId of the User to search.
   * @return the User instance, if exists, in the invalid users cache or null.
   */
  public SyncUser removeInvalidUserFromMap( String externalId )
  {
    SyncUser usrRemoved = null;

    if ( externalId != null )
    {
      usrRemoved =
          syncInvalidUserMap.remove( externalId );
    }

    return usrRemoved;
  }


  public NotificationServiceManager getNotificationServiceManager()
  {
    return this.notificationServiceManager;
  }


}
