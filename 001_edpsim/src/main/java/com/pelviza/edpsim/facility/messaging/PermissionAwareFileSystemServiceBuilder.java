package com.pelviza.edpsim.facility.messaging;

import com.pelviza.edpsim.EdpDevice;

/**
 * A builder used to generate {@link FileSystemService} instances. Service
 * configuration is optional and may be added individually, or via a set of
 * default settings using {@link #defaultBuilder()}.
 */
public class PermissionAwareFileSystemServiceBuilder implements ServiceBuilder {

    private ServiceMessageWriter serviceMsgWriter;
    private FileSystemServiceHandler handler;

    /**
     * Starts with a mock handler. The message writer stays null until MessagingFacilityBuilder
     * calls serviceMessageWriter.
     */
    public static PermissionAwareFileSystemServiceBuilder defaultBuilder() {
        // Use a mock file system handler by default
        return new PermissionAwareFileSystemServiceBuilder().fileSystemServiceHandler(new FileSystemServiceMockHandler());
    }

    
    /*
     * (non-Javadoc)
     * @see com.pelviza.edpsim.facility.messaging.ServiceBuilder#getServiceID()
     */
    @Override
    public int getServiceID() {
        return ServiceID.PERMISSION_AWARE_FILE_SYSTEM_SERVICE.getID();
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.edpsim.facility.messaging.ServiceBuilder#serviceMessageWriter(com.pelviza.edpsim.facility.messaging.ServiceMessageWriter)
     */
    @Override
    public ServiceBuilder serviceMessageWriter(ServiceMessageWriter serviceMsgWriter) {
        this.serviceMsgWriter = serviceMsgWriter;
        return this;
    }

    
    public PermissionAwareFileSystemServiceBuilder fileSystemServiceHandler(FileSystemServiceHandler handler) {
        this.handler = handler;
        return this;
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelviza.edpsim.facility.messaging.ServiceBuilder#build(com.pelviza.edpsim.EdpDevice)
     */
    @Override
    public FileSystemService build(EdpDevice device) {
        // The handler and writer are passed as they are, so a builder used twice gives services
        // that share them.
        return new FileSystemService(device, serviceMsgWriter, handler, true);
    }
}
