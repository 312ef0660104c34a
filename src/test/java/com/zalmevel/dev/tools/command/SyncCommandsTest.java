package com.zalmevel.dev.tools.command;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;

import redis.clients.jedis.Jedis;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * sync copies from the Redis on 6379 to the one on 6380 that .ci/run starts.
 */
class SyncCommandsTest extends RedisShellTest {

    @Test
    void syncCopiesMatchingKeysWithTtl(CapturedOutput out) {
        redis.set("sync:a", "1");
        redis.hset("sync:h", "f", "v");
        redis.expire("sync:h", 300);
        redis.set("other", "x");
        try (Jedis target = new Jedis("127.0.0.1", 6380)) {
            target.select(2);
            target.flushDB();
            target.set("sync:a", "old");
            assertThat(redis.sync("127.0.0.1", 6380, "", 2, "sync:*")).isEqualTo("success");
            assertThat(out.getOut()).contains("copied keys: 2");
            assertThat(target.keys("*")).containsExactlyInAnyOrder("sync:a", "sync:h");
            assertThat(target.get("sync:a")).isEqualTo("1");
            assertThat(target.hget("sync:h", "f")).isEqualTo("v");
            assertThat(target.ttl("sync:h")).isBetween(290L, 300L);
            assertThat(target.ttl("sync:a")).isEqualTo(-1);
        }
    }

    @Test
    void zsetCleanRemovesOnlyDanglingMembers(CapturedOutput out) {
        redis.set("live1", "v");
        redis.set("live2", "v");
        redis.zadd("KEYZSET:one", 1, "live1");
        redis.zadd("KEYZSET:one", 2, "gone1");
        redis.zadd("KEYZSET:two", 1, "live2");
        redis.zadd("KEYZSET:two", 2, "gone2");
        redis.zadd("OTHER:zset", 1, "gone3");
        assertThat(redis.zsetClean()).isEqualTo("success");
        assertThat(out.getOut()).contains("checked sets: 2, removed members: 2");
        assertThat(redis.zrange("KEYZSET:one", 0, -1)).containsExactly("live1");
        assertThat(redis.zrange("KEYZSET:two", 0, -1)).containsExactly("live2");
        assertThat(redis.zcard("OTHER:zset")).isEqualTo(1);
    }

    @Test
    void redissonLock(CapturedOutput out) {
        assertThat(redis.testRedisson()).isEqualTo("success");
        assertThat(out.getOut()).contains("Redisson 已获得锁: weaver-tools:test-lock", "Redisson 已释放锁: weaver-tools:test-lock");
    }
}
