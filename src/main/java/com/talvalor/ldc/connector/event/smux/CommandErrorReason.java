package com.talvalor.ldc.connector.event.smux;

// 1 = Unexpected error reported by connector
// 2 = Directory unavailable to satisfy request
// 3 = Access denied to directory

public enum CommandErrorReason {

    INTERNAL_CONNECTOR_ERROR(1),
    DIRECTORY_UNAVAILABLE(2), // The LDAP server is currently unavailable or has disconnected.
    DIRECTORY_ACCESS_DENIED(3); // User cannot access directory to satisfy request.

    /**
     * This number is what responses carry as "reason" for connector errors. It must stay in line
     * with the 1 to 3 table above.
     */
    Integer statusCode;

    CommandErrorReason(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

}
