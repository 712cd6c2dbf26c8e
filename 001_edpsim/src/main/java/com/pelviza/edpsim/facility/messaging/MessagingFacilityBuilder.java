package com.pelviza.edpsim.facility.messaging;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.cli.CliProcessor;
import com.pelviza.edpsim.cli.CliProcessorSettable;
import com.pelviza.edpsim.facility.FacilityBuilder;
import com.pelviza.edpsim.facility.FacilityID;
import com.pelviza.edpsim.facility.messaging.MessagingFacility.Transaction;
import com.pelviza.edpsim.facility.messaging.MessagingFacilityConstants.Compression;
import com.pelviza.edpsim.facility.messaging.cli.CliServiceBuilder;
import com.pelviza.edpsim.rci.RciProcessor;
import com.pelviza.edpsim.rci.RciProcessorSettable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A builder used to generate {@link MessagingFacility} instances. Facility configuration is optional and may be
 * added individually, or via a set of default settings using {@link #defaultBuilder()}.
 */
public class MessagingFacilityBuilder implements FacilityBuilder, RciProcessorSettable, CliProcessorSettable {

    private RciProcessor rciProcessor;
    private CliProcessor cliProcessor;

    private Compression[] supportedCompression;
    private Map<Integer, ServiceBuilder> serviceBuilders;
    private int chunkSize;
    private int maxTransactions;
    private boolean concurrentTransactionProcessing;
    private Consumer<Transaction> incomingTransactionListener;

    /**
     * Defaults are ZLIB only, 1400-byte chunks, maxTransactions 0, sequential processing and no
     * listener.
     */
    private MessagingFacilityBuilder() {
        supportedCompression = new Compression[] { Compression.ZLIB };
        serviceBuilders = new HashMap<>();
        chunkSize = 1400;
        maxTransactions = 0;
        concurrentTransactionProcessing = false;
    }

    /**
     * Creates a MessagingFacilityBuilder with defaults services and configuration settings. The services included are:
     * <p>
     * <code>
     * <ul>
     * <li>RCI Service ({@link RciService})</li>
     * <li>Data Service ({@link DataService}</li>
     * <li>File System Service ({@link FileSystemService}</li>
     * <li>CLI Service ({@link CliServiceBuilder})</li>
     * </ul>
     * </code>
     * 
     * @return a new {@link MessagingFacilityBuilder}.
     */
    public static MessagingFacilityBuilder defaultBuilder() {
        return new MessagingFacilityBuilder().addServiceBuilder(RciServiceBuilder.defaultBuilder())
                .addServiceBuilder(DataServiceBuilder.defaultBuilder())
                .addServiceBuilder(FileSystemServiceBuilder.defaultBuilder())
                .addServiceBuilder(CliServiceBuilder.defaultBuilder());
    }

    /**
     * Creates a {@link MessagingFacilityBuilder} with no preset services or configuration settings.
     * 
     * @return a new, empty {@link MessagingFacilityBuilder}.
     */
    public static MessagingFacilityBuilder emptyBuilder() {
        return new MessagingFacilityBuilder();
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.edpsim.facility.FacilityBuilder#getFacilityID()
     */
    @Override
    public int getFacilityID() {
        return FacilityID.MESSAGING_FACILITY.getID();
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.edpsim.rci.RciProcessorSettable#setRciProcessor(com.pelviza.edpsim.rci.RciProcessor)
     */
    @Override
    public void setRciProcessor(RciProcessor rciProcessor) {
        this.rciProcessor = rciProcessor;
    }

    @Override
    public void setCliProcessor(CliProcessor cliProcessor) {
        this.cliProcessor = cliProcessor;
    }

    /**
     * Adds a {@link ServiceBuilder} to this builder.
     * 
     * @param builder
     *            the {@link ServiceBuilder} to add.
     * @return this builder for method chaining.
     */
    public MessagingFacilityBuilder addServiceBuilder(ServiceBuilder builder) {
        // Keyed by service ID, so a builder for an ID already present replaces the earlier one.
        serviceBuilders.put(builder.getServiceID(), builder);
        return this;
    }

    /**
     * Returns a {@link ServiceBuilder} for a given serviceID. Can be used to configure additional behavior for this
     * Service. The builder returned is the one registered for that serviceID; for example, the file system
     * service's ID returns a {@link FileSystemServiceBuilder}.
     * 
     * @param serviceID
     *            of builder wanted.
     * @return the builder for the given serviceID, or null if there is no such builder.
     */
    public ServiceBuilder getServiceBuilder(int serviceID) {
        return serviceBuilders.get(serviceID);
    }

    /**
     * Remove a builder for a given service. Note the service will NOT be exposed by the
     * {@link MessagingFacility#getInitialDiscoveryMessages()}.
     * 
     * @param serviceID
     *            for which to remove the builder.
     * @return this {@link MessagingFacilityBuilder} for method chaining.
     */
    public MessagingFacilityBuilder removeServiceBuilder(int serviceID) {
        serviceBuilders.remove(serviceID);
        return this;
    }

    /**
     * Set the frame size of a fragment for a transaction.
     */
    public MessagingFacilityBuilder chunkSize(int chunkSize) {
        // Zero or negative sizes are rejected here, before any writer is created.
        if (chunkSize < 1) {
            throw new IllegalArgumentException("chunkSize must be a positive integer.");
        }
        this.chunkSize = chunkSize;
        return this;
    }

    /**
     * Support one or many compression types in this {@link MessagingFacility}.
     * @param compression algorithms to support in this {@link MessagingFacility}.
     * If this method is not called, {@link Compression#ZLIB} is supported by default.
     * @return this {@link MessagingFacilityBuilder} for method chaining.
     */
    public MessagingFacilityBuilder supportedCompression(Compression... compression) {
        // The array is kept as given and not copied. An empty array makes getOptimalCompression
        // pick NONE, and the capabilities message then lists no algorithms.
        supportedCompression = compression;
        return this;
    }

    /**
     * Set the max number of transactions this {@link MessagingFacility} should support.
     * @param maxTransactions the # of transactions supported by this {@link MessagingFacility}.
     * @return this {@link MessagingFacilityBuilder} for method chaining.
     */
    public MessagingFacilityBuilder maxTransactions(int maxTransactions) {
        // Only the low 8 bits reach the capabilities message.
        this.maxTransactions = maxTransactions;
        return this;
    }

    /**
     * Specify a listener which will be notified when a new Transaction is fully-received by this {@link MessagingFacility}.
     * @param incomingTransactionListener the {@link Consumer} to notify when a new Transaction is received
     *  
     * @return this {@link MessagingFacilityBuilder} for method chaining.
     */
    public MessagingFacilityBuilder incomingTransactionListener(Consumer<Transaction> incomingTransactionListener) {
        this.incomingTransactionListener = incomingTransactionListener;
        return this;
    }
    
    /**
     * Enable concurrent transaction processing (may cause appearance of out-of-order responses from EDPSim)
     * @param concurrentTransactionProcessing true if concurrent transactions are to be processed simultaneously
     *
     * @return this {@link MessagingFacilityBuilder} for method chaining.
     */
    public MessagingFacilityBuilder concurrentTransactionProcessing(boolean concurrentTransactionProcessing) {
        this.concurrentTransactionProcessing = concurrentTransactionProcessing;
        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.edpsim.facility.FacilityBuilder#build(com.pelviza.edpsim.EdpDevice)
     */
    @Override
    public MessagingFacility build(EdpDevice device) {
        // Every build creates new services from the same builders. The RCI and CLI processors are
        // pushed in each time and may still be null if never set.
        Map<Integer, Service> serviceMap = new HashMap<>();
        for (ServiceBuilder b : serviceBuilders.values()) {
            if (b instanceof RciProcessorSettable) {
                ((RciProcessorSettable)b).setRciProcessor(rciProcessor);
            }

            if (b instanceof CliProcessorSettable) {
                ((CliProcessorSettable)b).setCliProcessor(cliProcessor);
            }
            
            // This gives the same result for every service and is recomputed on each pass.
            Compression outgoingCompression = getOptimalCompression();
            ServiceMessageWriter serviceMsgWriter = new ServiceMessageWriter(b.getServiceID(), chunkSize, outgoingCompression);
            // Must come before build, because each service takes its writer at construction.
            b.serviceMessageWriter(serviceMsgWriter);
            Service service = b.build(device); // At this point, the Service now knows about its ServiceMessageWriter
            // Keyed by the built service's own ID, not the builder's map key.
            serviceMap.put(service.getServiceID(), service);
        }

        return new MessagingFacility(device, serviceMap, maxTransactions, concurrentTransactionProcessing, supportedCompression, incomingTransactionListener);
    }

    private Compression getOptimalCompression() {
        // Preference order is ZLIB, then ZLIB_9_WINDOW_BITS, then NONE. For example,
        // supportedCompression(ZLIB_9_WINDOW_BITS, NONE) gives ZLIB_9_WINDOW_BITS for outgoing
        // messages.
        if (Arrays.stream(supportedCompression).anyMatch(c -> c == Compression.ZLIB)) {
            return Compression.ZLIB;
        } else if (Arrays.stream(supportedCompression).anyMatch(c -> c == Compression.ZLIB_9_WINDOW_BITS)) {
            return Compression.ZLIB_9_WINDOW_BITS;
        } else {
            return Compression.NONE;
        }
    }

}
