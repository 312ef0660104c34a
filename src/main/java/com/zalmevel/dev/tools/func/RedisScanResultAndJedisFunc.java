/*
 * Callback that turns a batch of scanned keys and a Jedis connection into a result.
 */
package com.zalmevel.dev.tools.func;

import java.util.List;

import redis.clients.jedis.Jedis;

@FunctionalInterface
public interface RedisScanResultAndJedisFunc {
    Object computeScanResult(List<String> strings, Jedis jedis);
}
