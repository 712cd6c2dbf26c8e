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
 * against configurable variables.
 * <p>
 * Each variable may be an action or a query-able parameter with a name
 * and a value.  Associate a {@link CliVariable} to each variable that
 * you want to get or set.  If the variable is an action, specify
 * {@link ArgsType#RAW}.  Any data, properly formatted, will be sent into
 * the {@link CliVariable}'s callback as raw data.
 * <p>
 * To get the value of an output variable, specify {@link ArgsType#POS}
 * but do not set any arguments in the payload.  The value will exist in the
 * callback's command output.
 * @see com.pelviza.edpsim.facility.messaging.basiccli.CliVariable
 * @see com.pelviza.edpsim.facility.messaging.basiccli.CliOutput
 */
public class CliService implements Service {
    private final EdpDevice device;
    private final CliProcessor cliProcessor;
    private final ServiceMessageWriter serviceMsgWriter;
    
    /**
     * Primary constructor.
     * @param device
     *            the device that this service belongs to.
     * @param cliProcessor
     *            the CLI processor that will parse the commands.
     * @param serviceMsgWriter
     *            an instance of {@link ServiceMessageWriter} to send
     *            the service response.
     */
    public CliService(final EdpDevice device, final CliProcessor cliProcessor, final ServiceMessageWriter serviceMsgWriter) {
        // The writer is dereferenced in both process and getServiceCapabilitiesMessage, so it must
        // not be null.
        this.device = device;
        this.cliProcessor = cliProcessor;
        this.serviceMsgWriter = serviceMsgWriter;
    }
    
    /** @see Service#getServiceID() */
    @Override
    public int getServiceID() {
        return ServiceID.CLI_SERVICE.getID();
    }
    
    /**@see Service#process(int, ChannelBuffer)  */
    @Override
    public void process(final int transactionID, final ChannelBuffer payload) {
        // Passes false here; ExtensibleCliService passes true for the same argument.
        byte[] response = cliProcessor.process(EdpSimUtils.readBytes(payload), false);
        // A null result sends nothing for this transaction. Otherwise the reply reuses the
        // request's transaction id and goes out on the device's current channel.
        if(response != null) {
            serviceMsgWriter.sendResponse(transactionID, response, device.getChannel());
        }
    }
    
    /** @see Service#getServiceCapabilitiesMessage() */
    @Override
    public Optional<ChannelBuffer> getServiceCapabilitiesMessage() {
        // Advertises only the processor's maximum session count, wrapped in an uncompressed
        // messaging facility start message.
        byte[] message = CliUtil.createCapabilitiesMessage(cliProcessor.getMaxSessions());
        // Draws a fresh id from the writer, so each call uses up one transaction id.
        int transactionId = serviceMsgWriter.getNextTransactionId();
        message = serviceMsgWriter.getMessagingFacilityStartMessage(transactionId, true, true, message, MessagingFacilityConstants.Compression.NONE);
        return Optional.of(ChannelBuffers.wrappedBuffer(message));
    }
}
