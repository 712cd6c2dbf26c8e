package com.pelviza.edpsim;

import com.pelviza.commons.DeviceID;
import com.pelviza.commons.threads.NamedThreadFactory;
import com.pelviza.edpsim.cli.CliInterceptor;
import com.pelviza.edpsim.cli.CliProcessor;
import com.pelviza.edpsim.cli.CliProcessorFactory;
import com.pelviza.edpsim.cli.CliProcessorSettable;
import com.pelviza.edpsim.example.BuilderExample;
import com.pelviza.edpsim.facility.Facility;
import com.pelviza.edpsim.facility.FacilityBuilder;
import com.pelviza.edpsim.facility.connection.ConnectionControlFacilityBuilder;
import com.pelviza.edpsim.facility.connection.RebootListener;
import com.pelviza.edpsim.facility.firmware.FirmwareFacilityBuilder;
import com.pelviza.edpsim.facility.firmware.FirmwareTarget;
import com.pelviza.edpsim.facility.messaging.DataServiceTargets;
import com.pelviza.edpsim.facility.messaging.MessagingFacilityBuilder;
import com.pelviza.edpsim.facility.xbee.XbeeManager;
import com.pelviza.edpsim.facility.xbee.XbeeManagerFactory;
import com.pelviza.edpsim.rci.RciInterceptor;
import com.pelviza.edpsim.rci.RciProcessor;
import com.pelviza.edpsim.rci.RciProcessorFactory;
import com.pelviza.edpsim.rci.RciProcessorSettable;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration class for building a simulated device.
 *
 * This instance can be created and passed to the {@link EdpDevice} or
 * the {@link EdpDeviceGroup} constructor directly to create a corresponding
 * device client or simulation. If just adding devices to an existing simulation,
 * one should start a new builder with the settings from the DeviceRepresentation
 * of the device they wish to add.
 *
 * This builder is not thread safe, however any singleton objects which must
 * be thread-safe are synchronized inside the implementation of the get and set
 * methods of this builder.
 *
 */
@NotThreadSafe
public class EdpDeviceBuilder {

    private static final Logger log = LoggerFactory.getLogger(EdpDeviceBuilder.class);

    /*
     * These are required for the edp channel factory. They will
     * be shared across all devices that have been built against the same builder.
     */
    private static final EdpChannelMap channelMap = new EdpChannelMap();
    /**
     * Static, so every builder in the process shares one set of active device IDs. The shared
     * thread resources are torn down when this set becomes empty.
     */
    private static final ActiveDeviceContainer activeDevices = new ActiveDeviceContainer();
    private static final ActiveConnectionsCounter activeConnectionsCounter = new ActiveConnectionsCounter();
    /**
     * Shared by all builders. Listeners are called in registration order on the thread that builds
     * each device, and they stay registered for the life of the class.
     */
    private static final List<DeviceCreationListener> creationListeners = Lists.newArrayList();

    /**
     * The thread factory for the scheduler thread. Specifying a thread factory with names will
     * help future debugging.
     */
    private static final NamedThreadFactory schedulerThreadFactory = new NamedThreadFactory("Device Scheduler"); //$NON-NLS-1$
    /**
     * Names the threads of deviceGroupConnector, the executor handed to each EdpDeviceGroup built
     * here.
     */
    private static final NamedThreadFactory connectorThreadFactory = new NamedThreadFactory("DeviceGroup Connector"); //$NON-NLS-1$

    /**
     * Guards the lazily created resources below. The first build call creates them and they are
     * released when the last tracked device is removed; the next build then creates them again.
     */
    private static final Object threadResourcesLock = new Object();

    @GuardedBy("threadResourcesLock")
    private static ChannelFactory channelFactory = null;
    @GuardedBy("threadResourcesLock")
    private static Timer timer = null;
    @GuardedBy("threadResourcesLock")
    private static ScheduledExecutorService scheduler = null;
    @GuardedBy("threadResourcesLock")
    private static ExecutorService connectionListenerExecutor = null;
    @GuardedBy("threadResourcesLock")
    private static ExecutorService deviceGroupConnector = null;

    private Integer vendorID;
    private String deviceType = "Default Simulated Device Type";
    /**
     * Keyed by facility ID, so adding a second builder for the same facility replaces the first.
     */
    private Map<Integer, FacilityBuilder> facilityBuilders = new HashMap<>();
    private RciProcessorFactory rciProcessorFactory = RciProcessorFactory.defaultFactory();
    private CliProcessorFactory cliProcessorFactory = CliProcessorFactory.defaultFactory();
    private XbeeManagerFactory xbeeManagerFactory = XbeeManagerFactory.defaultFactory();

    /**
     * Keep-alive defaults in seconds: rx is the send interval, tx the receive interval, and wait
     * the number of receive intervals tolerated. By default a keep-alive is expected within 60 * 3
     * = 180 seconds.
     */
    private int rx = 60;
    private int tx = 60;
    private int wait = 3;

    /**
     * Both intervals are in seconds; auto reconnect is on and auto disconnect is off by default.
     */
    private int reconnectInterval = 10;
    private boolean autoReconnect = true;

    private int disconnectInterval = 10;
    private boolean autoDisconnect = false;

    private boolean sslEnabled = false;
    /**
     * Null means no restriction is applied. The varargs setters store the caller's array
     * reference, so changes to that array before the next build are seen.
     */
    private String[] enabledCipherSuites = null;
    private String[] enabledSslProtocols = null;

    /**
     * Both stay null until a build method runs and are replaced on every build, so they reflect
     * the settings at the most recent build call.
     */
    private KeepAliveSettings keepAliveSettings;
    private EdpChannelFactory edpChannelFactory;

    private Map<String, EdpDeviceCallback.Definition> callbacks = new HashMap<>();

    // Cannot be instantiated directly, please use defaultBuilder or emptyBuilder
    private EdpDeviceBuilder() {
    }

    /**
     * Returns a new EdpDeviceBuilder with the default facilities and data service targets.
     *
     * @return
     *          the builder.
     */
    public static EdpDeviceBuilder defaultBuilder() {
        // The three facilities are stored by ID, so their order here has no effect.
        return new EdpDeviceBuilder()
            .addFacilityBuilder(ConnectionControlFacilityBuilder.defaultBuilder())
            .addFacilityBuilder(FirmwareFacilityBuilder.defaultBuilder())
            .addFacilityBuilder(MessagingFacilityBuilder.defaultBuilder())
            .addDataServiceCallbacks(DataServiceTargets.defaultTargets());
    }

    /**
     * Returns a new EdpDeviceBuilder with no default facilities that will
     * need to be specified manually.
     *
     * @return
     *   the empty builder.
     */
    public static EdpDeviceBuilder emptyBuilder() {
        return new EdpDeviceBuilder();
    }

    /**
     * Sets the vendor ID for the devices this instance will create.
     *
     * @param vendorID
     *          The vendor ID to set.
     *
     * @return
     *          This instance.
     */
    public EdpDeviceBuilder vendorID(Integer vendorID) {
        this.vendorID = vendorID;
        return this;
    }

    /**
     * Adds a facility builder for including the facility on the devices this instance will create.
     *
     * @return This instance.
     */
    public EdpDeviceBuilder addFacilityBuilder(FacilityBuilder facilityBuilder) {
        // A builder whose facility ID is already present replaces the existing one.
        facilityBuilders.put(facilityBuilder.getFacilityID(), facilityBuilder);
        return this;
    }

    /**
     * Returns the existing facility builder instance for the specified facility or null.
     *
     * @return the facility builder for the specified facility id, or null if not found
     */
    public FacilityBuilder getFacilityBuilder(int facilityID) {
        return facilityBuilders.get(facilityID);
    }

    /**
     * Removes a facility builder.
     *
     * @param facilityID the facility number to remove, if present
     *
     * @return This instance.
     */
    public EdpDeviceBuilder removeFacilityBuilder(int facilityID) {
        facilityBuilders.remove(facilityID);
        return this;
    }

    /**
     * Sets a custom RCI processor factory. The RCI processor factory controls the behavior of
     * system rci commands, and the settings listed in the rci profile.
     *
     * @param factory
     *          the custom RCI processor factory to use.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder rciProcessorFactory(RciProcessorFactory factory) {
        this.rciProcessorFactory = factory;
        return this;
    }

    /**
     * Sets a custom CLI processor factory. The CLI processor factory controls the behavior of
     * system CLI commands.
     *
     * @param factory
     *          the custom CLI processor factory to use.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder cliProcessorFactory(CliProcessorFactory factory) {
        this.cliProcessorFactory = factory;
        return this;
    }

    /**
     * Using this will override the default xbee manager factory.  See {@link XbeeManagerFactory}.
     *
     * @param xbeeManagerFactory
     *          custom Xbee manager factory
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder xbeeManagerFactory(XbeeManagerFactory xbeeManagerFactory) {
        this.xbeeManagerFactory = xbeeManagerFactory;
        return this;
    }

    /**
     * Controls whether the device uses SSL (true) or TCP (false). The default is false.
     *
     * @param sslEnabled
     *          true or false.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder sslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
        return this;
    }

    /**
     * Specifies a custom list of cipher suites to allow when connecting over SSL. Default is
     * null, which means no custom suites will be specified.
     *
     * @param enabledCipherSuites
     *          a list of cipher suites that the device is allowed to use.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder enabledCipherSuites(String... enabledCipherSuites) {
        this.enabledCipherSuites = enabledCipherSuites;
        return this;
    }

    /**
     * Specifies a custom list of protocols to allow when connecting over SSL. Default is
     * null, which means no custom protocol restriction will be in place.
     *
     * @param enabledSslProtocols
     *          a list of protocols that the device is allowed to use.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder enabledSslProtocols(String... enabledSslProtocols) {
        this.enabledSslProtocols = enabledSslProtocols;
        return this;
    }

    /**
     * Controls whether devices that have been disconnected unexpectedly
     * will automatically try to re-connect after a period of time. Default
     * is true.
     *
     * @param autoReconnect
     *          true or false.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder autoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
        return this;
    }

    /**
     * The time in seconds between when an device disconnects due
     * to connection loss and re-attempts connection to the etherios cloud.
     *
     * @param interval
     *          the time in seconds to try to reconnect if the device
     *          connection is lost unexpectedly.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder reconnectInterval(int interval) {
        this.reconnectInterval = interval;
        return this;
    }

    /**
     * Controls whether devices will automatically disconnect on a set
     * time interval.
     *
     * @param autoDisconnect
     *          true or false.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder autoDisconnect(boolean autoDisconnect) {
        this.autoDisconnect = autoDisconnect;
        return this;
    }

    /**
     * How long to wait in seconds before disconnecting from the etherios cloud if auto disconnect is enabled.
     *
     * @param interval
     *          the time in seconds to wait before disconnecting.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder disconnectInterval(int interval) {
        this.disconnectInterval = interval;
        return this;
    }

    /**
     * Sets the interval in seconds with which the device will send keep alive messages to
     * the etherios cloud while connected.
     *
     * @param rx
     *          the time in seconds between keep alive messages.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder keepAliveSendInterval(int rx) {
        this.rx = rx;
        return this;
    }

    /**
     * Sets the interval in seconds with which the device will expect etherios cloud
     * keep alive messages.
     *
     * @param tx
     *          the time in seconds between keep alive messages.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder keepAliveReceiveInterval(int tx) {
        this.tx = tx;
        return this;
    }

    /**
     * Sets the number of keep-alives the device will wait to receive
     * before terminating the connection. Note that the device will expect
     * keep-alive packets in the time period <TX> * <WAIT>
     *
     * @param wait
     *          the number of keep-alives to wait for before terminating the
     *          connection.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder keepAliveWaitCount(int wait) {
        this.wait = wait;
        return this;
    }

    /**
     * Sets the device type that will be used by the {@link EdpDevice} instances built after this call.
     *
     * @param deviceType
     *          the device type that will be reported to the cloud for all devices built after this call.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder deviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    /**
     * Sets the RCI interceptor that will be used by devices built after this call.
     *
     * @param interceptor
     *          the RCI interceptor.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder rciInterceptor(RciInterceptor interceptor) {
        // Sets the interceptor on the current factory. A later rciProcessorFactory or profile call
        // installs a different factory, so call this after choosing the profile.
        this.rciProcessorFactory.interceptor(interceptor);
        return this;
    }

    /**
     * Sets the RCI reboot listener that will be used by devices built after this call.
     *
     * @param rebootListener
     *          the RCI reboot listener.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder rebootListener(RebootListener rebootListener) {
        // Same ordering rule as rciInterceptor: the listener is set on the current RCI factory,
        // and this builder does not carry it over when profile or rciProcessorFactory replaces
        // that factory.
        this.rciProcessorFactory.rebootListener(rebootListener);
        return this;
    }

    /**
     * Sets the CLI interceptor that will be used by devices built after this call.
     *
     * @param interceptor
     *          the CLI interceptor.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder cliInterceptor(CliInterceptor interceptor) {
        // Set on the current CLI factory; a later cliProcessorFactory call replaces that factory,
        // so call this afterwards.
        this.cliProcessorFactory.interceptor(interceptor);
        return this;
    }

    /**
     * Sets the rci profile to the sample comprehensive profile.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder profileComprehensiveSettings() {
        return profile("default_comprehensive_rci.xml");
    }

    /**
     * Sets the rci profile to the sample profile for the ix14.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder profileIX14Settings() {
        return profile("default_ix14_rci.xml");
    }

    /**
     * Initialize the settings needed to create an exact copy of the device
     * specified by the given representation.
     *
     * @param deviceRepresentation
     *          the device representation containing the settings to initialize
     *          the builder.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder deviceRepresentation(DeviceRepresentation deviceRepresentation) {
        // Replaces the RCI factory through profile, so interceptors or reboot listeners set
        // earlier must be set again. Also replaces any firmware facility builder with one holding
        // a single target 0 at the representation's firmware version.
        return this.vendorID(deviceRepresentation.getVendorId())
            .deviceType(deviceRepresentation.getDeviceType())
            .profile(deviceRepresentation.getProfile())
            .addFacilityBuilder(FirmwareFacilityBuilder.defaultBuilder()
                   .addFirmwareTarget(new FirmwareTarget((byte) 0, deviceRepresentation.getFirmwareVersion())));
    }

    /**
     * Sets the rci profile using the specified file name.
     *
     * @param profileFile
     *          The name of the profile file. This file must
     *          exist in the resources folder.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder profile(String profileFile) {
        // The leading slash makes the name absolute from the classpath root rather than relative
        // to the package of BuilderExample.
        return rciProcessorFactory(RciProcessorFactory
            .loadFrom(BuilderExample.class.getResourceAsStream("/" + profileFile)));
    }

    /**
     * Sets the rci profile using the specified input stream.
     *
     * @param is
     *          the rci profile stream to load into the device.
     *
     * @return
     *          this builder.
     */
    public EdpDeviceBuilder profile(InputStream is) {
        return rciProcessorFactory(RciProcessorFactory.loadFrom(is));
    }

    /**
     * Gets the RCI processor factory that was configured using the {@link #rciProcessorFactory} method.
     *
     * @return
     *          the current RCI processor factory.
     */
    public RciProcessorFactory getRciProcessorFactory() {
        return this.rciProcessorFactory;
    }

    /**
     * Gets the CLI processor factory that was configured using the {@link #cliProcessorFactory} method.
     *
     * @return
     *          the current CLI processor factory.
     */
    public CliProcessorFactory getCliProcessorFactory() {
        return this.cliProcessorFactory;
    }

    /**
     * Bulk loads the custom data service callbacks defined in the collection
     * into the existing callbacks, keyed by their name.
     *
     * @param targets
     *          the custom data service targets and callback handlers.
     *
     *@return
     *          this builder.
     */
    public EdpDeviceBuilder addDataServiceCallbacks(Collection<EdpDeviceCallback.Definition> targets) {
        targets.forEach(t -> {
            // A definition whose name is already present replaces the earlier one.
            EdpDeviceCallback.Definition definition = callbacks.put(t.getName(), t);
            // TODO Ensure the definition doesn't change
        });
        return this;
    }

    /**
     * Clears all custom data service callbacks from the internal map.
     *
     *@return
     *          this builder.
     */
    public EdpDeviceBuilder clearDataServiceCallbacks() {
        callbacks.clear();
        return this;
    }

    /**
     * Returns the list of registered callbacks for the device being build.
     *
     * @return the list of registered data service request callback definitions
     */
    public Map<String, EdpDeviceCallback.Definition> callbacks() {
        // The live map is returned, so changes made through it affect every device built
        // afterwards.
        return callbacks;
    }

    // #### Package-level accessor methods used by the EdpDevice class

    String getDeviceType() {
        return deviceType;
    }

    Integer getVendorID() { return vendorID; }

    KeepAliveSettings getKeepAliveSettings()   {
        return keepAliveSettings;
    }

    boolean isSslEnabled() {
        return sslEnabled;
    }

    boolean autoReconnectEnabled() {
        return autoReconnect;
    }

    int getReconnectInterval() {
        return reconnectInterval;
    }

    boolean autoDisconnectEnabled() {
        return autoDisconnect;
    }

    int getDisconnectInterval() {
        return disconnectInterval;
    }

    /**
     * Called once per device. The RCI, CLI and XBee helpers are built and attached to the device
     * before any facility, so facility builders that need them receive the same instances the
     * device holds.
     */
    Map<Integer, Facility> buildFacilities(EdpDevice device) {
        Map<Integer, Facility> facilityIdMap = new HashMap<>();

        // Capture the rciProcessor instance here.
        RciProcessor rciProcessor = rciProcessorFactory.build(device);
        device.setRciProcessor(rciProcessor);

        CliProcessor cliProcessor = cliProcessorFactory.build(device);
        device.setCliProcessor(cliProcessor);

        XbeeManager xbeeManager = xbeeManagerFactory.build(device);
        device.setXbeeManager(xbeeManager);

        for (FacilityBuilder b : facilityBuilders.values()) {
            // Pass the rciProcessor instance to any FacilityBuilders that require it.
            if (rciProcessor != null && b instanceof RciProcessorSettable) {
                ((RciProcessorSettable) b).setRciProcessor(rciProcessor);
            }

            // Unlike the RCI processor, the CLI processor is passed on even when the factory
            // returned null.
            if (b instanceof CliProcessorSettable) {
                ((CliProcessorSettable) b).setCliProcessor(cliProcessor);
            }

            Facility facility = b.build(device);
            // Keyed by the ID the built facility reports, not the key in facilityBuilders. If two
            // facilities report the same ID, the one built last wins, and HashMap iteration order
            // decides which that is.
            facilityIdMap.put(facility.getFacilityID(), facility);
        }

        return facilityIdMap;
    }

    EdpChannelFactory getEdpChannelFactory() {
        return edpChannelFactory;
    }

    EdpChannelMap getChannelMap() {
        return channelMap;
    }

    ActiveDeviceContainer getDeviceMaintainer() {
        return activeDevices;
    }

    /**
     * Null before the first build call and again after the last tracked device has been removed.
     */
    ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    /**
     * Same lifecycle as the scheduler: null until the first build and after teardown.
     */
    ExecutorService getConnectionListenerExecutor() {
        return connectionListenerExecutor;
    }

    // #### Factory Methods

    /**
     * Creates an simulated device group using the settings in this builder and the deviceIDs provided.
     *
     * @param startID
     *          The starting device ID
     *
     * @param count
     *          The number of devices in the group
     *
     * @return A simulated device representing a virtual configuration of a digi device.
     *         The startID is the first device ID, and each subsequent id is the next one
     *         after the previous device ID.
     */
    public EdpDeviceGroup build(DeviceID startID, int count) {
        // IDs run consecutively from startID: a count of 3 gives startID, startID.next() and
        // startID.next().next(). A count of zero or less gives an empty group.
        List<DeviceID> deviceIDs = new ArrayList<>();

        DeviceID devID = startID;
        for (int i = 0; i < count; i++) {
            deviceIDs.add(devID);
            devID = devID.next();
        }

        return build(deviceIDs);
    }

    /**
     * Creates an simulated device group using the settings in this builder and the deviceIDs provided.
     *
     * @param deviceIDs
     *          The deviceIDs for the group
     *
     * @return A simulated device representing a virtual configuration of a digi device.
     */
    public EdpDeviceGroup build(Collection<DeviceID> deviceIDs)  {
        // Each ID is checked and registered as its device is made. A duplicate, whether already
        // active or repeated in deviceIDs, throws partway through, and the IDs registered before
        // it stay registered.
        final EdpDeviceGroup deviceGroup;
        // Held from configuring the resources until the group has its executor, because teardown
        // in ActiveDeviceContainer releases them, and sets this executor to null, while no ID is
        // registered.
        synchronized (threadResourcesLock) {
            configureFactoriesFromSettings();
            List<EdpDevice> devices = new ArrayList<>();

            for (DeviceID devID : deviceIDs) {
                addActiveDeviceID(devID);
                EdpDevice device = new EdpDevice(devID, this);
                notifyCreationListeners(device);
                devices.add(device);
            }
            deviceGroup = new EdpDeviceGroup(devices, deviceGroupConnector);
        }
        return deviceGroup;
    }

    /**
     * Creates an simulated device using the settings in this builder and the deviceID provided.
     * This call will internally create the socket and thread resources required by all simulated
     * devices the first time it is configured. Any devices configured thereafter will reuse those
     * existing resources. Startup costs, one time costs aside, configuring a device is otherwise
     * a quick and inexpensive operation.
     *
     * @param deviceID
     *          A device ID for uniquely identifying the hypothetical physical device
     *          this builder is emulating.
     *
     * @return A simulated device representing a virtual configuration of a digi device.
     */
    public EdpDevice build(DeviceID deviceID)  {
        // Must run before the device is created. It fills in keepAliveSettings and
        // edpChannelFactory, which the device reaches through this builder. The ID is registered
        // under the same lock, so the last device's teardown can't release the resources between.
        synchronized (threadResourcesLock) {
            configureFactoriesFromSettings();
            // Throws if the ID is already in use, before any device object is made.
            addActiveDeviceID(deviceID);
        }
        final EdpDevice device = new EdpDevice(deviceID, this);
        notifyCreationListeners(device);
        return device;
    }

    /**
     * Creates an simulated device using the settings in this builder and the provisioning ID provided.
     * This call will internally create the socket and thread resources required by all simulated
     * devices the first time it is configured. Any devices configured thereafter will reuse those
     * existing resources. Startup costs, one time costs aside, configuring a device is otherwise
     * a quick and inexpensive operation.
     *
     * @param provisionID
     *          The ID for provisioning.
     *
     * @return A simulated device representing a virtual configuration of a digi device.
     */
    public EdpDevice build(long provisionID)  {
        // A provisioning build registers no DeviceID, so it skips the duplicate check and is never
        // counted when deciding whether the last device is gone.
        configureFactoriesFromSettings();
        final EdpDevice device = new EdpDevice(provisionID, this);
        notifyCreationListeners(device);
        return device;
    }

    /**
     * Adds a listener for all devices that are created using this class.
     *
     * @param listener The listener to register for device creation events.
     */
    public static void addCreationListener(DeviceCreationListener listener) {
        creationListeners.add(listener);
    }

    /**
     * A listener that throws stops the later listeners and propagates out of the build call, after
     * the device ID, if any, has been registered.
     */
    private static void notifyCreationListeners(EdpDevice device) {
        for (DeviceCreationListener listener : creationListeners) {
            listener.deviceCreated(device);
        }
    }

    // #### Private Helpers

    private void addActiveDeviceID(DeviceID devID) {
        // If the device ID is already present, something has gone horribly wrong.
        // Perhaps the ID was not generated according to guidelines?
        if (activeDevices.contains(devID)) {
            // Also reached for an ID held by a device built from a different builder, since
            // activeDevices is static.
            throw new RuntimeException("Device ID " + devID
                    + " cannot be used because it is already being used by another simulated device.");
        }
        activeDevices.addDeviceID(devID);
    }

    /**
     * keepAliveSettings is a snapshot of rx, tx and wait, so setter calls after a build only
     * affect later builds. The shared thread resources are created once, but the pipeline factory
     * is rebuilt on every call with this builder's SSL and keep-alive settings.
     */
    private void configureFactoriesFromSettings() {

        keepAliveSettings = new KeepAliveSettings(rx, tx, wait);

        synchronized (threadResourcesLock) {
            if (channelFactory == null) {

                log.info("Starting up socket thread pool...");

                // The two cached pools serve as the Netty boss and worker executors. They are
                // released through releaseExternalResources during teardown.
                channelFactory = new NioClientSocketChannelFactory(
                        Executors.newCachedThreadPool(),
                        Executors.newCachedThreadPool());

                timer = new HashedWheelTimer();
                scheduler = Executors.newScheduledThreadPool(1, schedulerThreadFactory);
                // Core size 0 with an unbounded queue means the pool never grows past a single
                // worker. Connection listener tasks therefore run one at a time in submission
                // order, and the idle worker exits after 60 seconds.
                connectionListenerExecutor = new ThreadPoolExecutor(0, 50, 60L, TimeUnit.SECONDS, //
                        new LinkedBlockingQueue<Runnable>());
                deviceGroupConnector = Executors.newCachedThreadPool(connectorThreadFactory);
            }

            EdpChannelPipelineFactory pipelineFactory = new EdpChannelPipelineFactory(channelMap,
                    activeConnectionsCounter, keepAliveSettings, timer, sslEnabled, enabledCipherSuites,
                    enabledSslProtocols);
            edpChannelFactory = new EdpChannelFactory(channelFactory, pipelineFactory);
        }
    }

    // #### Helper Classes

    /**
     * Sort of just a wrapper around a concurrent hash set. This class exists
     * to manage thread resource cleanup in the parent class, {@link EdpDeviceBuilder}.
     *
     * An instances contains a collection keeping track of all {@link DeviceID} values
     * currently being used by simulated devices. The device factory thus maintains a record
     * of how many simulated device exist and whether or not all devices in the system have
     * been shut down.
     */
    @ThreadSafe
    static class ActiveDeviceContainer {
        /**
         * Backed by a ConcurrentHashMap, so add, contains and remove can be called from device
         * threads without extra locking.
         */
        private Set<DeviceID> devices = Collections.newSetFromMap(new ConcurrentHashMap<DeviceID, Boolean>());

        private void addDeviceID(DeviceID deviceID) {
            devices.add(deviceID);
        }

        private boolean contains(DeviceID deviceID) {
            return devices.contains(deviceID);
        }

        /**
         * Removing an absent ID, including a second removal of the same ID, returns without
         * touching any resources.
         */
        void removeDeviceID(DeviceID deviceID) {
            // verify that this device ID is registered
            boolean containedDeviceID = devices.remove(deviceID);

            // if the person attempted to remove this device more than once, just return
            if (!containedDeviceID) {
                return;
            }

            /**
             * If this is the last device in the system being removed, then we need to release any
             * external resources (threads, sockets, etc.), prepare for a subsequent
             * call to create devices from the related factory. This code must be mutually exclusive with
             * {@link EdpDeviceBuilder#configureFactoriesFromSettings} which is
             * where external resources configured/created [look for calls to these methods].
             */
            // Checked under the lock, so that of two last removals only one tears down, and a
            // build that registers an ID under the lock keeps the resources.
            synchronized (threadResourcesLock) {
                boolean isLastDeviceInSystem = devices.isEmpty() && channelFactory != null;
                // Teardown runs only when the set is empty and the resources currently exist.
                if (isLastDeviceInSystem) {
                    log.info("The last device in the system was shutdown. Waiting for "
                            + "any remaining device connections to disconnect...");

                    boolean noActiveConnections = false;

                    // For the first 1 second, check every 100 ms, see if there are any channels
                    // still waiting for connection to close.
                    for (int i = 0; i < 10; i++) {
                        long connectionCount = activeConnectionsCounter.getCount();
                        if (connectionCount <= 0) {
                            noActiveConnections = true;
                            break;
                        }

                        // Interrupts are swallowed, so the wait always makes its 10 checks (about
                        // 1 second) unless the count reaches zero first.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }

                    // After the wait, resources are released even if connections remain open; only
                    // an error is logged.
                    if (!noActiveConnections) {
                        log.error("Timeout while waiting for remaining device connections to disconnect. "
                                + "The number of open connections is: " + activeConnectionsCounter.getCount());
                    }

                    log.info("Cleaning up threads and resources...");

                    // Each field is nulled after release so the next build call finds
                    // channelFactory null and recreates everything.
                    channelFactory.releaseExternalResources();
                    channelFactory = null;
                    timer.stop();
                    timer = null;
                    scheduler.shutdownNow();
                    scheduler = null;
                    deviceGroupConnector.shutdownNow();
                    deviceGroupConnector = null;
                    connectionListenerExecutor.shutdownNow();
                    connectionListenerExecutor = null;

                    // Entries tied to the released factory are dropped so that new resources start
                    // with an empty map.
                    channelMap.clear();
                }
            }
        }
    }

}
