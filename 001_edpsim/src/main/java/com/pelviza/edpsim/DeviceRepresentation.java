/*
 * Fixed catalogue of device descriptions, each pairing a signed int vendor ID with a type name, a
 * firmware version string and an XML profile file name, exposed through plain getters.
 */
package com.pelviza.edpsim;

public enum DeviceRepresentation {
    
    /**
     * This constant and the next share the same vendor ID, so a vendor ID alone can match more
     * than one constant.
     */
    WR44v2_8_0_0_3(-33554430, "WR44v2", "8.0.0.3", "default_wr44v2_8.0.0.3.xml"),
    Transport_WR44v2_5_2_17_10(-33554430, "Transport WR44v2","5.2.17.10","default_transport_wr44v2_5.2.17.10.xml"),
    TransPort_WR54_DUAL_CELLULAR_4_8_6_6(-33554423, "TransPort WR54-DUAL-CELLULAR","4.8.6.6","default_wr54_dual_cellular_4.8.6.6.xml"),
    ConnectPort_X4_2_26_0_0(-33554432, "ConnectPort X4","2.26.0.0","default_connectport_x4_2.26.0.0.xml"),
    Digi_IX15_21_2_39_67(-33554422, "Digi IX15","21.2.39.67","default_digi_ix15_21.2.39.67.xml"),
    XBee3_Cellular_LTEM_NBIOT_17_4_1_7(-33554426, "XBee3 Cellular LTE-M/NB-IoT Global", "17.4.1.7", "default_xbee3_cellular_ltem_nbiot_17.4.1.7.xml"),
    /**
     * The lone semicolon ends the constant list, so a new constant can be added after the trailing
     * comma.
     */
    ;
    
    private final int vendorId;
    private final String deviceType;
    private final String firmwareVersion;
    private final String profile;
    
    DeviceRepresentation(int vendorId, String deviceType, String firmwareVersion, String profile) {
        this.vendorId = vendorId;
        this.deviceType = deviceType;
        this.firmwareVersion = firmwareVersion;
        this.profile = profile;
    }

    public int getVendorId() {
        return vendorId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getProfile() {
        return profile;
    }
}
