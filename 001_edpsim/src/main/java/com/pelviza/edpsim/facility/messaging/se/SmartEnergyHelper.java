package com.pelviza.edpsim.facility.messaging.se;

import com.pelviza.commons.threads.NamedThreadFactory;
import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.EdpDeviceGroup;
import com.pelviza.edpsim.facility.messaging.DataService;
import com.pelviza.edpsim.facility.messaging.MessagingFacilityHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains convenience methods for simulator users to implement the different
 * parts of a standard Smart Energy RPC call.  This helper contains pre-defined
 * methods to simulate xbee node adds and activates/deactivates.
 * Additionally, there are helper methods for formatting and sending the various
 * xml responses and events for the different RPC Smart Energy calls, including
 * attribute samples.
 *
 */
public class SmartEnergyHelper {
    /**
     * Log is referenced by name.
     */
    private static Logger log = LoggerFactory.getLogger(SmartEnergyHelper.class);

    /**
     * Name used for attribute samples and events; node adds, activates and deactivates send under
     * RPC_RESPONSE_SAMPLE_FILE instead.
     */
    public static final String RPC_RESPONSE_FILE = "rpc_response_file.xml";
    public static final String RPC_RESPONSE_SAMPLE_FILE = "rpc_response_1.xml";

    /* Activation states */
    public static final String ACTIVE = "TRUE";
    /**
     * Activation states are inserted verbatim into the getDeviceInfo template.
     */
    public static final String INACTIVE = "FALSE";

    // file paths to templates that need to be substituted live
    private static String GET_DEVICE_INFO_FILE             = "SmartEnergy/GetDeviceInfoResponse.xml";
    /**
     * Classpath resources used as String.format patterns; the argument order at each call must
     * match the placeholders of its template.
     */
    private static String SE_ATTRIBUTE_DATA_FILE           = "SmartEnergy/SEAttributeSample.xml";
    private static String EVENTS_DEVICE_INFO_FILE          = "SmartEnergy/events/EventsDeviceInfoResponse.xml";
    private static String DISPLAY_MESSAGE_EVENT_FILE       = "SmartEnergy/events/ReceivedDisplayMessage.xml";
    private static String UPDATED_ACTIVE_MESSAGE_EVENT_FILE = "SmartEnergy/events/UpdatedActiveMessage.xml";
    private static String CANCEL_MESSAGE_EVENT_FILE        = "SmartEnergy/events/ReceivedCancelMessage.xml";

    /* for multi-threading adding of xbee nodes */
    private static NamedThreadFactory xbeeNodeFactory = new NamedThreadFactory("Xbee Node Adder", true);
    /**
     * Shared by every group add; addXbeeNode(EdpDeviceGroup) submits exactly ten adders, matching
     * this pool size.
     */
    private static ExecutorService xbeeNodePool = Executors.newFixedThreadPool(10, xbeeNodeFactory);

    // kept in a cache so as to not reload them every time we need them
    private static Map<String, String> templateData = new ConcurrentHashMap<String, String>();

    /**
     * Defaults for the short sendSEData variants, sent unpadded in hex, e.g. CLUSTER_ID becomes
     * "0x702" and ENDPOINT_ID "0x1".
     */
    public static final int ENDPOINT_ID = 0x01;
    public static final int CLUSTER_TYPE = 0x00;
    public static final int CLUSTER_ID = 0x0702;
    public static final int ATTRIBUTE_ID = 0x0100;

    /**
     * One generator shared by all callers; java.util.Random is thread-safe, so pool threads may
     * draw from it concurrently.
     */
    private static Random random = new Random();

    /**
     * Returns an SE getDeviceInfo response.
     *
     * @param xbExtendedAddress the xbExtAddr for the node, example: "00:0A:95:DA:68:16:16:85"
     * @return data as a string in XML with a TRUE active state
     */
    public static String getDeviceInfo(String xbExtendedAddress){
        return getDeviceInfo(xbExtendedAddress, ACTIVE);
    }

    /**
     * Returns an SE getDeviceInfo response.
     *
     * @param xbExtendedAddress the xbExtAddr for the node, example: "00:0A:95:DA:68:16:16:85"
     * @param connectionStatus the active state, ACTIVE or INACTIVE
     * @return data as a string in XML
     */
    public static String getDeviceInfo(String xbExtendedAddress, String connectionStatus){
        // Placeholders are consumed positionally as address, status, address, status.
        return format(GET_DEVICE_INFO_FILE, xbExtendedAddress, connectionStatus, xbExtendedAddress, connectionStatus);
    }

    /**
     * Returns an example xbee cluster attribute sample.
     *
     * @param xbExtendedAddress the xbExtAddr for the node, example: "00:0A:95:DA:68:16:16:85"
     * @param clusterId example: "0x0702"
     * @param endpointId example: "0x01"
     * @param attributeId example: "0x0100"
     * @param value example "0x1000"
     * @param timestamp example 0x5030e5a7
     * @return The xbee attribute sample as a string in XML
     */
    public static String getXbeeAttributeSample(String xbExtendedAddress, String clusterId, String endpointId, String attributeId, String value, Date timestamp){
        // The argument order differs from the parameter order: endpoint comes before cluster, and
        // the timestamp before the value, to match the template's positional placeholders.
        return format(SE_ATTRIBUTE_DATA_FILE, xbExtendedAddress, endpointId, clusterId, attributeId, formatTimestamp(timestamp), value);
    }

    /**
     * Sends an SE Sample associated with the given xbExtendedAddress. See the other variant that allows you to set the timeStamp
     * for more details. This helper chooses 1 for the endpoint, 0x0702 for the
     * cluster, and 0x0100 for the attribute value.
     *
     * @param device the device to send from
     * @param xbExtendedAddress the xbee's extended address, example: "00:0A:95:DA:68:16:16:85"
     * @param value integer value such as a sample value to send
     * @return a future to check if the request was sent successfully
     */
    public static Future<DataService.DataServicePutResponse> sendSEData(EdpDevice device, String xbExtendedAddress, int value){
        return sendSEData(device, xbExtendedAddress, value, new Date());
    }

    /**
     * Sends an SE Sample associated with the given xbExtendedAddress. See the other variant that allows you to set the timeStamp
     * for more details. This helper chooses 1 for the endpoint, 0x0702 for the
     * cluster, and 0x0100 for the attribute value.
     *
     * @param device the device to send from
     * @param xbExtendedAddress the xbee's extended address, example: "00:0A:95:DA:68:16:16:85"
     * @param value integer value such as a sample value to send
     * @param date the timestamp for this sample
     * @return a future to check if the request was sent successfully
     */
    public static Future<DataService.DataServicePutResponse> sendSEData(EdpDevice device, String xbExtendedAddress, int value, Date date){
        return sendSEData(device, xbExtendedAddress, CLUSTER_ID, ENDPOINT_ID, ATTRIBUTE_ID, value, date);
    }

    /**
     * Sends an SE Sample associated with the given xbExtendedAddress. This variant
     * allows you to set the timestamp directly.
     *
     * @param device the device to send from
     * @param xbExtendedAddress the xbee's extended address, example: "00:0A:95:DA:68:16:16:85"
     * @param clusterId a valid cluster id
     * @param endpoint a valid endpoint id
     * @param attrId the attribute's id
     * @param value integer value such as a sample value to send
     * @param timestamp the timestamp for this sample, example 0x5030e5a7
     * @return a future to check if the request was sent successfully
     */
    public static Future<DataService.DataServicePutResponse> sendSEData(EdpDevice device, String xbExtendedAddress, int clusterId, int endpoint, int attrId, int value, Date timestamp){
        // Each number is rendered as unpadded lowercase hex, e.g. value 4096 becomes "0x1000" and
        // endpoint 1 becomes "0x1". A negative int shows its two's-complement form, so -1 becomes
        // "0xffffffff".
        String data = getXbeeAttributeSample(xbExtendedAddress, "0x" + Integer.toHexString(clusterId), "0x" + Integer.toHexString(endpoint), "0x" + Integer.toHexString(attrId), "0x" + Integer.toHexString(value), timestamp);
        // Returns without waiting; blocking on the future is left to the caller.
        return MessagingFacilityHelper.getDataService(device).sendData(RPC_RESPONSE_FILE, data);
    }

    /**
     * Sends an SE Events Device Info event associated with the given xbee address.
     *
     * @param device the device to send from
     * @param gatewayExtendedAddress the extended address attached to the gateway, example "00:40:9D:11:6E:EA:99:1C"
     * @param xbExtendedAddress the associated xbExtAddr of the node, example: "00:0A:95:DA:68:16:16:85"
     * @param timestamp when the event was generated. Null will default to the current time.
     * @return a future to check if the request was sent successfully
     */
    public static Future<DataService.DataServicePutResponse> sendEventsDeviceInfo(EdpDevice device, String gatewayExtendedAddress, String xbExtendedAddress, Date timestamp){
        // A null timestamp becomes the current time inside formatTimestamp.
        String deviceInfo = format(EVENTS_DEVICE_INFO_FILE, formatTimestamp(timestamp), gatewayExtendedAddress, xbExtendedAddress);
        return MessagingFacilityHelper.getDataService(device).sendData(RPC_RESPONSE_FILE, deviceInfo);
    }

    /**
     * Sends the event of a new received message to be displayed.
     *
     * @param device the device to send from
     * @param srcExtendedAddress the sender's extended address, example: "00:0A:95:DA:68:16:16:85"
     * @param messageId an message identifier.
     * @param msg the message to display
     * @param timestamp when the event was generated. Null will default to the current time.
     * @return a future to check if the request was sent successfully
     */
    public static Future<DataService.DataServicePutResponse> sendDisplayMessageEvent(EdpDevice device, String srcExtendedAddress, int messageId, String msg, Date timestamp){
        // messageId goes out as unpadded hex, e.g. 1104 as "0x450"; msg is inserted into the
        // template as given.
        String event = format(DISPLAY_MESSAGE_EVENT_FILE, formatTimestamp(timestamp), srcExtendedAddress, formatHexInt(messageId), msg);
        return MessagingFacilityHelper.getDataService(device).sendData(RPC_RESPONSE_FILE, event);
    }

    /**
     * Sends an updated active message event to the server.
     *
     * @param device the device to send from
     * @param messageId a message identifier.
     * @param msg the message to display
     * @param timestamp when the event was generated. Null will default to the current time.
     * @return a future to check if the request was sent successfully
     */
    public static Future<DataService.DataServicePutResponse> sendUpdatedActiveMessageEvent(EdpDevice device, int messageId, String msg, Date timestamp){
        String event = format(UPDATED_ACTIVE_MESSAGE_EVENT_FILE, formatTimestamp(timestamp), formatHexInt(messageId), msg);
        return MessagingFacilityHelper.getDataService(device).sendData(RPC_RESPONSE_FILE, event);
    }

    /**
     * Sends the cancel message to the device.
     *
     * @param device the device to send from
     * @param srcExtendedAddress the sender's extended address, example: "00:0A:95:DA:68:16:16:85"
     * @param messageId a message identifier.
     * @param timestamp when the event was generated. Null will default to the current time.
     * @return a future to check if the request was sent successfully
     */
    public static Future<DataService.DataServicePutResponse> sendCancelMessageEvent(EdpDevice device, String srcExtendedAddress, int messageId, Date timestamp){
        String event = format(CANCEL_MESSAGE_EVENT_FILE, formatTimestamp(timestamp), srcExtendedAddress, formatHexInt(messageId));
        return MessagingFacilityHelper.getDataService(device).sendData(RPC_RESPONSE_FILE, event);
    }

    /**
     * Creates and adds an xigbee node with a randomly generated extended
     * address to a Device. This has the net effect of sending a
     * getDeviceInfo response to the device. The extended address is then
     * returned.
     *
     * @param device the device to send from
     * @return the extended address of the newly created xigbee device
     */
    public static String addXbeeNode(EdpDevice device){
        // The address is returned even when the send fails, because addXbeeNode only logs
        // failures.
        String xbExtendedAddress = generateXbeeAddress();
        addXbeeNode(device, xbExtendedAddress);
        return xbExtendedAddress;
    }

    /**
     * Adds an xbee node with the given extended address.
     * This has the net effect of sending a getDeviceInfo response to the phone.
     *
     * @param device the device to send from
     * @param xbExtendedAddress the extended address of the xigbee node
     */
    public static void addXbeeNode(EdpDevice device, String xbExtendedAddress){
        log.info("Adding " + xbExtendedAddress + " to device " + device.getDeviceID().toString());
        try {
            // Blocks until the send completes. Any failure, including interruption, is logged and
            // not rethrown.
            MessagingFacilityHelper.getDataService(device).sendData(RPC_RESPONSE_SAMPLE_FILE, getDeviceInfo(xbExtendedAddress)).get();
        } catch (Exception e) {
            log.error("Error adding xbee node ", e);
        }
    }

    /**
     * Creates an xbee node with a randomly generated extended address to
     * a Device. The extended address is then asynchronously returned. This method
     * does not wait for a confirmation of the send.
     *
     * @param device the device to send from
     * @return the extended address of the newly created xigbee device
     */
    public static String addXbeeNodeAsync(EdpDevice device){
        String xbExtendedAddress = generateXbeeAddress();
        addXbeeNodeAsync(device, xbExtendedAddress);
        return xbExtendedAddress;
    }

    /**
     * Asynchronously send the get device info response with the given extended address. This method
     * does not wait for a confirmation of the send.
     *
     * @param device the device to send from
     * @param xbExtendedAddress the extended address of the xigbee node
     */
    public static void addXbeeNodeAsync(EdpDevice device, String xbExtendedAddress){
        log.info("Adding " + xbExtendedAddress + " to device " + device.getDeviceID().toString());
        // The returned future is dropped, so send errors are not reported to the caller.
        MessagingFacilityHelper.getDataService(device).sendData(RPC_RESPONSE_SAMPLE_FILE, getDeviceInfo(xbExtendedAddress));
    }

    /**
     * Adds a randomly generate xbee node to a group of Devices. This
     * method will help populate networks by using multiple threads. For each
     * Device in the group, a random xigbee node will be created and added. A
     * map is returned to allow the specific mapping of EdpDevices to XBee
     * addresses. This method blocks until the send process has completed.
     *
     * @param group the Devices to send from
     * @return A map with a mapping of Devices to respective XBee addresses
     */
    public static Map<EdpDevice, String> addXbeeNode(EdpDeviceGroup group){
        // Concurrent map because up to ten adder threads write results into it at once.
        ConcurrentHashMap<EdpDevice, String> deviceToXbeeAddr = new ConcurrentHashMap<EdpDevice, String>();
        LinkedBlockingQueue<EdpDevice> q = new LinkedBlockingQueue<EdpDevice>(group.asList());
 
        // One count per device. Each adder counts down once per device it takes, whether the send
        // succeeded or failed. An empty group gives a zero latch, so await returns at once.
        CountDownLatch latch = new CountDownLatch(group.size());
        // Ten adders share one queue; an adder that finds the queue empty exits immediately.
        for(int i = 0; i < 10; i++){
            xbeeNodePool.execute(new XbeeNodeAdder(q, deviceToXbeeAddr, latch));
        }

        try {
            // If interrupted, the map is returned holding only the results recorded so far.
            latch.await(); // block until all threads have completed their work
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return deviceToXbeeAddr;
    }

    /**
     * Drains the shared queue, sending one getDeviceInfo response per device and recording the
     * generated address. A device whose send throws is counted down but left out of the map.
     */
    private static class XbeeNodeAdder implements Runnable{
        private LinkedBlockingQueue<EdpDevice> queue;
        private ConcurrentHashMap<EdpDevice, String> resultMap;
        private CountDownLatch latch;

        public XbeeNodeAdder(LinkedBlockingQueue<EdpDevice> q, ConcurrentHashMap<EdpDevice, String> map, CountDownLatch latch){
            this.queue = q;
            this.resultMap = map;
            this.latch = latch;
        }

        public void run(){
            // size() and poll() are not atomic together, so poll can still return null when
            // another adder empties the queue in between.
            while(queue.size() > 0){
                try {
                    EdpDevice device = queue.poll();
                    if (device == null) {
                        // another adder took the last device
                        break;
                    }
                    String xbExtendedAddress = generateXbeeAddress();
                    Future<DataService.DataServicePutResponse> future = MessagingFacilityHelper.getDataService(device).sendData(RPC_RESPONSE_SAMPLE_FILE, getDeviceInfo(xbExtendedAddress));
                    // block until the transaction completes
                    future.get();
                    // Reached only when the send completed without throwing.
                    resultMap.put(device, xbExtendedAddress);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException | RuntimeException e) {
                    e.printStackTrace();
                }
                // Also reached after an InterruptedException, ExecutionException or runtime
                // exception, so those failures still release their count for the waiting caller.
                latch.countDown(); // complete one iteration
            }
        }
    }

    /**
     * Creates a xbee extended address based on a Device's MAC address.
     * The first bytes are the Device's MAC address. The last two come from
     * the given suffix.
     *
     * @param device the Device we would like to create an xigbee address for
     * @param suffix a short suffix
     * @return the extended address of an xigbee device
     */
    public static String getXbeeExtAddr(EdpDevice device, short suffix){
        // The suffix is split into two big-endian bytes and appended in lowercase hex, e.g. 258
        // yields "<mac>:01:02".
        byte[] suffixData = ByteBuffer.allocate(2).putShort(suffix).array();
        return String.format("%s:%02x:%02x", device.getMacAddress(), suffixData[0], suffixData[1]);
    }

    /**
     * Creates an xigbee device with a randomly generated extended address.
     *
     * @return the dynamically generated extended address
     */
    public static String generateXbeeAddress(){
        // Eight bytes, printed as eight colon-separated hex pairs.
        byte[] id = new byte[8];
        random.nextBytes(id);
        // Ensure the XBee id starts with a fixed prefix
        id[0] = 0x00;
        id[1] = 0x08;
        id[2] = (byte) 0xA2;

        StringBuffer sb = new StringBuffer();
        // Masking to 0..255 keeps each negative byte at two digits, e.g. (byte) 0xA2 prints as
        // "a2" rather than a sign-extended value.
        for(byte b : id){
            sb.append(String.format("%02x:", b & 0xFF));
        }
        // Drops the trailing colon left by the loop.
        sb.deleteCharAt(sb.length() - 1);

        // Uppercased, e.g. "00:08:A2:1F:...", unlike getXbeeExtAddr, which produces lowercase.
        return sb.toString().toUpperCase();
    }

    private static String format(String template, Object... params) {
        // params must match the template's placeholders in number, type and order.
        return String.format(getTemplateData(template), params);
    }

    /**
     * Loads each template once and caches it. The check is repeated under the lock so racing pool
     * threads read a resource only once; the ConcurrentHashMap makes the unlocked check and get
     * visible across threads.
     */
    private static String getTemplateData(String templateName) {
        if (!templateData.containsKey(templateName)) {
            synchronized (templateData) {
                if (!templateData.containsKey(templateName)) {
                    InputStream in = SmartEnergyHelper.class.getClassLoader().getResourceAsStream(templateName);
                    StringWriter sw = new StringWriter();
                    // If reading fails, this fallback is what gets cached, so later calls do not
                    // retry the resource.
                    String data = new String();

                    try {                       
                        IOUtils.copy(in, sw);
                        data = sw.toString();
                    } catch (IOException e) {
                        log.error("Error reading Smart Energy Template "+ templateName +".", e);
                    } finally {
                        try { 
                            in.close();
                            sw.close();
                        } catch(IOException e) {
                            // we tried to clean up :)
                        }
                    }

                    // The put happens after the full read and inside the lock, so no thread can
                    // see a partial template.
                    templateData.put(templateName, data);
                }
            }
        }
        return templateData.get(templateName);
    }

    /**
     * Activates the node associated with the given xbExtendedAddress of
     * the given Device.
     *
     * @param device the device to send from
     * @param xbExtendedAddress the extended address of the xigbee node, example: "00:0A:95:DA:68:16:16:85"
     */
    public static void activate(EdpDevice device, String xbExtendedAddress){
        log.info("Activating " + xbExtendedAddress);
        try {
            // Resends getDeviceInfo with status TRUE, then blocks until the send completes;
            // failures are logged, not rethrown.
            MessagingFacilityHelper.getDataService(device).sendData(RPC_RESPONSE_SAMPLE_FILE, getDeviceInfo(xbExtendedAddress, ACTIVE)).get();
        } catch (Exception e) {
            log.error("Error activating " + xbExtendedAddress, e);
        }
    }

    /**
     * Deactivates the node associated with the given xbExtendedAddress on
     * the given Device. Deactivating the node simulates it going offline.
     *
     * @param device the device to send from
     * @param xbExtendedAddress the extended address of the xigbee node, example: "00:0A:95:DA:68:16:16:85"
     */
    public static void deactivate(EdpDevice device, String xbExtendedAddress){
        log.info("Deactivating " + xbExtendedAddress);
        try {
            // Same as activate, but with status FALSE.
            MessagingFacilityHelper.getDataService(device).sendData(RPC_RESPONSE_SAMPLE_FILE, getDeviceInfo(xbExtendedAddress, INACTIVE)).get();
        } catch (Exception e) {
            log.error("Error deactivating " + xbExtendedAddress, e);
        }
    }

    /**
     * Formats a timestamp in hex as seconds since the epoch
     *
     * @param timestamp a given date, example 0x5030e5a7
     * @return a properly formatted date string
     */
    public static String formatTimestamp(Date timestamp){
        if(timestamp == null){
            timestamp = new Date(); // default to now
        }
        // Whole seconds since the epoch in lowercase hex, with the fraction dropped. For example,
        // 1345381799000 ms becomes 1345381799 s, which is "0x5030e5a7".
        return "0x" + Long.toHexString(timestamp.getTime() / 1000);
    }

    /**
     * Formats any int in hex
     *
     * @param intValue a given int, example 0x450
     * @return a properly formatted string
     */
    public static String formatHexInt(int intValue){
        // Unpadded lowercase hex; a negative value gives eight digits, e.g. -1 as "0xffffffff".
        return "0x" + Integer.toHexString(intValue);
    }
}
