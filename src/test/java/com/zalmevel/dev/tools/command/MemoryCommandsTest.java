/*
 * Integration tests of the memory commands against a local Redis on 6379, a second server on 6380
 * and a cluster seeded at 7001. They cover writing and reusing dump files, summing key memory by
 * pattern, fragmentation and cleanup reports, the memory watcher's thresholds, cooldown and
 * in-progress-save guards, and pattern-based key release. Each test starts from an empty database
 * with no dump files, and the teardown restores the server settings the tests change.
 */
package com.zalmevel.dev.tools.command;

import cn.hutool.core.io.FileUtil;

import com.zalmevel.dev.tools.Constants;
import com.zalmevel.dev.tools.dto.RedisDumpTriggerResult;
import com.zalmevel.dev.tools.service.RedisMemoryAnalyze;
import com.zalmevel.dev.tools.service.RedisResource;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import static org.assertj.core.api.Assertions.assertThat;

class MemoryCommandsTest extends RedisShellTest {

    /**
     * A direct connection, separate from the command layer, used to change server config and read
     * INFO. It is closed in reset.
     */
    final Jedis server = new Jedis("127.0.0.1", 6379);

    @BeforeEach
    void connect() {
        // Every database is flushed and leftover dumps removed, so dump line counts only see this
        // test's keys.
        redis.flushall();
        deleteDumps();
    }

    @AfterEach
    void reset() {
        // maxmemory, rdb-key-save-delay and active expiry are changed by tests and restored here
        // so later tests see default server behavior.
        server.configSet("maxmemory", "0");
        server.configSet("rdb-key-save-delay", "0");
        // Jedis has no method for DEBUG, so it is sent as a raw command.
        server.sendCommand(() -> "DEBUG".getBytes(), "SET-ACTIVE-EXPIRE", "1");
        deleteDumps();
        server.close();
    }

    private void deleteDumps() {
        // listFiles returns null when the directory does not exist, so the loop is guarded.
        File[] dumps = new File(Constants.filePath).listFiles((dir, name) -> name.endsWith(".dump"));
        if (dumps != null) {
            Arrays.stream(dumps).forEach(File::delete);
        }
    }

    private static long memoryOf(List<String> dumpLines, String key) {
        // Sums the third field of lines starting with exactly "key||". For example,
        // "user:1||string||5100||..." contributes 5100, while "user:10||..." does not match
        // "user:1".
        return dumpLines.stream().filter(line -> line.startsWith(key + "||")).mapToLong(line -> Long.parseLong(line.split("\\|\\|")[2])).sum();
    }

    @Test
    void dumpAndMemorySum() {
        // Before any dump exists, memorySum reports that the file is missing.
        assertThat(redis.memorySum("")).isEqualTo("Dump file not found, please dump the redis by using dump command");
        redis.set("user:1", "x".repeat(5000));
        redis.hset("user:h", "f", "y".repeat(3000));
        redis.rpush("queue", "a", "b");
        redis.expire("queue", 500);
        assertThat(redis.dump()).asString().startsWith("Dump success");
        // A second dump finds the existing file instead of writing a new one.
        assertThat(redis.dump()).asString().startsWith("Dump file has been found");
        List<String> lines = FileUtil.readUtf8Lines(new File(Constants.filePath).listFiles((d, n) -> n.endsWith(".dump"))[0]);
        assertThat(lines).hasSize(3);
        // The TTL may read 499 if a second has passed since the expire.
        assertThat(lines).anyMatch(line -> line.matches("queue\\|\\|list\\|\\|\\d+\\|\\|\\w+\\|\\|(500|499)"));
        // Integer division by 1024 mirrors the kb figure memorySum prints.
        long userKb = (memoryOf(lines, "user:1") + memoryOf(lines, "user:h")) / 1024;
        assertThat(redis.memorySum("user")).isEqualTo("Pattern [user] memory sum: " + userKb + "kb");
    }

    @Test
    void failedDumpLeavesNoFile() {
        redis.set("k", "v");
        // The server on 6380 requires a password, so the dump's second pool fails with NOAUTH. The
        // finally block removes the password again.
        Jedis second = new Jedis("127.0.0.1", 6380);
        second.configSet("requirepass", "secret");
        try (JedisPool first = new JedisPool("127.0.0.1", 6379); JedisPool refusing = new JedisPool("127.0.0.1", 6380)) {
            assertThat(new RedisMemoryAnalyze().dump(first, refusing)).startsWith("Dump failed: NOAUTH");
        } finally {
            second.configSet("requirepass", "");
            second.close();
        }
        // A later successful dump shows the failed one left no file that would be reported as
        // already present.
        assertThat(redis.dump()).asString().startsWith("Dump success");
    }

    @Test
    void clusterDumpHoldsEveryMaster() {
        redisConfig.setRedisMode("cluster");
        redisConfig.setClusterNodes("127.0.0.1:7001");
        system.redisReload();
        redis.flushall();
        for (int i = 0; i < 20; i++) {
            redis.set("d:" + i, "v");
        }
        // Each master writes its own dump file, so the line counts are summed over all files.
        assertThat(redis.dump()).asString().startsWith("Dump success");
        long lines = Arrays.stream(new File(Constants.filePath).listFiles((d, n) -> n.endsWith(".dump")))
                .mapToLong(file -> FileUtil.readUtf8Lines(file).size()).sum();
        assertThat(lines).isEqualTo(20);
        assertThat(redis.analyzeFragmentation()).isEqualTo("此命令仅支持单机模式，当前模式: cluster");
    }

    @Test
    void fragmentationAndDetails() {
        redis.set("a", "1");
        redis.set("gone", "1");
        // only the cleanup's scan may drop the expired key
        redis.sendCommand("debug set-active-expire 0");
        // With active expiry off, this key stays counted until something touches it.
        server.pexpire("gone", 1);
        // The expected level is derived from the live ratio using the same thresholds as
        // analyzeFragmentation.
        double ratio = Double.parseDouble(server.info("memory").split("mem_fragmentation_ratio:")[1].split("\\s")[0]);
        String level = ratio < 1 ? "内存交换(SWAP)" : ratio <= 1.5 ? "正常" : ratio <= 2 ? "中等" : "严重";
        assertThat((String) redis.analyzeFragmentation()).contains("碎片等级: " + level, "解决建议:", "\n1. ");
        String cleanup = (String) redis.performMemoryCleanup();
        // "gone" is the single expired key removed by the cleanup scan.
        assertThat(cleanup).contains("MEMORY PURGE结果: OK", "清理的过期键数量: 1");
        String details = (String) redis.getMemoryDetails();
        assertThat(details).contains("db0: keys=1,", "总键数: 1");
        assertThat((String) redis.getOptimizationRecommendations()).contains("优化建议:", "\n1. ");
    }

    @Test
    void watchThresholdsCooldownAndSaving() throws InterruptedException {
        RedisResource resource = redisInit.getRedisResource();
        // With maxmemory 0 no usage percent exists, so nothing is exceeded and the message says
        // maxmemory is not configured.
        RedisDumpTriggerResult result = resource.watchMemoryAndTriggerNativeDump(1, 0, false, 0, "save").get(0);
        assertThat(result.isThresholdExceeded()).isFalse();
        assertThat(result.getDumpMessage()).contains("maxmemory 未配置");
        assertThat(result.getSnapshot().getNodeId()).isEqualTo("127.0.0.1:6379");

        // An absolute threshold of 1 is exceeded, but a 3600-second cooldown blocks the dump.
        result = resource.watchMemoryAndTriggerNativeDump(90, 1, true, 3600, "save").get(0);
        assertThat(result.isExceededAbsoluteThreshold()).isTrue();
        assertThat(result.isSkippedByCooldown()).isTrue();
        assertThat(result.isDumpTriggered()).isFalse();

        // A 100 MB limit keeps usage well under 90%.
        server.configSet("maxmemory", String.valueOf(100L * 1024 * 1024));
        result = resource.watchMemoryAndTriggerNativeDump(90, 0, false, 0, "save").get(0);
        assertThat(result.isThresholdExceeded()).isFalse();
        assertThat(result.getSnapshot().getMemoryUsagePercent()).isBetween(0.0, 90.0);

        long lastSave = server.lastsave();
        // LASTSAVE has second resolution, so waiting over a second lets the new SAVE produce a
        // larger timestamp.
        Thread.sleep(1100);
        result = resource.watchMemoryAndTriggerNativeDump(0.01, 0, false, 0, "save").get(0);
        assertThat(result.isExceededPercentThreshold()).isTrue();
        assertThat(result.isDumpTriggered()).isTrue();
        assertThat(result.getDumpMessage()).isEqualTo("OK");
        assertThat(server.lastsave()).isGreaterThan(lastSave);

        // A 60-second cooldown right after the previous dump skips this one.
        result = resource.watchMemoryAndTriggerNativeDump(0.01, 0, false, 60, "save").get(0);
        assertThat(result.isSkippedByCooldown()).isTrue();
        assertThat(redis.redisMemoryWatchOnce(0.01, 0, false, 0, "flush", "")).contains("不支持的 dump 命令: flush");

        redis.mset("b1", "1", "b2", "2", "b3", "3");
        // The per-key save delay keeps the BGSAVE running while the watcher checks, so it reports
        // that a save is already in progress.
        server.configSet("rdb-key-save-delay", "1000000");
        server.bgsave();
        result = resource.watchMemoryAndTriggerNativeDump(0.01, 0, false, 0, "save").get(0);
        assertThat(result.isSkippedBecauseSaving()).isTrue();
        server.configSet("rdb-key-save-delay", "0");
        // The test waits for the save to finish so later checks and tests do not meet a running
        // BGSAVE.
        while (server.info("persistence").contains("rdb_bgsave_in_progress:1")) {
            Thread.sleep(200);
        }
        assertThat(redis.redisMemoryWatchCron(2, 1, 0.01, 0, false, 3600, "save", ""))
                .isEqualTo("Redis 内存监听完成，检查 2 轮，触发 dump 0 次");
    }

    @Test
    void releaseMemory(CapturedOutput out) {
        redis.mset("rel:1", "a", "rel:2", "b", "plain", "c", "plainer", "d");
        // " plain" is trimmed and matches only plain, not plainer. The empty pattern is ignored.
        redisConfig.setReleaseKeys(Arrays.asList("rel:*", " plain", ""));
        redis.releaseMemory();
        assertThat(out.getOut()).contains("Release [rel:*] deleted keys: 2", "Release [plain] deleted keys: 1");
        assertThat(redis.keys("*")).containsExactly("plainer");
        // A list holding only an empty pattern counts as not configured.
        redisConfig.setReleaseKeys(Collections.singletonList(""));
        redis.releaseMemory();
        assertThat(out.getOut()).contains("redis.clean.releaseKeys 未配置");
    }
}
