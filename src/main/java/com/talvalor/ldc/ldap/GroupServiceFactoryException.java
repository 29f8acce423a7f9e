package com.talvalor.ldc.ldap;

/**
 * This class factory exception for the group service
 *
 */
public class GroupServiceFactoryException extends Exception {

    /**
     * Keep this value fixed so serialized instances stay compatible between builds of this class.
     */
    private static final long serialVersionUID = 3716891360590404256L;     // Class Version, to make Compiler happy

    /**
     * Default Constructor: Creates a new GroupServiceFactoryException instance without
     * detail message.
     */
    public GroupServiceFactoryException() {
    }

    /**
     * Constructor with a Message
     * <p/>
     * Constructs an GroupServiceFactoryException with the specified detail message.
     *
     * @param message The detail message.
     */
    public GroupServiceFactoryException(String message) {
        // Delegates with a null cause, so getCause() returns null for exceptions built this way.
        this(message, null);
    }

    /**
     * Constructor with a Message and Cause
     * <p/>
     * Constructs an GroupServiceFactoryException with the specified detail message and
     * root exception.
     *
     * @param message The detail message.
     * @param cause   An exception indicating the cause of this exception:
     *                typically another exception.
     */
    public GroupServiceFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
