/*
 * Serves Redis in sentinel mode through JedisSentineled, which asks the configured sentinels for
 * the named master and sends commands there. Sentinel connections get their own client config with
 * the sentinel password (none if blank) and the same SSL settings as data connections.
 * redissonConfig mirrors these settings, and masters() reports the master current at call time.
 */
package com.zalmevel.dev.tools.service.impl;

import com.zalmevel.dev.tools.config.RedisConfig;
import com.zalmevel.dev.tools.service.RedisResource;

import java.util.Collections;
import java.util.List;

import org.redisson.config.Config;
import org.redisson.config.SentinelServersConfig;
import org.springframework.util.StringUtils;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisSentineled;

/**
 * 哨兵模式：命令发往哨兵报告的当前 master
 */
public class RedisSentinelResource extends RedisResource {

    public RedisSentinelResource(RedisConfig redisConfig) {
        // Unlike cluster mode, the configured database index is kept.
        super(redisConfig, redisConfig.getRedisDatabase());
        String sentinelPassword = redisConfig.getSentinelPassword();
        // The first config authenticates to the data master. The built config authenticates to the
        // sentinels, and a blank sentinel password becomes null so no AUTH is sent to them.
        this.jedis = new JedisSentineled(redisConfig.getSentinelMaster(), clientConfig,
                nodes(redisConfig.getSentinelNodes()),
                DefaultJedisClientConfig.builder()
                        .password(StringUtils.hasText(sentinelPassword) ? sentinelPassword : null)
                        .ssl(clientConfig.isSsl())
                        .sslSocketFactory(clientConfig.getSslSocketFactory())
                        .build());
        ping();
    }

    @Override
    protected Config redissonConfig() {
        Config config = new Config();
        // The sentinel password follows the same blank-to-null rule as the Jedis client, so both
        // clients reach the sentinels the same way.
        SentinelServersConfig sentinel = redissonSsl(config.useSentinelServers()).setMasterName(redisConfig.getSentinelMaster())
                .setUsername(clientConfig.getUser()).setPassword(clientConfig.getPassword())
                .setSentinelPassword(StringUtils.hasText(redisConfig.getSentinelPassword()) ? redisConfig.getSentinelPassword() : null)
                .setDatabase(clientConfig.getDatabase())
                .setCheckSentinelsList(false);
        nodes(redisConfig.getSentinelNodes()).forEach(node -> sentinel.addSentinelAddress(redissonAddress(node)));
        return config;
    }

    @Override
    protected List<HostAndPort> masters() {
        // The result reflects the master at this moment, so after a failover a later call returns
        // a different node.
        return Collections.singletonList(((JedisSentineled) jedis).getCurrentMaster());
    }
}
