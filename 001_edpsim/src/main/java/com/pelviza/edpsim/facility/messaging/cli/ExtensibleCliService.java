package com.pelviza.edpsim.facility.messaging.cli;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.cli.CliProcessor;
import com.pelviza.edpsim.cli.CliUtil;
import com.pelviza.edpsim.facility.messaging.MessagingFacilityConstants;
import com.pelviza.edpsim.facility.messaging.Service;
import com.pelviza.edpsim.facility.messaging.ServiceID;
import com.pelviza.edpsim.facility.messaging.ServiceMessageWriter;
import com.pelviza.edpsim.util.EdpSimUtils;

import java.util.Optional;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 *
 * Messaging service capable of processing action and query commands
 * against configurable and/or executable variables.
 *
 */
public class ExtensibleCliService implements Service {

    private final EdpDevice device;
    private final CliProcessor cliProcessor;
    private final ServiceMessageWriter serviceMsgWriter;
    /**
     * Both flags are used only to build the capabilities message; process does not read them.
     */
    private final boolean supportsExecutable;
    private final boolean supportsReadOnly;

    /**
     * Primary constructor.
     *
     * @param device the device that this service belongs to.
     * @param cliProcessor the CLI processor that will parse the commands.
     * @param serviceMsgWriter an instance of {@link ServiceMessageWriter} to send the service response.
     * @param supportsReadOnly True to support reading configuration
     *                         variables that do not have to run to
     *                         retrieve their value. False to not allow
     *                         any configuration variables to return
     *                         a value without running.
     * @param supportsExecutable True to support running the executable
     *                           variables in this service. False to not
     *                           allow running any executable variables.
     */
    public ExtensibleCliService(final EdpDevice device,
                                final CliProcessor cliProcessor,
                                final ServiceMessageWriter serviceMsgWriter,
                                final boolean supportsExecutable,
                                final boolean supportsReadOnly) {
        this.device = device;
        this.cliProcessor = cliProcessor;
        this.serviceMsgWriter = serviceMsgWriter;
        // Constructor order is executable, then read-only. Both are booleans, so swapped arguments
        // still compile.
        this.supportsExecutable = supportsExecutable;
        this.supportsReadOnly = supportsReadOnly;
    }

    /** @see Service#getServiceID() */
    @Override
    public int getServiceID() {
        return ServiceID.EXTENSIBLE_CLI_SERVICE.getID();
    }

    /** @see Service#process(int, ChannelBuffer) */
    @Override
    public void process(final int transactionID, final ChannelBuffer payload) {
        // Passes true here, unlike CliService and ExecutableCliService. A null response sends no
        // reply.
        byte[] response = cliProcessor.process(EdpSimUtils.readBytes(payload), true);
        if(response != null) {
            serviceMsgWriter.sendResponse(transactionID, response, device.getChannel());
        }
    }

    /** @see Service#getServiceCapabilitiesMessage() */
    @Override
    public Optional<ChannelBuffer> getServiceCapabilitiesMessage() {
        // The two flags are only advertised to the peer here; nothing in this class enforces them
        // when requests arrive.
        byte[] message = CliUtil.createExtensibleCapabilitiesMessage(cliProcessor.getMaxSessions(), supportsExecutable, supportsReadOnly);
        // Each call draws a new transaction id from the writer.
        int transactionId = serviceMsgWriter.getNextTransactionId();
        message = serviceMsgWriter.getMessagingFacilityStartMessage(transactionId, true, true, message, MessagingFacilityConstants.Compression.NONE);
        return Optional.of(ChannelBuffers.wrappedBuffer(message));
    }
}
