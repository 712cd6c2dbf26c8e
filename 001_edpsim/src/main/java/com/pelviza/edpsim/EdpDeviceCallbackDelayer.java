package com.pelviza.edpsim;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple handler that delays returning a response
 */
public class EdpDeviceCallbackDelayer implements EdpDeviceCallback {

    private static Logger log = LoggerFactory.getLogger(EdpDeviceCallbackDelayer.class);

    // Delay in milliseconds.
    private int delayMillis = 0;

    /**
     * Processes an incoming device request after the configured delay.
     *
     * @param payload
     *          The content of the device request.
     *
     * @return
     *          "processed".
     */
    @Override
    public String process(String payload, EdpDevice device) {

        if (delayMillis > 0) {
            try {
                // The field holds milliseconds. An interrupt ends the wait early and clears the
                // interrupt flag.
                Thread.sleep(delayMillis);
            } catch (Exception e) {
                // ignore
            }
        }

        // A null payload throws NullPointerException here.
        log.debug("Received payload of size " + payload.length());

        return "processed";
    }

    // ### Settings ###

    /**
     * Sets the number of seconds that processing a request will be delayed.
     *
     * @param timeInSeconds
     *          The amount of time to take when doing work.
     */
    public void setDelay(int timeInSeconds) {
        // Stored in milliseconds, so 2 becomes 2000. Values above 2147483 wrap around int, and a
        // zero or negative result means no delay.
        this.delayMillis = timeInSeconds * 1000;
    }
}
