// Stand-in for ConvertTools of the maker's unpublished plugins module.
package com.af.v4.system.common.plugins.core;

import java.util.Base64;
import java.util.HexFormat;

/**
 * 编码转换工具
 */
public class ConvertTools {

    public static byte[] base64Decode(byte[] data) {
        return Base64.getDecoder().decode(data);
    }

    public static byte[] base64Encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] hexStrToByte(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    public static String byteToHexStr(byte[] data) {
        return HexFormat.of().formatHex(data);
    }
}
