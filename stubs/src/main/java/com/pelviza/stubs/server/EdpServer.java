// Stand-in cloud server: the EDP listeners, plain and TLS.
package com.pelviza.stubs.server;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Accepts device connections on the EDP port and, over TLS, on the EDP SSL port. Each connection
 * gets its own {@link DeviceSession}. Listens on this machine only.
 */
public class EdpServer {
    private final CloudServer server;
    private final ChannelGroup channels = new DefaultChannelGroup("edp");
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "edp-keepalive");
        t.setDaemon(true);
        return t;
    });
    private ServerBootstrap bootstrap;

    EdpServer(CloudServer server) {
        this.server = server;
    }

    void start() throws Exception {
        SSLContext ssl = sslContext(server);
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bind(server.intSetting("edp.port"), null);
        bind(server.intSetting("edp.ssl.port"), ssl);
    }

    private void bind(int port, SSLContext ssl) {
        ServerBootstrap b = new ServerBootstrap(bootstrap.getFactory());
        b.setOption("child.tcpNoDelay", true);
        // Binds even while closed connections on the port linger in TIME_WAIT, as after a restart.
        b.setOption("reuseAddress", true);
        b.setPipelineFactory(() -> {
            ChannelPipeline p = Channels.pipeline();
            if (ssl != null) {
                SSLEngine engine = ssl.createSSLEngine();
                engine.setUseClientMode(false);
                p.addLast("ssl", new SslHandler(engine));
            }
            p.addLast("frames", new LengthFieldBasedFrameDecoder(4 + 0xFFFF, 2, 2));
            p.addLast("session", new DeviceSession(server, timer));
            return p;
        });
        Channel c = b.bind(new InetSocketAddress("127.0.0.1", port));
        channels.add(c);
    }

    /** Keeps each accepted channel so that stop closes it. */
    void accepted(Channel channel) {
        channels.add(channel);
    }

    void stop() {
        channels.close().awaitUninterruptibly();
        timer.shutdownNow();
        bootstrap.releaseExternalResources();
    }

    static SSLContext sslContext(CloudServer server) throws Exception {
        char[] password = server.setting("keystore.password").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(server.setting("keystore"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
