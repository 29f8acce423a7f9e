package com.talvalor.ldc.ldap;

/**
 * This class defines the common properties of the exceptions thrown by LdapClient
 * objects and implementations.
 */
public class LdapClientException extends Exception {

    /**
     * Keep this value fixed so serialized instances stay compatible between builds of this class.
     */
    private static final long serialVersionUID = -6709045252968880181L;     // Class Version, to make Compiler happy

    /**
     * Only the three-argument constructor sets the host; every other constructor leaves this empty
     * default in place.
     */
    private String ldapHost ="";


    /**
     * Default Constructor: Creates a new LdapClientException instance without
     * detail message.
     */
    public LdapClientException() {
    }

    /**
     * Constructor with a Message
     *
     * Constructs an LdapClientException with the specified detail message.
     *
     * @param message The detail message.
     */
    public LdapClientException(String message) {
        // Delegates with a null cause and leaves the host at its empty default.
        this(message, null);
    }

    /**
     * Constructor with a Message and Cause
     *
     * Constructs an LdapClientException with the specified detail message and
     * root exception.
     *
     * @param message The detail message.
     * @param cause An exception indicating the cause of this exception:
     * typically another exception.
     */
    public LdapClientException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor with a Message, LDAP server host and Cause
     *
     * Constructs an LdapClientException with the specified detail message and
     * root exception.
     *
     * @param message The detail message.
     * @param cause An exception indicating the cause of this exception:
     * typically another exception.
     * @param host The LDAP server host.
     */
    public LdapClientException(String message, Throwable cause, String host) {
        super(message, cause);
        // The host is stored as given, so passing null here makes getLdapHost() return null
        // instead of the default.
        this.ldapHost = host;
    }

	/**
	 * Gets ldapHost property
	 * @return the LDAP server host
	 */
	public String getLdapHost() {
		return ldapHost;
	}
    
}
