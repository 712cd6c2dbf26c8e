// Stand-in cloud server: what the server knows of one device.
package com.pelviza.stubs.server;

import com.pelviza.commons.DeviceID;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The server's record of a device, kept while the server runs, filled from what the device
 * advertises when it connects.
 */
public class DeviceRecord {
    public final String id;
    public volatile Integer vendorId;
    public volatile String type;
    public volatile String mac;
    /** Firmware target number to version text, as the device last reported them. */
    public final Map<Integer, String> firmwareTargets = new TreeMap<>();
    public final Set<Integer> facilities = new ConcurrentSkipListSet<>();
    public final Set<Integer> services = new ConcurrentSkipListSet<>();
    public volatile boolean connected;
    public volatile DeviceSession session;
    /** The last firmware update sent to the device (see {@link Firmware}), or null. */
    public volatile Firmware.Status firmwareUpdate;
    /** What callers set through the devices inventory: name, latitude and longitude (or null), SM/UDP. */
    public volatile String name;
    public volatile double[] location;
    public volatile boolean smUdp;

    DeviceRecord(String id) {
        this.id = id;
    }

    static String canonical(String id) {
        return DeviceID.from(id).toString();
    }

    /** The device's session, or an exception when it is not connected. */
    public DeviceSession session() {
        DeviceSession s = session;
        if (!connected || s == null) {
            throw new IllegalStateException("Device " + id + " is not connected");
        }
        return s;
    }

    @Override
    public synchronized String toString() {
        return id + " vendor=" + (vendorId == null ? "-" : String.format("0x%08X", vendorId))
                + " type='" + type + "' mac=" + mac + " firmware=" + firmwareTargets
                + " facilities=" + hexList(facilities) + " services=" + services
                + (connected ? " connected" : " disconnected");
    }

    private static String hexList(Set<Integer> ids) {
        StringBuilder b = new StringBuilder("[");
        for (Integer i : ids) {
            b.append(b.length() > 1 ? ", " : "").append(String.format("0x%04X", i));
        }
        return b.append("]").toString();
    }
}
