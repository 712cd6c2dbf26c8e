package com.pelviza.edpsim;

/**
 * With a single method, a lambda can serve as the listener.
 */
public interface DeviceCreationListener {

    /**
     * Called when a new {@link EdpDevice} is created/added.
     * 
     * @param edpDevice The object that has just been created.
     */
    void deviceCreated(EdpDevice edpDevice);
}
