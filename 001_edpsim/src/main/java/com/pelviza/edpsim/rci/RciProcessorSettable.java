package com.pelviza.edpsim.rci;

/**
 * The interface handles cases where an {@link RciProcessor} needs to be
 * injected into another class.
 *
 */
public interface RciProcessorSettable {

    /**
     * Set the RciProcessor
     *
     * @param rciProcessor the RciProcessor to communicate with device.
     * */
    void setRciProcessor(RciProcessor rciProcessor);
}
