package com.zalmevel.dev.tools.command;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;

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
    void connectsOverTls(CapturedOutput out) {
        redisConfig.setTrustStoreFilePath("/tmp/weaver-tools-ci/tls/truststore.p12");
        assertThat(system.redisReload()).contains("初始化成功");
        assertThat(redis.set("tls", "yes")).isEqualTo("OK");
        assertThat(redis.get("tls")).isEqualTo("yes");
        assertThat(redis.sendCommand("get tls")).isEqualTo("yes");
        assertThat(redis.keys("tls")).containsExactly("tls");
        assertThat(redis.testRedisson()).isEqualTo("success");
        assertThat(out.getOut()).contains("Redisson 已获得锁", "Redisson 已释放锁");
    }

    @Test
    void refusedWithoutTrustStore() {
        redisConfig.setTrustStoreFilePath("");
        assertThat(system.redisReload()).startsWith("Redis 初始化失败: ");
    }
}
