package com.pelviza.edpsim.facility.messaging.cli;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.cli.CliProcessor;
import com.pelviza.edpsim.cli.CliProcessorSettable;
import com.pelviza.edpsim.facility.messaging.ServiceBuilder;
import com.pelviza.edpsim.facility.messaging.ServiceID;
import com.pelviza.edpsim.facility.messaging.ServiceMessageWriter;

/**
 * Builder for {@link ExtensibleCliService}.
 */
public class ExtensibleCliServiceBuilder implements ServiceBuilder, CliProcessorSettable {

    private CliProcessor cliProcessor;
    private ServiceMessageWriter serviceMsgWriter;

    // assume true if not set
    private boolean supportsExecutable = true;
    /**
     * With both defaulting to true, a default builder advertises support for both executable and
     * read-only variables.
     */
    private boolean supportsReadOnly = true;

    /**
     * Static method that instantiates a builder with all defaults.
     *
     * @return instance of {@link ExtensibleCliServiceBuilder}
     */
    public static ExtensibleCliServiceBuilder defaultBuilder() {
        return new ExtensibleCliServiceBuilder();
    }

    /**
     * Sets whether executable variables are supported.
     *
     * @param supportsExecutable false to not allow running executable variables
     * @return the instance of this builder with configuration set for executables
     */
    public ExtensibleCliServiceBuilder supportsExecutable(boolean supportsExecutable) {
        // Later calls overwrite earlier ones; the value is read only when build runs.
        this.supportsExecutable = supportsExecutable;
        return this;
    }

    /**
     * Sets whether read-only variables are supported.
     *
     * @param supportsReadOnly false to not allow reading variables without running them
     * @return the instance of this builder with configuration set for readable variables
     */
    public ExtensibleCliServiceBuilder supportsReadOnly(boolean supportsReadOnly) {
        this.supportsReadOnly = supportsReadOnly;
        return this;
    }

    /** @see ServiceBuilder#getServiceID() */
    @Override
    public int getServiceID() {
        return ServiceID.EXTENSIBLE_CLI_SERVICE.getID();
    }

    /** @see ServiceBuilder#serviceMessageWriter(ServiceMessageWriter) */
    @Override
    public ExtensibleCliServiceBuilder serviceMessageWriter(ServiceMessageWriter serviceMsgWriter) {
        this.serviceMsgWriter = serviceMsgWriter;
        return this;
    }

    /** @see ServiceBuilder#build(EdpDevice) */
    @Override
    public ExtensibleCliService build(EdpDevice device) {
        // setCliProcessor must be called first, or this throws NullPointerException. The processor
        // is rebound to this builder's writer.
        cliProcessor.setServiceMessageWriter(this.serviceMsgWriter);
        // Arguments go in the constructor's order, executable before read-only; swapping them
        // would still compile.
        return new ExtensibleCliService(device, cliProcessor, serviceMsgWriter, supportsExecutable, supportsReadOnly);
    }

    /** @see com.pelviza.edpsim.cli.CliProcessorSettable#setCliProcessor(CliProcessor) */
    @Override
    public void setCliProcessor(CliProcessor cliProcessor) {
        this.cliProcessor = cliProcessor;
    }
}
