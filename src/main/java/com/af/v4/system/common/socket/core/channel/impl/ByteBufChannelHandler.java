/*
 * Handles each inbound ByteBuf on a stream channel: it passes the buffer and the peer's remote
 * address as text to runBusiness, then sends the string form of the result back through
 * ClientManager to the current channel.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.socket.core.channel.AbstractChannelHandler;
import com.af.v4.system.common.socket.core.client.ClientManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息处理类
 */
public class ByteBufChannelHandler extends AbstractChannelHandler<ByteBuf> {

    private final Logger LOGGER = LoggerFactory.getLogger(ByteBufChannelHandler.class);

    @Override
    protected void read(ChannelHandlerContext ctx, ByteBuf message) {
        String address = ctx.channel().remoteAddress().toString();
        // ClientManager.send(String) finds the target from CHANNEL_SCOPED_VALUE, so this must run
        // while that value is bound for the current channel.
        Object response = runBusiness(message, address);

        // 发送消息给客户端
        ClientManager.send(response.toString());
    }
}
