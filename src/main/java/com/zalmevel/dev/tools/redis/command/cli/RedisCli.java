package com.zalmevel.dev.tools.redis.command.cli;

import cn.hutool.core.io.IoUtil;

import java.io.Closeable;
import java.io.IOException;

public class RedisCli implements Closeable {
    private String host;
    private int port;
    private String password;
    private RedisCommand redisCommand;
    private RedisConnection connection;

    private RedisCli() {
    }

    public RedisCli(String host, int port) {
        this(host, port, null);
    }

    /**
     * Authentication is sent right away, so a wrong password fails during construction, after the
     * connection is closed; a null or empty password skips AUTH.
     */
    public RedisCli(String host, int port, String password) {
        this.host = host;
        this.port = port;
        this.password = password;
        this.connection = new RedisConnection();
        this.connection.setHost(this.host);
        this.connection.setPort(this.port);
        this.redisCommand = new RedisCommand(connection);
        if (null != password && password.length() > 0) {
            try {
                redisCommand.redisCli("auth ".concat(password));
            } catch (RuntimeException e) {
                // The caller gets no object to close, so the connection is closed here.
                IoUtil.close(this);
                throw e;
            }
        }
    }


    /**
     * The command is split on single spaces, so an argument that itself contains a space cannot be
     * sent.
     */
    public Object sendCommand(String command) {
        // send command to redis server
        return redisCommand.redisCli(command);
    }

    @Override
    public void close() throws IOException {
        connection.close();
    }

    public boolean isConnected() {
        return null != connection && connection.isConnected();
    }
}
