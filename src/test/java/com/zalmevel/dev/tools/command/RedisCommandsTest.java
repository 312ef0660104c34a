package com.zalmevel.dev.tools.command;

import com.zalmevel.dev.tools.config.CustomPromptProvider;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Standalone jobs against the Redis on 127.0.0.1:6379 that .ci/run starts.
 */
class RedisCommandsTest extends RedisShellTest {

    @Autowired
    CustomPromptProvider promptProvider;

    @Test
    void connectionCommands(CapturedOutput out) {
        assertThat(system.redis()).contains("已经初始化");
        assertThat(system.redisStatus()).contains("是否已初始化: 是").contains("127.0.0.1:6379");
        assertThat(system.redisReload()).contains("初始化成功");
        assertThat((String) redis.redisCli("127.0.0.1", 6379, 1, "")).contains("初始化成功");
        redis.set("db", "one");
        system.redisConnect("127.0.0.1", 6379, "", 0);
        assertThat(redis.get("db")).isNull();
        assertThat(system.weaverHelp()).contains("redis-connect");
        assertThat(promptProvider.getPrompt().toString()).isEqualTo(":>");
        assertThat(out).contains("Weaver Tools 命令帮助");
    }

    @Test
    void wrongPortAndUninitialized() {
        assertThat(system.redisConnect("127.0.0.1", 1, "", 0)).startsWith("Redis 初始化失败: ");
        assertThat(redisInit.isInitialized()).isFalse();
        assertThatThrownBy(() -> redis.get("a")).hasMessageContaining("Redis 未初始化");
    }

    @Test
    void exe() {
        redis.set("a", "1");
        assertThat(redis.sendCommand("get a")).isEqualTo("1");
        redis.rpush("l", "x", "y");
        assertThat(redis.sendCommand("lrange l 0 -1")).isEqualTo(Arrays.asList("x", "y"));
        assertThat(redis.sendCommand("incr n")).isEqualTo(1L);
        assertThat(redis.sendCommand("get missing")).isNull();
        assertThatThrownBy(() -> redis.sendCommand("foo")).hasMessageStartingWith("ERR unknown command 'foo'");
    }

    @Test
    void stringsAndKeys() {
        assertThat(redis.set("a", "1")).isEqualTo("OK");
        assertThat(redis.get("a")).isEqualTo("1");
        assertThat(redis.getset("a", "2")).isEqualTo("1");
        assertThat(redis.mset("k1", "v1", "k2", "v2")).isEqualTo("OK");
        assertThat(redis.mget("k1", "k2", "none")).containsExactly("v1", "v2", null);
        assertThat(redis.incr("n")).isEqualTo(1);
        assertThat(redis.incrby("n", 5)).isEqualTo(6);
        assertThat(redis.decr("n")).isEqualTo(5);
        assertThat(redis.decrby("n", 2)).isEqualTo(3);
        assertThat(redis.append("a", "xy")).isEqualTo(3);
        assertThat(redis.strlen("a")).isEqualTo(3);
        assertThat(redis.type("a")).isEqualTo("string");
        assertThat(redis.exists("a")).isTrue();
        assertThat(redis.expire("a", 100)).isEqualTo(1);
        assertThat(redis.ttl("a")).isBetween(1L, 100L);
        assertThat(redis.persist("a")).isTrue();
        assertThat(redis.ttl("a")).isEqualTo(-1);
        assertThat(redis.keys("k*")).containsExactlyInAnyOrder("k1", "k2");
        assertThat(redis.randomkey()).isIn("a", "k1", "k2", "n");
        assertThat(redis.rename("k1", "k3")).isEqualTo("OK");
        assertThat(redis.renamenx("k3", "k2")).isFalse();
        assertThat(redis.dbsize()).isEqualTo(4);
        assertThat(redis.memoryUsage("usage", "a")).isPositive();
        assertThat(redis.memoryUsage("other", "a")).isZero();
        assertThat(redis.del("a")).isEqualTo(1);
        assertThat(redis.ping()).isEqualTo("PONG");
        assertThat(redis.flushall()).isEqualTo("OK");
        assertThat(redis.dbsize()).isZero();
    }

    @Test
    void hashes() {
        assertThat(redis.hset("h", "f", "v")).isEqualTo(1);
        assertThat(redis.hsetnx("h", "f", "w")).isFalse();
        assertThat(redis.hget("h", "f")).isEqualTo("v");
        assertThat(redis.hincrby("h", "n", 2)).isEqualTo(2);
        assertThat(redis.hlen("h")).isEqualTo(2L);
        assertThat(redis.hgetall("h")).containsEntry("f", "v").containsEntry("n", "2");
        assertThat(redis.hkeys("h")).containsExactlyInAnyOrder("f", "n");
        assertThat(redis.hvals("h")).containsExactlyInAnyOrder("v", "2");
        assertThat(redis.hexists("h", "f")).isTrue();
        assertThat(redis.hdel("h", "f")).isEqualTo(1);
    }

    @Test
    void lists() {
        assertThat(redis.lpush("l", "b", "a")).isEqualTo(2);
        assertThat(redis.rpush("l", "c", "d")).isEqualTo(4);
        assertThat(redis.lrange("l", 0, -1)).containsExactly("a", "b", "c", "d");
        assertThat(redis.lset("l", 1, "x")).isEqualTo("OK");
        assertThat(redis.lindex("l", 1)).isEqualTo("x");
        assertThat(redis.lrem("l", 0, "x")).isEqualTo(1);
        assertThat(redis.lpop("l")).isEqualTo("a");
        assertThat(redis.rpop("l")).isEqualTo("d");
        assertThat(redis.llen("l")).isEqualTo(1);
    }

    @Test
    void sets() {
        assertThat(redis.sadd("s", "a", "b", "c")).isEqualTo(3);
        assertThat(redis.srem("s", "a", "b")).isEqualTo(2);
        assertThat(redis.smembers("s")).containsExactly("c");
        assertThat(redis.scard("s")).isEqualTo(1);
        assertThat(redis.sismember("s", "c")).isTrue();
        assertThat(redis.spop("s")).isEqualTo("c");
    }

    @Test
    void sortedSets() {
        assertThat(redis.zadd("z", 1, "a")).isEqualTo(1);
        redis.zadd("z", 2, "b");
        assertThat(redis.zincrby("z", 5, "a")).isEqualTo(6.0);
        assertThat(redis.zrank("z", "a")).isEqualTo(1);
        assertThat(redis.zrevrank("z", "a")).isZero();
        assertThat(redis.zrange("z", 0, -1)).containsExactly("b", "a");
        assertThat(redis.zrevrange("z", 0, -1)).containsExactly("a", "b");
        assertThat(redis.zcount("z", 0, 3)).isEqualTo(1);
        assertThat(redis.zcard("z")).isEqualTo(2);
        assertThat(redis.zscore("z", "b")).isEqualTo(2.0);
        assertThat(redis.zrem("z", "b")).isEqualTo(1);
    }

    @Test
    void infoAndConfig() {
        assertThat(redis.info("server")).contains("tcp_port:6379");
        assertThat(redis.config("set", "maxmemory-samples", "7")).isEqualTo("OK");
        assertThat(redis.config("get", "maxmemory-samples", "")).contains("7");
        assertThat(redis.config("del", "x", "")).isEqualTo("ERR COMMAND");
        redis.config("set", "maxmemory-samples", "5");
    }

    @Test
    void publishAndSubscribe(CapturedOutput out) throws InterruptedException {
        assertThat(redis.subscribe("news")).contains("news");
        long receivers = 0;
        for (int i = 0; i < 50 && receivers == 0; i++) {
            Thread.sleep(100);
            receivers = redis.publish("news", "hello");
        }
        assertThat(receivers).isEqualTo(1);
        for (int i = 0; i < 50 && !out.getOut().contains("[news] hello"); i++) {
            Thread.sleep(100);
        }
        assertThat(out.getOut()).contains("[news] hello");
    }

    @Test
    void scanDeleteAndReTouch(CapturedOutput out) {
        List<String> keys = Arrays.asList("p:1", "p:2", "p:3");
        keys.forEach(key -> redis.set(key, "v"));
        redis.set("other", "v");
        redis.scan("p:*");
        assertThat(out.getOut()).contains("p:1", "p:2", "p:3", "Total keys: 3").doesNotContain("other");
        assertThat(redis.reTouch("p:*", 50)).endsWith(": 3");
        assertThat(redis.ttl("p:2")).isBetween(1L, 50L);
        assertThat(redis.ttl("other")).isEqualTo(-1);
        assertThat(redis.reTouch("p:*", -1)).startsWith("Error");
        redis.scanAndDelete("p:*");
        assertThat(out.getOut()).contains("Deleted keys: 3");
        assertThat(redis.keys("*")).containsExactly("other");
    }
}
