/*
 * Collects the RciProcessor and ServiceMessageWriter that MessagingFacilityBuilder injects before
 * it calls build, then passes both unchanged into a new RciService. Either value stays null if its
 * setter was not called first.
 */
package com.pelviza.edpsim.facility.messaging;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.rci.RciProcessor;
import com.pelviza.edpsim.rci.RciProcessorSettable;

/**
 * A builder used to generate {@link RciService} instances.
 */
public class RciServiceBuilder implements ServiceBuilder, RciProcessorSettable {

    private RciProcessor rciProcessor;
    private ServiceMessageWriter serviceMsgWriter;

    public static RciServiceBuilder defaultBuilder() {
        return new RciServiceBuilder();
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.edpsim.facility.messaging.ServiceBuilder#getServiceID()
     */
    @Override
    public int getServiceID() {
        return ServiceID.RCI_SERVICE.getID();
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.edpsim.rci.RciProcessorSettable#setRciProcessor(com.pelviza.edpsim.rci.RciProcessor)
     */
    @Override
    public void setRciProcessor(RciProcessor rciProcessor) {
        this.rciProcessor = rciProcessor;
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.edpsim.facility.messaging.ServiceBuilder#serviceMessageWriter(com.pelviza.edpsim.facility.messaging.ServiceMessageWriter)
     */
    @Override
    public ServiceBuilder serviceMessageWriter(ServiceMessageWriter serviceMsgWriter) {
        // Returns this so calls can be chained, as ServiceBuilder declares.
        this.serviceMsgWriter = serviceMsgWriter;
        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.edpsim.facility.messaging.ServiceBuilder#build(com.pelviza.edpsim.EdpDevice)
     */
    @Override
    public RciService build(EdpDevice device) {
        // Each call creates a new RciService, but every one of them shares the same processor and
        // writer instances.
        return new RciService(device, rciProcessor, serviceMsgWriter);
    }
}
