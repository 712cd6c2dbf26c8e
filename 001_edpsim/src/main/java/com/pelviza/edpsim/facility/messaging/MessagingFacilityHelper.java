package com.pelviza.edpsim.facility.messaging;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.FacilityID;
import com.pelviza.edpsim.facility.messaging.binaryrci.BinaryRciService;

/**
 * A Helper Util used to retrieve messaging services from an {@link EdpDevice}.
 */
public class MessagingFacilityHelper {

    /**
     * Return the {@link DataService} for this {@link EdpDevice}.
     * 
     * @return the DataService, or null if the device has no messaging facility.
     */
    public static DataService getDataService(EdpDevice device) {
        // Returns null when no facility is registered. A facility of another type under the
        // messaging ID makes the cast throw ClassCastException.
        MessagingFacility msgingFacility = getMessagingFacility(device);
        if (msgingFacility == null) {
            return null;
        }
        // A registered service of another class under this ID makes the cast throw. Returns null
        // when the ID is not in the map.
        return (DataService)msgingFacility.getService(ServiceID.DATA_SERVICE.getID());
    }

    /**
     * Return the {@link BinaryRciService} for this {@link EdpDevice}.
     * 
     * @return the BinaryRciService, or null if it does not exist on this device.
     */
    public static BinaryRciService getBinaryRciService(EdpDevice device) {
        MessagingFacility msgingFacility = getMessagingFacility(device);
        if (msgingFacility == null) {
            return null;
        }
        return (BinaryRciService) msgingFacility.getService(ServiceID.BINARY_RCI_SERVICE.getID());
    }

    /**
     * Return the {@link RciService} for this {@link EdpDevice}.
     * 
     * @return the RciService, or null if it does not exist on this device.
     */
    public static RciService getRciService(EdpDevice device) {
        MessagingFacility msgingFacility = getMessagingFacility(device);
        if (msgingFacility == null) {
            return null;
        }
        return (RciService) msgingFacility.getService(ServiceID.RCI_SERVICE.getID());
    }

    private static MessagingFacility getMessagingFacility(EdpDevice device) {
        // All three getters go through this lookup by the messaging facility ID.
        return (MessagingFacility) device.getFacility(FacilityID.MESSAGING_FACILITY.getID());
    }
}
