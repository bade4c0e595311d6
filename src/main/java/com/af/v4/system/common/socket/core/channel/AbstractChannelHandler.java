/*
 * Base Netty handler that keeps ClientManager's registry in step with each channel and runs the
 * configured business function on received bytes. A channel is registered under its long id text
 * with its ChannelData when it becomes active, registered again on every message, and removed when
 * it goes inactive. Each message reaches the subclass's read while ClientManager's scoped value
 * holds the channel id, and read calls runBusiness to get the reply.
 */
package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ClientManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * 消息处理基类
 */
public abstract class AbstractChannelHandler<T> extends SimpleChannelInboundHandler<T> {

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The ChannelData attribute is already present because SocketServer's initializer sets it
        // before the channel becomes active.
        ClientManager.add(ctx.channel().id().asLongText(), ctx.channel().attr(ChannelData.KEY).get());
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Removal takes the ChannelId itself, whereas add uses its long text.
        ClientManager.remove(ctx.channel().id());
        super.channelInactive(ctx);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, T message) {
        String channelId = ctx.channel().id().asLongText();
        // 每条消息重新放入，通道有流量时不过期
        ClientManager.add(channelId, ctx.channel().attr(ChannelData.KEY).get());
        // The binding lasts only for this read call on the current thread.
        ScopedValue.where(ClientManager.getChannelScopedValue(), channelId).run(() -> read(ctx, message));
    }

    protected abstract void read(ChannelHandlerContext ctx, T message);

    /**
     * 按编码类型把报文转成文本，执行业务
     */
    protected Object runBusiness(ByteBuf message, String address) {
        SocketConfigItem configItem = ClientManager.getConfig();
        // getBytes copies the readable bytes without moving the reader index.
        byte[] bytes = ByteBufUtil.getBytes(message);
        // For the bytes of "hi": HEX gives 6869, BASE64 gives aGk=, and HEX_BASE64 hex-encodes the
        // Base64 bytes to 61476b3d; PLAIN takes the default and decodes with the platform charset.
        String text = switch (configItem.getEncodeType()) {
            case BASE64 -> new String(ConvertTools.base64Encode(bytes));
            case HEX -> ConvertTools.byteToHexStr(bytes);
            case HEX_BASE64 -> ConvertTools.byteToHexStr(ConvertTools.base64Encode(bytes));
            default -> new String(bytes);
        };
        return configItem.getBusiness().apply(text, address);
    }
}
