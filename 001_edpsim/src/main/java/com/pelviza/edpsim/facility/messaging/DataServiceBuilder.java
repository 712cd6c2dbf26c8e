/*
 * Holds a message writer and a capabilities flag, and build passes both to a new DataService. The
 * flag starts false here, although DataService itself defaults to true. Call serviceMessageWriter
 * before build, or the service gets a null writer.
 */
package com.pelviza.edpsim.facility.messaging;

import com.pelviza.edpsim.EdpDevice;

public class DataServiceBuilder implements ServiceBuilder {

	private boolean	sendsCapabilitiesMessage = false;

	private ServiceMessageWriter serviceMsgWriter;

	/**
	 * Builds a data service that not support capabilities messages which is false for {@link DataServiceBuilder#sendsCapabilitiesMessage}
	 *
	 * @return default builder
	 */
	public static DataServiceBuilder defaultBuilder() {
		return new DataServiceBuilder();
	}

	@Override
	public int getServiceID() {
		return ServiceID.DATA_SERVICE.getID();
	}

	public DataServiceBuilder sendsCapabilitiesMessage(boolean b){
		sendsCapabilitiesMessage = b;
		return this;
	}

	@Override
	public ServiceBuilder serviceMessageWriter(ServiceMessageWriter serviceMsgWriter) {
		this.serviceMsgWriter = serviceMsgWriter;
		return this;
	}

	@Override
	public DataService build(EdpDevice device) {
		DataService ds = new DataService(device, serviceMsgWriter);
		ds.sendsCapabilitiesMessage(sendsCapabilitiesMessage);
		return ds;
	}
}
