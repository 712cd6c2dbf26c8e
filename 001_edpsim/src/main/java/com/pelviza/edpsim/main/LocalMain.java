/*
 * Command-line entry point that starts simulated devices connecting to a given host. main uses
 * args4j to parse the arguments into the fields of a LocalMain instance, so parsing must finish
 * before simulate reads those fields. On a parse error it prints the message and usage to stderr
 * and returns without simulating. simulate builds either one device or a device group from the
 * starting ID, and both connect on the default server port.
 */
package com.pelviza.edpsim.main;

import com.pelviza.commons.DeviceID;
import com.pelviza.edpsim.EdpConstants;
import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.EdpDeviceBuilder;
import com.pelviza.edpsim.EdpDeviceGroup;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class LocalMain {
    
    /**
     * Required, so parseArgument throws when it is absent and main returns before simulate runs.
     */
    @Option(name="-h",
            aliases="-hostname",
            required=true,
            metaVar="<hostname>",
            usage="Hostname of the Device Cloud server to connect simulated" +
             " devices to. (required)")
    private String hostname;
    
    /**
     * Converted with DeviceID.from in simulate; this default applies whenever -id is not given.
     */
    @Option(name="-id",
            aliases="-starting_id",
            required=false,
            metaVar="<device_id>",
            usage="Starting Device ID of the set of simulated devices.")
    private String startingDevID = "000000FF-FF000001";
    
    /**
     * Any value of 1 or less, including 0 or a negative number, still takes the single-device
     * branch, so at least one device is built.
     */
    @Option(name="-n",
            aliases="-num_devices",
            required=false,
            metaVar="<num>",
            usage="Number of devices to simulate.")
    private int deviceCount = 1;
    
    /**
     * Only the group path reads this; a single device connects without any pause.
     */
    @Option(name="-i",
            aliases="-connect_interval",
            required=false,
            metaVar="<num>",
            usage="The interval in milliseconds to sleep between each device" +
                    " connection.")
    private int connectInterval = 50;
    
    
    /**
     * The declared CmdLineException never escapes from parsing, because it is caught and reported
     * as usage text.
     */
    public static void main(String[] args) throws CmdLineException {
        LocalMain localmain = new LocalMain();
        CmdLineParser parser = new CmdLineParser(localmain);
        
        try {
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            System.err.println();
            System.err.println("Usage:");
            parser.printUsage(System.err);
            return;
        }
        
        localmain.simulate();
    }
    
    
    private void simulate() {
        DeviceID devID = DeviceID.from(startingDevID);
        EdpDeviceBuilder b = EdpDeviceBuilder.defaultBuilder();
        
        // For example, -n 0 or -n 1 builds one device, while -n 5 builds a group of five starting
        // at devID.
        if (deviceCount <= 1) {
            // Create a single device
            EdpDevice device = b.build(devID);
            device.connect(hostname, EdpConstants.DEFAULT_SERVER_PORT);
        } else {
            // Create a device group
            EdpDeviceGroup devices = b.build(devID, deviceCount);
            devices.connect(hostname, EdpConstants.DEFAULT_SERVER_PORT, connectInterval);
        }
    }
    
}
