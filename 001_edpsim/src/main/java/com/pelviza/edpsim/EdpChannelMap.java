package com.pelviza.edpsim;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

import org.jboss.netty.channel.Channel;

/**
 * Maintains an association between a {@link org.jboss.netty.channel.Channel Channel} and an EdpDevice.
 */
@ThreadSafe
public class EdpChannelMap {
    private final Map<Channel, EdpDevice> channelMap;

    public EdpChannelMap() {
        // ConcurrentHashMap rejects null keys and values, so add with a null device throws, and so
        // does a lookup with a null channel.
        channelMap = new ConcurrentHashMap<Channel, EdpDevice>();
    }

    /**
     * Adds an association between a channel and an EdpDevice.
     * 
     * @param channel the channel initiated by the EdpDevice
     * @param device the EdpDevice to associate to the channel 
     */
    public void add(Channel channel, EdpDevice device) {
        // Adding a channel that is already mapped replaces its earlier device.
        channelMap.put(channel, device);
    }

    /**
     * Finds the EdpDevice that corresponds to the specified Channel.
     * 
     * @param channel the Channel to find the associated EdpDevice for
     * @return the EdpDevice that corresponds to the specified Channel, or null if it could not be found
     */
    public EdpDevice getEdpDeviceFromChannel(Channel channel) {
        return channelMap.get(channel);
    }

    /**
     * Returns the size of the map.
     * 
     * @return the size of the map
     */
    public int size() {
        return channelMap.size();
    }

    /**
     * Removes the association of an EdpDevice corresponding to the specified
     * channel.
     * 
     * @param channel the channel corresponding to the EdpDevice to remove
     */
    public void remove(Channel channel) {
        // The null check is needed because ConcurrentHashMap.remove(null) throws.
        if (channel != null) {
            channelMap.remove(channel);
        }
    }

    /**
     * Clears the entire map.
     */
    public void clear() {
        // Cleared in place, so every thread keeps working on the one map.
        channelMap.clear();
    }

}
