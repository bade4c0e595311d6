/*
 * Keeps per-channel ChannelData in an expiring Caffeine cache and sends replies to a channel's
 * peer. The current channel id travels in CHANNEL_SCOPED_VALUE. The overloads without an id (send,
 * delayedSend, getConfig, getChannelData and the global params methods) all read it and throw if
 * it is unbound on the calling thread. send turns the message text into bytes according to the
 * channel's encode type. It then writes either a DatagramPacket to a stored sender or a plain
 * buffer on a stream channel. delayedSend defers a send on a lazily created HashedWheelTimer.
 */
package com.af.v4.system.common.socket.core.client;

import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.ChannelData;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.HashedWheelTimer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client Manager
 */
public class ClientManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientManager.class);

    /**
     * Keyed by the long text of the channel id. Entries expire 10 minutes after their last put;
     * each message received puts the entry again, so only a channel silent for 10 minutes loses it.
     * After that, sends to the id are dropped with a warning.
     */
    private static final Cache<@NonNull String, ChannelData> clientChannels;
    // 线程域变量 ScopedValue
    private static final ScopedValue<String> CHANNEL_SCOPED_VALUE;
    /**
     * Overrides the UDP reply target. It is private and bound only by delayedSend's timer task, so
     * the packet captured when scheduling wins over whatever the channel stores when the timer
     * fires.
     */
    private static final ScopedValue<DatagramPacket> SENDER_SCOPED_VALUE = ScopedValue.newInstance();
    private static volatile HashedWheelTimer TIMER;
    private static final ReentrantLock LOCK = new ReentrantLock();

    static {
        // 通道map 延迟10分钟删除
        clientChannels = Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();
        CHANNEL_SCOPED_VALUE = ScopedValue.newInstance();
    }

    public static ScopedValue<String> getChannelScopedValue() {
        return CHANNEL_SCOPED_VALUE;
    }

    /**
     * Double-checked locking creates the timer once on first use; the volatile field lets threads
     * that skip the lock see the finished timer.
     */
    private static HashedWheelTimer getTimer() {
        if (TIMER == null) {
            LOCK.lock();
            try {
                if (TIMER == null) {
                    TIMER = new HashedWheelTimer();
                }
            } finally {
                LOCK.unlock();
            }
        }
        return TIMER;
    }

    /**
     * 添加一个通道
     */
    public static void add(String channelId, ChannelData channelData) {
        clientChannels.put(channelId, channelData);
    }


    /**
     * 发送消息
     */
    public static void send(String channelId, String message) {
        // Null and the two literal replies below are dropped silently, before logging or cache
        // lookup.
        if (message == null || message.equals("ok") || message.equals("6f6b")) {
            return;
        }
        LOGGER.info("socket-下发数据：{}", message);
        // Null here means the entry expired after 10 silent minutes, was removed, or was never
        // added.
        ChannelData channelData = clientChannels.getIfPresent(channelId);
        if (channelData == null) {
            LOGGER.warn("channelId:{},通道已断开，无法发送数据", channelId);
            return;
        }
        // 获取发送消息字节数组
        byte[] sendMsgBytes = switch (channelData.configItem().getEncodeType()) {
            case BASE64 -> ConvertTools.base64Decode(message.getBytes());
            case HEX -> ConvertTools.hexStrToByte(message);
            case HEX_BASE64 -> ConvertTools.base64Decode(ConvertTools.hexStrToByte(message));
            default -> message.getBytes();
        };

        Channel channel = channelData.channel();
        // A bound sender from delayedSend takes precedence over the packet last stored by the UDP
        // handler.
        DatagramPacket senderPacket = SENDER_SCOPED_VALUE.isBound() ? SENDER_SCOPED_VALUE.get()
                : channelData.datagramPacket();

        // A sender packet means a UDP reply through the same channel, addressed to that packet's
        // sender, in a new unpooled buffer that prefers direct memory.
        if (senderPacket != null) {
            // UDP传输方式
            DatagramPacket packet = new DatagramPacket(new UnpooledByteBufAllocator(true).buffer()
                    .writeBytes(sendMsgBytes), senderPacket.sender());
            channel.writeAndFlush(packet);
        } else {
            // TCP,SSL通道
            if (channel == null) {
                // Without a sender packet the stream path needs a channel, so ChannelData without
                // one is logged and skipped.
                LOGGER.warn("channelId:{},通道不可用，无法发送数据", channelId);
                return;
            }
            channel.writeAndFlush(
                    channel.alloc().buffer().writeBytes(sendMsgBytes)
            );
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("channelId:{}, 服务端回应数据:{}", channelId, message);
        }
    }

    /**
     * 发送消息
     */
    public static void send(String message) {
        String channelId = CHANNEL_SCOPED_VALUE.get();
        send(channelId, message);
    }

    public static void delayedSend(String message, Integer sleepTime) {
        String channelId = CHANNEL_SCOPED_VALUE.get();
        // The id and sender are read here on the calling thread because the scoped binding is not
        // visible on the timer thread. The delay is in milliseconds.
        DatagramPacket senderPacket = getChannelData().datagramPacket();
        // When the timer fires, only the sender is rebound. send(channelId, message) re-reads
        // ChannelData from the cache, so a channel that expired or was removed in the meantime
        // gets the disconnected warning. A null sleepTime fails on unboxing.
        getTimer().newTimeout(timeout -> ScopedValue.where(SENDER_SCOPED_VALUE, senderPacket)
                .run(() -> send(channelId, message)), sleepTime, TimeUnit.MILLISECONDS);
    }

    public static SocketConfigItem getConfig() {
        return getChannelData().configItem();
    }

    public static ChannelData getChannelData() {
        // Returns null when the entry is gone, and getConfig and the global params methods then
        // fail when they dereference the result.
        String channelId = CHANNEL_SCOPED_VALUE.get();
        return clientChannels.getIfPresent(channelId);
    }

    /**
     * 判断通道是否存在
     */
    public static boolean isExistChannel(ChannelId channelId) {
        return clientChannels.asMap().containsKey(channelId.asLongText());
    }

    /**
     * 获取通道
     */
    public static Channel getChannel(ChannelId channelId) {
        ChannelData channelData = clientChannels.getIfPresent(channelId.asLongText());
        return channelData == null ? null : channelData.channel();
    }

    public static void remove(ChannelId channelId) {
        // After invalidation, sends for this id log the disconnected warning and return.
        clientChannels.invalidate(channelId.asLongText());
    }

    public static void setGlobalParams(String key, Object value) {
        // globalParams belongs to one ChannelData, so values set here are seen only by later
        // messages on the same channel id while its cache entry lives.
        getChannelData().globalParams().put(key, value);
    }

    public static Object getGlobalParams(String key) {
        return getChannelData().globalParams().opt(key);
    }
}
