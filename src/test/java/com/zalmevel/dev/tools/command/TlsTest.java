package com.zalmevel.dev.tools.command;

import com.zalmevel.dev.tools.config.RedisConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The TLS-only Redis on 6479 and the trust store that .ci/run makes.
 */
@SpringBootTest(properties = "spring.shell.interactive.enabled=false")
class TlsTest {

    @Autowired
    RedisCommands redis;

    @Autowired
    SystemCommands system;

    @Autowired
    RedisConfig redisConfig;

    @BeforeEach
    void tls() {
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        redisConfig.setRedisMode("standalone");
        redisConfig.setStandalonePort(6479);
        redisConfig.setRedisSsl(true);
    }

    @AfterEach
    void plain() {
        redisConfig.setRedisSsl(false);
        redisConfig.setTrustStoreFilePath("");
        system.redisConnect("127.0.0.1", 6379, "", 0);
    }

    @Test
    void connectsOverTls() {
        redisConfig.setTrustStoreFilePath("/tmp/weaver-tools-ci/tls/truststore.p12");
        assertThat(system.redisReload()).contains("初始化成功");
        assertThat(redis.set("tls", "yes")).isEqualTo("OK");
        assertThat(redis.get("tls")).isEqualTo("yes");
        assertThat(redis.keys("tls")).containsExactly("tls");
    }

    @Test
    void refusedWithoutTrustStore() {
        assertThat(system.redisReload()).startsWith("Redis 初始化失败: ");
    }
}
