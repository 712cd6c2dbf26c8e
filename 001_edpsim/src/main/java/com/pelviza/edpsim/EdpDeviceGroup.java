package com.pelviza.edpsim;

import com.pelviza.commons.DeviceID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fixed set of EdpDevice members that connect, disconnect and shut down together. Members are
 * visited in HashMap order, not in the order of the collection passed in.
 */
public class EdpDeviceGroup implements Iterable<EdpDevice> {
    
    private static Logger log = LoggerFactory.getLogger(EdpDeviceGroup.class);
    
    /**
     * Milliseconds between starting one member's connection and the next. Used by the connect
     * overloads that take no interval.
     */
    private static final int DEFAULT_CONNECT_INTERVAL = 50;
    
    //Mapping of DeviceID -> EdpDevice for the devices in this group
    private final Map<DeviceID, EdpDevice> deviceMap = new HashMap<DeviceID, EdpDevice>();
    /**
     * Taken from the collection size. If two devices share a DeviceID, the later one replaces the
     * earlier in deviceMap, but both are counted here.
     */
    private final int deviceCount;
    //This listener will be a listener of the EdpDevice objects, and it will invoke
    //listeners of this group whenever an appropriate event occurs
    private final DeviceGroupConnectionListener groupListener = new DeviceGroupConnectionListener(EdpDeviceGroup.this);
    //List of ConnectionListeners registered by this group.
    private final List<ConnectionListener> connListeners = new ArrayList<ConnectionListener>();
    
    //When connect() is called, this performs connect jobs for each EdpDevice
    private final Executor connectorPool;
    //Future that will be completed when all of the devices in this group have connected.
    private volatile EdpFuture<EdpDeviceGroup> connectFuture = new EdpFuture<EdpDeviceGroup>();
    //Future that will be completed when all the devices in this group have disconnected.
    private volatile EdpFuture<EdpDeviceGroup> disconnectFuture = new EdpFuture<EdpDeviceGroup>();
    
    /**
     * Changed only under the group listener's lock. Reaching deviceCount completes connectFuture,
     * and falling to 0 completes disconnectFuture.
     */
    private int numConnected = 0;
    /**
     * volatile so that the connect job on a pool thread sees a shutdown made from another thread
     * and starts no further connections.
     */
    private volatile boolean shutdown = false;
    
    /**
     * The group listener is attached to every device before any connect job can be queued, so no
     * connection event goes uncounted.
     */
    EdpDeviceGroup(Collection<EdpDevice> devices, Executor connectorPool) {
        deviceCount = devices.size();
        this.connectorPool = connectorPool;
        
        for (EdpDevice device : devices)
        {
            device.addConnectionListener(groupListener);
            deviceMap.put(device.getDeviceID(), device);
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        connListeners.add(listener);
    }

    /**
     * Connects to the MT indicated by hostname, using EDP's default port (3197). Connections to
     * the member devices of the device group will overlap in time to reduce connect latency. For 
     * example, while waiting for an MT response for one member device, another member device may 
     * begin the process of connecting. 
     * 
     * <p>The interval between member devices beginning their connection process is 50 ms. 
     * You can set this interval by invoking {@link #connect(String, long)} instead.</p>
     * 
     * @param hostname The hostname of the Monitor Tools server to connect devices to.
     * 
     * @return A Future that will complete when all of the member devices have connected.
     * @see #connect(String, int, long)
     */
    public Future<EdpDeviceGroup> connect(String hostname) {
        return connect(hostname, EdpConstants.DEFAULT_SERVER_PORT, DEFAULT_CONNECT_INTERVAL);
    }
    
    /**
     * Connects to the MT indicated by hostname and port. Connections to
     * the member devices of the device group will overlap in time to reduce connect latency. For 
     * example, while waiting for an MT response for one member device, another member device may 
     * begin the process of connecting. 
     * 
     * <p>The interval between member devices beginning their connection process is 50 ms. 
     * You can set this interval by invoking {@link #connect(String, int, long)} instead.</p>
     * 
     * @param hostname The hostname of the Monitor Tools server to connect devices to.
     * @param port The port to connect to on the Monitor Tools server.
     * 
     * @return A Future that will complete when all of the member devices have connected.
     * @see #connect(String, int, long)
     */
    public Future<EdpDeviceGroup> connect(String hostname, int port) {
        return connect(hostname, port, DEFAULT_CONNECT_INTERVAL);
    }
    
    /**
     * Connects to the MT indicated by hostname, using EDP's default port (3197). Attempts will
     * be initiated to overlap in time, to reduce connect latency for the group.
     * 
     * @param hostname The hostname of the Monitor Tools server to connect devices to.
     * @param connectInterval The time in milliseconds to wait between initiating each device's
     * connection process (greater than or equal to 0 milliseconds).
     * 
     * @return A Future that will complete when all of the member devices have connected.
     * @see #connect(String, int, long)
     */
    public Future<EdpDeviceGroup> connect(String hostname, long connectInterval) {
        return connect(hostname, EdpConstants.DEFAULT_SERVER_PORT, connectInterval);
    }
    
    /**
     * Connects to the MT indicated by hostname and port. Attempts will be initiated to overlap in 
     * time, to reduce connect latency for the group. If all attempts are successful, the Future returned will 
     * be complete and possible ConnectionListeners will be invoked.
     * 
     * @param hostname The hostname of the Monitor Tools server to connect devices to.
     * @param port The port to connect to on the Monitor Tools server.
     * @param connectInterval The time in milliseconds to wait between initiating each device's
     * connection process (greater than or equal to 0 milliseconds).
     * 
     * @return A Future that will be complete when all member devices complete their 
     * connection process.
     * @throws IllegalArgumentException when connectInterval is negative
     * @throws DeviceShutdownException when the device group has been shutdown and still referenced 
     * by an application
     */
    public Future<EdpDeviceGroup> connect(String hostname, int port, long connectInterval) {
        // Checked here because Thread.sleep in the job would throw for a negative value on the
        // pool thread, out of the caller's sight.
        if (connectInterval < 0)
            throw new IllegalArgumentException("connectInterval must be greater than or equal to 0.");
        if (shutdown)
            throw new DeviceShutdownException("Cannot perform this operation after the device group " +
                    "has been shutdown.");
        // The job runs on connectorPool, so this method returns at once and the staggered connects
        // happen off the caller's thread.
        final DeviceGroupConnectJob connectJob = new DeviceGroupConnectJob(hostname, port, connectInterval);
        // This is the future in place now, taken before the job can complete it. After it completes
        // it is replaced, so a later connect round gets a fresh one.
        final EdpFuture<EdpDeviceGroup> future = connectFuture;
                   
        //put this job in the pool that will connect the member devices
        connectorPool.execute(connectJob);
                
        return future;
    }

    /**
     * Disconnects all of the devices in this group. 
     * @return A Future that will complete when all of the member devices of this
     * group have disconnected.
     * @throws DeviceShutdownException when the device group has been shutdown and still referenced 
     * by an application.
     */
    public Future<EdpDeviceGroup> disconnect() {
        if (shutdown)
            throw new DeviceShutdownException("Cannot perform this operation after the device group " +
                    "has been shutdown.");
        
        // Each device disconnects on its own. disconnectFuture completes through the group
        // listener once the connected count falls to 0, so it is taken before the first one.
        final EdpFuture<EdpDeviceGroup> future = disconnectFuture;
        for (EdpDevice device : deviceMap.values()) {
            device.disconnect();
        }
        // With no member connected no disconnection follows, so the future completes here.
        synchronized (groupListener) {
            if (numConnected <= 0 && future == disconnectFuture) {
                disconnectFuture.setDone(this);
                disconnectFuture = new EdpFuture<EdpDeviceGroup>();
            }
        }
        
        return future;
    }

    /**
     * Shuts down each device in this group.
     */
    public synchronized void shutdown() {
        // The flag makes a second call do nothing, and synchronized keeps two callers from
        // shutting the devices down twice.
        if (!shutdown) {
            shutdown = true;
            for (EdpDevice device : deviceMap.values()) {
                String deviceId = device.getDeviceID().toString();
                // A device that fails to shut down is logged, and the remaining devices are still
                // shut down.
                try {
                    device.shutdown();
                } catch (Exception e) {
                    log.warn("Failure to shutdown device: {} during cleanup", deviceId, e);
                }
            }
        }
    }
    
    /**
     * Registers the same callback under targetName on every member.
     */
    public void registerCallback(String targetName, EdpDeviceCallback callback) {
        for (EdpDevice device : deviceMap.values()) {
            device.registerCallback(targetName, callback);
        }
    }

    /**
     * Returns the number of member devices currently connected.
     * @return Number of connected devices
     */
    public int connectedCount() {
        return numConnected;
    }

    public int size() {
        return deviceCount;
    }
    
    /**
     * This is the map's live values view, not a copy.
     */
    public Collection<EdpDevice> asList() {
        return deviceMap.values();
    }

    public boolean isShutdown() {
        return shutdown;
    }
    
    public EdpDevice get(DeviceID deviceID) {
        return deviceMap.get(deviceID);
    }
    
    @Override
    public Iterator<EdpDevice> iterator() {
        return deviceMap.values().iterator();
    }
    
    /**
     * Attached to every member. It turns per-device events into the group futures and forwards
     * each event to the group's own listeners.
     */
    private class DeviceGroupConnectionListener implements ConnectionListener<EdpDevice> {
        
        private final EdpDeviceGroup outerGroup;
        
        private DeviceGroupConnectionListener(EdpDeviceGroup group) {
            this.outerGroup = group;
        }

        //Invoked by an EdpDevice that has been registered as a ConnectionListener
        @Override
        public synchronized void connection(EdpDevice device) {
            // With 3 members, the third connection makes numConnected 3 >= 3 and completes
            // connectFuture. A new future is then put in place for the next round.
            numConnected++;
            if (numConnected >= deviceCount) {
                connectFuture.setDone(outerGroup);
                connectFuture = new EdpFuture<EdpDeviceGroup>();
            }
            
            // Group listeners hear every device event, not only group completion, and are called
            // while this listener's lock is held.
            for (ConnectionListener connListener : connListeners) {
                connListener.connection(device);
            }
        }
        
        @Override
        public synchronized void disconnection(EdpDevice device) {
            // When the last connected member disconnects, the count reaches 0 and the disconnect
            // future completes and is swapped for a new one.
            numConnected--;
            if (numConnected <= 0) {
                disconnectFuture.setDone(outerGroup);
                disconnectFuture = new EdpFuture<EdpDeviceGroup>();
            }
            
            for (ConnectionListener connListener : connListeners) {
                connListener.disconnection(device);
            }
        }
    }
    
    /**
     * Starts members one at a time, pausing connectInterval ms between starts so their handshakes
     * overlap instead of all beginning together.
     */
    private class DeviceGroupConnectJob implements Runnable {
        
        private final String hostname;
        private final int port;
        private final long connectInterval; //milliseconds
        
        private DeviceGroupConnectJob(String hostname, int port, long connectInterval) {
            this.hostname = hostname;
            this.port = port;
            this.connectInterval = connectInterval;
        }
        
        @Override
        public void run() {
            for (EdpDevice device : deviceMap.values()) {
                // Checked before each device, so a shutdown during the loop stops any further
                // connects from starting.
                if (shutdown) {
                    break;
                }
                device.connect(hostname, port);
                
                //Wait for some amount of time before starting the next connection.
                try {
                    // The pause also follows the last device. An interrupt ends the current pause
                    // and the loop carries on.
                    Thread.sleep(connectInterval);
                } catch (InterruptedException ie) { }
            }
        }
        
    }
}
