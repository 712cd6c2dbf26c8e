package com.pelviza.edpsim.facility.messaging;

import java.util.Optional;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * A service is stored under getServiceID, and process may run on a shared pool thread when
 * concurrent processing is on.
 */
public interface Service {

    /**
     * The serviceID for this service.
     * 
     * @see ServiceID
     * 
     * @return the associated serviceID.
     */
    public int getServiceID();

    /**
     * Process an incoming Transaction for this service.
     * 
     * @param transactionID
     *            the ID of the transaction.
     * @param payload
     *            the transaction payload.
     */
    public void process(int transactionID, ChannelBuffer payload);

    /**
     * This method returns a capabilities associated with this Service. Because some Service's
     * may not have capabilities, Optional is used.
     * 
     * @return an {@link Optional} {@link ChannelBuffer}.
     */
    public Optional<ChannelBuffer> getServiceCapabilitiesMessage();
}
