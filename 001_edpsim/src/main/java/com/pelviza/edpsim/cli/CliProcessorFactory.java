package com.pelviza.edpsim.cli;

import com.pelviza.edpsim.EdpDevice;

/**
 * Factory for creating CLI Processors with all the default settings preconfigured.
 */
public class CliProcessorFactory {

    private static final int DEFAULT_MAX_SESSIONS = 4;

    // Interceptor to answer command lines when this CliProcessor is used.
    private CliInterceptor cliInterceptor;

    protected CliProcessorFactory() {
    }

    /**
     * Create a new instance for the pre-configured Factory.
     *
     * @return a new {@link CliProcessorFactory} with no interceptor and at most 4 sessions.
     */
    public static CliProcessorFactory defaultFactory() {
        return new CliProcessorFactory();
    }

    /**
     * Sets the CliInterceptor for the CliProcessors built afterwards.
     *
     * @param cliInterceptor the given {@code CliInterceptor}
     * @return This factory
     */
    public CliProcessorFactory interceptor(final CliInterceptor cliInterceptor) {
        this.cliInterceptor = cliInterceptor;
        return this;
    }

    /**
     * Build a new instance of the {@link CliProcessor}
     *
     * @param device the {@link EdpDevice} that will own the new {@link CliProcessor}.
     *
     * @return the new instance of the {@link CliProcessor}.
     */
    public CliProcessor build(EdpDevice device) {
        return new CliProcessor(device, cliInterceptor, DEFAULT_MAX_SESSIONS);
    }
}
