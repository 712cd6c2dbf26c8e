package com.pelviza.edpsim.facility.connection;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.Facility;
import com.pelviza.edpsim.facility.FacilityBuilder;
import com.pelviza.edpsim.facility.FacilityID;

import java.util.function.Supplier;

/**
 * Used to build {@link ConnectionControlFacility}s.
 * 
 * {@code
 * EventRecorder recorder = EventRecordingBuilder.defaultBuilder().build();
 * 
 * EdpDevice device = EdpDeviceBuilder.defaultBuilder()
 * 		.withMac(MacAddress.valueOf("00:11:C4:AA:BB:CC"))
 * 		.withId(IDPrefix.getDefault())
 * 		.addFacility(ConnectionControlFacilityBuilder.defaultBuilder()
 * 				.addRebootListener(msg -> { System.out.println("Received Reboot Message: " + msg);})
 * 				)
 *		.addFacilityListener(recorder)
 * 		.build();
 * }
 * 
 */
public class ConnectionControlFacilityBuilder implements FacilityBuilder {
	
	/**
	 * Defaults: a rebootable device, no reboot listener (device.reboot() is used), and the
	 * Ethernet medium chosen at build time.
	 */
	private boolean rebootable = true;
	
	// TODO: Implement disconnect listening
	private RebootListener rebootListener = null;
	
	/**
	 * Null means "not set"; build substitutes the default supplier, but this field stays null.
	 */
	private Supplier<ConnectionMedium> mediumSupplier = null;
	
	/**
	 * Each call to the returned supplier creates a new Ethernet medium.
	 */
	public Supplier<ConnectionMedium> defaultConnectionMediumSupplier() {
		// Defaults to Ethernet
		return ConnectionMedium::forEthernet;
	}
	
	/**
	 * Defaults for the following fields:
	 * <ul>
	 * <li>Rebootable = true</li>
	 * <li>RebootListener = null</li>
	 * <li>ConnectionMedium supplier =  {@link #defaultConnectionMediumSupplier()}</li>
	 * </ul>
	 * @return The default builder for a {@link ConnectionControlFacility}
	 */
	public static ConnectionControlFacilityBuilder defaultBuilder() {
		return new ConnectionControlFacilityBuilder();
	}
	
	/**
	 * Indicates whether the {@link EdpDevice} will be rebootable to be reported 
	 * in the Connection Report.
	 * 
	 * @param rebootable {@code true} if the {@link EdpDevice} is rebootable.
	 * @return This builder for chaining.
	 */
	public ConnectionControlFacilityBuilder rebootable(boolean rebootable) {
		this.rebootable = rebootable;
		return this;
	}
	
	/**
	 * As the device receives reboot messages from DC, they will be passed to
	 * the registered {@link RebootListener}. If none is provided, the standard
	 * reboot procedure from the {@link EdpDevice} is used.
	 * 
	 * @param rebootListener The listener to notify of reboot requests received by the EDP Facility.
	 * @return This builder for chaining.
	 */
	public ConnectionControlFacilityBuilder addRebootListener(RebootListener rebootListener) {
		// Replaces any earlier listener. Passing null restores the device's own reboot handling.
		this.rebootListener = rebootListener;
		return this;
	}
	
	/**
	 * Accessor for the latest configured ConnectionMediumSupplier.
	 * 
	 * @return the ConnectionMediumSupplier configured for the Connection Control
	 *         Facility to be built.
	 */
	public Supplier<ConnectionMedium> getConnectionMediumSupplier() {
		// Returns null until a supplier is set, even though build then falls back to Ethernet.
		return mediumSupplier;
	}
	
	/**
	 * Registers a ConnectionMedium supplier which will be leveraged by the
	 * Connection Control Facility when providing information on the connection
	 * medium for the report.
	 * 
	 * @param mediumSupplier The {@link ConnectionMedium} that this 
	 * {@link EdpDevice} should report. 
	 * @return This builder for chaining.
	 */
	public ConnectionControlFacilityBuilder setConnectionMediumSupplier(Supplier<ConnectionMedium> mediumSupplier) {
		// Null is accepted here and resolved to the default only when build runs.
		this.mediumSupplier = mediumSupplier;
		return this;
	}

	@Override
	public int getFacilityID() {
		return FacilityID.CONNECTION_CONTROL_FACILITY.getID();
	}

	@Override
	public Facility build(EdpDevice device) {
		// Each call creates a new facility from the builder's current settings, so one builder can
		// serve several devices.
		return new ConnectionControlFacility(device,
				this.rebootable,
				this.rebootListener,
				this.mediumSupplier != null 
					? this.mediumSupplier : defaultConnectionMediumSupplier() );
	}

}
