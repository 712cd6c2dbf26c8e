package com.pelviza.edpsim.facility.firmware;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.FacilityBuilder;
import com.pelviza.edpsim.facility.FacilityID;

import java.util.HashMap;
import java.util.Map;

public class FirmwareFacilityBuilder implements FacilityBuilder {
	
	private static final byte DEFAULT_FIRMWARE_TARGET = 0x00;
	private static final String DEFAULT_FIRMWARE_VERSION = "1.0.0.0";
	private static final String DEFAULT_NAME = "Binary Image";
	
	/**
	 * Keyed by target ID, so adding a second target with the same ID replaces the first.
	 */
	private Map<Byte, FirmwareTarget> firmwareTargets;
	/**
	 * These three listeners stay null unless set, and build passes them on unchanged, including
	 * null.
	 */
	FirmwareBinaryBlockListener firmwareBinaryBlockListener;
	FirmwareDownloadCompleteListener firmwareDownloadCompleteListener;
	RequestTargetResetListener requestTargetResetListener;
	
	/**
	 * Private, so instances come only from emptyBuilder or defaultBuilder.
	 */
	private FirmwareFacilityBuilder() {
		firmwareTargets = new HashMap<Byte, FirmwareTarget>();
	}
	
	public static FirmwareFacilityBuilder emptyBuilder() {
		return new FirmwareFacilityBuilder();
	}

	public static FirmwareFacilityBuilder defaultBuilder() {
		return new FirmwareFacilityBuilder().addFirmwareTarget(new FirmwareTarget(DEFAULT_FIRMWARE_TARGET, DEFAULT_FIRMWARE_VERSION).setFirmwareId(DEFAULT_NAME));
	}
	
	@Override
	public int getFacilityID() {
		return FacilityID.FIRMWARE_FACILITY.getID();
	}
	
	public FirmwareFacilityBuilder addFirmwareTarget(FirmwareTarget target) {
		// A null target throws NullPointerException here, because getID is called on it.
		firmwareTargets.put(target.getID(), target);
		return this;
	}
	
	public FirmwareFacilityBuilder addFirmwareBinaryBlockListener(FirmwareBinaryBlockListener firmwareBinaryBlockListener) {
		this.firmwareBinaryBlockListener = firmwareBinaryBlockListener;
		return this;
	}
	
	public FirmwareFacilityBuilder addFirmwareDownloadCompleteListener(FirmwareDownloadCompleteListener firmwareDownloadCompleteListener) {
		this.firmwareDownloadCompleteListener = firmwareDownloadCompleteListener;
		return this;
	}
	
	public FirmwareFacilityBuilder addRequestTargetResetListener(RequestTargetResetListener requestTargetResetListener) {
		this.requestTargetResetListener = requestTargetResetListener;
		return this;
	}

	@Override
	public FirmwareFacility build(EdpDevice device) {
		FirmwareFacility firmwareFacility = new FirmwareFacility(device, firmwareTargets);
		firmwareFacility.addFirmwareBinaryBlockListener(firmwareBinaryBlockListener);
		firmwareFacility.addFirmwareDownloadCompleteListener(firmwareDownloadCompleteListener);
		firmwareFacility.addRequestTargetResetListener(requestTargetResetListener);
		return firmwareFacility;
	}

}
