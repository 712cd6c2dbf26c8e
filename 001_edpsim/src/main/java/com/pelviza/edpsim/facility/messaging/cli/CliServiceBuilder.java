/*
 * Gathers a CLI processor and a service message writer, then builds a CliService for a device
 * using both. setCliProcessor must be called before build, and the writer should be set before
 * build so that the processor and the service use the same one.
 */
package com.pelviza.edpsim.facility.messaging.cli;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.cli.CliProcessor;
import com.pelviza.edpsim.cli.CliProcessorSettable;
import com.pelviza.edpsim.facility.messaging.ServiceBuilder;
import com.pelviza.edpsim.facility.messaging.ServiceID;
import com.pelviza.edpsim.facility.messaging.ServiceMessageWriter;

/*
 * Builder that builds a CliService 
 */
public class CliServiceBuilder implements ServiceBuilder, CliProcessorSettable {
    private CliProcessor cliProcessor;
    private ServiceMessageWriter serviceMsgWriter;
    
    /**
     * Static method that instantiates a builder with all defaults.
     * @return
     *         instance of {@link CliServiceBuilder}
     */
    public static CliServiceBuilder defaultBuilder() {
        // Both fields start as null, so setCliProcessor and serviceMessageWriter supply everything
        // build needs.
        return new CliServiceBuilder();
    }
    
    /** @see ServiceBuilder#getServiceID() */
    @Override
    public int getServiceID() {
        // Matches the id that the built CliService reports, so the builder and its service can be
        // paired by id.
        return ServiceID.CLI_SERVICE.getID();
    }

    /** @see ServiceBuilder#serviceMessageWriter(ServiceMessageWriter) */
    @Override
    public CliServiceBuilder serviceMessageWriter(ServiceMessageWriter serviceMsgWriter) {
        this.serviceMsgWriter = serviceMsgWriter;
        // Returns this so calls can be chained before build.
        return this;
    }

    /** @see ServiceBuilder#build(EdpDevice) */
    @Override
    public CliService build(EdpDevice device) {
        // The writer is passed to the processor before the service is created; if setCliProcessor
        // was never called, this line throws NullPointerException.
        cliProcessor.setServiceMessageWriter(this.serviceMsgWriter);
        return new CliService(device, cliProcessor, serviceMsgWriter);
    }

    /** @see CliProcessorSettable#setCliProcessor(CliProcessor) */
    @Override
    public void setCliProcessor(CliProcessor cliProcessor) {
        this.cliProcessor = cliProcessor;
    }
}
