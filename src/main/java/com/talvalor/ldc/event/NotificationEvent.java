/*
 * A notification event: an EventType, a description and an optional user DN. EventType gives each
 * constant a numeric id and looks constants up by that id through a map built once when the enum
 * class loads. equals and hashCode both cover type, description and DN, so two events built from
 * the same three values compare equal and hash alike.
 */
package com.talvalor.ldc.event;

import java.util.HashMap;
import java.util.Map;

public class NotificationEvent {


    /**
     * The seven constants carry distinct ids (300, 304, 303, 301, 305, 307, 210), so the lookup
     * map ends up with one entry per constant.
     */
    public static enum EventType {

        LDAP_CONNECTOR_STARTED(300),
        LDAP_CONNECTOR_STOPPED(304),
        LDAP_CONNECTOR_CONFIG_RELOAD(303),
        LDAP_CONNECTOR_NOTIFICATION(301),
        LDAP_CONNECTOR_FAIL_OVER(305),
        LDAP_CONNECTOR_PROVISIONING_ERROR(307),
        LDAP_CONNECTOR_EXCEPTION(210);

        /**
         * The 6 is only an initial capacity; the HashMap grows to hold all seven entries.
         */
        private static Map<Integer, EventType> eventIdToEventTypeMap = new HashMap<Integer, NotificationEvent.EventType>(6);

        private Integer eventId;

        static {
            // Enum constants are constructed before this static block runs, so values() is
            // complete here and the map is filled once at class load.
            for (EventType eventType : EventType.values()) {
                eventIdToEventTypeMap.put(eventType.eventId, eventType);
            }
        }

        private EventType(Integer eventId) {
            this.eventId = eventId;
        }

        public Integer getEventId() {
            return eventId;
        }

        /**
         * Returns null for a null id and for any id no constant carries; for example, 303 gives
         * LDAP_CONNECTOR_CONFIG_RELOAD and 302 gives null.
         */
        public static EventType getByEventId(Integer eventId) {
            if (eventId == null) {
                return null;
            }
            return eventIdToEventTypeMap.get(eventId);
        }
    }

    private final EventType notificationEventType;
    private final String description;
    /**
     * Not final; it stays null when the two-argument constructor is used.
     */
    private String userDn;

    public NotificationEvent(EventType notificationEventType, String description) {
        this.notificationEventType = notificationEventType;
        this.description = description;
    }

    public NotificationEvent(EventType notificationEventType, String description, String userDn) {
        this.notificationEventType = notificationEventType;
        this.description = description;
        this.userDn = userDn;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Throws NullPointerException if the event was built with a null type.
     */
    public Integer getEventId() {
        return notificationEventType.getEventId();
    }

    public String getUserDn() {
        return userDn;
    }

    /**
     * Folds description, type and user DN in that order, with null fields counting as 0, matching
     * the fields equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((notificationEventType == null) ? 0 : notificationEventType.hashCode());
        result = prime * result + ((userDn == null) ? 0 : userDn.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The instanceof test lets a subclass instance equal a NotificationEvent that has the same
        // three fields.
        if (!(obj instanceof NotificationEvent)) {
            return false;
        }
        NotificationEvent other = (NotificationEvent) obj;
        if (description == null) {
            if (other.description != null) {
                return false;
            }
        } else { if (!description.equals(other.description))
            return false;
        }
        // Enum constants are singletons, so comparing references is enough here.
        if (notificationEventType != other.notificationEventType) {
            return false;
        }
        if (userDn == null) {
            if (other.userDn != null) {
                return false;
            }
        } else { if (!userDn.equals(other.userDn))
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Uses the platform line separator, so the text spans several lines and ends with a
        // closing brace.
        String nl = System.getProperty("line.separator");

        builder.append("NotificationEvent" + nl);
        builder.append("{ EventType = " + notificationEventType + nl);
        builder.append(" Description = " + description + nl);
        builder.append(" User DN= " + userDn + nl);
        builder.append("}");

        return builder.toString();
    }

}
