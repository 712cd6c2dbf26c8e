package com.pelviza.edpsim;

import com.pelviza.commons.DeviceID;
import com.pelviza.commons.MacAddress;
import com.pelviza.edpsim.cli.CliProcessor;
import com.pelviza.edpsim.facility.Facility;
import com.pelviza.edpsim.facility.FacilityID;
import com.pelviza.edpsim.facility.messaging.DataService;
import com.pelviza.edpsim.facility.messaging.MessagingFacility;
import com.pelviza.edpsim.facility.messaging.ServiceID;
import com.pelviza.edpsim.facility.xbee.XbeeManager;
import com.pelviza.edpsim.rci.RciProcessor;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a single EDP device. Manages the connection to the iDigi server.
 * <P>
 * Device types are user-defined.
 *
 */
@ThreadSafe
public class EdpDevice {
  private static final Logger log = LoggerFactory.getLogger(EdpDevice.class);

  private final ScheduledExecutorService scheduler;
  private final ExecutorService connectionListenerExecutor;

  /** The unique identifier associated with this device. */
  private DeviceID deviceID;

  /**
   * The provision ID for this device, used in place of a MAC address for
   * identification purposes prior to the device first connecting. Should be
   * <code>null</code> if device ID is used.
   */
  private final Long provisionID;

  /**
   * The vendor ID associated with this device.
   */
  private final Integer vendorID;

  /**
   * The MAC address associated with this device. Will match the MAC address
   * contained in the Device ID. If initialized with a provision ID, will be
   * random.
   */
  private final MacAddress macAddress;

  /** The type description associated with this device. */
  private String deviceType;

  /** The keep alive settings of this device. */
  private final KeepAliveSettings keepAliveSettings;

  /**
   * The auto reconnection capability: <code>true</code> to indicate that the
   * device will perform an auto-reconnection after a disconnection and
   * <code>false</code> to indicate that that this device will never auto
   * reconnect.
   */
  private volatile boolean autoReconnect;

  /**
   * The time in seconds after which the device attempts to reconnect, after a
   * disconnection or a failed connection attempt.
   */
  private int reconnectInterval;

  /**
   * If <code>true</code>, the device will automatically disconnect
   * <code>disconnectInterval</code> seconds after every successful connection.
   */
  private volatile boolean autoDisconnect;

  /**
   * This time in seconds until the device automatically disconnecting
   */
  private int disconnectInterval;

  /**
   * The facilities of this device, keyed by facility ID.
   */
  private final Map<Integer, Facility> facilities;

  /** Whether the device connects to iDigi using SSL encryption. */
  private final boolean sslEnabled;

  /**
   * The setting map for this device.
   */
  private Map<String, String> settingMap = new HashMap<String, String>();

  /** The RCI protocol processor. */
  private RciProcessor rciProcessor = null;

  /** The CLI session protocol processor. */
  private CliProcessor cliProcessor = null;

  private XbeeManager xbeeManager = null;

  /** The host name to connect to. This should be the iDigi EDP server host. */
  private String serverHostname = null;

  /** The port to connect to. This should be the iDigi EDP server port. */
  private int serverPort = 0;

  /** The current channel associated with this device. */
  private volatile Channel channel = null;

  /** Lock guarding changes of the connection state */
  private Object connectionLock = new Object();

  /**
   * <code>true</code> if this device is connected, <code>false</code>
   * otherwise.
   */
  private volatile boolean connected = false;

  /** <code>true</code> if the device is performing an EDP connection. */
  private volatile boolean connecting = false;

  /**
   * <code>true</code> if this device has shutdown, <code>false</code>
   * otherwise. If {@link EdpDevice#shutdown()} has been invoked, it is not
   * possible to reconnect with this device.
   */
  private volatile boolean shutdown = false;

  /** Denotes the current state of the EDP handshake process. */
  private volatile EdpInitializationState edpState;

  /** Factory creating the channels of this device */
  private final EdpChannelFactory channelFactory;

  /** Reference to channel map */
  private final EdpChannelMap channelMap;

  /** Reference to active EdpDevice container */
  private final EdpDeviceBuilder.ActiveDeviceContainer activeDeviceContainer;

  /** Registered callbacks, keyed by target name */
  private final ConcurrentHashMap<String, EdpDeviceCallback.Definition> callbacks = new ConcurrentHashMap<String, EdpDeviceCallback.Definition>();

  /** List of connection listeners for this device */
  private final List<ConnectionListener<EdpDevice>> connectionListeners = Collections
      .synchronizedList(new ArrayList<ConnectionListener<EdpDevice>>());

  /**
   * When {@link #connect(String, int)} is issued, it generates a new EdpFuture.
   * Communication with the connection listener pipeline will result in this
   * future being populated with the current EdpDevice.
   */
  private EdpFuture<EdpDevice> connectFuture = null;

  /**
   * When {@link #disconnect()} is issued, generates a new EdpFuture.
   * Communication with the connection listener pipeline will result in this
   * future being populated with the current EdpDevice.
   */
  private EdpFuture<EdpDevice> disconnectFuture = null;

  /**
   * @param deviceID
   *          The unique identifier, used for EDP handshake and unique
   *          identification purposes.
   * @param builder
   *          The builder containing the parameters for this device
   */
  protected EdpDevice(final DeviceID deviceID,
      final EdpDeviceBuilder builder) {
    // A device created this way has no provision ID.
    this(deviceID, null, builder);
  }

  /**
   * @param provisionID
   *          The provision ID, used for EDP handshake and unique identification
   *          purposes.
   * @param builder
   *          The builder containing the parameters for this device
   */
  protected EdpDevice(final long provisionID,
      final EdpDeviceBuilder builder) {
    // A device created this way starts with no device ID, and a random MAC address is assigned.
    this(null, provisionID, builder);
  }

  private EdpDevice(final DeviceID deviceID, final Long provisionID,
      final EdpDeviceBuilder builder) {

    this.deviceID = deviceID;
    this.provisionID = provisionID;
    vendorID = builder.getVendorID();
    // A device created from a provision ID has no device ID, so its MAC address is random.
    // Otherwise, it is taken from the device ID.
    macAddress = (deviceID == null ? MacAddress.random() : MacAddress
        .from(deviceID));
    deviceType = builder.getDeviceType();
    keepAliveSettings = builder.getKeepAliveSettings();
    autoReconnect = builder.autoReconnectEnabled();
    autoDisconnect = builder.autoDisconnectEnabled();
    reconnectInterval = builder.getReconnectInterval();
    disconnectInterval = builder.getDisconnectInterval();
    sslEnabled = builder.isSslEnabled();
    channelFactory = builder.getEdpChannelFactory();
    channelMap = builder.getChannelMap();
    activeDeviceContainer = builder.getDeviceMaintainer();
    scheduler = builder.getScheduler();
    connectionListenerExecutor = builder.getConnectionListenerExecutor();

    // Facilities are built last among the fields so that the builder receives a device whose other
    // fields are already assigned.
    facilities = builder.buildFacilities(this);

    callbacks.putAll(builder.callbacks());
  }

  /**
   * Register a {@link ConnectionListener}. This listener will be informed
   * whenever the connection state of the {@code EdpDevice} changes.
   *
   * @param listener
   *          The connection listener
   */
  public void addConnectionListener(final ConnectionListener listener) {
    connectionListeners.add(listener);
  }

  /**
   * Register a {@link ConnectionListener.ConnectListener}. This listener will
   * be informed whenever the connection of the {@code EdpDevice} is
   * established.
   *
   * @param connectListener
   *          The connection listener to add
   */
  public void addConnectListener(
      final ConnectionListener.ConnectListener connectListener) {

    // Each single-purpose listener is wrapped so that only its own event is delivered. The other
    // two roles are left null.
    addConnectionListener(new ConnectionListener.DelegatingConnectionListener(
        connectListener, null, null));
  }

  /**
   * Register a {@link ConnectionListener.DisconnectListener}. This listener
   * will be informed whenever the connection of the {@code EdpDevice} is
   * terminated.
   *
   * @param disconnectListener
   *          The connection listener to add
   *
   */
  public void addDisconnectListener(
      final ConnectionListener.DisconnectListener disconnectListener) {

    addConnectionListener(new ConnectionListener.DelegatingConnectionListener(
        null, disconnectListener, null));
  }

  /**
   * Register a {@link ConnectionListener.ConnectFailedListener}. This listener
   * will be informed whenever the connection of the {@code EdpDevice} fails.
   *
   * @param connectFailedListener
   *          The connection listener to add
   */
  public void addConnectFailedListener(
      final ConnectionListener.ConnectFailedListener connectFailedListener) {

    addConnectionListener(new ConnectionListener.DelegatingConnectionListener(
        null, null, connectFailedListener));
  }

  /**
   * Register a {@link EdpDeviceCallback} which is called each time the
   * {@code targetName} of the callback is invoked on the device.
   *
   * @param targetName
   *          The name of the target
   * @param callback
   *          The callback to be invoked with the {@code targetName}
   */
  public void registerCallback(final String targetName,
      final EdpDeviceCallback callback) {
    // Any callback already registered under the same target name is replaced. While connected, the
    // data service capabilities, when the device has a data service, are refreshed so the new
    // target is reported at once.
    callbacks.put(targetName, new EdpDeviceCallback.Definition(callback,
        targetName));

    if (isConnected() && getDataService() != null) {
      getDataService().refreshCapabilities();
    }
  }

  /**
   * Register a {@link EdpDeviceCallback} which is called each time the
   * {@code targetName} of the callback is invoked on the device.
   *
   * @param targetName
   *          The name of the target
   * @param callback
   *          The callback to be invoked with the {@code targetName}
   * @param type
   *          The {@link EdpDeviceCallback.PayloadType} which describes the
   *          payload the callback expects
   * @param schema
   *          The schema of the payload
   */
  public void registerCallback(final String targetName,
      final EdpDeviceCallback callback,
      final EdpDeviceCallback.PayloadType type, final String schema) {
    // Same replacement and refresh rule as the plain overload, with the payload type and schema
    // carried in the definition.
    callbacks.put(targetName, new EdpDeviceCallback.Definition(callback,
        targetName, type, schema));

    if (isConnected() && getDataService() != null) {
      getDataService().refreshCapabilities();
    }
  }

  /**
   * Invoke, or execute on the callback registered for the {@code targetName}
   *
   * @param targetName
   *          The name of the target
   * @param data
   *          The data that the received callback should be passed
   * @return The result of invoking the target
   */
  public String invokeCallback(final String targetName, final String data) {
    // An unknown target throws TargetNotRegisteredException rather than returning null.
    final EdpDeviceCallback.Definition target = callbacks.get(targetName);

    if (target != null) {
      log.debug("Target '" + targetName + "' was invoked on device " + deviceID);
      return target.callback.process(data, this);
    } else {
      throw new TargetNotRegisteredException(
          "The callback with the target name '" + targetName
          + "' has not been registered.");
    }
  }

  /**
   * Executes the specified {@code action} for each callback defined in the
   * device.
   *
   * @param action
   *          The action to be performed for each callback.
   */
  public void forEachCallback(final Consumer<EdpDeviceCallback.Definition> action) {
    // Iteration over the concurrent map does not throw if callbacks are registered while it runs.
    // Such changes may or may not be seen.
    callbacks.forEach((k, v) -> action.accept(v));
  }

  /**
   * Retrieves the current channel.
   *
   * @return netty channel
   *
   */
  public Channel getChannel() {
    return channel;
  }

  /**
   * Connects this device to iDigi on the default port.
   *
   * @param hostname
   *          The hostname of the EDP server.
   *
   * @return
   *          The {@link EdpFuture} to be populated upon the connection
   *          listener pipeline event firing. It fails with a
   *          {@link DeviceDisconnectedException} when the attempt fails.
   *
   * @see {@link ConnectionListener}
   *
   * @throws DeviceShutdownException
   */

  public Future<EdpDevice> connect(final String hostname) {

    // With no port given, 3197 is used for plain connections and 3199 when SSL is enabled.
    int port = EdpConstants.DEFAULT_SERVER_PORT;
    if (sslEnabled) {
      port = EdpConstants.DEFAULT_SERVER_SSL_PORT;
    }

    return connect(hostname, port);
  }

  /**
   * Establishes the connection between this device and iDigi.
   *
   * @param hostname
   *          The hostname of the EDP server.
   *
   * @param port
   *          The port of the EDP server.
   *
   * @return
   *          The {@link EdpFuture} to be populated upon the connection
   *          listener pipeline event firing. It fails with a
   *          {@link DeviceDisconnectedException} when the attempt fails.
   *
   * @see {@link ConnectionListener}
   *
   * @throws DeviceShutdownException
   */
  public synchronized Future<EdpDevice> connect(final String hostname,
      final int port) {

    if (shutdown) {
      throw new DeviceShutdownException(
          "Cannot perform this operation after the device has been shutdown.");
    }

    // Don't allow double-connect scenario
    if (channel != null && connected) {
      // A second connect while connected returns null rather than a future, so callers must allow
      // for null.
      log.warn("connect() was called on device " + deviceID
          + ", but the device is already connected.");
      return null;
    }

    // Host and port are stored before connecting so that scheduled reconnects reuse them. The
    // previous channel's mapping is removed so that its late events no longer reach this device,
    // and the channel is closed; an attempt still pending on it fails below.
    serverHostname = hostname;
    serverPort = port;

    // Destroy the old channel
    channelMap.remove(channel);
    if (channel != null) {
      channel.close();
    }

    // Establish new EDP channel
    channel = channelFactory.newChannel();

    // The state is set and the channel mapped to this device before connect() starts. This ensures
    // that events from the new channel find this device in the expected initial handshake state.
    setEdpState(EdpInitializationState.ESTABLISHING_TCP_CONNECTION);

    // Associate the new channel with this device
    channelMap.add(channel, this);

    // The future and the connecting flag are set before the connect starts. This lets an immediate
    // result, or a failure reported through setConnected(false), find them in place.
    synchronized (connectionLock) {
      if (connecting) {
        connectFuture.setFailed(new DeviceDisconnectedException(this
            + " started a new connection attempt before this one ended."));
      }
      connectFuture = new EdpFuture<EdpDevice>();
      connecting = true;
    }
    channel.connect(new InetSocketAddress(hostname, port)); // Connect now

    return connectFuture;
  }

  /**
   * Disconnects this device. This can be done if this device is connected to
   * iDigi.
   *
   * @throws DeviceShutdownException
   *
   * @see {@link ConnectionListener}
   */
  public synchronized Future<EdpDevice> disconnect() {

    if (shutdown) {
      throw new DeviceShutdownException(
          "Cannot perform this operation after the device has been shutdown.");
    }

    if (channel != null) {
      // The channel reference is kept after close(), so a repeated disconnect closes it again and
      // replaces the pending future. The future is completed when setConnected(false) records the
      // state change, or at once when the device is not connected and no such change follows.
      disconnectFuture = new EdpFuture<EdpDevice>();
      channel.close();
      if (!connected) {
        disconnectFuture.setDone(this);
      }
      return disconnectFuture;
    } else {
      log.warn("disconnect() was called on device " + deviceID
          + " which has not connected yet.");
      // Null is returned only when connect() has never been called.
      return null;
    }
  }

  /**
   * Causes the device to reboot by disconnecting it.
   */
  public void reboot() {
    log.info(deviceID + " is rebooting...");
    // Rebooting only disconnects. The device comes back only if auto reconnect is enabled. After
    // shutdown this throws DeviceShutdownException.
    disconnect();
  }

  /**
   * Shuts this device down. This will cause this device to perform an EDP
   * disconnection from iDigi and remove it from the active devices of the
   * device simulator.
   */
  public synchronized void shutdown() {
    if (!shutdown) {
      // disconnect() runs while the flag is still false, because it throws once the device is shut
      // down. A device created with a provision ID and never given a device ID has nothing to
      // remove from the active set.
      disconnect();
      // Remove this device from the active set of devices in the simulator.
      if (deviceID != null) {
        activeDeviceContainer.removeDeviceID(deviceID);
      }

      shutdown = true;
    }
  }

  /**
   * Closes the CLI session with the given ID.
   *
   * @param sessionId
   *          the ID of the CLI session
   */
  public void closeCliSession(final short sessionId) {
    closeCliSession(sessionId, "Session closed by device.");
  }

  /**
   * Closes the CLI session with the given ID.
   *
   * @param sessionId
   *          the ID of the CLI session
   * @param reason
   *          the explanation for closing the session
   */
  public void closeCliSession(final short sessionId, final String reason) {
    // This requires a CLI processor to have been set through setCliProcessor.
    cliProcessor.closeSession(sessionId, reason);
  }

  /**
   * Indicates whether or not this device is currently connected.
   *
   * @return <code>true</code> if this device is connected, <code>false</code>
   *         otherwise.
   */
  public boolean isConnected() {
    return connected;
  }

  /**
   * Indicates whether or not this device has been shutdown. Once shut down,
   * {@link #connect(String, int)} and {@link #disconnect()} throw
   * {@link DeviceShutdownException}.
   *
   * @return <code>true</code> if this device has shutdown, <code>false</code>
   *         otherwise.
   */
  public boolean isShutdown() {
    return shutdown;
  }

  /**
   * Indicates whether or not this device performs a periodic auto reconnection
   * after a disconnection event.
   *
   * @return <code>true</code> if this device performs a periodic auto
   *         reconnection after a disconnection event
   *
   * @see EdpDevice#connect(String, int)
   */
  public boolean isAutoReconnectEnabled() {
    return autoReconnect;
  }

  /**
   * Sets the auto reconnection capability provided for this device.
   *
   * @param val
   *          <code>true</code> to indicate that the device will perform an auto
   *          reconnection after a disconnection and <code>false</code> to
   *          indicate that this device will never auto-reconnect.
   *
   */
  public void setAutoReconnect(final boolean val) {
    autoReconnect = val;
  }

  /**
   * Indicates whether or not this device automatically disconnects after a
   * connection event occurs
   *
   * @return <code>true</code> to indicate that the device automatically
   *         disconnects after a connection established event occurs,
   *         <code>false</code> to indicate that this device never
   *         auto-disconnects.
   */
  public boolean isAutoDisconnectEnabled() {
    return autoDisconnect;
  }

  /**
   * Sets the auto disconnection capability provided for this device.
   *
   * @param val
   *          <code>true</code> to indicate that the device performs an auto
   *          disconnection after a reconnection and <code>false</code> to
   *          indicate that that this device never auto-disconnects.
   *
   */
  public void setAutoDisconnect(final boolean val) {
    autoDisconnect = val;
  }

  /**
   * Notify the device as to whether or not the channel is connected
   *
   * @param connected
   *          {@code true} if the connection is established, {@code false}
   *          otherwise.
   */
  protected void setConnected(final boolean connected) {

    // Connection state changes are guarded by connectionLock rather than the device monitor that
    // connect() and disconnect() hold. A report that repeats the current state fires no connect or
    // disconnect event, so duplicate reports from the channel are harmless.
    synchronized (connectionLock) {

      if (this.connected != connected) {
        this.connected = connected;

        if (connected) {
          log.debug(deviceID + " connected to " + serverHostname + ":"
              + serverPort);
        }
        notifyConnectionListeners(connected);

        // This is scheduled on both transitions. A task scheduled on disconnection does nothing,
        // because it checks the connected flag again when it runs.
        if (autoDisconnect) {
          scheduleDisconnect();
        }

        // A reconnect is scheduled only when an established connection is lost, and never once the
        // device is shut down.
        if (!connected && autoReconnect && !shutdown) {
          scheduleReconnect();
        }
      } else if (connecting && !connected) {
        connectFuture.setFailed(new DeviceDisconnectedException(this
            + " failed to connect to " + serverHostname + ":" + serverPort + "."));
        notifyConnectionFailureListeners();

        if (autoReconnect && !shutdown) {
          scheduleReconnect();
        }
      }
      // Cleared on every report so that a later false report with no attempt in progress is
      // ignored rather than treated as another failed connect.
      connecting = false;
    }
  }

  /**
   * Notifies all the {@link ConnectionListener}s attached to this
   * {@code EdpDevice} of the connection status.
   *
   * @param connected
   *          <code>true</code> if connected, <code>false</code> otherwise
   */
  protected void notifyConnectionListeners(final boolean connected) {

    // The futures are completed on the reporting thread before any listener runs. The connect
    // future is completed here only on a successful connection; setConnected fails it after a
    // failed attempt.
    if (connected && connectFuture != null) {
      connectFuture.setDone(this);
    }

    if (!connected && disconnectFuture != null) {
      disconnectFuture.setDone(this);
    }

    // The synchronized list must be locked while it is iterated, or a listener added meanwhile
    // breaks the iteration.
    synchronized (connectionListeners) {
      for (final Iterator<ConnectionListener<EdpDevice>> iter = connectionListeners
          .iterator(); iter.hasNext();) {

        final ConnectionListener<EdpDevice> listener = iter.next();

        // Each listener runs as a separate task on the connection listener executor, so this
        // method does not wait for listeners. A slow listener does not hold connectionLock.
        connectionListenerExecutor.execute(new Runnable() {
          @Override
          public void run() {
            if (connected)
              listener.connection(EdpDevice.this);
            else
              listener.disconnection(EdpDevice.this);
          }
        });
      }
    }
  }

  /**
   * Notifies all the {@link ConnectionListener}s attached to this
   * {@code EdpDevice} of the connection failure status.
   */
  protected void notifyConnectionFailureListeners() {
    synchronized (connectionListeners) {
      connectionListeners.stream()
          .forEach(listener -> connectionListenerExecutor.execute(
              () -> listener.connectionFailed(EdpDevice.this)));
    }
  }

  /**
   * Retrieves the EDP state for this device.
   *
   * @return The current EDP state of this device
   */
  protected EdpInitializationState getEdpState() {
    return edpState;
  }

  /**
   * Sets the EDP state that is used to determine the current state of this EDP
   * handshake operation.
   *
   * @param edpState
   *          the current EDP state of this device
   */
  protected void setEdpState(final EdpInitializationState edpState) {
    this.edpState = edpState;
  }

  /**
   * Retrieves the RCI protocol processor for this device.
   *
   * @return the rciProcessor
   */
  public RciProcessor getRciProcessor() {
    return rciProcessor;
  }

  /**
   * Sets the RCI protocol processor for this device.
   *
   * @param rciProcessor
   *          the RCI protocol processor to use
   */
  protected void setRciProcessor(final RciProcessor rciProcessor) {
    this.rciProcessor = rciProcessor;
  }

  /**
   * Gets the CLI protocol processor of this device
   *
   * @return The CLI protocol processor
   */
  public CliProcessor getCliProcessor() {
    return cliProcessor;
  }

  /**
   * Sets the CLI protocol processor.
   * <P>
   * The CLI protocol is a text based protocol that is used to connect to a
   * shell-like interface of a device. Messages sent via this protocol are used
   * to emulate the CLI session.
   */
  protected void setCliProcessor(final CliProcessor cliProcessor) {
    this.cliProcessor = cliProcessor;
  }

  /**
   * Retrieves the XbeeManager.
   *
   * @return the xbeeManager
   */
  public XbeeManager getXbeeManager() {
    return xbeeManager;
  }

  /**
   * Sets the XbeeManager.
   *
   * @param xbeeManager
   *          the XbeeManager to use
   */
  protected void setXbeeManager(final XbeeManager xbeeManager) {
    this.xbeeManager = xbeeManager;
  }

  /**
   * Retrieves the DataService protocol processor for this device.
   *
   * @return the DataService protocol processor for this device, or
   *         <code>null</code> if the device has no messaging facility
   */
  public DataService getDataService() {
    // The cast assumes that the facility registered under the messaging ID is a MessagingFacility.
    // Null is returned when no such facility exists.
    final MessagingFacility msgingFacility = (MessagingFacility) getFacility(FacilityID.MESSAGING_FACILITY
        .getID());
    if (msgingFacility == null) {
      return null;
    }
    return (DataService) msgingFacility.getService(ServiceID.DATA_SERVICE
        .getID());
  }

  /**
   * Retrieves the unique identifier associated with this device.
   *
   * @return The unique device ID associated with this device.
   */
  public DeviceID getDeviceID() {
    return deviceID;
  }

  /**
   * Sets a new device ID for this {@code EdpDevice}.
   *
   * @param deviceID
   *          the new device ID
   */
  protected void setDeviceID(final DeviceID deviceID) {
    this.deviceID = deviceID;
  }

  /**
   * Sets a new device type for this {@code EdpDevice}.
   *
   * @param deviceType
   *          the new description string to associate with this device.
   */
  public void setDeviceType(final String deviceType) {
    this.deviceType = deviceType;
  }

  /**
   * Retrieves the Vendor ID that was used
   *
   * @return the Vendor ID that was set on the device
   */
  public Integer getVendorID() {
    return vendorID;
  }

  /**
   * Retrieves the provision ID of this {@code EdpDevice}.
   *
   * @return The provisionID, or null if a Device ID is set.
   */
  public Long getProvisionID() {
    return provisionID;
  }

  /**
   * Retrieves the MAC address associated with this device.
   *
   * @return The MAC address associated with this device, which is random if
   *         using a provision ID instead.
   */
  public MacAddress getMacAddress() {
    return macAddress;
  }

  /**
   * Retrieves the type description associated with this device.
   *
   * @return The type description associated with this device.
   */
  public String getDeviceType() {
    return deviceType;
  }

  /**
   * Retrieves the server hostname which this EdpDevice will connect to.
   *
   * @return String containing hostname of the iDigi server
   */
  public String getServerHostname() {
    return serverHostname;
  }

  /**
   * Retrieves the server port which this EdpDevice will connect to.
   *
   * @return Integer containing port of the iDigi server.
   */
  public int getServerPort() {
    return serverPort;
  }

  /**
   * Gets the keep alive settings of this device
   *
   * @return The keep alive settings of this device
   */
  public KeepAliveSettings getKeepAliveSettings() {
    return keepAliveSettings;
  }

  /**
   * Retrieves the time in seconds until the next reconnection attempt.
   *
   * @return The reconnection interval in seconds.
   */
  public int getReconnectInterval() {
    return reconnectInterval;
  }

  /**
   * Specifies the time in seconds until the next reconnection attempt.
   *
   * @param seconds
   *          The integer value in seconds to use for reconnection
   *          interval.
   */
  public void setReconnectInterval(final int seconds) {
    // The new interval applies only to reconnects scheduled after this call.
    reconnectInterval = seconds;
  }

  public int getDisconnectInterval() {
    return disconnectInterval;
  }

  public void setDisconnectInterval(final int seconds) {
    disconnectInterval = seconds;
  }

  /**
   * Gets the {@link Facility} instance that represents the facility ID passed
   * in
   *
   * @param facilityID
   *          The ID of the {@link Facility} to return
   *
   * @return Returns the {@link Facility}
   */
  public Facility getFacility(final int facilityID) {
    // Returns null for an ID with no facility.
    return facilities.get(facilityID);
  }

  /**
   * Sets the {@link Facility} instance that represents the facility ID passed
   * in.
   *
   * @param facilityID
   *          The ID of the {@link Facility} to add
   * @param facility
   *          The {@link Facility} object to add
   */
  public void setFacility(final int facilityID, final Facility facility) {
    facilities.put(facilityID, facility);
  }

  /**
   * Gets an iterator with the collection of all the {@link Facility}s used by
   * this {@code EdpDevice}
   *
   * @return An iterator with all the facilities used
   */
  public Iterator<Facility> facilityIterator() {
    // The iterator is over the live facility map, so facilities added during iteration affect it
    // as that map allows.
    return facilities.values().iterator();
  }

  /**
   * Retrieves the setting map associated with this device.
   *
   * @return The setting map associated with this device.
   */
  public Map<String, String> getSettingMap() {
    // Returns the map itself, not a copy, so changes made by callers affect this device.
    return settingMap;
  }

  /**
   * Sets the setting map for this device with the specified map.
   *
   * @param settingMap
   *          The new setting map.
   */
  public void setSettingMap(final Map<String, String> settingMap) {
    // Stores the given map itself, so later changes made by the caller are seen here.
    this.settingMap = settingMap;
  }

  @Override
  public String toString() {
    // With no provision ID, the constructor was given a device ID, so only the device ID is
    // printed.
    if (provisionID == null) {
      return deviceID.toString();
    }
    return "EdpDevice[deviceID=" + deviceID + ", provisionID=" + provisionID
        + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Equality and hash depend only on the device ID. Example: a device with no device ID hashes
    // to 31 * 1 + 0 = 31 and equals every other such device. The ID can change through
    // setDeviceID, which changes the hash code, so a device should not be in a hash-based
    // collection when that happens.
    result = prime * result + ((deviceID == null) ? 0 : deviceID.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final EdpDevice other = (EdpDevice) obj;
    if (deviceID == null) {
      if (other.deviceID != null) {
        return false;
      }
    } else if (!deviceID.equals(other.deviceID)) {
      return false;
    }
    return true;
  }

  /**
   * Perform an automatic reconnect of the device
   */
  public void scheduleReconnect() {
    final Runnable task = new Runnable() {
      @Override
      public void run() {
        // The connected state is checked again when the task runs, because the device may have
        // reconnected meanwhile. A shutdown between scheduling and running ends the attempt
        // silently. Any returned future is discarded.
        if (!connected) {
          try {
            connect(serverHostname, serverPort);
          } catch (final DeviceShutdownException ignore) {
          }
        }
      }
    };
    // The delay is in seconds; with a ScheduledExecutorService, zero or a negative value runs the
    // task at once. Every call schedules its own task, and earlier ones are not cancelled.
    this.scheduler.schedule(task, reconnectInterval, TimeUnit.SECONDS);
  }

  /**
   * Automatically disconnect the device after the disconnect interval;
   */
  public void scheduleDisconnect() {
    final Runnable task = new Runnable() {
      @Override
      public void run() {
        // The connected state is checked again at run time. A shutdown in the meantime is ignored.
        if (connected) {
          try {
            disconnect();
          } catch (final DeviceShutdownException ignore) {
          }
        }
      }
    };
    // The delay uses the interval current at scheduling time. Later changes through
    // setDisconnectInterval affect only later connections.
    this.scheduler.schedule(task, disconnectInterval, TimeUnit.SECONDS);
  }
}
