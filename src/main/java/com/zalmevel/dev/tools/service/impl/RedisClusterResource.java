/*
 * Serves a Redis Cluster through a JedisCluster client, with database index 0 because Redis
 * Cluster only has database 0. masters() asks one known node for the CLUSTER NODES topology and
 * keeps the reachable masters, and newKeyClient builds a fresh cluster client seeded with those
 * masters. mget and mset are split into one single-key command per key, so keys in different slots
 * never share a command.
 */
package com.zalmevel.dev.tools.service.impl;

import com.zalmevel.dev.tools.config.RedisConfig;
import com.zalmevel.dev.tools.service.RedisResource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.UnifiedJedis;

/**
 * 集群模式：单个 key 的命令发往 key 所在节点，覆盖 keyspace 的命令在每个 master 上执行
 */
public class RedisClusterResource extends RedisResource {

    public RedisClusterResource(RedisConfig redisConfig) {
        // Database 0 is fixed here instead of the configured index.
        super(redisConfig, 0);
        this.jedis = new JedisCluster(nodes(redisConfig.getClusterNodes()), clientConfig);
        ping();
    }

    @Override
    protected Config redissonConfig() {
        Config config = new Config();
        ClusterServersConfig cluster = redissonSsl(config.useClusterServers())
                .setUsername(clientConfig.getUser()).setPassword(clientConfig.getPassword());
        // Each configured seed node becomes a Redisson node address, and Redisson finds the
        // remaining nodes from them.
        nodes(redisConfig.getClusterNodes()).forEach(node -> cluster.addNodeAddress(redissonAddress(node)));
        return config;
    }

    /**
     * CLUSTER NODES 中标记为 master 且未失效的节点
     */
    @Override
    protected List<HostAndPort> masters() {
        // Any node can report the whole topology, so the first entry of the client's node map (a
        // "host:port" key) is used. An empty map throws NoSuchElementException.
        String any = ((JedisCluster) jedis).getClusterNodes().keySet().iterator().next();
        List<HostAndPort> masters = new ArrayList<>();
        try (Jedis node = connect(HostAndPort.from(any))) {
            for (String line : node.clusterNodes().split("\n")) {
                String[] fields = line.split(" ");
                if (fields.length > 2 && fields[2].contains("master") && !fields[2].contains("fail")) {
                    masters.add(HostAndPort.from(fields[1].split("@")[0]));
                }
            }
        }
        return masters;
    }

    @Override
    protected UnifiedJedis newKeyClient() {
        // A new client is built on every call from the masters found at that moment.
        return new JedisCluster(new HashSet<>(masters()), clientConfig);
    }

    /**
     * 集群中多个 key 可能分布在不同 slot，逐个读取
     */
    @Override
    public List<String> mget(String... keys) {
        // Values come back in key order, with null for each missing key.
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            values.add(jedis.get(key));
        }
        return values;
    }

    @Override
    public String mset(String... keysvalues) {
        // Keys and values are taken in pairs, so ("a","1","b") sets only a. The writes are not
        // atomic, and a failing set throws instead of returning "OK".
        for (int i = 0; i + 1 < keysvalues.length; i += 2) {
            jedis.set(keysvalues[i], keysvalues[i + 1]);
        }
        return "OK";
    }
}
