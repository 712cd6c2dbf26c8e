package com.pelviza.edpsim;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFactory;

/**
 * This factory is a simple wrapper class around the functionality of 
 * {@link org.jboss.netty.channel.ChannelFactory ChannelFactory}. Its purpose is to streamline the 
 * creation of Channels without leaking the proliferation of those objects into client code. It 
 * also guarantees that every Channel is created with an identical pipeline and set of 
 * configurations.
 */
class EdpChannelFactory {
    private final ChannelFactory channelFactory;
    private final EdpChannelPipelineFactory pipelineFactory;

    /**
     * Create a factory for {@link org.jboss.netty.channel.Channel Channel} objects.
     * 
     * @param channelFactory how we construct new {@link org.jboss.netty.channel.Channel}s
     * @param pipelineFactory How we get our pipeline for the {@link org.jboss.netty.channel.Channel}s
     */
    EdpChannelFactory(ChannelFactory channelFactory, EdpChannelPipelineFactory pipelineFactory) {
        this.channelFactory = channelFactory;
        this.pipelineFactory = pipelineFactory;
    }

    /**
     * Gets a newly created {@link org.jboss.netty.channel.Channel Channel}. 
     * 
     * @return a newly created {@link org.jboss.netty.channel.Channel Channel} with an established
     * pipeline and set of configurations.
     * @throws ChannelException if there is a problem constructing a 
     * {@link org.jboss.netty.channel.Channel Channel} or {@link org.jboss.netty.channel.ChannelPipeline ChannelPipeline}
     */
    Channel newChannel() throws ChannelException {
        try {
            // The pipeline comes from the factory on every call, so each channel gets its own
            // handler instances.
            Channel channel = channelFactory.newChannel(pipelineFactory.getPipeline());
            // Keeps small frames, like the 8-byte version message, from being held back while
            // waiting for acks.
            channel.getConfig().setOption("tcpNoDelay", true); // disable Nagle's algorithm
            // Lets the OS detect a dead peer on an otherwise idle connection.
            channel.getConfig().setOption("keepAlive", true); // enable TCP keep-alive
            return channel;
        } catch (Exception e) {
            // Every failure, including checked ones from the pipeline factory, surfaces as one
            // unchecked type.
            throw new ChannelException("There was a problem creating the Channel.", e);
        }
    }
}
