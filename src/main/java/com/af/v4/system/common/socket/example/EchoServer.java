/*
 * Starts a server from command-line arguments, with a business function that replies with each
 * message's text unchanged.
 */
package com.af.v4.system.common.socket.example;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.server.SocketServer;
import com.af.v4.system.common.socket.enums.EncodeTypeEnum;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

/**
 * 示例：按参数（类型 端口 编码类型）启动服务，原样回应每条消息
 */
public class EchoServer {

    public static void main(String[] args) throws InterruptedException {
        // Arguments are type, port and encoding, e.g. TCP 9000 HEX; names must match the constants
        // exactly or valueOf throws.
        SocketConfigItem configItem = new SocketConfigItem(Integer.parseInt(args[1]),
                SocketTypeEnum.valueOf(args[0]), EncodeTypeEnum.valueOf(args[2]), (message, address) -> message);
        SocketServer.start(configItem).closeFuture().sync();
    }
}
