/*
 * Immutable settings for one server: the port to bind, TCP or UDP, how received bytes become text,
 * and the business function that turns that text and the client's address into a reply. Values are
 * stored as given, without checks.
 */
package com.af.v4.system.common.socket.config;

import com.af.v4.system.common.socket.enums.EncodeTypeEnum;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

import java.util.function.BiFunction;

/**
 * 服务配置
 */
public class SocketConfigItem {

    /**
     * Port 0 makes the bind take any free port, which the tests read back from the bound address.
     */
    private final int port;
    private final SocketTypeEnum type;
    private final EncodeTypeEnum encodeType;
    /**
     * 业务：收到的报文文本和客户端地址，返回回应
     */
    private final BiFunction<String, String, Object> business;

    public SocketConfigItem(int port, SocketTypeEnum type, EncodeTypeEnum encodeType,
                            BiFunction<String, String, Object> business) {
        this.port = port;
        this.type = type;
        this.encodeType = encodeType;
        this.business = business;
    }

    public int getPort() {
        return port;
    }

    public SocketTypeEnum getType() {
        return type;
    }

    public EncodeTypeEnum getEncodeType() {
        return encodeType;
    }

    public BiFunction<String, String, Object> getBusiness() {
        return business;
    }
}
