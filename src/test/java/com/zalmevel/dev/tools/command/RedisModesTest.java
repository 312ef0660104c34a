package com.zalmevel.dev.tools.command;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;

import redis.clients.jedis.Jedis;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Cluster (127.0.0.1:7001-7003) and sentinel (26379, master "mymaster" on 6390) as .ci/run starts
 * them.
 */
class RedisModesTest extends RedisShellTest {

    @Test
    void cluster(CapturedOutput out) {
        redisConfig.setRedisMode("cluster");
        redisConfig.setClusterNodes("127.0.0.1:7001,127.0.0.1:7002");
        assertThat(system.redisReload()).contains("初始化成功");
        redis.flushall();
        for (int i = 0; i < 30; i++) {
            redis.set("c:" + i, "v" + i);
        }
        // keys spread over all three masters
        int onNodes = 0;
        for (int port = 7001; port <= 7003; port++) {
            try (Jedis node = new Jedis("127.0.0.1", port)) {
                onNodes += node.dbSize() > 0 ? 1 : 0;
            }
        }
        assertThat(onNodes).isEqualTo(3);
        assertThat(redis.dbsize()).isEqualTo(30);
        assertThat(redis.keys("c:*")).hasSize(30);
        assertThat(redis.mget("c:1", "c:2", "c:3")).containsExactly("v1", "v2", "v3");
        assertThat(redis.mset("m:1", "a", "m:2", "b")).isEqualTo("OK");
        assertThat(redis.info("server")).contains("tcp_port:7001", "tcp_port:7002", "tcp_port:7003");
        assertThat(redis.sendCommand("ping")).isEqualTo("PONG");
        assertThat(redis.reTouch("c:*", 100)).endsWith(": 30");
        redis.scanAndDelete("c:*");
        assertThat(redis.dbsize()).isEqualTo(2);
        redis.testRedisson();
        assertThat(out.getOut()).contains("Redisson 已释放锁");
    }

    @Test
    void sentinel(CapturedOutput out) {
        redisConfig.setRedisMode("sentinel");
        redisConfig.setSentinelNodes("127.0.0.1:26379");
        redisConfig.setSentinelMaster("mymaster");
        assertThat(system.redisReload()).contains("初始化成功");
        redis.set("s", "1");
        assertThat(redis.sendCommand("get s")).isEqualTo("1");
        assertThat(redis.info("server")).contains("tcp_port:6390");
        assertThat(redis.keys("s")).containsExactly("s");
        assertThat(redis.del("s")).isEqualTo(1);
        redis.testRedisson();
        assertThat(out.getOut()).contains("Redisson 已释放锁");

        redisConfig.setSentinelMaster("nosuchmaster");
        assertThat(system.redisReload()).startsWith("Redis 初始化失败: ");
    }
}
