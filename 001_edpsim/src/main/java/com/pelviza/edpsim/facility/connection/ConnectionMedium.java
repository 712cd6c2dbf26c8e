package com.pelviza.edpsim.facility.connection;

/**
 * Represents the aspects of the medium by which the {@link EdpDevice} will be
 * connecting to Device Cloud that may be selectively configured.
 * 
 * If the medium is configured as Cellular, then further details regarding the
 * cellular connection may be provided.
 * 
 */
public class ConnectionMedium
{
	/** The cellular phone number to be reported for the {@link EdpDevice} */
	static final String DEFAULT_PHONE = "015558675309"; // NOTE The max for phone numbers in the EDP Spec is 15 bytes
	/** The cellular phone speed (mbps) to be reported for the {@link EdpDevice} */
	static final int DEFAULT_SPEED = 50_000_000;
	
	/**
	 * Instances come only from the static factories. Phone number and speed are used only for
	 * Cellular; other types hold null and 0, and the report writes the MAC instead.
	 */
	final ConnectionType type;
	final String phoneNumber;
	final int speedInMbps;
	
	private ConnectionMedium(ConnectionType type, String phoneNumber, int speedInMbps) {
		this.type = type;
		this.phoneNumber = phoneNumber;
		this.speedInMbps = speedInMbps;
	}
	
	/**
	 * Specifies a Cellular {@link ConnectionMedium} and provides custom phone details.
	 * 
	 * @param phoneNumber The Phone Number to be reported for the connection, 
	 * up to 15 bytes in value.
	 * @param speedInMbps The Speed in Mbps of the connection to be reported
	 * @return A {@link ConnectionMedium} configured with the provided details
	 */
	public static ConnectionMedium forCellular(String phoneNumber, int speedInMbps) {
		// The phone number is not checked here. Callers keep it within 15 UTF-8 bytes, because the
		// report writes all of its bytes plus a NUL. A null number fails when the report is built.
		return new ConnectionMedium(ConnectionType.Cellular, phoneNumber, speedInMbps);
	}
	
	/**
	 * Specifies the Cellular {@link ConnectionMedium} and reports a default 
	 * Speed and Phone. 
	 * 
	 * <ul> 
	 * <li>Default Phone: {@value ConnectionMedium#DEFAULT_PHONE}</li> 
	 * <li>Default Speed: {@value ConnectionMedium#DEFAULT_SPEED} Mbps</li> 
	 * </ul>
	 * 
	 * @return A {@link ConnectionMedium} configured for Cellular with default message details
	 */
	public static ConnectionMedium forCellular() {
		// The default phone number is 12 ASCII digits, so it takes 12 bytes plus the terminator.
		// The speed fits the 4-byte field.
		return new ConnectionMedium(ConnectionType.Cellular, DEFAULT_PHONE, DEFAULT_SPEED);
	}
	
	/**
	 * Specifies a connection medium to be reported in the Connection Report
	 * 
	 * @return the provided connection medium
	 */
	public static ConnectionMedium forEthernet() {
		// Ethernet, WiFi, WiMAX and Unknown carry no phone number or speed.
		return new ConnectionMedium(ConnectionType.Ethernet, null, 0);
	}
	
	/**
	 * Specifies a connection medium to be reported in the Connection Report
	 * 
	 * @return the provided connection medium
	 */
	public static ConnectionMedium forWifi() {
		return new ConnectionMedium(ConnectionType.WiFi, null, 0);
	}
	
	/**
	 * Specifies a connection medium to be reported in the Connection Report
	 * 
	 * @return the provided connection medium
	 */
	public static ConnectionMedium forWiMAX() {
		return new ConnectionMedium(ConnectionType.WiMAX, null, 0);
	}
	
	/**
	 * Specifies a connection medium to be reported in the Connection Report
	 * 
	 * @return the provided connection medium
	 */
	public static ConnectionMedium unknown() {
		return new ConnectionMedium(ConnectionType.Unknown, null, 0);
	}
	
	/**
	 * @return the type of connection to report in the Connection Report
	 */
	public ConnectionType getType() {
		return type;
	}

	/**
	 * @return the phoneNumber configured for reporting
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * @return the speedInMbps configured for reporting
	 */
	public int getSpeedInMbps() {
		return speedInMbps;
	}

	@Override
	public String toString() {
		return "ConnectionMedium{" +
				"type=" + type +
				", phoneNumber='" + phoneNumber + '\'' +
				", speedInMbps=" + speedInMbps +
				'}';
	}
	
}
