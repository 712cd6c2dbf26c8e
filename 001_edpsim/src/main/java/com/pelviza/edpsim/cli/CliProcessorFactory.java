package com.pelviza.edpsim.cli;

import com.pelviza.edpsim.EdpDevice;

/**
 * Factory for creating CLI Processors with all the default settings preconfigured.
 */
public class CliProcessorFactory {

    private static final int DEFAULT_MAX_SESSIONS = 4;

    // Interceptor to answer command lines when this CliProcessor is used.
    private CliInterceptor cliInterceptor;
    private int maxSessions = DEFAULT_MAX_SESSIONS;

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
     * Sets how many sessions may be open at once on each device.
     *
     * @param maxSessions 0 to 255, the range the capabilities message carries
     * @return This factory
     */
    public CliProcessorFactory maxSessions(final int maxSessions) {
        if (maxSessions < 0 || maxSessions > 255) {
            throw new IllegalArgumentException("maxSessions must be between 0 and 255.");
        }
        this.maxSessions = maxSessions;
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
        return new CliProcessor(device, cliInterceptor, maxSessions);
    }
}
