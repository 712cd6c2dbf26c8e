package com.pelviza.edpsim.cli;

/**
 * The interface handles cases where a {@link CliProcessor} needs to be
 * injected into another class.
 *
 */
public interface CliProcessorSettable {

    /**
     * Set the CliProcessor
     *
     * @param cliProcessor the CliProcessor that answers the device's CLI sessions.
     * */
    void setCliProcessor(CliProcessor cliProcessor);
}
