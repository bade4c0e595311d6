/*
 * Per-channel state kept on each Netty channel under KEY: the channel, its server config, a JSON
 * map for parameters that business code keeps across messages, and a slot for a received datagram.
 * Only that slot changes after construction, and it is volatile so a value set on one thread is
 * seen on another.
 */
package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.socket.config.SocketConfigItem;

import io.netty.channel.Channel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.AttributeKey;

import org.json.JSONObject;

/**
 * 通道数据
 */
public class ChannelData {

    /**
     * 通道上保存本数据的属性
     */
    public static final AttributeKey<ChannelData> KEY = AttributeKey.valueOf(ChannelData.class.getName());

    private final Channel channel;
    private final SocketConfigItem configItem;
    private final JSONObject globalParams = new JSONObject();
    /**
     * Null until setDatagramPacket is first called.
     */
    private volatile DatagramPacket datagramPacket;

    public ChannelData(Channel channel, SocketConfigItem configItem) {
        this.channel = channel;
        this.configItem = configItem;
    }

    public Channel channel() {
        return channel;
    }

    public SocketConfigItem configItem() {
        return configItem;
    }

    public JSONObject globalParams() {
        return globalParams;
    }

    public DatagramPacket datagramPacket() {
        return datagramPacket;
    }

    public void setDatagramPacket(DatagramPacket datagramPacket) {
        this.datagramPacket = datagramPacket;
    }
}
