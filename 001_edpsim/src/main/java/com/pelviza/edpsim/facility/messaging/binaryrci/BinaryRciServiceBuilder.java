/*
 * Collects what a BinaryRciService needs and creates one per device: callers get an instance from
 * defaultBuilder, set the message writer through the chainable serviceMessageWriter and the RCI
 * processor through setRciProcessor, then call build. Both values are passed on as held, so any
 * left unset reach the service as null.
 */
package com.pelviza.edpsim.facility.messaging.binaryrci;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.messaging.ServiceBuilder;
import com.pelviza.edpsim.facility.messaging.ServiceID;
import com.pelviza.edpsim.facility.messaging.ServiceMessageWriter;
import com.pelviza.edpsim.rci.RciProcessor;
import com.pelviza.edpsim.rci.RciProcessorSettable;

public class BinaryRciServiceBuilder implements ServiceBuilder, RciProcessorSettable {
	private RciProcessor rciProcessor;
	private ServiceMessageWriter serviceMsgWriter;

	/**
	 * Private, so instances come only from defaultBuilder.
	 */
	private BinaryRciServiceBuilder() {}

	public static BinaryRciServiceBuilder defaultBuilder() {
		return new BinaryRciServiceBuilder();
	}

	@Override
	public int getServiceID() {
		return ServiceID.BINARY_RCI_SERVICE.getID();
	}

	@Override
	public BinaryRciServiceBuilder serviceMessageWriter(ServiceMessageWriter serviceMsgWriter) {
		this.serviceMsgWriter = serviceMsgWriter;
		return this;
	}

	@Override
	public void setRciProcessor(RciProcessor rciProcessor) {
		this.rciProcessor = rciProcessor;
	}

	@Override
	public BinaryRciService build(EdpDevice device) {
		return new BinaryRciService(device, rciProcessor, serviceMsgWriter);
	}
}
