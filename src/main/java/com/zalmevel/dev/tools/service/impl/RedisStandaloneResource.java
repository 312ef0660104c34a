/*
 * Serves a single Redis node through a pooled Jedis client. The same HostAndPort feeds the pool,
 * the Redisson address and masters(). Three reports read INFO memory and INFO keyspace, derive
 * ratios and advice, and return them as maps. Any exception is caught and stored under "error" in
 * the returned map, so callers get a map in every case. performMemoryCleanup calls
 * analyzeFragmentation before and after its work to measure the change.
 */
package com.zalmevel.dev.tools.service.impl;

import com.zalmevel.dev.tools.config.RedisConfig;
import com.zalmevel.dev.tools.service.RedisResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.redisson.config.Config;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPooled;

/**
 * 单机模式
 */
public class RedisStandaloneResource extends RedisResource {

    /**
     * The node is kept so that redissonConfig and masters() can reuse it.
     */
    private final HostAndPort node;

    public RedisStandaloneResource(RedisConfig redisConfig) {
        super(redisConfig, redisConfig.getRedisDatabase());
        this.node = new HostAndPort(redisConfig.getStandaloneNode(), redisConfig.getStandalonePort());
        this.jedis = new JedisPooled(node, clientConfig);
        ping();
    }

    @Override
    protected Config redissonConfig() {
        Config config = new Config();
        redissonSsl(config.useSingleServer()).setAddress(redissonAddress(node))
                .setUsername(clientConfig.getUser()).setPassword(clientConfig.getPassword())
                .setDatabase(clientConfig.getDatabase());
        return config;
    }

    @Override
    protected List<HostAndPort> masters() {
        return Collections.singletonList(node);
    }

    /**
     * 内存碎片分析，数据取自 INFO memory
     */
    public Map<String, Object> analyzeFragmentation() {
        Map<String, Object> analysis = new HashMap<>();
        try {
            // A missing INFO field makes Long.parseLong(null) throw NumberFormatException, or
            // Double.parseDouble(null) throw NullPointerException. Both are caught below.
            Map<String, String> memory = infoFields(info("memory"));
            double ratio = Double.parseDouble(memory.get("mem_fragmentation_ratio"));
            analysis.put("fragmentationRatio", ratio);
            analysis.put("usedMemory", Long.parseLong(memory.get("used_memory")));
            analysis.put("usedMemoryRss", Long.parseLong(memory.get("used_memory_rss")));
            analysis.put("usedMemoryPeak", Long.parseLong(memory.get("used_memory_peak")));
            analysis.put("maxMemory", Long.parseLong(memory.get("maxmemory")));
            // The thresholds are: below 1 means swap, up to 1.5 normal, up to 2 medium, above that
            // severe. For example, 1.5 is normal, while 1.51 and 2.0 are medium.
            if (ratio < 1) {
                analysis.put("fragmentationLevel", "内存交换(SWAP)");
                analysis.put("recommendations", Arrays.asList("RSS 小于实际使用内存，Redis 部分内存已被换出到磁盘",
                        "增加物理内存或降低 maxmemory，并检查系统 swap 使用情况"));
            } else if (ratio <= 1.5) {
                analysis.put("fragmentationLevel", "正常");
                analysis.put("recommendations", Collections.singletonList("碎片率正常，无需处理"));
            } else if (ratio <= 2) {
                analysis.put("fragmentationLevel", "中等");
                analysis.put("recommendations", Arrays.asList("执行 fragmentation-cleanup (MEMORY PURGE) 释放碎片",
                        "开启 activedefrag yes 进行主动碎片整理"));
            } else {
                analysis.put("fragmentationLevel", "严重");
                analysis.put("recommendations", Arrays.asList("开启 activedefrag yes 进行主动碎片整理",
                        "在业务低峰期重启 Redis（或主从切换）以彻底消除碎片"));
            }
        } catch (Exception e) {
            // Fields put before the failure stay in the map next to "error".
            analysis.put("error", e.getMessage());
        }
        return analysis;
    }

    /**
     * 扫描整个 keyspace（服务端随之删除已过期的 key），再执行 MEMORY PURGE
     */
    public Map<String, Object> performMemoryCleanup() {
        Map<String, Object> cleanup = new HashMap<>();
        try {
            // The report is captured before the scan so the ratio change can be measured.
            Map<String, Object> before = analyzeFragmentation();
            long keysBefore = dbsize();
            // The callback's result is not used; only the scan's side effect on the server
            // matters.
            scan("*", keys -> keys.size());
            // Writes or deletes by other clients between the two DBSIZE calls also change the
            // difference.
            long keysAfter = dbsize();
            // masters() holds only this node, so element 0 is its reply.
            String purge = onMasters(Jedis::memoryPurge).get(0);
            Map<String, Object> after = analyzeFragmentation();
            // If analyzeFragmentation recorded an error, the ratio is absent and unboxing throws,
            // which is caught below.
            double ratioBefore = (Double) before.get("fragmentationRatio");
            double improvement = ratioBefore - (Double) after.get("fragmentationRatio");
            cleanup.put("beforeCleanup", before);
            cleanup.put("afterCleanup", after);
            cleanup.put("memoryPurgeResult", purge);
            cleanup.put("expiredKeysCleaned", keysBefore - keysAfter);
            cleanup.put("improvement", improvement);
            // For example, a before ratio of 1.8 and after ratio of 1.2 give an improvement of 0.6
            // and a percent of about 33.3. A before ratio of 0 gives 0.0 to avoid dividing by
            // zero.
            cleanup.put("improvementPercent", ratioBefore == 0 ? 0.0 : improvement / ratioBefore * 100);
        } catch (Exception e) {
            cleanup.put("error", e.getMessage());
        }
        return cleanup;
    }

    /**
     * INFO memory 与 INFO keyspace 的内容及其分析
     */
    public Map<String, Object> getMemoryDetails() {
        Map<String, Object> details = new HashMap<>();
        try {
            Map<String, String> memory = infoFields(info("memory"));
            // LinkedHashMap keeps the db order that INFO reports.
            Map<String, Object> keyspace = new LinkedHashMap<>(infoFields(info("keyspace")));
            long totalKeys = 0;
            for (Object db : keyspace.values()) {
                // db0:keys=3,expires=0,avg_ttl=0
                totalKeys += Long.parseLong(db.toString().split(",")[0].substring("keys=".length()));
            }
            long used = Long.parseLong(memory.get("used_memory"));
            long dataset = Long.parseLong(memory.get("used_memory_dataset"));
            long max = Long.parseLong(memory.get("maxmemory"));
            // maxmemory 0 means no limit and yields 0%. For example, 80 MB used of 100 MB gives
            // 80.0, which reaches the 80 suggestion threshold.
            double usagePercent = max > 0 ? used * 100.0 / max : 0.0;
            List<String> suggestions = new ArrayList<>();
            if (usagePercent >= 80) {
                suggestions.add("内存使用率超过 80%，请清理无用 key 或调大 maxmemory");
            }
            if (Double.parseDouble(memory.get("mem_fragmentation_ratio")) > 1.5) {
                suggestions.add("内存碎片率偏高，可执行 fragmentation-cleanup");
            }
            Map<String, Object> analysis = new HashMap<>();
            analysis.put("memoryUsagePercent", usagePercent);
            analysis.put("totalKeys", totalKeys);
            // Integer division: a dataset of 1000 bytes over 3 keys gives 333.
            analysis.put("averageKeySize", totalKeys > 0 ? dataset / totalKeys : 0L);
            analysis.put("memoryEfficiency", used > 0 ? (double) dataset / used : 0.0);
            analysis.put("suggestions", suggestions);
            details.put("memoryStats", memory);
            details.put("keyspaceStats", keyspace);
            details.put("analysis", analysis);
        } catch (Exception e) {
            details.put("error", e.getMessage());
        }
        return details;
    }
}
