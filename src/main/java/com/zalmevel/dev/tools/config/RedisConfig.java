package com.zalmevel.dev.tools.config;

import java.util.List;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
public class RedisConfig {

    @Value("${redis.mode:standalone}")
    private String redisMode;

    /**
     * Only reported by redis-status here, as enabled or disabled.
     */
    @Value("${redis.ssl.enable:false}")
    private boolean redisSsl;

    @Value("${redis.ssl.factory:}")
    private String redisSslFactory;

    @Value("${redis.ssl.trustStoreFilePath:}")
    private String trustStoreFilePath;

    @Value("${redis.ssl.keyStoreFilePath:}")
    private String keyStoreFilePath;

    @Value("${redis.username:}")
    private String redisUsername;

    @Value("${redis.password:}")
    private String redisPassword;

    @Value("${redis.standalone.node:127.0.0.1}")
    private String standaloneNode;

    @Value("${redis.standalone.port:6379}")
    private int standalonePort;

    @Value("${redis.standalone.database:0}")
    private int redisDatabase;

    @Value("${redis.cluster.nodes:}")
    private String clusterNodes;

    @Value("${redis.clean.releaseKeys:}")
    private List<String> releaseKeys;

    @Value("${redis.sentinel.nodes:}")
    private String sentinelNodes;

    @Value("${redis.sentinel.master:}")
    private String sentinelMaster;

    @Value("${redis.sentinel.password:}")
    private String sentinelPassword;
}
