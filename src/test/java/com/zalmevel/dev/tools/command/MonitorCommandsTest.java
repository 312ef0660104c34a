/*
 * Integration tests of MONITOR capture and analysis against a local Redis and a three-master
 * cluster on 7001-7003. They check live printing, a timed analysis run that leaves a report and a
 * backed-up capture, one report per cluster master, that a monitor connection closes when its
 * callback throws, the analyzer's counting rules on a handwritten capture, and offline log
 * analysis. Captures and reports live under the monitor directory, which is cleared before and
 * after each test.
 */
package com.zalmevel.dev.tools.command;

import cn.hutool.core.io.FileUtil;

import com.zalmevel.dev.tools.Constants;
import com.zalmevel.dev.tools.HotKeyCountQueue;
import com.zalmevel.dev.tools.RedisMonitor;
import com.zalmevel.dev.tools.RedisMonitorAnalyzer;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisMonitor;
import redis.clients.jedis.JedisPooled;

import static org.assertj.core.api.Assertions.assertThat;

class MonitorCommandsTest extends RedisShellTest {

    static final File MONITOR_DIR = new File(Constants.filePath, "monitor");

    @BeforeEach
    @AfterEach
    void deleteCaptures() {
        FileUtil.del(MONITOR_DIR);
    }

    /**
     * Sends traffic for a little over the 3-second capture, so that every capture ends.
     */
    private void traffic(String... keys) throws InterruptedException {
        // Four seconds of traffic outlasts the three-second capture window.
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            for (String key : keys) {
                redis.get(key);
            }
            Thread.sleep(50);
        }
    }

    private static long monitorClients(int port) {
        try (Jedis jedis = new Jedis("127.0.0.1", port)) {
            // CLIENT LIST marks connections in MONITOR mode with " flags=O ".
            return Arrays.stream(jedis.clientList().split("\n")).filter(client -> client.contains(" flags=O ")).count();
        }
    }

    private static String[] reports() {
        String[] reports = MONITOR_DIR.list((dir, name) -> name.endsWith("-analyze.log"));
        // list returns null when the directory is missing, and that case is treated as no reports.
        return reports == null ? new String[0] : reports;
    }

    @Test
    void monitorPrintsCommands(CapturedOutput out) throws InterruptedException {
        redis.monitor();
        // Monitor output arrives asynchronously, so the test polls up to 50 times at 100 ms each.
        for (int i = 0; i < 50 && !out.getOut().contains("\"GET\" \"watched\""); i++) {
            redis.get("watched");
            Thread.sleep(100);
        }
        assertThat(out.getOut()).contains("\"GET\" \"watched\"");
    }

    @Test
    void analyzeCronLeavesCaptureAndReport() throws Exception {
        redis.set("hot", "v");
        // Traffic runs on its own thread because redisAnalyzeCron blocks until it finishes.
        Thread traffic = new Thread(() -> {
            try {
                traffic("hot", "hot", "cold");
            } catch (InterruptedException ignored) {
            }
        });
        traffic.start();
        long start = System.currentTimeMillis();
        assertThat(redis.redisAnalyzeCron(6)).contains("运行时长 6 秒");
        // A 6-second run must return well within 15 seconds.
        assertThat(System.currentTimeMillis() - start).isLessThan(15000);
        traffic.join();
        String[] reports = reports();
        assertThat(reports).hasSize(1);
        String report = FileUtil.readUtf8String(new File(MONITOR_DIR, reports[0]));
        // "hot" is read twice per round, so it ranks first, and "hot" and "cold" are the two
        // distinct keys.
        assertThat(report).contains("HOTTEST KEY = hot=", "DISTINCT KEYS = 2");
        // After analysis the raw capture is kept under bak with its original .log name.
        assertThat(new File(MONITOR_DIR, "bak/" + reports[0].replace("-analyze.log", ".log"))).exists();
    }

    @Test
    void analyzeInClusterMode() throws InterruptedException {
        redisConfig.setRedisMode("cluster");
        redisConfig.setClusterNodes("127.0.0.1:7001");
        system.redisReload();
        String[] keys = new String[12];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = "ck:" + i;
            redis.set(keys[i], "value");
        }
        redis.analyze();
        traffic(keys);
        // The test waits up to 5 seconds for one report per master.
        for (int i = 0; i < 50 && reports().length < 3; i++) {
            Thread.sleep(100);
        }
        // each capture closed its connection, none is left in MONITOR mode for the sleep
        assertThat(monitorClients(7001) + monitorClients(7002) + monitorClients(7003)).isZero();
        redisInit.getRedisResource().stopAnalyze();
        assertThat(reports()).hasSize(3);
        for (String report : reports()) {
            // sizes come from the master that holds each key, never 0
            assertThat(FileUtil.readUtf8String(new File(MONITOR_DIR, report))).containsPattern("ck:\\d+=[1-9]");
        }
    }

    @Test
    void monitorClosesItsConnectionWhenTheCallbackThrows() throws InterruptedException {
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        // The callback throws on the first command it receives.
        RedisMonitor monitor = new RedisMonitor(jedis, new JedisMonitor() {
            @Override
            public void onCommand(String command) {
                throw new IllegalStateException("end of session");
            }
        });
        monitor.start();
        // The test sends commands until the monitor thread ends, for at most about 5 seconds.
        for (int i = 0; i < 50 && monitor.isAlive(); i++) {
            redis.get("any");
            Thread.sleep(100);
        }
        assertThat(monitor.isAlive()).isFalse();
        assertThat(jedis.isConnected()).isFalse();
    }

    @Test
    void analyzerRules(@TempDir Path dir) throws InterruptedException {
        JedisPooled jedis = new JedisPooled("127.0.0.1", 6379);
        jedis.hset("COMINFOCACHE-v4.0:c", "f1", "x".repeat(100));
        jedis.hset("COMINFOCACHE-v4.0:c", "f2", "y".repeat(100));
        jedis.zadd("KEYZSET:z", 1, "m1");
        jedis.zadd("KEYZSET:z", 2, "m2");
        jedis.set("plain", "v");
        // (size + 1) / 2 rounds up the per-element share. For example, 301 bytes gives 151.
        long hashPerField = (jedis.memoryUsage("COMINFOCACHE-v4.0:c", 0) + 1) / 2;
        long zsetPerMember = (jedis.memoryUsage("KEYZSET:z", 0) + 1) / 2;
        // Clearing the cache makes the analyzer read fresh sizes for these keys.
        RedisMonitorAnalyzer.redisKeyMemoryCache.invalidateAll();
        // ping, auth and scan lines are counted as commands but name no tracked key, so only three
        // keys appear.
        List<String> capture = Arrays.asList(
                "1700000000.000001 [0 127.0.0.1:5000] \"ping\"",
                "1700000000.000002 [0 127.0.0.1:5000] \"auth\" \"secret\"",
                "1700000000.000003 [0 127.0.0.1:5000] \"scan\" \"0\" \"MATCH\" \"*\"",
                "1700000000.000004 [0 127.0.0.1:5000] \"hget\" \"COMINFOCACHE-v4.0:c\" \"f1\"",
                "1700000000.000005 [0 127.0.0.1:5000] \"zscore\" \"KEYZSET:z\" \"m1\"",
                "1700000000.000006 [0 127.0.0.1:5000] \"zscore\" \"KEYZSET:z\" \"m2\"",
                "1700000000.000007 [0 127.0.0.1:5000] \"get\" \"plain\"",
                "1700000000.000008 [0 127.0.0.1:5000] \"get\" \"plain\"",
                "1700000000.000009 [0 127.0.0.1:5000] \"get\" \"plain\"");
        // The report name is derived from this name with "-analyze" inserted before ".log".
        File file = dir.resolve("127.0.0.1:6379-20240101000000.log").toFile();
        FileUtil.writeUtf8Lines(capture, file);
        RedisMonitorAnalyzer analyzer = new RedisMonitorAnalyzer(jedis);
        analyzer.start();
        // Queuing the path hands the file to the running analyzer thread.
        HotKeyCountQueue.addQueue(file.getPath());
        File report = dir.resolve("127.0.0.1:6379-20240101000000-analyze.log").toFile();
        for (int i = 0; i < 50 && !(report.exists() && FileUtil.readUtf8String(report).contains("TOP BANDWIDTH KEY")); i++) {
            Thread.sleep(100);
        }
        // Interrupting the thread stops the analyzer, and the join allows it 5 seconds to exit.
        analyzer.interrupt();
        analyzer.join(5000);
        assertThat(analyzer.isAlive()).isFalse();
        String text = FileUtil.readUtf8String(report);
        assertThat(text).contains("{plain=3.0, KEYZSET:z=2.0, COMINFOCACHE-v4.0:c=1.0}", "size=3", "TOTAL COMMANDS = 9");
        // The expected sizes are two zset member shares for KEYZSET:z and one hash field share for
        // the hash key.
        assertThat(text).contains("KEYZSET:z=" + 2 * zsetPerMember, "COMINFOCACHE-v4.0:c=" + hashPerField);
        // The processed capture is moved into bak.
        assertThat(file).doesNotExist();
        assertThat(dir.resolve("bak").resolve(file.getName())).exists();
    }

    @Test
    void analyzeMonitorLog(@TempDir Path dir) {
        File log = dir.resolve("monitor.log").toFile();
        // The "OK" line is a reply, not a command, so only three commands are expected. The
        // lua-origin GET and the lowercase get both count toward GET.
        FileUtil.writeUtf8Lines(Arrays.asList(
                "1700000000.000001 [0 127.0.0.1:5000] \"get\" \"a\"",
                "1700000000.000002 [0 lua] \"GET\" \"b\"",
                "1700000000.000003 [0 127.0.0.1:5000] \"set\" \"a\" \"1\"",
                "OK"), log);
        assertThat(redis.analyzeMonitorLog(log.getPath())).contains("总命令数: 3", "GET                  2");
        // A missing file yields the failure prefix instead of an exception.
        assertThat(redis.analyzeMonitorLog(dir.resolve("none.log").toString())).startsWith("分析失败: ");
    }
}
