package com.zalmevel.dev.tools.command;

import com.zalmevel.dev.tools.config.RedisConfig;
import com.zalmevel.dev.tools.config.RedisInit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The shell's command beans in one Spring context, connected to the standalone Redis on 6379 that
 * .ci/run starts; every test starts on an empty database 0 and ends back on that server.
 */
@SpringBootTest(properties = "spring.shell.interactive.enabled=false")
@ExtendWith(OutputCaptureExtension.class)
abstract class RedisShellTest {

    @Autowired
    RedisCommands redis;

    @Autowired
    SystemCommands system;

    @Autowired
    RedisConfig redisConfig;

    @Autowired
    RedisInit redisInit;

    @BeforeEach
    void connectStandalone() {
        system.redisConnect("127.0.0.1", 6379, "", 0);
        redis.flushdb();
    }

    @AfterEach
    void backToStandalone() {
        redisConfig.setRedisSsl(false);
        system.redisConnect("127.0.0.1", 6379, "", 0);
    }
}
