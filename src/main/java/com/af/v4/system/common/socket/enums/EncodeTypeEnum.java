/*
 * Ways received bytes are turned into the text given to business code.
 */
package com.af.v4.system.common.socket.enums;

/**
 * 报文编码类型
 */
public enum EncodeTypeEnum {
    PLAIN,
    HEX,
    BASE64,
    HEX_BASE64
}
