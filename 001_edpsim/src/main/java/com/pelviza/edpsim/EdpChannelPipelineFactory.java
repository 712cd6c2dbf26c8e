package com.pelviza.edpsim;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.Timer;

/**
 * Builds the pipeline of every device channel: SSL when enabled, the EDP frame decoder and
 * encoder, keep-alive timing, then the communication, security, discovery and facility layers.
 * Each call creates fresh handlers, because the layers keep per-channel state.
 */
class EdpChannelPipelineFactory implements ChannelPipelineFactory {
    private final EdpChannelMap channelMap;
    private final ActiveConnectionsCounter activeConnectionsCounter;
    private final KeepAliveSettings keepAliveSettings;
    private final Timer timer;
    private final boolean sslEnabled;
    private final String[] enabledCipherSuites;
    private final String[] enabledSslProtocols;

    EdpChannelPipelineFactory(EdpChannelMap channelMap, ActiveConnectionsCounter counter,
                              KeepAliveSettings keepAliveSettings, Timer timer, boolean sslEnabled,
                              String[] enabledCipherSuites, String[] enabledSslProtocols) {
        this.channelMap = channelMap;
        this.activeConnectionsCounter = counter;
        this.keepAliveSettings = keepAliveSettings;
        this.timer = timer;
        this.sslEnabled = sslEnabled;
        this.enabledCipherSuites = enabledCipherSuites;
        this.enabledSslProtocols = enabledSslProtocols;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();

        if (sslEnabled) {
            SSLEngine engine = SSLContext.getDefault().createSSLEngine();
            engine.setUseClientMode(true);
            if (enabledCipherSuites != null) {
                engine.setEnabledCipherSuites(enabledCipherSuites);
            }
            if (enabledSslProtocols != null) {
                engine.setEnabledProtocols(enabledSslProtocols);
            }
            pipeline.addLast("ssl", new SslHandler(engine));
        }

        pipeline.addLast("decoder", new EdpDecoder());
        pipeline.addLast("encoder", new EdpEncoder());
        // As KeepAliveSettings are sent: rx is how often this device sends a keep-alive, and tx
        // the interval in which one is expected, tolerated waitCount times.
        pipeline.addLast("idle", new IdleStateHandler(timer,
                keepAliveSettings.getTxInterval() * keepAliveSettings.getWaitCount(),
                keepAliveSettings.getRxInterval(), 0));
        pipeline.addLast("keepAlive", new KeepAliveHandler(channelMap));
        pipeline.addLast("communication", new CommunicationLayerHandler(channelMap, activeConnectionsCounter));
        pipeline.addLast("security", new SecurityLayerHandler(channelMap));
        pipeline.addLast("discovery", new DiscoveryLayerHandler(channelMap));
        pipeline.addLast("facility", new FacilityLayerHandler(channelMap));
        return pipeline;
    }
}
