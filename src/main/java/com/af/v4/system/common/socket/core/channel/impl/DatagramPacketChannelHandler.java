/*
 * Handles each inbound DatagramPacket by storing it on the current channel's ChannelData, choosing
 * a text address for the peer, running runBusiness on the packet's content and sending the string
 * form of the result back through ClientManager. The stored packet is what later lets
 * ClientManager reply over UDP to the packet's sender.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.AbstractChannelHandler;
import com.af.v4.system.common.socket.core.channel.ChannelData;
import com.af.v4.system.common.socket.core.client.ClientManager;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息处理类
 */
public class DatagramPacketChannelHandler extends AbstractChannelHandler<DatagramPacket> {

    private final Logger LOGGER = LoggerFactory.getLogger(DatagramPacketChannelHandler.class);

    @Override
    protected void read(ChannelHandlerContext ctx, DatagramPacket message) {
        ChannelData channelData = ClientManager.getChannelData();
        // Each received packet replaces the stored one, so a later send with no bound sender goes
        // to whoever sent most recently on this channel.
        channelData.setDatagramPacket(message);

        // 客户端地址
        SocketConfigItem configItem = ClientManager.getConfig();
        // With a UDP config, or when the channel has no connected remote address, the packet's
        // sender is used. Otherwise the channel's remote address is used.
        String address;
        //UDP单播和组播
        if (configItem.getType().equals(SocketTypeEnum.UDP) || (ctx.channel().remoteAddress() == null)) {
            address = message.sender().toString();
        } else {
            // TCP连接类型且已连接
            address = ctx.channel().remoteAddress().toString();
        }

        // 业务处理
        Object response = runBusiness(message.content(), address);
        // 发送消息给客户端
        ClientManager.send(response.toString());
    }
}
