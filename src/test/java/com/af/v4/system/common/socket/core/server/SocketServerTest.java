/*
 * Integration tests that start real servers on free ports and drive them over loopback with
 * java.net sockets. Every started server is kept in a list so that the AfterEach step closes it,
 * which also stops its event loop. The echo helper's business function records each text with the
 * client address in a queue and keeps the current channel from ClientManager, so tests can check
 * what business saw and reach the connection afterwards.
 */
package com.af.v4.system.common.socket.core.server;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ClientManager;
import com.af.v4.system.common.socket.enums.EncodeTypeEnum;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.af.v4.system.common.socket.enums.EncodeTypeEnum.*;
import static com.af.v4.system.common.socket.enums.SocketTypeEnum.*;
import static org.junit.jupiter.api.Assertions.*;

class SocketServerTest {

    private final List<Channel> servers = new ArrayList<>();
    /**
     * Business runs on event-loop threads while tests read on their own, hence a concurrent queue
     * and a volatile channel field.
     */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private volatile Channel channel;

    @AfterEach
    void close() {
        servers.forEach(Channel::close);
    }

    private int start(SocketTypeEnum type, EncodeTypeEnum encodeType, BiFunction<String, String, Object> business)
            throws Exception {
        // Port 0 lets the OS pick a free port, which is read back from the bound address.
        Channel server = SocketServer.start(new SocketConfigItem(0, type, encodeType, business));
        servers.add(server);
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    private static Socket connect(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        // A missing reply fails the test after three seconds instead of hanging it.
        socket.setSoTimeout(3000);
        return socket;
    }

    private Socket echo(EncodeTypeEnum encodeType) throws Exception {
        return connect(start(TCP, encodeType, (message, address) -> {
            seen.add(message + "@" + address);
            channel = ClientManager.getChannelData().channel();
            return message;
        }));
    }

    private static String exchange(Socket socket, String message) throws Exception {
        socket.getOutputStream().write(message.getBytes());
        return read(socket);
    }

    private static String read(Socket socket) throws Exception {
        byte[] buffer = new byte[64];
        // One read of at most 64 bytes, and each reply is compared as that single read returns it.
        return new String(buffer, 0, socket.getInputStream().read(buffer));
    }

    @Test
    void udpReplyGoesToTheSender() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port = start(UDP, PLAIN, (message, address) -> message + "@" + address);
        try (DatagramSocket socket = new DatagramSocket(0, loopback)) {
            socket.setSoTimeout(3000);
            socket.send(new DatagramPacket("hi".getBytes(), 2, loopback, port));
            DatagramPacket reply = new DatagramPacket(new byte[64], 64);
            socket.receive(reply);
            // The server echoed back the client address it saw, so equality shows the reply went
            // to the sender.
            assertEquals("hi@" + socket.getLocalSocketAddress(), new String(reply.getData(), 0, reply.getLength()));
        }
    }

    @Test
    void tcpReplyTurnsBytesIntoTextAndBackByEncodeType() throws Exception {
        EncodeTypeEnum[] types = {HEX, BASE64, HEX_BASE64};
        // For "hi", bytes 0x68 0x69: hex 6869, Base64 aGk=, and hex of the Base64 bytes 61476b3d.
        // The client must still get "hi" back.
        String[] texts = {"6869", "aGk=", "61476b3d"};
        for (int i = 0; i < types.length; i++) {
            try (Socket socket = echo(types[i])) {
                assertEquals("hi", exchange(socket, "hi"));
                // poll needs no wait because business adds to the queue before returning the reply
                // that exchange already read.
                assertEquals(texts[i] + "@" + socket.getLocalSocketAddress(), seen.poll());
            }
        }
    }

    @Test
    void okRepliesAreNotSent() throws Exception {
        try (Socket socket = echo(PLAIN)) {
            // Business echoes each message, but neither reply may reach the socket, or the read
            // below would return it instead of x; the timed poll waits until business has run.
            for (String message : List.of("ok", "6f6b")) {
                socket.getOutputStream().write(message.getBytes());
                seen.poll(3, TimeUnit.SECONDS);
            }
            assertEquals("x", exchange(socket, "x"));
        }
    }

    @Test
    void pushByChannelIdReachesTheClient() throws Exception {
        try (Socket socket = echo(PLAIN)) {
            exchange(socket, "hi");
            // An unknown id must neither throw nor reach this client.
            ClientManager.send("unknown", "lost");
            ClientManager.send(channel.id().asLongText(), "push");
            assertEquals("push", read(socket));
        }
    }

    @Test
    void delayedSendWaitsForTheDelayAndGoesToItsSender() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Business queues its own text to be sent 300 ms later and replies ok; the first datagram
        // back must be a, not ok or b.
        int port = start(UDP, PLAIN, (message, address) -> {
            ClientManager.delayedSend(message, 300);
            return "ok";
        });
        try (DatagramSocket first = new DatagramSocket(0, loopback); DatagramSocket second = new DatagramSocket()) {
            first.setSoTimeout(3000);
            long begin = System.nanoTime();
            first.send(new DatagramPacket("a".getBytes(), 1, loopback, port));
            // This datagram from a second sender on the shared UDP channel must not redirect the
            // delayed send meant for the first.
            second.send(new DatagramPacket("b".getBytes(), 1, loopback, port));
            DatagramPacket reply = new DatagramPacket(new byte[64], 64);
            first.receive(reply);
            assertEquals("a", new String(reply.getData(), 0, reply.getLength()));
            // 250 ms rather than 300 leaves margin for timer slack.
            assertTrue(System.nanoTime() - begin >= TimeUnit.MILLISECONDS.toNanos(250));
        }
    }

    @Test
    void globalParamsStayWithTheirChannel() throws Exception {
        int port = start(TCP, PLAIN, (message, address) -> {
            Object last = ClientManager.getGlobalParams("last");
            ClientManager.setGlobalParams("last", message);
            // Each reply is the text stored by the previous message on the same connection, and
            // String.valueOf turns a missing value into null.
            return String.valueOf(last);
        });
        try (Socket first = connect(port); Socket second = connect(port)) {
            assertEquals("null", exchange(first, "a"));
            assertEquals("a", exchange(first, "b"));
            assertEquals("null", exchange(second, "c"));
        }
    }

    @Test
    void channelIsGoneAfterDisconnect() throws Exception {
        Socket socket = echo(PLAIN);
        exchange(socket, "hi");
        ChannelId id = channel.id();
        assertTrue(ClientManager.isExistChannel(id));
        assertTrue(ClientManager.getChannel(id).isActive());
        socket.close();
        // Removal follows the close asynchronously, so the test polls up to 100 times at 20 ms,
        // about two seconds.
        for (int i = 0; i < 100 && ClientManager.isExistChannel(id); i++) {
            Thread.sleep(20);
        }
        assertFalse(ClientManager.isExistChannel(id));
    }
}
