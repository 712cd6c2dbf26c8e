/*
 * Answers RCI requests: process reads the rest of the transaction payload as text and passes it to
 * the RciProcessor. It sends the returned string back as the response to the same transaction ID,
 * through the ServiceMessageWriter on the device's channel. The service announces no capabilities
 * of its own.
 */
package com.pelviza.edpsim.facility.messaging;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.rci.RciProcessor;
import com.pelviza.edpsim.util.EdpSimUtils;

import java.util.Optional;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RCI Service implementation.
 */
public class RciService implements Service {

    protected static final Logger log = LoggerFactory.getLogger(RciService.class);

    private final EdpDevice device;

    private final RciProcessor rciProcessor;
    /**
     * Supplied by MessagingFacilityBuilder, which sets the writer's chunk size and outgoing
     * compression.
     */
    private final ServiceMessageWriter serviceMsgWriter;

    protected RciService(EdpDevice device, RciProcessor rciProcessor, ServiceMessageWriter serviceMsgWriter) {
        this.device = device;
        this.rciProcessor = rciProcessor;
        this.serviceMsgWriter = serviceMsgWriter;
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.edpsim.facility.messaging.Service#getServiceID()
     */
    @Override
    public int getServiceID() {
        return ServiceID.RCI_SERVICE.getID();
    }

    @Override
    public void process(int transactionID, ChannelBuffer payload) {
        // The request bytes are decoded, and the response encoded, with the platform's default
        // charset.
        String rciRequest = new String(EdpSimUtils.readBytes(payload));

        log.debug(device + " received the following RCI request on its RCI Service:\n" + rciRequest);
        String response = rciProcessor.process(rciRequest);
        serviceMsgWriter.sendResponse(transactionID, response.getBytes(), device.getChannel());
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.edpsim.facility.messaging.Service#getServiceCapabilitiesMessage()
     */
    @Override
    public Optional<ChannelBuffer> getServiceCapabilitiesMessage() {
        // The RCI Service sends no capabilities message
        return Optional.empty();
    }

}
