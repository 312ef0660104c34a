/*
 * Exposes Redis operations to an interactive Spring Shell session as commands, and most of them
 * simply forward their arguments to the RedisResource held by RedisInit. Plain commands obtain
 * that resource through getRedisResource, which throws until a connection has been initialized,
 * while the memory-watch commands use getRedisResourceAutoInit so that they can run without a
 * prior setup step. The four standalone-only diagnostics check the resource type, receive a Map
 * from RedisStandaloneResource and turn it into a text report with the private format helpers,
 * repeatString and formatBytes. The memory-watch commands convert a gigabyte threshold to bytes,
 * run one or more check rounds through watchMemoryAndTriggerNativeDump, render each round with
 * formatMemoryWatchResults and optionally append that text to a log file.
 */
package com.zalmevel.dev.tools.command;

import com.zalmevel.dev.tools.config.RedisConfig;
import com.zalmevel.dev.tools.config.RedisInit;
import com.zalmevel.dev.tools.dto.RedisDumpTriggerResult;
import com.zalmevel.dev.tools.dto.RedisMemorySnapshot;
import com.zalmevel.dev.tools.service.LinuxTools;
import com.zalmevel.dev.tools.service.RedisMonitorLogAnalyzer;
import com.zalmevel.dev.tools.service.RedisResource;
import com.zalmevel.dev.tools.service.RedisTools;
import com.zalmevel.dev.tools.service.impl.RedisStandaloneResource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.standard.ShellComponent;
import org.springframework.shell.standard.ShellMethod;
import org.springframework.shell.standard.ShellOption;

@ShellComponent
public class RedisCommands {

    private static final Logger log = LoggerFactory.getLogger(RedisCommands.class);

    /**
     * Read only for getRedisMode, which supplies the mode string shown in the standalone-only
     * refusal messages and in the header of the memory-watch report.
     */
    @Autowired
    private RedisConfig redisConfig;

    /**
     * Holds the shared connection state for the session. Every command that talks to Redis reaches
     * it through this object, so whichever resource was initialized last is the one all later
     * commands act on.
     */
    @Autowired
    private RedisInit redisInit;

    /**
     * Used only by readExpireIdleTimeFile, which calls it directly and therefore does not need a
     * Redis connection to be initialized first.
     */
    @Autowired
    private RedisTools redisTools;

    @Autowired
    private LinuxTools linuxTools;

    /**
     * Used by analyze-monitor-log, which reads a log file from disk and does not touch the Redis
     * connection.
     */
    @Autowired
    private RedisMonitorLogAnalyzer redisMonitorLogAnalyzer;

    /**
     * 获取当前Redis资源
     */
    private RedisResource getRedisResource() {
        // Acts as the precondition for almost every command. When nothing has been initialized it
        // throws a RuntimeException whose message asks the user to initialize first; commands
        // wrapped in try blocks return that message as text, and the rest let it propagate to the
        // shell.
        if (!redisInit.isInitialized()) {
            throw new RuntimeException("Redis 未初始化，请先执行 'redis' 命令");
        }
        // Unlike the auto-init variant, this returns the held resource without a null check, so a
        // resource that is still null after a failed initialization reaches the caller as is.
        return redisInit.getRedisResource();
    }
    
    /**
     * 获取Redis资源，如果未初始化则自动初始化
     */
    private RedisResource getRedisResourceAutoInit() {
        // Initializes lazily with the no-argument initRedis, so the settings come from
        // configuration rather than from command options. The returned string is only logged,
        // which means a failed setup is detected by the null check below and not by inspecting
        // that text.
        if (!redisInit.isInitialized()) {
            log.info("自动初始化 Redis 连接...");
            String result = redisInit.initRedis();
            log.info("Redis 初始化: {}", result);
        }
        
        RedisResource resource = redisInit.getRedisResource();
        // Turns a setup that produced no resource into a RuntimeException, so the watch commands
        // fail right away instead of failing later with a NullPointerException.
        if (resource == null) {
            throw new RuntimeException("Redis 初始化失败，请检查配置");
        }
        return resource;
    }

    /**
     * 已废弃：请使用 redis-connect
     */
    @Deprecated
    @ShellMethod(key = "redis-cli", prefix = "-", value = "redis-cli -h 127.0.0.1 -p 6379 -d 0 -a 123456 (已废弃，请使用 redis-connect)")
    public Object redisCli(@ShellOption(value = "-h", defaultValue = "127.0.0.1") String h,
                           @ShellOption(value = "-p", defaultValue = "6379") int p,
                           @ShellOption(value = "-d", defaultValue = "0") int d,
                           @ShellOption(value = "-a", defaultValue = "") String a) {
        // The options arrive in the order host, port, database, password, but initRedis takes
        // host, port, password, database, so keep this argument order when editing either
        // signature. The password option defaults to an empty string.
        return redisInit.initRedis(h, p, a, d);
    }

    /**
     * The whole command must be passed as a single shell argument, which is why the example wraps
     * it in quotes. Splitting the text into a Redis command is left to the client's sendCommand.
     */
    @ShellMethod(key = {"exe", "EXE", "Exe"}, value = "exe 'your command', For example: exe 'get a' ")
    public Object sendCommand(String c) {
        // Any failure, including the uninitialized-connection error, is rethrown as a new
        // RuntimeException that carries only the original message. The original exception type and
        // its stack trace are not kept.
        try {
            return getRedisResource().getRediscli().sendCommand(c);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    @ShellMethod(key = {"scan", "SCAN", "Scan"}, value = "scan abc*")
    public void scan(String pattern) {
        // Returns nothing to the shell, so any listing of the matching keys has to come from the
        // resource itself.
        getRedisResource().scan(pattern);
    }

    @ShellMethod(key = {"delete", "DELETE", "Delete"}, value = "delete abc*, For example:[ delete abc* ] means delete all keys with pattern abc* ")
    public void scanAndDelete(String pattern) {
        // Runs the same scan with the flag set to true. According to the help text, every key that
        // matches the pattern is deleted, and nothing asks the user to confirm beforehand.
        getRedisResource().scan(pattern, true);
    }

    @ShellMethod(key = {"dump", "DUMP", "Dump"}, value = "dump all keys in current redis to analyze memory")
    public Object dump() {
        return getRedisResource().dump();
    }


    @ShellMethod(key = {"memorySum", "MEMORYSUM", "MemorySum", "memorysum"}, value = "memorySum keys, For example:[ memorySum abc ] means return the sum of all keys with pattern *abc* ")
    public Object memorySum(String pattern) {
        // The help text describes a pattern abc as covering *abc*. The actual matching and the
        // summing are done by the resource's memory method.
        return getRedisResource().memory(pattern);
    }

    @ShellMethod(key = {"zsetClean", "ZSETCLEAN", "ZsetClean", "zsetclean"}, value = "Acme zsetClean task for redis")
    public Object zsetClean() {
        // Returns the fixed string "success" whenever the call returns normally. A failure shows
        // up only as an exception.
        getRedisResource().zsetClean();
        return "success";
    }

    @ShellMethod(key = {"t"}, value = "Acme testRedisson")
    public Object testRedisson() {
        // Like zsetClean, this reports "success" as long as the resource call does not throw.
        getRedisResource().testRedisson();
        return "success";
    }

    @ShellMethod(key = {"get", "GET", "Get"}, value = "get key")
    public Object get(String key) {
        return getRedisResource().get(key);
    }

    @ShellMethod(key = {"zcard", "ZCARD", "Zcard"}, value = "zcard key")
    public long zcard(String key) {
        return getRedisResource().zcard(key);
    }

    @ShellMethod(key = {"zscore", "ZSCORE", "Zscore"}, value = "zscore key element")
    public double zscore(String key, String element) {
        return getRedisResource().zscore(key, element);
    }

    @ShellMethod(key = {"zrem", "ZREM", "Zrem"}, value = "zrem key element")
    public long zrem(String key, String element) {
        return getRedisResource().zrem(key, element);
    }

    @ShellMethod(key = {"set", "SET", "Set"}, value = "set key value ")
    public String set(String key, String value) {
        return getRedisResource().set(key, value);
    }

    @ShellMethod(key = {"ttl", "TTL", "Ttl"}, value = "ttl key ")
    public long ttl(String key) {
        return getRedisResource().ttl(key);
    }
    
    @ShellMethod(key = {"expire", "EXPIRE", "Expire"}, value = "ttl key ")
    public long expire(String key, long seconds) {
        return getRedisResource().expire(key, seconds);
    }

    @ShellMethod(key = {"del", "DEL", "Del"}, value = "del key ")
    public long del(String key) {
        return getRedisResource().del(key);
    }

    @ShellMethod(key = {"hget", "HGET", "Hget"}, value = "hget key field")
    public String hget(String key, String field) {
        return getRedisResource().hget(key, field);
    }

    @ShellMethod(key = {"hlen", "HLEN", "Hlen"}, value = "hlen key ")
    public Object hlen(String key) {
        return getRedisResource().hlen(key);
    }

    @ShellMethod(key = {"hset", "HSET", "Hset"}, value = "hset key field value")
    public long hset(String key, String field, String value) {
        return getRedisResource().hset(key, field, value);
    }

    @ShellMethod(key = {"hdel", "HDEL", "Hdel"}, value = "hdel key field")
    public long hdel(String key, String field) {
        return getRedisResource().hdel(key, field);
    }

    @ShellMethod(key = {"memory", "MEMORY", "Memory"}, value = "memory usage key")
    public long memoryUsage(String commandType, String key) {
        // Only the subcommand "usage" is recognized, in any letter case. Any other word returns 0
        // before getRedisResource is called, so it neither checks initialization nor contacts
        // Redis, and a 0 here can also mean an unknown subcommand.
        if ("usage".equalsIgnoreCase(commandType))
            return getRedisResource().memoryUsage(key);
        else
            return 0L;
    }

    @ShellMethod(key = {"type", "TYPE", "Type"}, value = "type key")
    public Object type(String key) {
        return getRedisResource().type(key);
    }

    @ShellMethod(key = {"subscribe", "SUBSCRIBE", "Subscribe"}, value = "subscribe channel")
    public String subscribe(String channel) {
        return getRedisResource().subscribe(channel);
    }

    @ShellMethod(key = {"publish", "PUBLISH", "Publish"}, value = "publish channel message")
    public long publish(String channel, String message) {
        return getRedisResource().publish(channel, message);
    }

    @ShellMethod(key = {"fragmentation-analyze", "FRAGMENTATION-ANALYZE", "Fragmentation-Analyze", "fragmentation-ANALYZE"},
                 value = "Analyze Redis memory fragmentation (standalone mode only)")
    public Object analyzeFragmentation() {
        try {
            // Fetching the resource inside the try means that an uninitialized connection comes
            // back as the failure text built in the catch block instead of being thrown to the
            // shell.
            RedisResource redisResource = getRedisResource();
            // In any mode other than standalone, the command returns a message naming the
            // configured mode instead of throwing. The same check guards all four diagnostic
            // commands.
            if (!(redisResource instanceof RedisStandaloneResource)) {
                return "此命令仅支持单机模式，当前模式: " + redisConfig.getRedisMode();
            }
            
            log.info("开始分析Redis内存碎片情况...");
            RedisStandaloneResource standaloneResource = (RedisStandaloneResource) redisResource;
            // Any "error" key or missing field in the returned map is handled by
            // formatFragmentationAnalysis. An exception thrown while formatting still lands in the
            // catch block below.
            Map<String, Object> analysis = standaloneResource.analyzeFragmentation();
            
            return formatFragmentationAnalysis(analysis);
        } catch (Exception e) {
            // The full exception is logged with its stack trace, while the shell user sees only
            // the message.
            log.error("内存碎片分析失败: {}", e.getMessage(), e);
            return "分析失败: " + e.getMessage();
        }
    }
    
    @ShellMethod(key = {"fragmentation-cleanup", "FRAGMENTATION-CLEANUP", "Fragmentation-Cleanup", "fragmentation-CLEANUP"},
                 value = "Perform memory cleanup to reduce fragmentation (standalone mode only)")
    public Object performMemoryCleanup() {
        try {
            RedisResource redisResource = getRedisResource();
            if (!(redisResource instanceof RedisStandaloneResource)) {
                return "此命令仅支持单机模式，当前模式: " + redisConfig.getRedisMode();
            }
            
            log.info("开始执行内存清理...");
            RedisStandaloneResource standaloneResource = (RedisStandaloneResource) redisResource;
            // The cleanup is performed by the resource. This method only chooses the report layout
            // and turns failures into returned text.
            Map<String, Object> cleanup = standaloneResource.performMemoryCleanup();
            
            return formatCleanupResult(cleanup);
        } catch (Exception e) {
            log.error("内存清理失败: {}", e.getMessage(), e);
            return "清理失败: " + e.getMessage();
        }
    }
    
    @ShellMethod(key = {"memory-details", "MEMORY-DETAILS", "Memory-Details", "memory-DETAILS"},
                 value = "Get detailed memory usage information (standalone mode only)")
    public Object getMemoryDetails() {
        try {
            RedisResource redisResource = getRedisResource();
            if (!(redisResource instanceof RedisStandaloneResource)) {
                return "此命令仅支持单机模式，当前模式: " + redisConfig.getRedisMode();
            }
            
            log.info("获取内存使用详情...");
            RedisStandaloneResource standaloneResource = (RedisStandaloneResource) redisResource;
            // The map is expected to contain memoryStats, keyspaceStats and analysis entries,
            // which formatMemoryDetails reads in that order.
            Map<String, Object> details = standaloneResource.getMemoryDetails();
            
            return formatMemoryDetails(details);
        } catch (Exception e) {
            log.error("获取内存详情失败: {}", e.getMessage(), e);
            return "获取失败: " + e.getMessage();
        }
    }
    
    @ShellMethod(key = {"memory-optimize", "MEMORY-OPTIMIZE", "Memory-Optimize", "memory-OPTIMIZE"},
                 value = "Get memory optimization recommendations (standalone mode only)")
    public Object getOptimizationRecommendations() {
        try {
            RedisResource redisResource = getRedisResource();
            if (!(redisResource instanceof RedisStandaloneResource)) {
                return "此命令仅支持单机模式，当前模式: " + redisConfig.getRedisMode();
            }
            
            log.info("生成内存优化建议...");
            RedisStandaloneResource standaloneResource = (RedisStandaloneResource) redisResource;
            // This reuses the fragmentation analysis, so it does the same work as
            // fragmentation-analyze. Only the report layout differs, with a list of the related
            // commands appended at the end.
            Map<String, Object> analysis = standaloneResource.analyzeFragmentation();
            
            return formatOptimizationRecommendations(analysis);
        } catch (Exception e) {
            log.error("获取优化建议失败: {}", e.getMessage(), e);
            return "获取失败: " + e.getMessage();
        }
    }
    
    /**
     * 格式化内存碎片分析结果
     */
    private String formatFragmentationAnalysis(Map<String, Object> analysis) {
        // A map that carries an "error" key short-circuits to a one-line message. Otherwise every
        // field read below must be present with the expected boxed type, because unboxing a
        // missing value throws, and the calling command's catch block turns that into its failure
        // text.
        if (analysis.containsKey("error")) {
            return "分析失败: " + analysis.get("error");
        }
        
        StringBuilder result = new StringBuilder();
        result.append("\n").append(repeatString("=", 80)).append("\n");
        result.append("Redis内存碎片分析报告 (单机模式)\n");
        result.append(repeatString("=", 80)).append("\n");
        
        // The ratio is printed multiplied by 100, so a value of 1.35 appears as "135.00%".
        double ratio = (Double) analysis.get("fragmentationRatio");
        long usedMemory = (Long) analysis.get("usedMemory");
        long usedMemoryRss = (Long) analysis.get("usedMemoryRss");
        long usedMemoryPeak = (Long) analysis.get("usedMemoryPeak");
        long maxMemory = (Long) analysis.get("maxMemory");
        
        result.append("内存使用情况:\n");
        result.append(repeatString("-", 40)).append("\n");
        result.append("实际使用内存: ").append(formatBytes(usedMemory)).append("\n");
        result.append("RSS内存: ").append(formatBytes(usedMemoryRss)).append("\n");
        result.append("峰值内存: ").append(formatBytes(usedMemoryPeak)).append("\n");
        // A maxMemory of 0 or less is shown as the "unlimited" label instead of a size.
        result.append("最大内存限制: ").append(maxMemory > 0 ? formatBytes(maxMemory) : "无限制").append("\n");
        result.append("\n");
        
        result.append("内存碎片分析:\n");
        result.append(repeatString("-", 40)).append("\n");
        result.append("碎片率: ").append(String.format("%.2f%%", ratio * 100)).append("\n");
        result.append("碎片等级: ").append(analysis.get("fragmentationLevel")).append("\n");
        // The fragment size is RSS minus used memory. For example, an RSS of 300 MB and used
        // memory of 200 MB gives 104857600 bytes, shown as "100.00 MB". When RSS is below used
        // memory the difference is negative and formatBytes prints it as raw bytes, so -5242880
        // appears as "-5242880 B".
        result.append("碎片大小: ").append(formatBytes(usedMemoryRss - usedMemory)).append("\n");
        result.append("\n");
        
        @SuppressWarnings("unchecked")
        List<String> recommendations = (List<String>) analysis.get("recommendations");
        result.append("解决建议:\n");
        result.append(repeatString("-", 40)).append("\n");
        // The recommendations are numbered from 1 in list order. An empty list leaves the section
        // with a heading and no entries.
        for (int i = 0; i < recommendations.size(); i++) {
            result.append(String.format("%d. %s\n", i + 1, recommendations.get(i)));
        }
        
        result.append("\n").append(repeatString("=", 80)).append("\n");
        return result.toString();
    }
    
    /**
     * 格式化内存清理结果
     */
    private String formatCleanupResult(Map<String, Object> cleanup) {
        // An "error" key ends the report early. Otherwise memoryPurgeResult and expiredKeysCleaned
        // are printed exactly as given, and a missing one appears as "null".
        if (cleanup.containsKey("error")) {
            return "清理失败: " + cleanup.get("error");
        }
        
        StringBuilder result = new StringBuilder();
        result.append("\n").append(repeatString("=", 80)).append("\n");
        result.append("Redis内存清理报告 (单机模式)\n");
        result.append(repeatString("=", 80)).append("\n");
        
        result.append("清理操作结果:\n");
        result.append(repeatString("-", 40)).append("\n");
        result.append("MEMORY PURGE结果: ").append(cleanup.get("memoryPurgeResult")).append("\n");
        result.append("清理的过期键数量: ").append(cleanup.get("expiredKeysCleaned")).append("\n");
        result.append("\n");
        
        // Only improvement decides which verdict line is printed below. improvementPercent is just
        // displayed and is assumed to be a percentage already, since it is not multiplied by 100.
        double improvement = (Double) cleanup.get("improvement");
        double improvementPercent = (Double) cleanup.get("improvementPercent");
        
        @SuppressWarnings("unchecked")
        Map<String, Object> beforeCleanup = (Map<String, Object>) cleanup.get("beforeCleanup");
        @SuppressWarnings("unchecked")
        Map<String, Object> afterCleanup = (Map<String, Object>) cleanup.get("afterCleanup");
        
        result.append("改善情况:\n");
        result.append(repeatString("-", 40)).append("\n");
        // Both nested maps must hold a Double fragmentationRatio. Each value is multiplied by 100
        // in the same way as in the analysis report, so 1.50 before and 1.20 after print as
        // 150.00% and 120.00%.
        result.append("清理前碎片率: ").append(String.format("%.2f%%", (Double) beforeCleanup.get("fragmentationRatio") * 100)).append("\n");
        result.append("清理后碎片率: ").append(String.format("%.2f%%", (Double) afterCleanup.get("fragmentationRatio") * 100)).append("\n");
        result.append("改善幅度: ").append(String.format("%.2f%%", improvementPercent)).append("\n");
        
        // The check is strictly greater than zero. An improvement of exactly 0 or a negative value
        // prints the warning that suggests restarting Redis.
        if (improvement > 0) {
            result.append("✅ 内存碎片有所改善\n");
        } else {
            result.append("⚠️  内存碎片改善不明显，可能需要重启Redis服务\n");
        }
        
        result.append("\n").append(repeatString("=", 80)).append("\n");
        return result.toString();
    }
    
    /**
     * 格式化内存详情
     */
    private String formatMemoryDetails(Map<String, Object> details) {
        if (details.containsKey("error")) {
            return "获取失败: " + details.get("error");
        }
        
        StringBuilder result = new StringBuilder();
        result.append("\n").append(repeatString("=", 80)).append("\n");
        result.append("Redis内存使用详情 (单机模式)\n");
        result.append(repeatString("=", 80)).append("\n");
        
        @SuppressWarnings("unchecked")
        Map<String, String> memoryStats = (Map<String, String>) details.get("memoryStats");
        result.append("内存统计信息:\n");
        result.append(repeatString("-", 40)).append("\n");
        // The memory statistics are strings. A missing key defaults to "0" and prints as "0 B",
        // while a value that is not a number makes Long.parseLong throw, which the calling
        // command's catch block turns into its failure text.
        result.append("已使用内存: ").append(formatBytes(Long.parseLong(memoryStats.getOrDefault("used_memory", "0")))).append("\n");
        result.append("RSS内存: ").append(formatBytes(Long.parseLong(memoryStats.getOrDefault("used_memory_rss", "0")))).append("\n");
        result.append("峰值内存: ").append(formatBytes(Long.parseLong(memoryStats.getOrDefault("used_memory_peak", "0")))).append("\n");
        // The ratio and the allocator name are printed unchanged, with "N/A" shown when either is
        // missing.
        result.append("内存碎片率: ").append(memoryStats.getOrDefault("mem_fragmentation_ratio", "N/A")).append("\n");
        result.append("内存分配器: ").append(memoryStats.getOrDefault("mem_allocator", "N/A")).append("\n");
        result.append("\n");
        
        @SuppressWarnings("unchecked")
        Map<String, Object> keyspaceStats = (Map<String, Object>) details.get("keyspaceStats");
        result.append("键空间统计:\n");
        result.append(repeatString("-", 40)).append("\n");
        // Entries are printed in the iteration order of whatever Map the resource returned.
        for (Map.Entry<String, Object> entry : keyspaceStats.entrySet()) {
            result.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        result.append("\n");
        
        @SuppressWarnings("unchecked")
        Map<String, Object> analysis = (Map<String, Object>) details.get("analysis");
        result.append("内存使用分析:\n");
        result.append(repeatString("-", 40)).append("\n");
        // memoryUsagePercent is printed without multiplying by 100, because it is already a
        // percentage, unlike the fragmentation ratio. averageKeySize has to be a Long so that
        // formatBytes can size it.
        result.append("内存使用率: ").append(String.format("%.2f%%", (Double) analysis.get("memoryUsagePercent"))).append("\n");
        result.append("总键数: ").append(analysis.get("totalKeys")).append("\n");
        result.append("平均键大小: ").append(formatBytes((Long) analysis.get("averageKeySize"))).append("\n");
        result.append("内存效率: ").append(String.format("%.2f", (Double) analysis.get("memoryEfficiency"))).append("\n");
        
        @SuppressWarnings("unchecked")
        List<String> suggestions = (List<String>) analysis.get("suggestions");
        // The suggestions heading is omitted entirely when the list is empty. The list itself must
        // not be null.
        if (!suggestions.isEmpty()) {
            result.append("\n建议:\n");
            for (String suggestion : suggestions) {
                result.append("- ").append(suggestion).append("\n");
            }
        }
        
        result.append("\n").append(repeatString("=", 80)).append("\n");
        return result.toString();
    }
    
    /**
     * 格式化优化建议
     */
    private String formatOptimizationRecommendations(Map<String, Object> analysis) {
        if (analysis.containsKey("error")) {
            return "获取失败: " + analysis.get("error");
        }
        
        StringBuilder result = new StringBuilder();
        result.append("\n").append(repeatString("=", 80)).append("\n");
        result.append("Redis内存优化建议 (单机模式)\n");
        result.append(repeatString("=", 80)).append("\n");
        
        double ratio = (Double) analysis.get("fragmentationRatio");
        String level = (String) analysis.get("fragmentationLevel");
        
        result.append("当前状态:\n");
        result.append(repeatString("-", 40)).append("\n");
        result.append("内存碎片率: ").append(String.format("%.2f%%", ratio * 100)).append("\n");
        result.append("碎片等级: ").append(level).append("\n");
        result.append("\n");
        
        @SuppressWarnings("unchecked")
        List<String> recommendations = (List<String>) analysis.get("recommendations");
        result.append("优化建议:\n");
        result.append(repeatString("-", 40)).append("\n");
        for (int i = 0; i < recommendations.size(); i++) {
            result.append(String.format("%d. %s\n", i + 1, recommendations.get(i)));
        }
        
        result.append("\n");
        result.append("常用命令:\n");
        result.append(repeatString("-", 40)).append("\n");
        // This text is fixed and names the diagnostic commands by their lower-case keys, so it has
        // to be kept in step by hand if those keys change.
        result.append("fragmentation-analyze    - 分析内存碎片情况\n");
        result.append("fragmentation-cleanup    - 执行内存清理\n");
        result.append("memory-details          - 查看内存使用详情\n");
        result.append("memory-optimize         - 获取优化建议\n");
        
        result.append("\n").append(repeatString("=", 80)).append("\n");
        return result.toString();
    }
    
    /**
     * 重复字符串（替代String.repeat方法）
     */
    private String repeatString(String str, int count) {
        // Appends str count times. A count of 0 or less returns an empty string. The reports use
        // it for 80-character "=" rules and 40-character "-" rules.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(str);
        }
        return sb.toString();
    }

    private String formatBytes(long bytes) {
        // Uses binary units with a threshold of 1024 at each step and two decimals above the byte
        // range. For example, 1023 gives "1023 B", 1536 gives "1.50 KB" and 5368709120 gives "5.00
        // GB". Negative values always take this first branch.
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.2f KB", bytes / 1024.0);
        } else if (bytes < 1024L * 1024 * 1024) {
            return String.format("%.2f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }

    private long gbToBytes(double gb) {
        // A value of 0 or less maps to 0 bytes, and 0 is the option default, which the watch
        // report shows as "not enabled". A positive value is scaled by 1024 three times and
        // truncated, so 1.5 becomes 1610612736.
        if (gb <= 0) {
            return 0L;
        }
        return (long) (gb * 1024 * 1024 * 1024);
    }

    /**
     * The header shows the thresholds as the user entered them, in percent and gigabytes, not the
     * byte value that was actually passed to the resource. The absolute line reads "not enabled"
     * for 0 or less, which matches the way gbToBytes maps such values to 0.
     */
    private String formatMemoryWatchResults(List<RedisDumpTriggerResult> results, double percentThreshold, double maxGbThreshold, long cooldownSeconds) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n========== Redis 内存监听结果 ==========\n");
        sb.append("配置模式: ").append(redisConfig.getRedisMode()).append("\n");
        sb.append("百分比阈值: ").append(percentThreshold).append("%\n");
        sb.append("绝对阈值: ").append(maxGbThreshold > 0 ? maxGbThreshold + " GB" : "未启用").append("\n");
        sb.append("冷却时间: ").append(cooldownSeconds).append(" 秒\n");
        sb.append("---------------------------------------\n");
        // When there are no results, or the list is null, the report states that no node could be
        // checked and ends there, with the closing rule still in place.
        if (results == null || results.isEmpty()) {
            sb.append("未获取到可检查的 Redis 节点\n");
            sb.append("=======================================\n");
            return sb.toString();
        }
        for (RedisDumpTriggerResult result : results) {
            RedisMemorySnapshot snapshot = result.getSnapshot();
            // A result that has no snapshot can only report its dump message, so the node is
            // printed as unknown and the loop moves on to the next result.
            if (snapshot == null) {
                sb.append("节点: 未知\n");
                sb.append("结果: ").append(result.getDumpMessage()).append("\n");
                sb.append("---------------------------------------\n");
                continue;
            }
            sb.append("节点: ").append(snapshot.getNodeId()).append("\n");
            sb.append("角色: ").append(snapshot.getRole()).append("\n");
            sb.append("已用内存: ").append(formatBytes(snapshot.getUsedMemoryBytes())).append("\n");
            sb.append("maxmemory: ");
            // The percentage is shown only when maxmemory is configured. Otherwise the line reads
            // "not configured", and a percent threshold has nothing to compare against for that
            // node.
            if (snapshot.isMaxMemoryConfigured()) {
                sb.append(formatBytes(snapshot.getMaxMemoryBytes())).append(" (")
                        .append(String.format("%.2f%%", snapshot.getMemoryUsagePercent())).append(")");
            } else {
                sb.append("未配置");
            }
            sb.append("\n");
            sb.append("触发原因: ").append(result.getTriggerReason()).append("\n");
            sb.append("BGSAVE 状态: ").append(snapshot.isBackgroundSaveInProgress() ? "执行中" : "空闲").append("\n");
            // The line naming the dump command is written only when one is set and not empty, so
            // it is absent for nodes where no dump was attempted or recorded.
            if (result.getDumpCommandUsed() != null && !result.getDumpCommandUsed().isEmpty()) {
                sb.append("实际 dump 命令: ").append(result.getDumpCommandUsed()).append("\n");
            }
            sb.append("本次结果: ").append(result.getDumpMessage()).append("\n");
            sb.append("是否触发 dump: ").append(result.isDumpTriggered() ? "是" : "否").append("\n");
            sb.append("---------------------------------------\n");
        }
        sb.append("=======================================\n");
        return sb.toString();
    }

    private void appendWatchLog(String outputLogPath, String content) {
        // A null or blank path disables file logging. Because the output-log option defaults to
        // "", nothing is written unless -o is given.
        if (outputLogPath == null || outputLogPath.trim().isEmpty()) {
            return;
        }
        File logFile = new File(outputLogPath);
        File parent = logFile.getParentFile();
        // The result of mkdirs is ignored. If the directories cannot be created, the FileWriter
        // below throws an IOException, which is only logged as a warning, and the command still
        // returns its report.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Opened in append mode, so repeated runs and repeated rounds add to the same file,
        // written in the platform's default charset. Try-with-resources closes the writer after
        // every single append.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(content);
            // Makes sure each appended block ends with a newline, so the next block starts on a
            // line of its own.
            if (!content.endsWith("\n")) {
                writer.write("\n");
            }
        } catch (IOException e) {
            log.warn("写入内存监听日志失败: {}", e.getMessage());
        }
    }

    @ShellMethod(key = {"monitor", "MONITOR", "Monitor"}, value = "monitor")
    public void monitor() {
        getRedisResource().monitor();
    }

    @ShellMethod(key = {"info", "INFO", "Info"}, value = "info")
    public String info(@ShellOption String section) {
        return getRedisResource().info(section);
    }

    @ShellMethod(key = {"config", "CONFIG", "Config"}, value = "config get parameter / config set parameter value")
    String config(String commandType, String parameter, @ShellOption(defaultValue = "") String value) {
        // Dispatches on the first word in any letter case. The value defaults to an empty string,
        // so "config get maxmemory" works without a third argument. Any other first word returns
        // "ERR COMMAND" before getRedisResource is called, so no initialization is needed for that
        // answer.
        if ("get".equalsIgnoreCase(commandType)) {
            return getRedisResource().configGet(parameter);
        } else if ("set".equalsIgnoreCase(commandType)) {
            return getRedisResource().configSet(parameter, value);
        } else {
            return "ERR COMMAND";
        }
    }

    @ShellMethod(key = {"analyze", "ANALYZE", "Analyze"}, value = "analyze")
    public void analyze() {
        // Nothing here stops what analyze starts. redis-analyze-cron pairs the same call with
        // stopAnalyze after a fixed wait.
        getRedisResource().analyze();
    }

    @ShellMethod(key = {"redis-memory-watch-once", "REDIS-MEMORY-WATCH-ONCE", "Redis-Memory-Watch-Once"},
            value = "redis-memory-watch-once --percent-threshold 90 --max-gb-threshold 20")
    public String redisMemoryWatchOnce(@ShellOption(value = {"--percent-threshold", "-p"}, defaultValue = "90") double percentThreshold,
            @ShellOption(value = {"--max-gb-threshold", "-g"}, defaultValue = "0") double maxGbThreshold,
            @ShellOption(value = "--allow-no-maxmemory", defaultValue = "false") boolean allowNoMaxmemory,
            @ShellOption(value = {"--cooldown-seconds", "-c"}, defaultValue = "1800") long cooldownSeconds,
            @ShellOption(value = "--dump-command", defaultValue = "save") String dumpCommand,
            @ShellOption(value = {"--output-log", "-o"}, defaultValue = "") String outputLogPath) {
        // Auto-initialization lets this run from a script without an earlier connection command.
        // The percent and absolute thresholds, the cooldown and the dump command are all applied
        // by the resource.
        RedisResource resource = getRedisResourceAutoInit();
        // A --max-gb-threshold of 0, the default, becomes 0 bytes, which turns the absolute
        // trigger off. A value of 20 becomes 21474836480 bytes.
        long absoluteThresholdBytes = gbToBytes(maxGbThreshold);
        List<RedisDumpTriggerResult> results = resource.watchMemoryAndTriggerNativeDump(
            percentThreshold,
            absoluteThresholdBytes,
            allowNoMaxmemory,
            cooldownSeconds,
            dumpCommand
        );
        // The same formatted text is both appended to the optional log file and returned to the
        // shell, so the two always match.
        String formatted = formatMemoryWatchResults(results, percentThreshold, maxGbThreshold, cooldownSeconds);
        appendWatchLog(outputLogPath, formatted);
        return formatted;
    }

    @ShellMethod(key = {"redis-memory-watch-cron", "REDIS-MEMORY-WATCH-CRON", "Redis-Memory-Watch-Cron"},
            value = "redis-memory-watch-cron --duration 3600 --interval 10 --percent-threshold 90")
    public String redisMemoryWatchCron(@ShellOption(value = {"--duration", "-d"}, defaultValue = "0") long durationSeconds,
            @ShellOption(value = {"--interval", "-i"}, defaultValue = "10") long intervalSeconds,
            @ShellOption(value = {"--percent-threshold", "-p"}, defaultValue = "90") double percentThreshold,
            @ShellOption(value = {"--max-gb-threshold", "-g"}, defaultValue = "0") double maxGbThreshold,
            @ShellOption(value = "--allow-no-maxmemory", defaultValue = "false") boolean allowNoMaxmemory,
            @ShellOption(value = {"--cooldown-seconds", "-c"}, defaultValue = "1800") long cooldownSeconds,
            @ShellOption(value = "--dump-command", defaultValue = "save") String dumpCommand,
            @ShellOption(value = {"--output-log", "-o"}, defaultValue = "") String outputLogPath) {
        // Initialization happens once before the loop, and every round reuses the same resource.
        RedisResource resource = getRedisResourceAutoInit();
        long absoluteThresholdBytes = gbToBytes(maxGbThreshold);

        long startAt = System.currentTimeMillis();
        // A duration of 0 or less sets the deadline to Long.MAX_VALUE, so the loop runs until the
        // thread is interrupted. A duration of 3600 puts the deadline 3,600,000 ms after the
        // start.
        long endAt = durationSeconds > 0 ? startAt + durationSeconds * 1000L : Long.MAX_VALUE;
        int rounds = 0;
        int dumpTriggeredCount = 0;

        try {
            // The deadline is checked at the top of each round. The first round runs immediately,
            // with no initial sleep.
            while (System.currentTimeMillis() <= endAt) {
                rounds++;
                List<RedisDumpTriggerResult> results = resource.watchMemoryAndTriggerNativeDump(
                    percentThreshold,
                    absoluteThresholdBytes,
                    allowNoMaxmemory,
                    cooldownSeconds,
                    dumpCommand
                );
                // Counts triggered dumps across all nodes and all rounds, so a round over three
                // nodes in which two dumps fire adds 2. The results list must not be null here,
                // unlike in the formatter, which accepts null.
                for (RedisDumpTriggerResult item : results) {
                    if (item.isDumpTriggered()) {
                        dumpTriggeredCount++;
                    }
                }
                // Each round is logged at info level as well as appended to the optional file.
                // Only the final summary line is returned to the shell.
                String formatted = formatMemoryWatchResults(results, percentThreshold, maxGbThreshold, cooldownSeconds);
                log.info(formatted);
                appendWatchLog(outputLogPath, formatted);

                // Stops when the next sleep would pass the deadline, so the last sleep is skipped
                // and no round starts after it. For example, a duration of 25 s with an interval
                // of 10 s checks at about 0, 10 and 20 s, and after the third round 20 plus 10
                // exceeds 25, so it ends with 3 rounds.
                if (System.currentTimeMillis() + intervalSeconds * 1000L > endAt) {
                    break;
                }
                // An interval of 0 runs rounds back to back. A negative interval makes
                // Thread.sleep throw IllegalArgumentException, which this method does not catch.
                Thread.sleep(intervalSeconds * 1000L);
            }
            return String.format("Redis 内存监听完成，检查 %d 轮，触发 dump %d 次", rounds, dumpTriggeredCount);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so code further up the call
            // chain can still see the interruption, and returns the counts gathered so far instead
            // of throwing.
            Thread.currentThread().interrupt();
            return String.format("Redis 内存监听被中断，已检查 %d 轮，触发 dump %d 次", rounds, dumpTriggeredCount);
        }
    }

    @ShellMethod(key = {"redis-analyze-cron", "REDIS-ANALYZE-CRON", "Redis-Analyze-Cron"},
                 value = "redis-analyze-cron [--duration 300] - 自动初始化 Redis 并执行 analyze，运行指定秒数后退出，用于 crontab")
    public String redisAnalyzeCron(@ShellOption(value = {"--duration", "-d"}, defaultValue = "300") int durationSeconds) {
        // Meant for unattended runs: initialize if needed, start analyze, wait for the given
        // number of seconds, then stop it. The wait blocks the shell thread for the whole
        // duration.
        try {
            // 1. 自动初始化 Redis
            if (!redisInit.isInitialized()) {
                log.info("自动初始化 Redis 连接...");
                // As in the auto-init helper, the result string is only logged. If setup failed,
                // the getRedisResource call below throws and control goes to the generic catch
                // block.
                String initResult = redisInit.initRedis();
                log.info("Redis 初始化: {}", initResult);
            }

            // 2. 执行 analyze
            log.info("开始执行 Redis analyze，将运行 {} 秒后自动停止", durationSeconds);
            getRedisResource().analyze();

            // 3. 等待指定时间
            Thread.sleep(durationSeconds * 1000L);

            // 4. 停止 analyze 后台线程
            log.info("正在停止 Redis analyze 后台线程...");
            // Stopping is required because analyze keeps running in the background after it
            // returns. Without this call it would outlive the command.
            getRedisResource().stopAnalyze();

            log.info("Redis analyze 定时任务完成，已运行 {} 秒", durationSeconds);
            // The directory named in this message is not used anywhere in this class, so the text
            // has to be updated by hand if the resource writes its output somewhere else.
            return String.format("Redis analyze 已完成，运行时长 %d 秒。分析结果见 file/monitor/ 目录", durationSeconds);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then tries to stop analyze so it does not keep running
            // after an interrupted wait.
            Thread.currentThread().interrupt();
            log.warn("Redis analyze 定时任务被中断，尝试停止后台线程...");
            try {
                // Any failure while stopping is ignored, because the connection may never have
                // been initialized, and in that case getRedisResource itself throws.
                getRedisResource().stopAnalyze();
            } catch (Exception ex) {
                // ignore
            }
            return "任务被中断";
        } catch (Exception e) {
            log.error("Redis analyze 定时任务失败: {}", e.getMessage(), e);
            // 尝试停止后台线程
            try {
                // Makes a best-effort stop before rethrowing, so a failure after analyze has
                // started does not leave it running in the background.
                getRedisResource().stopAnalyze();
            } catch (Exception ex) {
                // ignore
            }
            // Only the message is carried into the new exception. The full stack trace is kept
            // only in the error log above.
            throw new RuntimeException("执行失败: " + e.getMessage());
        }
    }

    @ShellMethod(key = {"releaseMemory", "RELEASEMEMORY", "ReleaseMemory", "releasememory"}, value = "releaseMemory")
    public void releaseMemory() {
        getRedisResource().releaseMemory();
    }

    @ShellMethod(key = {"sync", "SYNC", "Sync"}, value = "sync 192.168.0.100 20100 password ")
    public String sync(String host, int port, String password, int database, String pattern) {
        // The arguments are passed positionally in the order host, port, password, database,
        // pattern. The command returns "success" whenever the resource call does not throw.
        getRedisResource().sync(host, port, password, database, pattern);
        return "success";
    }

    @ShellMethod(key = {"scanExpireIdleTime", "SCANEXPIREIDLETIME", "ScanExpireIdleTime", "scanexpireidletime"}, prefix = "-", value = "scanExpireIdleTime -h 10.12.105.27 -p 3306 -u root -a 'your_password' -d acme_tools -t 20250509_01")
    public Object scanExpireIdleTime(@ShellOption(value = "-h", defaultValue = "127.0.0.1") String host,
                                     @ShellOption(value = "-p", defaultValue = "3306") int port,
                                     @ShellOption(value = "-u", defaultValue = "root") String user,
                                     @ShellOption(value = "-a", defaultValue = "") String password,
                                     @ShellOption(value = "-d", defaultValue = "") String database,
                                     @ShellOption(value = "-t", defaultValue = "") String table) {
        try {
            // The password is replaced with a fixed mask in the log line, so the log never
            // contains the real value.
            log.info("Scan expireIdleTime to mysql: {},{},{},{},{},{}", host, port, user, "******", database, table);
            // Errors are returned as the exception message instead of being thrown, so the shell
            // prints them as a normal result. A message that is null prints as "null".
            getRedisResource().scanExpireIdleTime(host, port, user, password, database, table);
            return "ok";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @ShellMethod(key = {"scanToMysql", "SCANTOMYSQL", "ScanToMysql", "scantomysql"}, prefix = "-", value = "scanToMysql -h 10.12.105.27 -p 3306 -u root -a 'your_password' -d acme_tools -t 20250509_01")
    public Object scanToMysql(@ShellOption(value = "-h", defaultValue = "127.0.0.1") String host,
                              @ShellOption(value = "-p", defaultValue = "3306") int port,
                              @ShellOption(value = "-u", defaultValue = "root") String user,
                              @ShellOption(value = "-a", defaultValue = "") String password,
                              @ShellOption(value = "-d", defaultValue = "") String database,
                              @ShellOption(value = "-t", defaultValue = "") String table) {
        try {
            log.info("ScanToMysql to mysql: {},{},{},{},{},{}", host, port, user, "******", database, table);
            // Same masking and error-to-text handling as scanExpireIdleTime. Only the resource
            // method that is called differs.
            getRedisResource().scanToMysql(host, port, user, password, database, table);
            return "ok";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @ShellMethod(key = {"readExpireIdleTimeFile", "READEXPIREIDLETIMEFILE", "ReadExpireIdleTimeFile", "readexpireidletimefile"}, prefix = "-", value = "readExpireIdleTimeFile -f /usr/local/file/test.txt -h 10.12.105.27 -p 3306 -u root -a 'your_password' -d acme_tools -t 20250509_01")
    public String readExpireIdleTimeFile(@ShellOption(value = "-f", defaultValue = "") String filePath,
                                         @ShellOption(value = "-h", defaultValue = "127.0.0.1") String host,
                                         @ShellOption(value = "-p", defaultValue = "3306") int port,
                                         @ShellOption(value = "-u", defaultValue = "root") String user,
                                         @ShellOption(value = "-a", defaultValue = "") String password,
                                         @ShellOption(value = "-d", defaultValue = "") String database,
                                         @ShellOption(value = "-t", defaultValue = "") String table) {
        // Runs through redisTools and not through the Redis resource, so it works without any
        // Redis initialization. Any exception propagates to the shell.
        redisTools.readExpireIdleTimeFile(filePath, host, port, user, password, database, table);
        return "success";
    }
    
    // String command implementations
    @ShellMethod(key = {"getset", "GETSET", "Getset"}, value = "getset key value")
    public String getset(String key, String value) {
        return getRedisResource().getset(key, value);
    }
    
    @ShellMethod(key = {"mget", "MGET", "Mget"}, value = "mget key1 key2 ...")
    public List<String> mget(@ShellOption(arity = Integer.MAX_VALUE) String... keys) {
        return getRedisResource().mget(keys);
    }
    
    @ShellMethod(key = {"mset", "MSET", "Mset"}, value = "mset key1 value1 key2 value2 ...")
    public String mset(@ShellOption(arity = Integer.MAX_VALUE) String... keysvalues) {
        // The words are passed as one flat array of alternating keys and values. Pairing them up,
        // and deciding what an odd count does, is left to the resource.
        return getRedisResource().mset(keysvalues);
    }
    
    @ShellMethod(key = {"incr", "INCR", "Incr"}, value = "incr key")
    public long incr(String key) {
        return getRedisResource().incr(key);
    }
    
    @ShellMethod(key = {"decr", "DECR", "Decr"}, value = "decr key")
    public long decr(String key) {
        return getRedisResource().decr(key);
    }
    
    @ShellMethod(key = {"incrby", "INCRBY", "Incrby"}, value = "incrby key increment")
    public long incrby(String key, long increment) {
        return getRedisResource().incrby(key, increment);
    }
    
    @ShellMethod(key = {"decrby", "DECRBY", "Decrby"}, value = "decrby key decrement")
    public long decrby(String key, long decrement) {
        return getRedisResource().decrby(key, decrement);
    }
    
    @ShellMethod(key = {"append", "APPEND", "Append"}, value = "append key value")
    public long append(String key, String value) {
        return getRedisResource().append(key, value);
    }
    
    @ShellMethod(key = {"strlen", "STRLEN", "Strlen"}, value = "strlen key")
    public long strlen(String key) {
        return getRedisResource().strlen(key);
    }
    
    @ShellMethod(key = {"exists", "EXISTS", "Exists"}, value = "exists key")
    public boolean exists(String key) {
        return getRedisResource().exists(key);
    }
    
    // Hash command implementations
    @ShellMethod(key = {"hgetall", "HGETALL", "Hgetall"}, value = "hgetall key")
    public Map<String, String> hgetall(String key) {
        return getRedisResource().hgetall(key);
    }
    
    @ShellMethod(key = {"hkeys", "HKEYS", "Hkeys"}, value = "hkeys key")
    public Set<String> hkeys(String key) {
        return getRedisResource().hkeys(key);
    }
    
    @ShellMethod(key = {"hvals", "HVALS", "Hvals"}, value = "hvals key")
    public List<String> hvals(String key) {
        return getRedisResource().hvals(key);
    }
    
    @ShellMethod(key = {"hexists", "HEXISTS", "Hexists"}, value = "hexists key field")
    public boolean hexists(String key, String field) {
        return getRedisResource().hexists(key, field);
    }
    
    @ShellMethod(key = {"hincrby", "HINCRBY", "Hincrby"}, value = "hincrby key field increment")
    public long hincrby(String key, String field, long increment) {
        return getRedisResource().hincrby(key, field, increment);
    }
    
    @ShellMethod(key = {"hsetnx", "HSETNX", "Hsetnx"}, value = "hsetnx key field value")
    public boolean hsetnx(String key, String field, String value) {
        return getRedisResource().hsetnx(key, field, value);
    }
    
    // List command implementations
    @ShellMethod(key = {"lpush", "LPUSH", "Lpush"}, value = "lpush key value1 value2 ...")
    public long lpush(String key, @ShellOption(arity = Integer.MAX_VALUE) String... values) {
        // The key is the first word and every later word becomes a value. The same pattern is used
        // by rpush, sadd and srem.
        return getRedisResource().lpush(key, values);
    }
    
    @ShellMethod(key = {"rpush", "RPUSH", "Rpush"}, value = "rpush key value1 value2 ...")
    public long rpush(String key, @ShellOption(arity = Integer.MAX_VALUE) String... values) {
        return getRedisResource().rpush(key, values);
    }
    
    @ShellMethod(key = {"lpop", "LPOP", "Lpop"}, value = "lpop key")
    public String lpop(String key) {
        return getRedisResource().lpop(key);
    }
    
    @ShellMethod(key = {"rpop", "RPOP", "Rpop"}, value = "rpop key")
    public String rpop(String key) {
        return getRedisResource().rpop(key);
    }
    
    @ShellMethod(key = {"llen", "LLEN", "Llen"}, value = "llen key")
    public long llen(String key) {
        return getRedisResource().llen(key);
    }
    
    @ShellMethod(key = {"lrange", "LRANGE", "Lrange"}, value = "lrange key start stop")
    public List<String> lrange(String key, long start, long stop) {
        return getRedisResource().lrange(key, start, stop);
    }
    
    @ShellMethod(key = {"lindex", "LINDEX", "Lindex"}, value = "lindex key index")
    public String lindex(String key, long index) {
        return getRedisResource().lindex(key, index);
    }
    
    @ShellMethod(key = {"lset", "LSET", "Lset"}, value = "lset key index value")
    public String lset(String key, long index, String value) {
        return getRedisResource().lset(key, index, value);
    }
    
    @ShellMethod(key = {"lrem", "LREM", "Lrem"}, value = "lrem key count value")
    public long lrem(String key, long count, String value) {
        return getRedisResource().lrem(key, count, value);
    }
    
    // Set command implementations
    @ShellMethod(key = {"sadd", "SADD", "Sadd"}, value = "sadd key member1 member2 ...")
    public long sadd(String key, @ShellOption(arity = Integer.MAX_VALUE) String... members) {
        return getRedisResource().sadd(key, members);
    }
    
    @ShellMethod(key = {"srem", "SREM", "Srem"}, value = "srem key member1 member2 ...")
    public long srem(String key, @ShellOption(arity = Integer.MAX_VALUE) String... members) {
        return getRedisResource().srem(key, members);
    }
    
    @ShellMethod(key = {"smembers", "SMEMBERS", "Smembers"}, value = "smembers key")
    public Set<String> smembers(String key) {
        return getRedisResource().smembers(key);
    }
    
    @ShellMethod(key = {"scard", "SCARD", "Scard"}, value = "scard key")
    public long scard(String key) {
        return getRedisResource().scard(key);
    }
    
    @ShellMethod(key = {"sismember", "SISMEMBER", "Sismember"}, value = "sismember key member")
    public boolean sismember(String key, String member) {
        return getRedisResource().sismember(key, member);
    }
    
    @ShellMethod(key = {"spop", "SPOP", "Spop"}, value = "spop key")
    public String spop(String key) {
        return getRedisResource().spop(key);
    }
    
    // ZSet command implementations
    @ShellMethod(key = {"zadd", "ZADD", "Zadd"}, value = "zadd key score member")
    public long zadd(String key, double score, String member) {
        return getRedisResource().zadd(key, score, member);
    }
    
    @ShellMethod(key = {"zincrby", "ZINCRBY", "Zincrby"}, value = "zincrby key increment member")
    public double zincrby(String key, double increment, String member) {
        return getRedisResource().zincrby(key, increment, member);
    }
    
    @ShellMethod(key = {"zrank", "ZRANK", "Zrank"}, value = "zrank key member")
    public Long zrank(String key, String member) {
        // The boxed Long return type lets a null result, such as for a member that is absent,
        // reach the shell without an unboxing failure. zrevrank works the same way.
        return getRedisResource().zrank(key, member);
    }
    
    @ShellMethod(key = {"zrevrank", "ZREVRANK", "Zrevrank"}, value = "zrevrank key member")
    public Long zrevrank(String key, String member) {
        return getRedisResource().zrevrank(key, member);
    }
    
    @ShellMethod(key = {"zrange", "ZRANGE", "Zrange"}, value = "zrange key start stop")
    public Set<String> zrange(String key, long start, long stop) {
        return getRedisResource().zrange(key, start, stop);
    }
    
    @ShellMethod(key = {"zrevrange", "ZREVRANGE", "Zrevrange"}, value = "zrevrange key start stop")
    public Set<String> zrevrange(String key, long start, long stop) {
        return getRedisResource().zrevrange(key, start, stop);
    }
    
    @ShellMethod(key = {"zcount", "ZCOUNT", "Zcount"}, value = "zcount key min max")
    public long zcount(String key, double min, double max) {
        return getRedisResource().zcount(key, min, max);
    }
    
    // Utility command implementations
    @ShellMethod(key = {"persist", "PERSIST", "Persist"}, value = "persist key")
    public boolean persist(String key) {
        return getRedisResource().persist(key);
    }
    
    @ShellMethod(key = {"keys", "KEYS", "Keys"}, value = "keys pattern")
    public Set<String> keys(String pattern) {
        return getRedisResource().keys(pattern);
    }
    
    @ShellMethod(key = {"randomkey", "RANDOMKEY", "Randomkey", "randomKey"}, value = "randomkey")
    public String randomkey() {
        return getRedisResource().randomkey();
    }
    
    @ShellMethod(key = {"rename", "RENAME", "Rename"}, value = "rename oldkey newkey")
    public String rename(String oldkey, String newkey) {
        return getRedisResource().rename(oldkey, newkey);
    }
    
    @ShellMethod(key = {"renamenx", "RENAMENX", "Renamenx"}, value = "renamenx oldkey newkey")
    public boolean renamenx(String oldkey, String newkey) {
        return getRedisResource().renamenx(oldkey, newkey);
    }
    
    @ShellMethod(key = {"dbsize", "DBSIZE", "Dbsize", "dbSize"}, value = "dbsize")
    public long dbsize() {
        return getRedisResource().dbsize();
    }
    
    @ShellMethod(key = {"ping", "PING", "Ping"}, value = "ping")
    public String ping() {
        return getRedisResource().ping();
    }
    
    @ShellMethod(key = {"flushdb", "FLUSHDB", "Flushdb", "flushDB"}, value = "flushdb - 清空当前数据库")
    public String flushdb() {
        // No confirmation is asked for here. Once a connection is initialized, this command runs
        // at once, as does flushall below.
        return getRedisResource().flushdb();
    }
    
    @ShellMethod(key = {"flushall", "FLUSHALL", "Flushall", "flushAll"}, value = "flushall - 清空所有数据库")
    public String flushall() {
        return getRedisResource().flushall();
    }

    @ShellMethod(key = {"reTouch", "RETOUCH", "Retouch", "retouch", "reTOUCH"}, 
                 value = "reTouch pattern seconds - 扫描匹配的key并设置过期时间，例如: reTouch 'abc*' 3600")
    public String reTouch(String pattern, long seconds) {
        // A negative number of seconds is rejected before the resource is fetched, so this error
        // is returned even when no connection is initialized. Zero passes through to the resource.
        if (seconds < 0) {
            return "Error: seconds must be >= 0";
        }
        return getRedisResource().reTouch(pattern, seconds);
    }

    @ShellMethod(key = {"analyze-monitor-log", "ANALYZE-MONITOR-LOG", "Analyze-Monitor-Log", "analyze-MONITOR-LOG"},
                 value = "analyze-monitor-log filePath - 分析Redis monitor日志文件，统计各种Redis命令的使用情况")
    public String analyzeMonitorLog(String filePath) {
        try {
            log.info("开始分析Redis monitor日志: {}", filePath);
            // The analyzer reads the file and returns counts per command name, which
            // formatAnalysisResult renders. No Redis connection is needed.
            Map<String, Integer> commandStats = redisMonitorLogAnalyzer.analyzeLogFile(filePath);
            return redisMonitorLogAnalyzer.formatAnalysisResult(commandStats);
        } catch (Exception e) {
            log.error("分析monitor日志失败: {}", e.getMessage(), e);
            // Any failure, such as an unreadable path, is logged with its stack trace and returned
            // as text instead of being thrown.
            return "分析失败: " + e.getMessage();
        }
    }
}
