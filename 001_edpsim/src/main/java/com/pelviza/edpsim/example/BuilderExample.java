package com.pelviza.edpsim.example;

import com.pelviza.commons.DeviceID;
import com.pelviza.edpsim.ConnectionListener;
import com.pelviza.edpsim.DeviceRepresentation;
import com.pelviza.edpsim.EdpConstants;
import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.EdpDeviceBuilder;
import com.pelviza.edpsim.EdpDeviceGroup;
import com.pelviza.edpsim.facility.messaging.MessagingFacilityBuilder;
import com.pelviza.edpsim.facility.messaging.binaryrci.BinaryRciServiceBuilder;
import com.pelviza.edpsim.facility.rci.RciFacilityBuilder;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * The library's short example: builds devices that copy a {@link DeviceRepresentation}, with
 * the RCI facility and the binary RCI service besides the default facilities, and connects them
 * to the EDP server named on the command line, printing each connection change.
 * The devices stay connected, and reconnect, until the program is stopped.
 * <p>
 * The profiles of {@link EdpDeviceBuilder#profile(String)} are loaded from the classpath root
 * through this class.
 */
public class BuilderExample {

    @Argument(required = true, metaVar = "<hostname>", usage = "Hostname of the EDP server. (required)")
    private String hostname;

    @Option(name = "-r", aliases = "-representation", metaVar = "<name>", usage = "Device representation to copy.")
    private DeviceRepresentation representation = DeviceRepresentation.XBee3_Cellular_LTEM_NBIOT_17_4_1_7;

    @Option(name = "-id", aliases = "-starting_id", metaVar = "<device_id>", usage = "Device ID of the first device.")
    private String startingDevID = "000000FF-FF000001";

    @Option(name = "-n", aliases = "-num_devices", metaVar = "<num>", usage = "Number of devices.")
    private int deviceCount = 1;

    @Option(name = "-ssl", usage = "Connect over SSL, on port 3199 instead of 3197.")
    private boolean ssl;

    public static void main(String[] args) {
        BuilderExample example = new BuilderExample();
        CmdLineParser parser = new CmdLineParser(example);
        try {
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            System.err.println("Usage: BuilderExample <hostname> [options]");
            parser.printUsage(System.err);
            return;
        }

        EdpDeviceGroup devices = EdpDeviceBuilder.defaultBuilder()
                .deviceRepresentation(example.representation)
                .addFacilityBuilder(RciFacilityBuilder.defaultBuilder())
                .addFacilityBuilder(MessagingFacilityBuilder.defaultBuilder()
                        .addServiceBuilder(BinaryRciServiceBuilder.defaultBuilder()))
                .sslEnabled(example.ssl)
                .build(DeviceID.from(example.startingDevID), example.deviceCount);
        devices.addConnectionListener(new ConnectionListener<EdpDevice>() {
            @Override
            public void connection(EdpDevice device) {
                System.out.println(device.getDeviceID() + " connected");
            }

            @Override
            public void disconnection(EdpDevice device) {
                System.out.println(device.getDeviceID() + " disconnected");
            }
        });
        devices.connect(example.hostname, example.ssl ? EdpConstants.DEFAULT_SERVER_SSL_PORT : EdpConstants.DEFAULT_SERVER_PORT);
    }
}
