package com.pelviza.edpsim.facility.connection;

import com.pelviza.commons.MacAddress;
import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.Facility;
import com.pelviza.edpsim.facility.FacilityID;
import com.pelviza.edpsim.facility.FacilityMessageWriter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Connection Control Facility is an EDP facility responsible for 
 * automatically disconnecting the device from Device Cloud. However, it can 
 * also be used for performing other Connection Control functions. In its current 
 * state, it supports disconnecting and rebooting.
 * 
 * For more information on this facility, consult the 'Device Cloud Protocol 
 * (EDP) User Guide' document.
 * 
 * Upon creating a ConnectionControlFacility, a Device Simulator application will 
 * generally store it for later referencing in its {@link com.pelviza.edpsim.EdpDevice}.  
 * After that, the Device Simulator application can send Connection Control 
 * messages to Device Cloud, as well as process Connection Control messages sent 
 * from Device Cloud.
 * 
 */
public class ConnectionControlFacility implements Facility 
{
	private static final Logger log = LoggerFactory.getLogger(ConnectionControlFacility.class);
	
	private static final byte OPCODE_DISCONNECT = 0x00;
	private static final byte OPCODE_REDIRECT = 0x03;
	private static final byte OPCODE_REDIRECT_REPORT = 0x04;
	private static final byte OPCODE_CONNECTION_REPORT = 0x05;
	private static final byte OPCODE_REBOOT = 0x06;
	
	private static final byte REDIRECT_CODE_NOT_REDIRECTED = 0x00;
	
	// Unreachable until Redirect operation is implemented
	@SuppressWarnings("unused")
	private static final byte REDIRECT_CODE_REDIRECTION_SUCCESSFUL = 0x01;
	
	// Unreachable until Redirect operation is implemented
	@SuppressWarnings("unused")
	private static final byte REDIRECT_CODE_ERROR = 0x02;
	private static final byte CLIENT_TYPE_DEVICE = 0x01;
	private static final byte CLIENT_TYPE_REBOOTABLE_DEVICE = 0x02;
	
	private static final int FACILITY_ID = FacilityID.CONNECTION_CONTROL_FACILITY.getID();
	
	private static final FacilityMessageWriter facilityMsgWriter = new FacilityMessageWriter(FACILITY_ID);	
	
	private final EdpDevice device;
	
	private final boolean rebootable;
	
	private final Supplier<ConnectionMedium> connectionMediumSupplier;
	
	private RebootListener rebootListener;
	
	public ConnectionControlFacility(EdpDevice device,
			boolean rebootable,
			RebootListener rebootListener,
			Supplier<ConnectionMedium> mediumSupplier) {
		
		this.device = device;
		this.rebootable = rebootable;
		this.rebootListener = rebootListener;
		
		this.connectionMediumSupplier = mediumSupplier;
		// The supplier is checked here so that a null fails at construction rather than later,
		// when a Connection Report is built.
		if (mediumSupplier == null) {
			throw new NullPointerException("ConnectionMediumSupplier should not be null");
		}
	}
	
	@Override
	public int getFacilityID() 
	{
		return FACILITY_ID;
	}
	
	/**
	 * 16-byte IPv4-mapped IPv6 address (::ffff:a.b.c.d) shared by every instance. If the local
	 * host lookup fails, the last four bytes stay zero.
	 */
	private static byte [] IP_ADDRESS = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte)0xff, (byte)0xff, 0, 0, 0, 0 };
	
	static {
		try {
			// Runs once per class load and copies the first four bytes of the local host address
			// into bytes 12 to 15.
			byte [] ipv4 = InetAddress.getLocalHost().getAddress();
			System.arraycopy(ipv4, 0, IP_ADDRESS, 12, 4);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void process(ChannelBuffer payload) 
	{
		// Only the opcode byte is read; none of the handled opcodes reads further payload.
		byte opcode = payload.readByte();
		
		switch (opcode) {
			case OPCODE_REDIRECT:
				log.error(device + " received a Redirect message from the server, but this is not supported yet.");
				// TODO: Implement this
				break;
			case OPCODE_REBOOT:
				log.info(device + " received a Reboot request from the server.");
				// A registered listener replaces the device's own reboot and receives the
				// CONNECTION_CONTROL message text.
				if (rebootListener != null) {
					rebootListener.process(RebootListener.RebootSetting.CONNECTION_CONTROL.toString());
				} else {
					device.reboot();
				}
				break;
			case OPCODE_DISCONNECT:
				log.info(device + " received a Disconnect message from the server.");
				device.disconnect();
				break;
			default:
				log.error(device + " received an unknown Connection Control Facility message with opcode: " + opcode);
		}
	}

	@Override
	public List<ChannelBuffer> getInitialDiscoveryMessages() 
	{
		List<ChannelBuffer> msgs = new ArrayList<ChannelBuffer>();
		
		// The Redirect Report is added before the Connection Report, and the list keeps that
		// order.
		msgs.add(generateRedirectReport());
		msgs.add(generateConnectionReport(device.getMacAddress()));
		
		return msgs;
	}
	
	private ChannelBuffer generateRedirectReport()
	{
		// 5 bytes: opcode, a zero byte, the not-redirected code, then two zero bytes. The 128 is
		// only the initial capacity.
		ChannelBuffer buf = ChannelBuffers.dynamicBuffer(128);
		buf.writeByte(OPCODE_REDIRECT_REPORT);
		buf.writeByte(0);
		buf.writeByte(REDIRECT_CODE_NOT_REDIRECTED);
		buf.writeShort(0);
		return buf;
	}
	
	private ChannelBuffer generateConnectionReport(MacAddress macAddr) 
	{
		ChannelBuffer buf = ChannelBuffers.dynamicBuffer();
		// Layout: opcode, client type, 16-byte address, connection type, then either speed, phone
		// number and NUL (Cellular) or the MAC bytes.
		buf.writeByte(OPCODE_CONNECTION_REPORT);
		if (rebootable) {
			buf.writeByte(CLIENT_TYPE_REBOOTABLE_DEVICE);
		} else {
			buf.writeByte(CLIENT_TYPE_DEVICE);
		}
		buf.writeBytes(IP_ADDRESS);
		// The supplier is queried each time a report is built, so the reported medium can differ
		// between connections.
		ConnectionMedium medium = this.connectionMediumSupplier.get();
		ConnectionType type = medium.getType();
		buf.writeByte(type.getEdpType());
		if (medium.getType() == ConnectionType.Cellular) {
			// Speed is a 4-byte int. It is followed by the phone number in UTF-8 and a single NUL
			// terminator.
			buf.writeInt(medium.getSpeedInMbps());
			buf.writeBytes(medium.getPhoneNumber().getBytes(StandardCharsets.UTF_8));
			buf.writeByte(0);
		} else {
			// Non-cellular connections report the MAC address
			buf.writeBytes(macAddr.getBytes());
		}
		return buf;
	}
}
