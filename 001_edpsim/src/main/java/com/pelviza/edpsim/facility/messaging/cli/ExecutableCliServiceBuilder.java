/*
 * Builds an ExecutableCliService for a device from a CLI processor and a service message writer
 * that are set on the builder beforehand. build hands the writer to the processor and passes both
 * to the new service. A processor must be set first, and the same processor is shared by every
 * service this builder creates.
 */
package com.pelviza.edpsim.facility.messaging.cli;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.cli.CliProcessor;
import com.pelviza.edpsim.cli.CliProcessorSettable;
import com.pelviza.edpsim.facility.messaging.ServiceBuilder;
import com.pelviza.edpsim.facility.messaging.ServiceID;
import com.pelviza.edpsim.facility.messaging.ServiceMessageWriter;

/**
 * Builder for {@link ExecutableCliService}.
 */
public class ExecutableCliServiceBuilder implements ServiceBuilder, CliProcessorSettable {

    private CliProcessor cliProcessor;
    private ServiceMessageWriter serviceMsgWriter;

    /**
     * Static method that instantiates a builder with all defaults.
     *
     * @return instance of {@link ExecutableCliServiceBuilder}
     */
    public static ExecutableCliServiceBuilder defaultBuilder() {
        return new ExecutableCliServiceBuilder();
    }

    /** @see ServiceBuilder#getServiceID() */
    @Override
    public int getServiceID() {
        // Uses the same id as the ExecutableCliService it builds,
        // ServiceID.EXECUTABLE_CLI_SERVICE.
        return ServiceID.EXECUTABLE_CLI_SERVICE.getID();
    }

    /** @see ServiceBuilder#serviceMessageWriter(ServiceMessageWriter) */
    @Override
    public ExecutableCliServiceBuilder serviceMessageWriter(ServiceMessageWriter serviceMsgWriter) {
        this.serviceMsgWriter = serviceMsgWriter;
        // Returns this so the writer can be set in a chained call.
        return this;
    }

    /** @see ServiceBuilder#build(EdpDevice) */
    @Override
    public ExecutableCliService build(EdpDevice device) {
        // With no processor set, this throws NullPointerException. Each build calls
        // setServiceMessageWriter on the same processor again.
        cliProcessor.setServiceMessageWriter(this.serviceMsgWriter);
        return new ExecutableCliService(device, cliProcessor, serviceMsgWriter);
    }

    /** @see com.pelviza.edpsim.cli.CliProcessorSettable#setCliProcessor(CliProcessor) */
    @Override
    public void setCliProcessor(CliProcessor cliProcessor) {
        // A later call replaces the processor for future builds only; services that were already
        // built keep the one they were given.
        this.cliProcessor = cliProcessor;
    }

}
