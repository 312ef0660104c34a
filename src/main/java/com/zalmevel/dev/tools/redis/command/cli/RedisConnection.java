/*
 * Speaks RESP to one Redis server. sendCommand encodes an operation and its string arguments as a
 * RESP array and writes it in one piece. readRedisProtocolWithCheckingBroken parses one reply.
 * Host and port must be set before the first send, which opens the socket lazily. An IOException
 * on write or read closes the socket, so isConnected turns false and the next send reconnects. The
 * socket factory is fixed per instance, copied from a static default when the instance is created.
 */
package com.zalmevel.dev.tools.redis.command.cli;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;

/**
 * RESP client over one socket; it connects on the first command and closes the socket when the
 * connection breaks, so the next command connects again. The socket comes from the factory set
 * when the connection was made (plain unless the Redis resource is in TLS mode).
 */
public class RedisConnection {

    /**
     * The field initializer below reads this once per instance, so setDefaultSocketFactory only
     * affects instances created afterwards. volatile makes a change visible to other threads.
     */
    private static volatile SocketFactory defaultSocketFactory = SocketFactory.getDefault();

    private final SocketFactory socketFactory = defaultSocketFactory;

    private String host;
    private int port;
    private Socket socket;
    private OutputStream out;
    private InputStream in;

    /**
     * The factory of connections made from now on; null means plain sockets.
     */
    public static void setDefaultSocketFactory(SocketFactory socketFactory) {
        defaultSocketFactory = socketFactory == null ? SocketFactory.getDefault() : socketFactory;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Connects only when there is no open socket, that is before the first call or after close.
     * The whole request is built in memory first, e.g. operation GET with args [k] becomes
     * *2\r\n$3\r\nGET\r\n$1\r\nk\r\n.
     */
    public void sendCommand(byte[] operation, List<String> args) throws IOException {
        if (!isConnected()) {
            socket = socketFactory.createSocket(host, port);
            out = socket.getOutputStream();
            in = new BufferedInputStream(socket.getInputStream());
        }
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // The array count includes the operation itself as well as each argument.
        writeLine(request, "*" + (args.size() + 1));
        writeBulk(request, operation);
        for (String arg : args) {
            writeBulk(request, arg.getBytes(StandardCharsets.UTF_8));
        }
        try {
            out.write(request.toByteArray());
            out.flush();
        } catch (IOException e) {
            // Closing marks the connection broken, so the next sendCommand opens a fresh socket
            // instead of reusing a stream that may hold half a request.
            close();
            throw e;
        }
    }

    /**
     * Only an IOException closes the socket. An error reply surfaces as a RuntimeException after
     * its whole line was consumed, so the stream stays aligned and the connection is kept.
     */
    public Object readRedisProtocolWithCheckingBroken() throws IOException {
        try {
            return readReply();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    private Object readReply() throws IOException {
        // -1 here means the server closed the stream before a reply began.
        int type = in.read();
        if (type == -1) {
            throw new IOException("connection closed by server");
        }
        String line = readLine();
        switch (type) {
            case '+':
                return line;
            case '-':
                throw new RuntimeException(line);
            case ':':
                return Long.parseLong(line);
            case '$': {
                // A negative length, the null bulk string, returns null with no payload to read.
                int length = Integer.parseInt(line);
                if (length < 0) {
                    return null;
                }
                // Reads the payload plus its trailing CRLF, so the next reply starts at its type
                // byte; only the first length bytes are decoded.
                byte[] data = in.readNBytes(length + 2);
                return new String(data, 0, length, StandardCharsets.UTF_8);
            }
            case '*': {
                int count = Integer.parseInt(line);
                if (count < 0) {
                    return null;
                }
                List<Object> items = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    try {
                        // Elements are read recursively. An error element is stored as its message
                        // string instead of aborting, so the remaining elements are still
                        // consumed.
                        items.add(readReply());
                    } catch (RuntimeException e) {
                        items.add(e.getMessage());
                    }
                }
                return items;
            }
            default:
                throw new IOException("unknown reply type: " + (char) type);
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        // Collects bytes up to CR, and the read after the loop drops the LF. Decoding only after
        // collection keeps multi-byte UTF-8 characters whole.
        while ((b = in.read()) != '\r') {
            if (b == -1) {
                throw new IOException("connection closed by server");
            }
            buffer.write(b);
        }
        in.read();
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static void writeLine(ByteArrayOutputStream request, String line) {
        request.writeBytes(line.concat("\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBulk(ByteArrayOutputStream request, byte[] data) {
        // The prefix is the byte count, not the char count: an argument "é" is two UTF-8 bytes and
        // goes out as $2.
        writeLine(request, "$" + data.length);
        request.writeBytes(data);
        request.writeBytes(new byte[]{'\r', '\n'});
    }

    /**
     * The socket field is kept, and isConnected reports false afterwards because the socket is
     * closed; before any connect this does nothing.
     */
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }
}
