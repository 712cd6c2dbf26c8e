/*
 * Builds FileSystemService instances for a device from a message writer and a handler set
 * beforehand. defaultBuilder preloads the mock handler, and serviceMessageWriter must be called
 * before build, or the service gets a null writer.
 */
package com.pelviza.edpsim.facility.messaging;

import com.pelviza.edpsim.EdpDevice;

public class FileSystemServiceBuilder implements ServiceBuilder {

	private ServiceMessageWriter serviceMsgWriter;
	private FileSystemServiceHandler handler;

	public static FileSystemServiceBuilder defaultBuilder() {
		return new FileSystemServiceBuilder()
				.fileSystemServiceHandler(new FileSystemServiceMockHandler());
	}
	
	public int getServiceID() {
		return ServiceID.FILE_SYSTEM_SERVICE.getID();
	}

	@Override
	public ServiceBuilder serviceMessageWriter(ServiceMessageWriter serviceMsgWriter) {
		this.serviceMsgWriter = serviceMsgWriter;
		return this;
	}

	public FileSystemServiceBuilder fileSystemServiceHandler(FileSystemServiceHandler handler) {
		this.handler = handler;
		return this;
	}

	public FileSystemService build(EdpDevice device) {
		// Permission support is always off here, so the built service reports FILE_SYSTEM_SERVICE,
		// matching getServiceID above, and uses the plain PUT and LS formats.
		return new FileSystemService(device, serviceMsgWriter, handler, false);
	}

}
