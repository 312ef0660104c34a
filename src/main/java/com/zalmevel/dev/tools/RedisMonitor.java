package com.zalmevel.dev.tools;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisMonitor;

/**
 * Runs a blocking MONITOR session on its own thread.
 */
public class RedisMonitor extends Thread{

    private final Jedis jedis;

    private final JedisMonitor monitor;

    public RedisMonitor(Jedis jedis, JedisMonitor monitor) {
        this.jedis = jedis;
        this.monitor = monitor;
    }

    @Override
    public void run() {
        // Blocks until the monitor callback throws or the connection ends; the connection is
        // closed either way.
        try {
            jedis.monitor(monitor);
        } finally {
            jedis.close();
        }
    }
}
