/*
 * Starts one server from a SocketConfigItem and returns the bound channel. For TCP the initializer
 * runs for each accepted connection; for UDP it runs once for the single datagram channel, so all
 * UDP clients share one ChannelData. Each run attaches ChannelData and the handler for the type,
 * and the event loop group is shut down once the returned channel closes.
 */
package com.af.v4.system.common.socket.core.server;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.ChannelData;
import com.af.v4.system.common.socket.core.channel.impl.ByteBufChannelHandler;
import com.af.v4.system.common.socket.core.channel.impl.DatagramPacketChannelHandler;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

/**
 * 服务启动
 */
public class SocketServer {

    /**
     * 按配置启动服务，返回绑定的通道
     */
    public static Channel start(SocketConfigItem configItem) throws InterruptedException {
        // Each call gets its own threads, so closing one server's channel leaves others running.
        EventLoopGroup group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
        boolean tcp = configItem.getType() == SocketTypeEnum.TCP;
        ChannelInitializer<Channel> initializer = new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel channel) {
                channel.attr(ChannelData.KEY).set(new ChannelData(channel, configItem));
                channel.pipeline().addLast(tcp ? new ByteBufChannelHandler() : new DatagramPacketChannelHandler());
            }
        };
        AbstractBootstrap<?, ?> bootstrap = tcp
                ? new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(initializer)
                : new Bootstrap().group(group).channel(NioDatagramChannel.class).handler(initializer);
        // sync waits for the bind and rethrows its failure, such as a port already in use.
        Channel channel = bootstrap.bind(configItem.getPort()).sync().channel();
        channel.closeFuture().addListener(future -> group.shutdownGracefully());
        return channel;
    }
}
