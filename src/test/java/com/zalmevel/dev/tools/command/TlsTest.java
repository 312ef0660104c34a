package com.zalmevel.dev.tools.command;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The TLS-only Redis on 6479 and the trust store that .ci/run makes.
 */
class TlsTest extends RedisShellTest {

    @BeforeEach
    void tls() {
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        redisConfig.setRedisMode("standalone");
        redisConfig.setStandalonePort(6479);
        redisConfig.setRedisSsl(true);
    }

    @Test
    void connectsOverTls() {
        redisConfig.setTrustStoreFilePath("/tmp/weaver-tools-ci/tls/truststore.p12");
        assertThat(system.redisReload()).contains("初始化成功");
        assertThat(redis.set("tls", "yes")).isEqualTo("OK");
        assertThat(redis.get("tls")).isEqualTo("yes");
        assertThat(redis.sendCommand("get tls")).isEqualTo("yes");
        assertThat(redis.keys("tls")).containsExactly("tls");
    }

    @Test
    void refusedWithoutTrustStore() {
        redisConfig.setTrustStoreFilePath("");
        assertThat(system.redisReload()).startsWith("Redis 初始化失败: ");
    }
}
