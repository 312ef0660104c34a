/*
 * Holds the single RedisResource used by the shell and builds it from RedisConfig on demand.
 * initRedis picks the standalone, cluster or sentinel implementation by the mode string and sets
 * the initialized flag only once construction returns. The overload writes its arguments into
 * RedisConfig and clears the flag so that initialization runs again, and reloadRedis clears both
 * the flag and the resource before taking the same path. The three entry points are synchronized,
 * and the volatile fields let the unsynchronized getters see the latest values.
 */
package com.zalmevel.dev.tools.config;

import com.zalmevel.dev.tools.service.RedisResource;
import com.zalmevel.dev.tools.service.impl.RedisClusterResource;
import com.zalmevel.dev.tools.service.impl.RedisSentinelResource;
import com.zalmevel.dev.tools.service.impl.RedisStandaloneResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RedisInit {

    private static final Logger log = LoggerFactory.getLogger(RedisInit.class);

    @Autowired
    private RedisConfig redisConfig;

    private volatile RedisResource redisResource;

    private volatile boolean initialized = false;

    public boolean isInitialized() {
        return initialized;
    }

    public RedisResource getRedisResource() {
        return redisResource;
    }

    public synchronized String initRedis() {
        // This early return means reconnecting needs the overload or reloadRedis, since both reset
        // the flag first.
        if (initialized) {
            return "Redis 已经初始化，当前模式: " + redisConfig.getRedisMode();
        }

        try {
            String mode = redisConfig.getRedisMode();
            log.info("正在初始化 Redis 连接，模式: {}", mode);

            if ("standalone".equals(mode)) {
                redisResource = new RedisStandaloneResource(redisConfig);
                log.info("Redis Standalone 模式初始化成功: {}:{}",
                        redisConfig.getStandaloneNode(),
                        redisConfig.getStandalonePort());
            } else if ("cluster".equals(mode)) {
                redisResource = new RedisClusterResource(redisConfig);
                log.info("Redis Cluster 模式初始化成功: {}", redisConfig.getClusterNodes());
            } else if ("sentinel".equals(mode)) {
                redisResource = new RedisSentinelResource(redisConfig);
                log.info("Redis Sentinel 模式初始化成功: {}", redisConfig.getSentinelNodes());
            } else {
                // An unknown mode leaves the flag false and redisResource as it was, so a later
                // call tries again.
                return "不支持的 Redis 模式: " + mode + "，支持的模式: standalone, cluster, sentinel";
            }

            // This is reached only after the constructor returns; if it throws, the catch below
            // runs with the flag still false.
            initialized = true;
            return "Redis 初始化成功，模式: " + mode;
        } catch (Exception e) {
            log.error("Redis 初始化失败: {}", e.getMessage(), e);
            return "Redis 初始化失败: " + e.getMessage();
        }
    }

    public synchronized String initRedis(String host, int port, String password, int database) {
        try {
            redisConfig.setRedisMode("standalone");
            redisConfig.setStandaloneNode(host);
            redisConfig.setStandalonePort(port);
            redisConfig.setRedisPassword(password);
            redisConfig.setRedisDatabase(database);

            if (initialized && redisResource != null) {
                log.info("关闭旧的 Redis 连接");
            }

            // Cleared so that the nested initRedis call skips its early return; the call is
            // allowed because Java monitors are reentrant.
            initialized = false;

            return initRedis();
        } catch (Exception e) {
            log.error("Redis 初始化失败: {}", e.getMessage(), e);
            return "Redis 初始化失败: " + e.getMessage();
        }
    }

    public synchronized String reloadRedis() {
        initialized = false;
        redisResource = null;
        return initRedis();
    }
}
