/*
 * Lists each command the connector understands with its request name, the name used in its reply's
 * "cmd" field, and a description. A static map built once at class load lets getByRequestName
 * resolve an incoming "cmd" string without regard to case.
 */
package com.talvalor.ldc.connector.event.smux;

import java.util.HashMap;
import java.util.Map;

public enum CommandType {

    /*
     *  Supported command -> response name mapping for SuperMUX.
     *  
     *  The map is used to lookup command types and corresponding command
     *  handlers to process the command.
     */
    AUTH_REQ("auth_req","auth_rsp",
            "Authenticate a user against the LDAP directory"),
    DEMOTE("demote", "demote_rsp",
            "Demote the connector from the primary to fail over role"),
    PWDCHANGE_REQ("pwdchange_req", "pwdchange_rsp",
            "Change a user password in the LDAP directory"),
    PING("ping", "pong",
            "Respond to OneLogin so it knows this connector is alive"),
    SERVER_CONNECTED("server_connected","server_connected_ack",
            "Return the LDAP server connection status"),
    PROMOTE("promote", "promote_rsp",
            "Promote the connector from the fail over to the primary role"),
    PWDRESET_REQ("pwdreset_req", "pwdreset_rsp",
            "Reset a user password in the LDAP directory"),
    USER_SET_STATUS_REQ("user_set_status_req", "user_set_status_rsp",
            "Set a user account status in the LDAP directory"),
    SYNCHRONIZE_USERS("synchronize_users", "synchronize_users_rsp",
            "Start (or restart) user synchronization"),
    UPDATE_USERS("update_users", "update_user_rsp",
            "Get updated users from the OneLogin directory"),
    USER_DELETED("user_deleted", "user_deleted_rsp",
            "A user was deleted in the OneLogin directory"),
    DELETE_USER("delete_user", "delete_user_rsp",
            "A OneLogin user was deleted: handle state in the connector"),
    STATUS_REPORT_REQ("status_report_req", "status_report_rsp",
            "TBD"),
    SET_LOG_LEVEL("set_log_level", "set_log_level_rsp",
            "Set the connector logging level"),
    RELOAD_CONFIG("reload_config", "reload_config_rsp",
            "Download the connector Configuration from OneLogin and deploy"),
    HEALTH_CHECK_REQ("health_check_req", "health_check_rsp",
            "Send information on connector health");

    /**
     * Keyed by lower-cased request name; the static block runs after all constants exist, so
     * values() is complete when it fills the map.
     */
    private static Map<String,CommandType> commandTypeMap;

    static {
        commandTypeMap = new HashMap<>();
        for (CommandType cmdType : CommandType.values()) {
            commandTypeMap.put(cmdType.requestName.toLowerCase(), cmdType);
        }
    }

    private String requestName;
    private String responseName;
    private String description;

    CommandType(String requestName, String responseName, String description) {
        this.requestName = requestName;
        this.responseName = responseName;
        this.description = description;
    }

    /**
     * Returns null for a null or unknown name; for example, "PING" lower-cases to "ping" and
     * resolves to PING.
     */
    public static CommandType getByRequestName(String reqName) {
        if (reqName == null) {
            return null;
        }
        else {
            return commandTypeMap.get(reqName.toLowerCase());
        }
    }

    public String getRequestName() {
        return requestName;
    }

    /**
     * Handlers put this in the reply's "cmd"; for AUTH_REQ it is "auth_rsp".
     */
    public String getResponseName() {
        return responseName;
    }

    public String getDescription() {
        return description;
    }

}
