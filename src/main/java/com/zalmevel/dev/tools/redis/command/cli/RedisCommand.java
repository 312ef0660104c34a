package com.zalmevel.dev.tools.redis.command.cli;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.util.SafeEncoder;

public class RedisCommand {
    RedisConnection connection;

    private RedisCommand() {

    }

    public RedisCommand(RedisConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns null for a null or empty command without touching the connection; any send or read
     * failure comes back as a RuntimeException with the failure's own message.
     */
    public Object redisCli(String command) {
        if (null == command || command.length() == 0) {
            return null;
        }
        List<String> args = new ArrayList<String>();
        // Splitting on one space leaves empty tokens where spaces repeat; the loop below drops
        // them.
        String[] sCommand = command.trim().split(" ");
        String operation = sCommand[0];
        // An operation of one character or less is sent with no arguments, whatever follows it.
        if (operation.length() > 1) {
            for (int i = 1; i < sCommand.length; i++) {
                String item = sCommand[i];
                if (null == item || item.length() <= 0) {
                    continue;
                }
                args.add(item);
            }
        }
        try {
            connection.sendCommand(SafeEncoder.encode(operation), args);
            return connection.readRedisProtocolWithCheckingBroken();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
