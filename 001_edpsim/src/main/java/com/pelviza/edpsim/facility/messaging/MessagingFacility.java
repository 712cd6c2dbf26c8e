/*
 * Implements the messaging facility of a simulated device: process reads an opcode, reassembles
 * message segments into Transaction objects keyed by transaction ID and direction, and hands each
 * complete transaction to the Service registered for its service ID. A transaction that starts and
 * ends in one segment is dispatched at once. Otherwise it waits in activeTransactions until a data
 * segment with the last-segment flag arrives. Dispatch first notifies the optional listener, then
 * decompresses the payload and runs the service either inline or on a pool shared by all
 * instances. getInitialDiscoveryMessages builds the capabilities message that announces the
 * supported compression and service IDs.
 */
package com.pelviza.edpsim.facility.messaging;

import static com.pelviza.edpsim.facility.messaging.MessagingFacilityConstants.OPCODE_MESSAGE_DATA;
import static com.pelviza.edpsim.facility.messaging.MessagingFacilityConstants.OPCODE_MESSAGE_ERROR;
import static com.pelviza.edpsim.facility.messaging.MessagingFacilityConstants.OPCODE_MESSAGE_START;
import static com.pelviza.edpsim.facility.messaging.MessagingFacilityConstants.OPCODE_MESSAGING_CAPABILITIES;

import com.pelviza.commons.ByteUtil;
import com.pelviza.commons.threads.NamedThreadFactory;
import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.Facility;
import com.pelviza.edpsim.facility.FacilityID;
import com.pelviza.edpsim.facility.messaging.MessagingFacilityConstants.Compression;
import com.pelviza.edpsim.util.EdpSimUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.DataFormatException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// TODO: revisit Javadocs

/**
 * Messaging Facility Implementation
 */
public class MessagingFacility implements Facility {
    private static final Logger log = LoggerFactory.getLogger(MessagingFacility.class);
    private static final int FACILITY_ID = FacilityID.MESSAGING_FACILITY.getID();

    private final EdpDevice device;
    /**
     * Maps service ID to service. The constructor keeps the builder's map by reference, so
     * setService changes the services seen by both dispatch and the capabilities message.
     */
    private final Map<Integer, Service> services;
    /**
     * Only used as the one-byte field of the capabilities message, so values above 255 keep just
     * their low 8 bits.
     */
    private final int maxTransactions;
    private final boolean concurrentTransactionProcessing;
    private final Compression[] supportedCompression;
    /**
     * May be null, in which case processIncomingTransaction skips the notification.
     */
    private final Consumer<Transaction> incomingTransactionListener;

    /**
     * Holds partly received transactions, from a Message Start without the last-segment flag until
     * the Message Data that carries it. The key combines ID and direction, so a request and a
     * response with the same ID are kept apart.
     */
    private final Map<TransactionKey, Transaction> activeTransactions = new HashMap<>();

    /**
     * Shared by every MessagingFacility instance. Because a SynchronousQueue holds no tasks, each
     * execute needs an idle or new thread. With all 32 threads busy, the service runs on the
     * caller's thread, as it does without concurrency. Idle threads are dropped after 60 seconds,
     * since the core size is 0.
     */
    private static Executor serviceProcessor = new ThreadPoolExecutor(
            0,  // Core Pool Size
            32,  // Max Pool Size
            60L, // Keep alive time
            TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            new NamedThreadFactory("async-messaging-facility-processor", true),
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Create a new Messaging Facility. Use the associated {@link MessagingFacilityBuilder} instead of this
     * constructor directly.
     */
    protected MessagingFacility(EdpDevice device,
                                Map<Integer, Service> serviceMap,
                                int maxTransactions,
                                boolean concurrentTransactionProcessing,
                                Compression[] supportedCompression,
                                Consumer<Transaction> incomingTransactionListener) {
        this.device = device;
        this.services = serviceMap;
        this.maxTransactions = maxTransactions;
        this.concurrentTransactionProcessing = concurrentTransactionProcessing;
        this.supportedCompression = supportedCompression;
        this.incomingTransactionListener = incomingTransactionListener;
    }

    public Service getService(int serviceID) {
        // Returns null when no service has that ID.
        return services.get(serviceID);
    }

    public Service setService(int serviceID, Service service) {
        // Returns the service previously stored under that ID, or null. The new service takes part
        // in the next dispatch and the next capabilities message.
        return services.put(serviceID, service);
    }

    @Override
    public int getFacilityID() {
        return FacilityID.MESSAGING_FACILITY.getID();
    }

    @Override
    public void process(ChannelBuffer payload) {
        short compressionID;
        int serviceID;
        int transactionID;

        // The first byte selects the message type. An opcode that matches no case is read and
        // otherwise ignored.
        byte opcode = payload.readByte();
        switch (opcode) {
            case OPCODE_MESSAGING_CAPABILITIES:
                // UNUSED ATM / LOG statement?
                byte reserved1 = payload.readByte();
                byte reserved2 = payload.readByte();
                byte reserved3 = payload.readByte();
                // Fields are read in wire order: three single bytes, a 4-byte unsigned payload
                // size, a 1-byte count of 2-byte compression IDs, then a 2-byte count of 2-byte
                // service IDs. The lists are local to this case.
                long msgPayloadSize = payload.readUnsignedInt();
                byte compressionCount = payload.readByte();
                List<Integer> compressionAlgorithmIDs = new ArrayList<>();
                for (int i = 0; i < compressionCount; i++) {
                    compressionAlgorithmIDs.add(payload.readUnsignedShort());
                }
                int serviceCount = payload.readUnsignedShort();
                List<Integer> serviceIDs = new ArrayList<>();
                for (int i = 0; i < serviceCount; i++) {
                    serviceIDs.add(payload.readUnsignedShort());
                }

                break;

            case OPCODE_MESSAGE_START:
                byte flags = payload.readByte();
                transactionID = payload.readUnsignedShort();
                serviceID = payload.readUnsignedShort();
                compressionID = payload.readUnsignedByte();
                // Bit 0 marks a request and bit 1 the last segment. For example, flags 0x03 is a
                // one-segment request that is dispatched right away, while 0x01 is stored to wait
                // for Message Data.
                boolean isRequest = (flags & 0x1) > 0;
                boolean isLastDataSegment = (flags & 0x2) > 0;

                Transaction t = new Transaction(transactionID, serviceID, compressionID, isRequest);
                // Everything left after the 7-byte header (opcode, flags, 2-byte transaction ID,
                // 2-byte service ID, compression ID) is the first chunk of payload.
                t.addData(EdpSimUtils.readBytes(payload));
                if (isLastDataSegment) {
                    processIncomingTransaction(t);
                } else {
                    // A new Message Start whose key is already present replaces the stored
                    // transaction, discarding the data gathered so far.
                    activeTransactions.put(new TransactionKey(transactionID, isRequest), t);
                }
                break;

            case OPCODE_MESSAGE_DATA:
                // Data segments carry no service or compression ID; those come from the
                // Transaction created at Message Start.
                flags = payload.readByte();
                transactionID = payload.readUnsignedShort();
                isRequest = (flags & 0x1) > 0;
                isLastDataSegment = (flags & 0x2) > 0;

                TransactionKey key = new TransactionKey(transactionID, isRequest);
                t = activeTransactions.get(key);
                // A segment with no matching start, or one that arrives after its transaction has
                // completed, is logged and its bytes are ignored.
                if (t == null) {
                    log.error("A 'Message Data' (0x02) message was received with unknown transaction ID: "
                            + transactionID);
                    return;
                }
                t.addData(EdpSimUtils.readBytes(payload));
                if (isLastDataSegment) {
                    // Removed before dispatch so the same ID and direction can open a new
                    // transaction.
                    activeTransactions.remove(key);
                    processIncomingTransaction(t);
                }
                break;
            
            case OPCODE_MESSAGE_ERROR:
                // Bit 0 marks a request and bit 2 sets fromMessageSender; the other bits are not
                // read.
                short msgErrorRawFlags = payload.readUnsignedByte();
                transactionID = payload.readUnsignedShort();
                short errorCode = payload.readUnsignedByte();
                isRequest = (msgErrorRawFlags & 0x1) > 0;
                boolean fromMessageSender = (msgErrorRawFlags & 0x4) > 0;

                // Codes 0 to 14 map to names, and any other value is logged as UNKNOWN VALUE. The
                // error only produces a log line; stored transactions are left as they are.
                String errorCodeString = "UNKNOWN VALUE";
                switch (errorCode) {
                case 0:
                    errorCodeString = "Success";
                    break;
                case 1:
                    errorCodeString = "Unspecified Error";
                    break;
                case 2:
                    errorCodeString = "Protocol Sequencing Error";
                    break;
                case 3:
                    errorCodeString = "Message Format Error";
                    break;
                case 4:
                    errorCodeString = "Transaction ID In Use";
                    break;
                case 5:
                    errorCodeString = "Unknown Transaction ID";
                    break;
                case 6:
                    errorCodeString = "Compression Failure";
                    break;
                case 7:
                    errorCodeString = "Decompression Failure";
                    break;
                case 8:
                    errorCodeString = "Memory Allocation Error";
                    break;
                case 9:
                    errorCodeString = "Message Transmission Error";
                    break;
                case 10:
                    errorCodeString = "Message Transmission Cancelled";
                    break;
                case 11:
                    errorCodeString = "Flow Controlled";
                    break;
                case 12:
                    errorCodeString = "Error Waiting For Acknowledgment";
                    break;
                case 13:
                    errorCodeString = "Timeout Waiting For Response";
                    break;
                case 14:
                    errorCodeString = "No Service To Process Message";
                    break; }

                log.info(String.format(
                        "%s received MsgFacility error message: flags=%s(isRequest=%s, fromMessageSender=%s), transactionId=%s, errorCode=%s (%s)",
                        device.getDeviceID(),
                        msgErrorRawFlags,
                        isRequest,
                        fromMessageSender, 
                        transactionID,
                        errorCode,
                        errorCodeString));
                break;
        }
    }

    private void processIncomingTransaction(Transaction transaction) {
        // The listener sees the transaction before decompression, so it is called even when
        // decompression below fails or no service is registered.
        if (incomingTransactionListener != null) {
            // notify all interested listeners with incoming transaction (see TransactionListener API)
            incomingTransactionListener.accept(transaction);
        }

        try {
            // getPayload decompresses according to the transaction's compression ID and throws
            // DataFormatException for an unsupported ID. The result is wrapped in its own buffer
            // for the service.
            ChannelBuffer fullPayload = ChannelBuffers.copiedBuffer(transaction.getPayload());
            processMessage(transaction.getTransactionID(), fullPayload, transaction.getServiceID());

        } catch (DataFormatException | IOException e) {
            // On failure the transaction is dropped after logging, and no error message is sent
            // back.
            log.error("Error while decompressing Messaging Facility payload: " + e.getMessage());
        }
    }

    private void processMessage(int transactionID, ChannelBuffer msg, int serviceID) {
        // A message for an unknown service ID is logged and dropped.
        Service service = services.get(serviceID);

        if (service != null) {
            // TODO: if serviceID is for a file system service, enforce permissions?

            Runnable r = new Runnable() {

                @Override
                public void run() {
                    service.process(transactionID, msg);
                }
            };
            // Without concurrency the service runs on the thread that called process, so later
            // segments wait until it returns. With concurrency, transactions can finish in any
            // order.
            if (concurrentTransactionProcessing) {
                serviceProcessor.execute(r);
            } else {
                r.run();
            }

        } else {
            log.error("A messaging facility message was received for an unknown/unregistered Service ID: " + serviceID);
        }
    }

    @Override
    public List<ChannelBuffer> getInitialDiscoveryMessages() {
        List<ChannelBuffer> msgs = new ArrayList<>();
        // The facility's own capabilities message comes first, followed by those of the services
        // that provide one, in the map's iteration order.
        msgs.add(generateMessagingCapabilitiesMessage());

        for (Service service : services.values()) {
            service.getServiceCapabilitiesMessage().ifPresent(msgs::add);
        }

        return msgs;
    }

    private ChannelBuffer generateMessagingCapabilitiesMessage() {
        // The size is 11 fixed bytes plus one per compression ID and two per service ID. For
        // example, ZLIB only and four services give 11 + 1 + 8 = 20 bytes, exactly what is written
        // below.
        int bufferSize =
                11
                        + supportedCompression.length
                        + (2 * services.size());

        // Opcode (1), two header bytes 0 and 1 (2), Max Transactions (1), Message Payload Size (4), Number of Compression Algorithms (1), Array of Compression Algorithm IDs (1 * N), Number of Services (2), Array of Service IDs (2 * N)
        ChannelBuffer buf = ChannelBuffers.buffer(bufferSize);
        buf.writeByte(OPCODE_MESSAGING_CAPABILITIES);
        buf.writeByte(0);
        buf.writeByte(1);
        buf.writeByte(maxTransactions);
        // -1 is written as the four bytes 0xFFFFFFFF in the payload size field.
        buf.writeInt(-1); // TODO: this should be queriable via a MessagingCapabilities API

        buf.writeByte(supportedCompression.length);
        for (Compression compression : supportedCompression) {
            // Each ID goes out as a single byte, so ZLIB's 255 becomes 0xFF.
            buf.writeByte(compression.getId());
        }

        // The count and the IDs both come from the same map, so the count matches the IDs that
        // follow as long as the map is not changed during the call.
        buf.writeShort(services.size());
        Iterator<Service> iter = services.values().iterator();
        while (iter.hasNext()) {
            buf.writeShort(iter.next().getServiceID());
        }

        return buf;
    }

    /**
     * Combination of a {@link Transaction}'s transaction ID and request boolean.
     * Necessary because Cloud Connector Services implementations may pick conflicting transaction ID's to initiate requests
     * against a device.
     */
    protected class TransactionKey {
        private final int transactionId;
        private final boolean isRequest;

        public TransactionKey(int transactionId, boolean isRequest) {
            super();
            this.transactionId = transactionId;
            this.isRequest = isRequest;
        }

        public int getTransactionId() {
            return transactionId;
        }

        public boolean isRequest() {
            return isRequest;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Uses the same scheme as Boolean.hashCode. For example, ID 5 as a request gives 31 *
            // (31 + 1231) + 5 = 39127, and as a response 31 * (31 + 1237) + 5 = 39313.
            result = prime * result + (isRequest ? 1231 : 1237);
            result = prime * result + transactionId;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Because of the getClass comparison, a subclass instance never equals a plain
            // TransactionKey.
            if (getClass() != obj.getClass())
                return false;
            TransactionKey other = (TransactionKey)obj;
            if (isRequest != other.isRequest)
                return false;
            if (transactionId != other.transactionId)
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "TransactionKey [transactionId=" + transactionId + ", isRequest=" + isRequest + "]";
        }
    }

    /**
     * Represents a client/server message "transaction". There will always be a PAYLOAD associated with a
     * transaction, but not all payloads are the same.
     * <br><br>
     * DataService transactions may have an opaque payload of arbitrary data/binary blob
     * <br>Binary RCI transactions may have an opaque payload of an arbitrarily complex data structure
     * <br>ASCII RCI transactions may carry an ASCII, XML payload
     */
    public static class Transaction {
        private final int transactionID;
        private final int serviceID;
        private final short compressionAlgorithm;
        private final boolean isRequest;
        /**
         * Collects the raw segment bytes in arrival order; compression is only undone in
         * getPayload.
         */
        private final ByteArrayOutputStream transactionData;

        protected Transaction(int transactionID, int serviceID, short compressionAlgorithm, boolean isRequest) {
            this.transactionID = transactionID;
            this.serviceID = serviceID;
            this.compressionAlgorithm = compressionAlgorithm;
            this.isRequest = isRequest;
            transactionData = new ByteArrayOutputStream();
        }

        private void addData(byte[] data) {
            try {
                // ByteArrayOutputStream writes to memory, and the catch exists because
                // OutputStream.write declares IOException.
                transactionData.write(data);
            } catch (IOException e) {
                log.error("This should never happen", e);
            }
        }

        public int getTransactionID() {
            return transactionID;
        }

        public int getServiceID() {
            return serviceID;
        }

        public boolean isRequest() {
            return isRequest;
        }

        /**
         * Returns the payload in raw (possibly compressed) format.
         * <p>
         * It is NOT recommended to use this method: prefer {@link #getPayload()}
         * 
         * @return the raw (possibly compressed) payload for this transaction.
         * @see #getPayload()
         */
        public byte[] getRawPayload() {
            // Each call returns a new copy of all bytes received so far.
            return transactionData.toByteArray();
        }

        /**
         * Return the CompressionID for this Transaction.
         * 
         * @return the transaction's compression ID.
         */
        public short getCompressionId() {
            return compressionAlgorithm;
        }

        /**
         * Returns the payload, decompressed if necessary according to {@link #getCompressionId()}.
         * 
         * @return the actual payload without any compression applied.
         */
        public byte[] getPayload() throws DataFormatException, IOException {
            // IDs follow the Compression enum: 0 is returned as is, 255 and 254 are inflated by
            // ByteUtil, and any other ID is rejected. Each call decompresses again from a fresh
            // copy.
            if (compressionAlgorithm == Compression.NONE.getId()) {
                return getRawPayload();

            } else if (compressionAlgorithm == Compression.ZLIB.getId()) {
                return ByteUtil.decompress(getRawPayload());

            } else if (compressionAlgorithm == Compression.ZLIB_9_WINDOW_BITS.getId()) {
                return ByteUtil.decompressWith9WindowBits(getRawPayload());

            } else {
                throw new DataFormatException("Unsupported compression algorithm: " + compressionAlgorithm);
            }
        }

        @Override
        public String toString() {
            return "Transaction [serviceId=" + serviceID + ", compressionAlgorithm=" + compressionAlgorithm + ", transactionDataLength=" + transactionData.size() + "]";
        }

    }
}
