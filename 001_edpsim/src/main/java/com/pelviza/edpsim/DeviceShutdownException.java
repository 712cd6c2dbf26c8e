/*
 * Unchecked exception taking a message and, optionally, a cause, so the underlying failure's stack
 * trace stays attached.
 */
package com.pelviza.edpsim;

public class DeviceShutdownException extends RuntimeException {

    private static final long serialVersionUID = 8458835582441663135L;
    
    public DeviceShutdownException(String message) {
        super(message);
    }

    public DeviceShutdownException(String message, Throwable cause) {
        super(message, cause);
    }
}
