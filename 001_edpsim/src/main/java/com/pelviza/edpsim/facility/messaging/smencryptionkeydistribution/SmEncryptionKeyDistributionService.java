/*
 * Simulates the device side of a key distribution service that holds an AES key, accepts new keys
 * and advertises its capabilities. process reads one opcode byte. On OP_KEY_SET the rest of the
 * payload replaces the held key, every registered consumer receives it, and a reply goes back
 * through the ServiceMessageWriter on the device channel. The reply carries either key info from
 * generateKeyInfo (the device ID encrypted under the current key) or an error.
 * getServiceCapabilitiesMessage reads the same key field, so a key set through process changes
 * later capability messages.
 */
package com.pelviza.edpsim.facility.messaging.smencryptionkeydistribution;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.messaging.MessagingFacilityConstants;
import com.pelviza.edpsim.facility.messaging.Service;
import com.pelviza.edpsim.facility.messaging.ServiceID;
import com.pelviza.edpsim.facility.messaging.ServiceMessageWriter;
import com.pelviza.edpsim.util.SmEncryptionUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmEncryptionKeyDistributionService implements Service {
    private static final Logger log = LoggerFactory.getLogger(SmEncryptionKeyDistributionService.class);
    private static final byte OP_CAPABILITIES = 0x00;
    private static final byte OP_KEY_SET = 0x01;
    private static final byte OP_KEY_SET_REPLY = 0x02;
    private static final byte OP_KEY_SET_ERROR = 0x03;
    private static final byte SM_ENCRYPTION_SUPPORT = 0x04;
    private static final byte SM_KEY_PRESENT = 0x08;
    private final EdpDevice device;
    private final ServiceMessageWriter serviceMsgWriter;
    /**
     * Configured error text as ISO-8859-1 bytes. When it is non-null, every key-set request is
     * answered with this error instead of key info.
     */
    private final byte[] error;
    /**
     * Starts as the builder's key, which may be null, and is replaced on each OP_KEY_SET.
     */
    private byte[] key;
    private List<Consumer<byte[]>> consumers;
    /**
     * When false, the capabilities message reports flags 0x00 but still carries any key info.
     */
    private boolean serviceEnabled;

    public SmEncryptionKeyDistributionService(final EdpDevice device, final ServiceMessageWriter serviceMsgWriter,
        final byte[] key, final String error, final List<Consumer<byte[]>> consumers, final boolean serviceEnabled)
        throws UnsupportedEncodingException {
        this.device = device;
        this.serviceMsgWriter = serviceMsgWriter;
        this.key = key;
        this.consumers = consumers;
        this.serviceEnabled = serviceEnabled;
        if (error != null) {
            this.error = error.getBytes("ISO-8859-1");
        } else {
            this.error = null;
        }
    }

    @Override
    public int getServiceID() {
        return ServiceID.SM_ENCRYPTION_KEY_DISTRIBUTION_SERVICE.getID();
    }

    /**
     * Encrypts the device ID bytes with the held key as AES, using a nonce derived from the device
     * ID with counter 0. Any exception gives null, which callers turn into an error reply or a
     * capabilities message without key info.
     */
    public byte[] generateKeyInfo() {
        try {
            byte[] deviceId = device.getDeviceID().getBytes();
            final IvParameterSpec nonce = SmEncryptionUtil.generateNonceIvParameterSpec(SmEncryptionUtil.SMTransportType.EDP, 0,
                false, false, deviceId);
            return SmEncryptionUtil.encrypt(deviceId, new SecretKeySpec(key, "AES"), nonce, "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void process(final int transactionID, final ChannelBuffer payload) {
        final byte opId = payload.readByte();

        // Other opcodes are ignored and get no reply.
        if (opId == OP_KEY_SET) {
            // Every byte after the opcode becomes the key, so an empty remainder gives a
            // zero-length key.
            key = new byte[payload.readableBytes()];
            payload.readBytes(key);
            // Consumers receive the new key before the reply is built, even when the reply will be
            // an error.
            for (Consumer<byte[]> consumer : consumers) {
                consumer.accept(key);
            }
            log.info("Got new key of " + key.length + " bytes");
            final byte[] reply;
            if (error == null) {
                byte[] keyInfo = generateKeyInfo();
                if (keyInfo != null) {
                    // The reply is OP_KEY_SET_REPLY followed by the key info; for example, 16
                    // bytes of key info give a 17-byte reply.
                    reply = new byte[keyInfo.length + 1];
                    reply[0] = OP_KEY_SET_REPLY;
                    System.arraycopy(keyInfo, 0, reply, 1, keyInfo.length);
                } else {
                    // Key info could not be produced, for example because AES rejects the key
                    // length, so only the error opcode is sent.
                    reply = new byte[] { OP_KEY_SET_ERROR };
                }
            } else {
                // The configured error always wins, even when the new key would produce valid key
                // info.
                reply = new byte[error.length + 1];
                reply[0] = OP_KEY_SET_ERROR;
                System.arraycopy(error, 0, reply, 1, error.length);
            }
            serviceMsgWriter.sendResponse(transactionID, reply, device.getChannel());
        }
    }

    @Override
    public Optional<ChannelBuffer> getServiceCapabilitiesMessage() {
        byte flags = SM_ENCRYPTION_SUPPORT;
        byte[] message;
        // Message layout is opcode, flags, then key info when a key is held and its info generated.
        byte[] keyInfo = key != null ? generateKeyInfo() : null;
        if (keyInfo != null) {
            message = new byte[keyInfo.length + 2];
            System.arraycopy(keyInfo, 0, message, 2, keyInfo.length);
            flags = (byte) (flags | SM_KEY_PRESENT);
        } else {
            // Without key info, only the opcode and flags are sent, and SM_KEY_PRESENT stays
            // unset.
            message = new byte[2];
        }
        message[0] = OP_CAPABILITIES;
        if (this.serviceEnabled) {
            message[1] = flags;
        } else {
            message[1] = 0x00;
        }
        // Each capabilities message takes a fresh transaction id and is wrapped as an uncompressed
        // messaging-facility start message.
        int transactionId = serviceMsgWriter.getNextTransactionId();
        message = serviceMsgWriter.getMessagingFacilityStartMessage(transactionId, true, true, message,
            MessagingFacilityConstants.Compression.NONE);
        return Optional.of(ChannelBuffers.wrappedBuffer(message));
    }
}
