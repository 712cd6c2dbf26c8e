package com.pelviza.edpsim.facility.messaging;

import com.pelviza.edpsim.EdpDevice;

/**
 * Common interface for all service builders
 */
public interface ServiceBuilder {

    /**
     * A getter for the associated serviceID this builder builds.
     * 
     * @see ServiceID
     * 
     * @return the serviceID associated with this builder instance.
     */
    public int getServiceID();

    /**
     * Sets the {@link ServiceMessageWriter} that the built {@link Service} uses to send its messages. Called by
     * {@link MessagingFacilityBuilder} before {@link #build(EdpDevice)}.
     * 
     * @param serviceMsgWriter
     *            the writer for the built service.
     * @return this builder.
     */
    public ServiceBuilder serviceMessageWriter(ServiceMessageWriter serviceMsgWriter);

    /**
     * Builds a {@link Service} for an {@link EdpDevice}.
     * 
     * @param device
     *            the {@link EdpDevice} for which to build the service.
     * 
     * @return the {@link Service} associated with this call.
     */
    public Service build(EdpDevice device);

}
