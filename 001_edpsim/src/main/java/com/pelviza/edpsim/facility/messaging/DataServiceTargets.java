/*
 * Supplies two built-in device callbacks, a speed test and a modem firmware update, plus the
 * helper that answers them. defaultTargets pairs each callback with its target name so a device
 * can register both. When a callback fires with (data, device), it ignores the data, builds a
 * small JSON result, hands it to sendJsonStreamLater and returns the stream name it will write to.
 * sendJsonStreamLater queues the upload on one static scheduled executor shared by every device,
 * so the callback returns at once. The result reaches the device's DataService later as a one-row
 * CSV data point.
 */
package com.pelviza.edpsim.facility.messaging;

import com.pelviza.commons.threads.NamedThreadFactory;
import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.EdpDeviceCallback;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataServiceTargets {

    private final static Logger log = LoggerFactory.getLogger(DataServiceTargets.class);
    /**
     * Static, so this one executor runs the delayed uploads of every device and both callbacks.
     */
    private static ScheduledExecutorService runner = Executors.newScheduledThreadPool(0, new NamedThreadFactory("DataService-Runner", true));

    public static final int DEFAULT_CALLBACK_DURATION_SECS = 10;
    public static final String DEFAULT_CALLBACK_SPEEDTEST_TARGET = "builtin/speedtest";
    public static final String DEFAULT_CALLBACK_SPEEDTEST_OUTPUT = "management/events/speedtest";
    public static final String DEFAULT_CALLBACK_MODEM_FIRMWARE_UPDATE_TARGET = "builtin/modem_firmware_update";
    public static final String DEFAULT_CALLBACK_MODEM_FIRMWARE_UPDATE_OUTPUT = "management/events/modem_firmware_update";

    /**
     * A new list is built on each call; by the time a caller can invoke this, class initialisation
     * has already set the callback fields it reads, even though they are declared further down.
     */
    public static List<EdpDeviceCallback.Definition> defaultTargets() {
        return Lists.newArrayList(
                new EdpDeviceCallback.Definition(
                        DEFAULT_CALLBACK_SPEEDTEST_CB, DEFAULT_CALLBACK_SPEEDTEST_TARGET, EdpDeviceCallback.PayloadType.None, null
                ),
                new EdpDeviceCallback.Definition(
                        DEFAULT_CALLBACK_MODEM_FIRMWARE_UPDATE_CB, DEFAULT_CALLBACK_MODEM_FIRMWARE_UPDATE_TARGET, EdpDeviceCallback.PayloadType.None, null
                )
        );
    }

    public static final EdpDeviceCallback DEFAULT_CALLBACK_SPEEDTEST_CB =
            (data, device) -> {

                String fmt =
                        "{ \"tx_avg\":\"%s\", \"tx_avg_units\":\"mbps\", \"tx_latency\":%s, \"tx_latency_units\":\"ms\", " +
                                " \"rx_avg\":%s, \"rx_avg_units\":\"mbps\", \"rx_latency\":%s, \"rx_latency_units\":\"ms\" }";

                Date d = new Date();
                // The numbers come from the local wall clock so that they vary: at 10:34:07 the
                // speed is (5 + 34) + "." + 7 = "39.7" and the latency is 20 + 7 = "27". The same
                // pair fills both the tx and rx fields.
                String speed = "" + (5 + d.getMinutes()) + "." +  d.getSeconds();
                String latency = "" + (20 + d.getSeconds());
                // In fmt only tx_avg sits inside quotes, so it comes out as a JSON string while
                // the other three values are bare numbers.
                String json = String.format(fmt, speed, latency, speed, latency);

                sendJsonStreamLater(device, DEFAULT_CALLBACK_SPEEDTEST_OUTPUT, "Speed Test Results", json, DEFAULT_CALLBACK_DURATION_SECS);

                // The returned stream name says where the result will appear; the upload itself
                // only happens after the scheduled delay.
                return DEFAULT_CALLBACK_SPEEDTEST_OUTPUT;
            };

    public static final EdpDeviceCallback DEFAULT_CALLBACK_MODEM_FIRMWARE_UPDATE_CB =
            (data, device) -> {

                String fmt = "{ 'version':'2.3.43' }";

                // The literal is written with single quotes and becomes JSON here, giving
                // {"version":"2.3.43"}.
                String json = fmt.replaceAll("'", "\"");

                sendJsonStreamLater(device, DEFAULT_CALLBACK_MODEM_FIRMWARE_UPDATE_OUTPUT, "Modem Firmware Update Results", json, DEFAULT_CALLBACK_DURATION_SECS);

                return DEFAULT_CALLBACK_MODEM_FIRMWARE_UPDATE_OUTPUT;
            };

    public static void sendJsonStreamLater(EdpDevice device, String stream, String description, String json, int when) {

        log.info("Schedule callback response for {} to stream {} in {} seconds", device.getDeviceID(), stream, when);

        // Only the scheduling happens on the caller's thread; the lambda runs on the runner after
        // `when` seconds, so the device must still be usable then.
        runner.schedule(() -> {

            StringBuilder csv = new StringBuilder();
            // The CSV has a header row and one data row: stream id, epoch milliseconds, quoted
            // description, the type JSON, then the JSON passed through escapeCsv, which wraps it
            // in quotes and doubles its inner quotes.
            csv.append("#STREAMID,TIMESTAMP,DESCRIPTION,DATATYPE,DATA\n");
            csv.append(stream);
            csv.append(",");
            csv.append(new Date().getTime());
            // The description is quoted but not escaped, so it must not itself contain a double
            // quote.
            csv.append(",\"").append(description).append("\",JSON,");
            csv.append(StringEscapeUtils.escapeCsv(json));

            log.info("Sending callback response for {} to stream {}, data={}", device.getDeviceID(), stream, csv.toString());

            DataService ds = device.getDataService();
            try {
                // Slashes in the stream name become dashes to form the file name, e.g.
                // management/events/speedtest is sent as
                // DataPoint/management-events-speedtest.csv.
                String fName = "DataPoint/" + stream.replaceAll("/", "-") + ".csv";
                // get() blocks this runner thread until the put finishes; a non-success status or
                // any exception is only logged and the data is not resent.
                DataService.DataServicePutResponse rsp = ds.sendData(fName, csv.toString(), false).get();
                if (rsp.getStatusCode() != DataService.PUT_REQUEST_STATUS_CODE_SUCCESS) {
                    log.error("Couldn't send stream data, ignoring {}, {}", rsp.getStatusCode(), rsp.getMessage());
                }
            } catch (Exception e) {
                log.error("Couldn't send stream data for {} to {}, ignoring...", device.getDeviceID(), stream, e);
            }

            log.info("Sending callback response for {} to {} nse complete", device.getDeviceID(), stream);

        }, when, TimeUnit.SECONDS);
    }
}
