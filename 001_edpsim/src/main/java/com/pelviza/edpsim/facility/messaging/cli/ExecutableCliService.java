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
 * Messaging service capable of processing action and query commands
 * against executable variables. 
 * <p>
 * Associate a {@link CliVariable} to each variable that you want to run.
 * <p>
 * To run an output variable, specify {@link ArgsType#POS}
 * but do not set any arguments in the payload.  The value will exist in the
 * callback's command output.
 * @see com.pelviza.edpsim.facility.messaging.basiccli.CliVariable
 * @see com.pelviza.edpsim.facility.messaging.basiccli.CliOutput
 */
public class ExecutableCliService implements Service {

    private final EdpDevice device;
    private final CliProcessor cliProcessor;
    private final ServiceMessageWriter serviceMsgWriter;

    /**
     * Constructor.
     *
     * @param device the device that this service belongs to.
     * @param cliProcessor the CLI processor that will parse the commands.
     * @param serviceMsgWriter an instance of {@link ServiceMessageWriter} to send the service response.
     */
    public ExecutableCliService(final EdpDevice device, final CliProcessor cliProcessor, final ServiceMessageWriter serviceMsgWriter) {
        this.device = device;
        this.cliProcessor = cliProcessor;
        this.serviceMsgWriter = serviceMsgWriter;
    }

    /** @see Service#getServiceID() */
    @Override
    public int getServiceID() {
        // Only this id, and the builder's matching id, separate this service from CliService;
        // process and capabilities behave the same way.
        return ServiceID.EXECUTABLE_CLI_SERVICE.getID();
    }

    /** @see Service#process(int, org.jboss.netty.buffer.ChannelBuffer) */
    @Override
    public void process(int transactionID, ChannelBuffer payload) {
        // Passes false, like CliService, unlike ExtensibleCliService. A null response sends no
        // reply.
        byte[] response = cliProcessor.process(EdpSimUtils.readBytes(payload), false);
         if(response != null) {
             serviceMsgWriter.sendResponse(transactionID, response, device.getChannel());
         }
    }

    /** @see Service#getServiceCapabilitiesMessage() */
    @Override
    public Optional<ChannelBuffer> getServiceCapabilitiesMessage() {
        // Same capabilities payload as CliService: the max session count in an uncompressed start
        // message, under a newly drawn transaction id.
        byte[] message = CliUtil.createCapabilitiesMessage(cliProcessor.getMaxSessions());
        int transactionId = serviceMsgWriter.getNextTransactionId();
        message = serviceMsgWriter.getMessagingFacilityStartMessage(transactionId, true, true, message, MessagingFacilityConstants.Compression.NONE);
        return Optional.of(ChannelBuffers.wrappedBuffer(message));
    }
}
