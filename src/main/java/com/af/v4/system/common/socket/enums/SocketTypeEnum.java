/*
 * Selects a TCP server with a channel per connection or one UDP channel.
 */
package com.af.v4.system.common.socket.enums;

/**
 * 通讯类型
 */
public enum SocketTypeEnum {
    TCP,
    UDP
}
