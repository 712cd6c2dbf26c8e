package com.pelviza.edpsim.facility.firmware;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.Facility;
import com.pelviza.edpsim.facility.FacilityID;
import com.pelviza.edpsim.facility.FacilityMessageWriter;
import com.pelviza.edpsim.util.EdpSimUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Firmware Facility is an EDP facility responsible for facilitating the 
 * fetching of information regarding managable firmware types the device has 
 * along with updating and managing the firmware within the device.
 * 
 * For more information on this facility, consult the 'Device Cloud Protocol 
 * (EDP) User Guide' document.
 * 
 * Upon creating a FirmwareFacility, a Device Simulator application will 
 * generally store it for later referencing in its {@link com.pelviza.edpsim.EdpDevice}.
 * After that, the Device Simulator application can send Firmware messages to 
 * Device Cloud, as well as process Firmware messages sent from Device Cloud.
 * 
 */
public class FirmwareFacility extends FirmwareFacilityBase implements Facility 
{
	private static final Logger log = LoggerFactory.getLogger(FirmwareFacility.class);
	
	private static final byte OPCODE_FIRMWARE_TARGET_LIST = 0x00;
	private static final byte OPCODE_FIRMWARE_INFO_REQUEST = 0x01;
	private static final byte OPCODE_FIRMWARE_INFO_RESPONSE = 0x02;
	private static final byte OPCODE_FIRMWARE_DOWNLOAD_REQUEST = 0x03;
	private static final byte OPCODE_FIRMWARE_DOWNLOAD_RESPONSE = 0x04;
	private static final byte OPCODE_FIRMWARE_BINARY_BLOCK = 0x05;
	private static final byte OPCODE_FIRMWARE_BINARY_BLOCK_ACK = 0x06;
	private static final byte OPCODE_FIRMWARE_DOWNLOAD_ABORT = 0x07;
	private static final byte OPCODE_FIRMWARE_DOWNLOAD_COMPLETE = 0x08;
	private static final byte OPCODE_FIRMWARE_DOWNLOAD_COMPLETE_RESPONSE = 0x09;
	private static final byte OPCODE_REQUEST_TARGET_RESET = 0x0A;
	@SuppressWarnings("unused")
	private static final byte OPCODE_FIRMWARE_DOWNLOAD_STATUS = 0x0B;
	private static final byte OPCODE_ERROR = 0x0C;
	
	private static final byte FIRMWARE_DOWNLOAD_RESPONSE_OK = 0x00;
	private static final byte FIRMWARE_DOWNLOAD_RESPONSE_DENIED = 0x01;
	
	@SuppressWarnings("unused")
	private static final byte STATUS_CODE_DOWNLOAD_SUCCESSFUL = 0x00;
	
	/**
	 * This fixed code size is reported in every Firmware Info Response, whatever the target.
	 */
	private static final int DUMMY_CODE_SIZE = 10000;
	
	private static final int FACILITY_ID = FacilityID.FIRMWARE_FACILITY.getID();
	
	/**
	 * A single writer shared by all instances; it holds only the facility ID.
	 */
	private final static FacilityMessageWriter facilityMsgWriter = new FacilityMessageWriter(FACILITY_ID);
	
	private final EdpDevice device;
	
	/**
	 * Keyed by the byte target ID. A copy of the caller's map, so the devices built from one
	 * builder keep their own versions.
	 */
	private final Map<Byte, FirmwareTarget> firmwareTargets;
	
	/**
	 * Holds the version from each accepted Download Request. The entry is removed when the
	 * matching Download Complete arrives.
	 */
	private final Map<Byte, FirmwareVersion> activeFirmwareDownloads = new HashMap<Byte, FirmwareVersion>();
	
	/**
	 * Seeded from the targets at construction and changed only by a completed download;
	 * updateFirmwareVersion does not touch it.
	 */
	private final Map<Byte, FirmwareVersion> currentFirmwareVersion = new HashMap<Byte, FirmwareVersion>();
	
	private FirmwareListener firmwareListener = null;
	private FirmwareBinaryBlockListener firmwareBinaryBlockListener = null;
	private FirmwareDownloadCompleteListener firmwareDownloadCompleteListener = null;
	private RequestTargetResetListener requestTargetResetListener = null;
	
	
	public FirmwareFacility(EdpDevice device, 
			Map<Byte, FirmwareTarget> firmwareTargets)
	{
		this.device = device;
		this.firmwareTargets = new HashMap<Byte, FirmwareTarget>(firmwareTargets);
		
		firmwareTargets.entrySet().forEach(entry -> {
			currentFirmwareVersion.put(entry.getKey(), entry.getValue().getVersion());
		});
	}
	
	/**
	 * Register a FirmwareListener with the FirmwareFacility. Refer to the 
	 * FirmwareListener documentation for more information.
	 * 
	 * @param firmwareListener	The FirmwareListener to be notified by this 
	 * FirmwareFacility
	 */
	public void addFirmwareListener(FirmwareListener firmwareListener)
	{
		this.firmwareListener = firmwareListener;
	}
	
	/**
	 * Register a FirmwareBinaryBlockListener with the FirmwareFacility. Refer  
	 * to the FirmwareBinaryBlockListener documentation for more information.
	 * 
	 * @param firmwareBinaryBlockListener	The FirmwareBinaryBlockListener to 
	 * be notified by this FirmwareFacility
	 */
	public void addFirmwareBinaryBlockListener(FirmwareBinaryBlockListener firmwareBinaryBlockListener)
	{
		this.firmwareBinaryBlockListener = firmwareBinaryBlockListener;
	}
	
	/**
	 * Register a FirmwareDownloadCompleteListener with the FirmwareFacility. Refer 
	 * to the FirmwareDownloadCompleteListener documentation for more information.
	 * 
	 * @param firmwareDownloadCompleteListener	The FirmwareDownloadCompleteListener to 
	 * be notified by this FirmwareFacility
	 */
	public void addFirmwareDownloadCompleteListener(FirmwareDownloadCompleteListener firmwareDownloadCompleteListener)
	{
		this.firmwareDownloadCompleteListener = firmwareDownloadCompleteListener;
	}

	/**
	 * Register a RequestTargetResetListener with the FirmwareFacility. Refer 
	 * to the RequestTargetResetListener documentation for more information.
	 * 
	 * @param requestTargetResetListener	The RequestTargetResetListener to 
	 * be notified by this FirmwareFacility
	 */
	public void addRequestTargetResetListener(RequestTargetResetListener requestTargetResetListener)
	{
		this.requestTargetResetListener = requestTargetResetListener;
	}
	
	@Override
	public int getFacilityID() 
	{
		return FACILITY_ID;
	}

	@Override
	public FirmwareVersion getFirmwareVersion(int targetID) 
	{
		// Keys are Byte, so the int is narrowed first. For example, 200 becomes -56, which matches
		// a key stored as (byte) 200.
		return firmwareTargets.get((byte)targetID).getVersion();
	}
	
	/**
	 * Updates the FirmwareVersion of a specific FirmwareTarget.
	 */
	public void updateFirmwareVersion(byte targetID, FirmwareVersion newVersion)
	{
		// Later target lists and info responses report newVersion.
		FirmwareTarget newTarget = new FirmwareTarget(targetID, newVersion);
		firmwareTargets.put(targetID, newTarget);
	}
	
	/**
	 * Returns an iterator that iterates over the FirmwareTargets that exist on the EDP Device.
	 */
	public Iterator<FirmwareTarget> firmwareTargetIterator()
	{
		return firmwareTargets.values().iterator();
	}
	
	@Override
	public void process(ChannelBuffer payload) 
	{
		// The opcode is the first byte; the fields that follow depend on it.
		byte opcode = payload.readByte();
		int fileSize;
		byte target;
		ChannelBuffer response;
		FirmwareVersion version;
		
		switch (opcode) {
			case OPCODE_FIRMWARE_INFO_REQUEST:
				target = payload.readByte();
				log.debug(device + " received a Firmware Info Request for target " + target);
				boolean error = false;
				// An exception from the listener, or a target the device lacks, is turned into an
				// Error message (opcode, target, 0) rather than propagated.
				if (this.firmwareListener != null) {
					try {
						this.firmwareListener.processFirmwareRequest(opcode, target);
					} catch (Exception e) {
						log.info("Ending firmware info request with an error: {}", e.getMessage());
						error = true;
					}
				}
				response = ChannelBuffers.dynamicBuffer();
				if (error || firmwareTargets.get(target) == null) {
					response.writeByte(OPCODE_ERROR);
					response.writeByte(target);
					response.writeByte(0);
					facilityMsgWriter.sendMessage(EdpSimUtils.readBytes(response), device.getChannel());
				} else {
					// Layout: opcode, target, version bytes, 4-byte code size, then the firmware
					// ID bytes when the target has one.
					response.writeByte(OPCODE_FIRMWARE_INFO_RESPONSE);
					response.writeByte(target);
					response.writeBytes(firmwareTargets.get(target).getVersion().getBytes());
					response.writeInt(DUMMY_CODE_SIZE);
					if (firmwareTargets.get(target).getFirmwareId() != null) {
						response.writeBytes(firmwareTargets.get(target).getFirmwareId().getBytes());
					}
					facilityMsgWriter.sendMessage(EdpSimUtils.readBytes(response), device.getChannel());
				}
				break;
			case OPCODE_FIRMWARE_DOWNLOAD_REQUEST:
				target = payload.readByte();
				// The version field is 4 bytes and is read before the listener runs. A listener
				// exception here propagates, and no response is sent.
				byte[] versionArray = new byte[4];
				payload.readBytes(versionArray, 0, 4);
				if (firmwareListener != null) {
					this.firmwareListener.processFirmwareRequest(opcode, target);
				}
				version = new FirmwareVersion(versionArray);
				// The code size and target description are read but not used
				payload.readUnsignedInt();
				payload.toString(Charset.forName("UTF-8"));
				log.debug(device + " received a Firmware Download Request for firmware target " + target);
				// Exactly 3 bytes: opcode, target and status.
				response = ChannelBuffers.buffer(3);
				response.writeByte(OPCODE_FIRMWARE_DOWNLOAD_RESPONSE);
				response.writeByte(target);
				// An unknown target is denied and nothing is recorded, so a later Download
				// Complete for it is logged as unexpected.
				if (firmwareTargets.get(target) == null) {
					log.debug("A firmware update request was sent for a firmware target that does not exist"
							+ "for device " + device);
					response.writeByte(FIRMWARE_DOWNLOAD_RESPONSE_DENIED);
				} else {
					response.writeByte(FIRMWARE_DOWNLOAD_RESPONSE_OK);
					// A repeat request for the same target replaces the pending version.
					activeFirmwareDownloads.put(target, version);
				}
				facilityMsgWriter.sendMessage(response.array(), device.getChannel());
				break;
			case OPCODE_FIRMWARE_BINARY_BLOCK:
				target = payload.readByte();
				byte ackRequired = payload.readByte();
				int offset = payload.readInt();
				if (firmwareBinaryBlockListener != null) {
					// The slice covers what follows the 6 header bytes (target, ack flag, offset)
					// and does not move the payload's reader index.
					ChannelBuffer imageData = ChannelBuffers.unmodifiableBuffer(payload.slice());
					
					firmwareBinaryBlockListener.processFirmwareBinaryBlock(device, target, ackRequired, offset, imageData);
				}
				// Only the exact value 1 requests an ack. The ack is 7 bytes: opcode, target, the
				// echoed 4-byte offset and one zero byte.
				if (ackRequired == 1) {
					// Note the other possibility of a Firmware Binary Block NAK message is not supported yet.
					ChannelBuffer ackMsg = ChannelBuffers.buffer(7);
					ackMsg.writeByte(OPCODE_FIRMWARE_BINARY_BLOCK_ACK);
					ackMsg.writeByte(target);
					ackMsg.writeInt(offset);
					ackMsg.writeZero(1);
					facilityMsgWriter.sendMessage(ackMsg.array(), device.getChannel());
				}
				break;
			case OPCODE_FIRMWARE_DOWNLOAD_COMPLETE:
				target = payload.readByte();
				// File size and checksum are each 4-byte big-endian ints.
				fileSize = payload.readInt();
				int checkSum = payload.readInt();
				// Both listeners are told before checking whether this download was expected.
				if (firmwareListener != null) {
					this.firmwareListener.processFirmwareDownloadComplete(fileSize);
				}
				if (firmwareDownloadCompleteListener != null) {
					this.firmwareDownloadCompleteListener.processFirmwareDownloadComplete(this.device, target, fileSize, checkSum);
				}
				version = activeFirmwareDownloads.get(target);
				if (version != null) {
					// 11 bytes: opcode 1 + target 1 + version 4 + checksum 4 + status 1.
					response = ChannelBuffers.buffer(11);
					response.writeByte(OPCODE_FIRMWARE_DOWNLOAD_COMPLETE_RESPONSE);
					response.writeByte(target);
					response.writeBytes(version.getBytes());
					response.writeInt(checkSum);
					response.writeByte(STATUS_CODE_DOWNLOAD_SUCCESSFUL);
					// We are done with this download request, so remove it from the active list.
					activeFirmwareDownloads.remove(target);
					// If you were being truly accurate, you'd add it to a "last valid firmware update list"
					// But, for now, let's keep things simple.
					currentFirmwareVersion.put(target, version);
					firmwareTargets.put(target, new FirmwareTarget(target, version)
							.setFirmwareId(firmwareTargets.get(target).getFirmwareId()));
					// The maps are updated before the response is sent.
					facilityMsgWriter.sendMessage(response.array(), device.getChannel());
					log.debug(device + " has finished a firmware download for target " + target);
				} else {
					log.error(device + " received a 'Firmware Download Complete' message, but was not expecting it.");
				}
				break;
			case OPCODE_FIRMWARE_DOWNLOAD_ABORT:
				target = payload.readByte();
				// Status 0 means the operator aborted and 1 means a server error; other values are
				// logged as undefined. No reply is sent.
				byte abortStatus = payload.readByte();
				String reason;
				if (abortStatus == 0) {
					reason = "Operator aborted firmware download.";
				} else if (abortStatus == 1) {
					reason = "The server encountered an error in the download data or mechanism," +
							"and needed to abort the download.";
				} else {
					reason = "Undefined.";
				}
				log.warn("Firmware download for device " + device + " and target " + target + " was aborted. " +
						"Reason: " + reason);
				break;
			case OPCODE_REQUEST_TARGET_RESET:
				log.debug(device + " received a Request Target Reset message on its Firmware Facility.");
				// The target byte is read only when a listener is registered; no reply is sent
				// either way.
				if (requestTargetResetListener != null) {
					target = payload.readByte();
					requestTargetResetListener.processRequestTargetReset(this.device, target);
				}
				break;
			default:
				log.error("Unknown Firmware Access Facility opcode received: " + opcode);
		}
	}
	
	public String getCurrentFirmwareVersionForTarget(int target) {
		// Narrows the int to a byte key in the same way as getFirmwareVersion.
		return this.currentFirmwareVersion.get((byte)target).toString();
	}

	@Override
	public List<ChannelBuffer> getInitialDiscoveryMessages() 
	{
		List<ChannelBuffer> msgs = new ArrayList<ChannelBuffer>();
		// The order of the map's values decides the order of targets in the message.
		msgs.add(generateFirmwareTargetListMsg(firmwareTargets.values()));
		return msgs;
	}
	
	/**
	 * The Firmware Target List is needed as part of the initial discovery 
	 * messages sent to Device Cloud upon registrar success.
	 * 
	 * @param firmwareTargets	A list of FirmwareTargets to send the firmware 
	 * target messages for.
	 * @return 	A ChannelBuffer holding the Firmware Target List message
	 */
	private static ChannelBuffer generateFirmwareTargetListMsg(
			Collection<FirmwareTarget> firmwareTargets)
	{
		// Sized exactly: 1 opcode byte + 5 bytes per target (1 ID + 4 version). For example, 3
		// targets give 16 bytes. Every version must therefore be 4 bytes.
		ChannelBuffer buf = ChannelBuffers.buffer(1 + firmwareTargets.size() * 5);
		buf.writeByte(OPCODE_FIRMWARE_TARGET_LIST);
		for (FirmwareTarget firmwareTarget : firmwareTargets) {
			buf.writeByte(firmwareTarget.getID());
			buf.writeBytes(firmwareTarget.getVersion().getBytes());
		}
		return buf;
	}
}
