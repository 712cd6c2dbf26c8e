/*
 * Collects configuration for SmEncryptionKeyDistributionService and creates one service per device
 * in build. Setters return the builder so calls can be chained. Key consumers accumulate in one
 * list, and the service is enabled unless serviceEnabled(false) is called. Fields left unset reach
 * the service as null.
 */
package com.pelviza.edpsim.facility.messaging.smencryptionkeydistribution;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.messaging.Service;
import com.pelviza.edpsim.facility.messaging.ServiceBuilder;
import com.pelviza.edpsim.facility.messaging.ServiceID;
import com.pelviza.edpsim.facility.messaging.ServiceMessageWriter;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.function.Consumer;

public class SmEncryptionKeyDistributionServiceBuilder implements ServiceBuilder {
    private ServiceMessageWriter serviceMsgWriter;
    private byte[] key;
    private String error;
    private List<Consumer<byte[]>> consumers;
    private boolean serviceEnabled = true;

    /**
     * Package-private, so callers outside the package start from defaultBuilder.
     */
    SmEncryptionKeyDistributionServiceBuilder() {
        consumers = Lists.newArrayList();
    }

    public static SmEncryptionKeyDistributionServiceBuilder defaultBuilder() {
        return new SmEncryptionKeyDistributionServiceBuilder();
    }

    @Override
    public int getServiceID() {
        return ServiceID.SM_ENCRYPTION_KEY_DISTRIBUTION_SERVICE.getID();
    }

    @Override
    public ServiceBuilder serviceMessageWriter(ServiceMessageWriter serviceMsgWriter) {
        this.serviceMsgWriter = serviceMsgWriter;
        return this;
    }

    /**
     * The array is passed through without copying. A built service replaces its own reference on
     * the first key-set request rather than writing into this array.
     */
    public SmEncryptionKeyDistributionServiceBuilder withKey(byte[] key) {
        this.key = key;
        return this;
    }

    /**
     * A non-null message makes the built service answer every key-set request with this error.
     */
    public SmEncryptionKeyDistributionServiceBuilder withError(String message) {
        this.error = message;
        return this;
    }

    /**
     * Null consumers are skipped. The same list instance goes to every service this builder
     * builds, so consumers added later also reach services built earlier.
     */
    public SmEncryptionKeyDistributionServiceBuilder withKeyConsumer(Consumer<byte[]> consumer) {
        if (consumer != null) {
            consumers.add(consumer);
        }
        return this;
    }

    public SmEncryptionKeyDistributionServiceBuilder serviceEnabled(boolean enabled) {
        this.serviceEnabled = enabled;
        return this;
    }

    @Override
    public Service build(final EdpDevice device) {
        try {
            // The writer is null here if serviceMessageWriter was never called.
            return new SmEncryptionKeyDistributionService(device, serviceMsgWriter, key, error, consumers,
                this.serviceEnabled);
        } catch (UnsupportedEncodingException e) {
            // Reached only if the ISO-8859-1 charset is unsupported; Java platforms are required
            // to support it.
            return null;
        }
    }
}
