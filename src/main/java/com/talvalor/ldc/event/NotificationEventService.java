/*
 * A single shared holder for a NotificationServiceManager, created on the first getInstance call.
 * initializeService stores the manager only if it is already started. After that,
 * getNotificationServiceManager returns it, and reportLdapExeption queues LDAP_CONNECTOR_EXCEPTION
 * events through it. Before then, getNotificationServiceManager throws.
 */
package com.talvalor.ldc.event;

import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.service.ServiceProviderException;

public class NotificationEventService {

    private static NotificationEventService notificationEventService = null;
    private NotificationServiceManager notificationServiceManager;

    /**
     * Becomes true only in initializeService, and only when the given manager is started.
     */
    boolean started = false;

    private NotificationEventService() {}

    /**
     * Null throws. A manager that is not started is ignored without error, leaving any earlier
     * manager and the started flag unchanged.
     */
    public void initializeService(NotificationServiceManager notificationServiceManager) throws LifecycleException {
        if (notificationServiceManager == null) {
            throw new LifecycleException("Invalid null NotificationServiceManager");
        }
        if (notificationServiceManager.isStarted()) {
            this.notificationServiceManager = notificationServiceManager;
            this.started = true;
        }
    }

    public NotificationServiceManager getNotificationServiceManager() throws ServiceProviderException {
        if (!started) {
            throw new ServiceProviderException("Event messages can't be send because NotificationServiceManager has not being initialized");
        }
        return this.notificationServiceManager;
    }

    public static NotificationEventService getInstance() {
        if (notificationEventService == null) {
            notificationEventService = new NotificationEventService();
        }

        return notificationEventService;
    }

    /**
     * This checks the stored manager directly rather than the started flag. The message is dropped
     * silently when no manager is stored or the stored one has stopped.
     */
    public void reportLdapExeption(String message){
        if(notificationServiceManager!=null && notificationServiceManager.isStarted()){
            notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_EXCEPTION,message));
        }
    }
}
