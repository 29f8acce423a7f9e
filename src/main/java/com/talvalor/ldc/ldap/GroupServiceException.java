package com.talvalor.ldc.ldap;

/**
 * This class defines the common properties of the
 * exceptions thrown by GroupService objects and implementations.
 *
 */
public class GroupServiceException extends Exception {

    /**
     * Keep this value fixed so serialized instances stay compatible between builds of this class.
     */
    private static final long serialVersionUID = -5599319056014996962L;     // Class Version, to make Compiler happy

    /**
     * Default Constructor: Creates a new GroupServiceException instance without
     * detail message.
     */
    public GroupServiceException() {
    }

    /**
     * Constructor with a Message
     *
     * Constructs an GroupServiceException with the specified detail message.
     *
     * @param message The detail message.
     */
    public GroupServiceException(String message) {
        // Delegates with a null cause, so getCause() returns null for exceptions built this way.
        this(message, null);
    }

    /**
     * Constructor with a Message and Cause
     *
     * Constructs an GroupServiceException with the specified detail message and
     * root exception.
     *
     * @param message The detail message.
     * @param cause An exception indicating the cause of this exception:
     * typically another exception.
     */
    public GroupServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
