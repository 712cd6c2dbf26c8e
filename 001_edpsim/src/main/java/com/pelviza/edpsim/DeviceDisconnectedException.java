/*
 * Unchecked exception that carries only a message, so throwing it needs no throws clause.
 */
package com.pelviza.edpsim;

public class DeviceDisconnectedException extends RuntimeException {

    private static final long serialVersionUID = 7880849122311168535L;
    
    public DeviceDisconnectedException(String message) {
        super(message);
    }
}
