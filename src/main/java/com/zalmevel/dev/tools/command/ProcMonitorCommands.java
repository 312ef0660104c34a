/*
 * Samples Linux process and system metrics by reading /proc files and running ss through sh, and
 * serves them as Spring Shell commands. Each command checks the pid and the OS, then calls
 * collectAllMetrics, collectThreadMetrics or collectTopThreadMetricsForEs, and renders the result
 * as a boxed report, a short summary, a JSON line or a thread table. collectAllMetrics builds a
 * LinkedHashMap whose keys are the source path plus an attribute name. Cumulative counters are
 * kept between calls in prevValues and prevThreadValues, so the first sample for a pid or thread
 * carries no delta_ keys. proc-monitor-start repeats sampling on one scheduler thread and appends
 * JSON lines to a file, optionally forwarding each sample to elasticsearchService;
 * proc-monitor-stop or the target's exit ends the session.
 */
package com.zalmevel.dev.tools.command;

import com.zalmevel.dev.tools.service.ElasticsearchService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.standard.ShellComponent;
import org.springframework.shell.standard.ShellMethod;
import org.springframework.shell.standard.ShellOption;

/**
 * 进程操作系统级别指标监控 Shell 命令
 * 收集进程相关的系统级别指标
 */
@ShellComponent
public class ProcMonitorCommands {

    private static final Logger log = LoggerFactory.getLogger(ProcMonitorCommands.class);

    // 获取系统页大小
    private static final long PAGE_SIZE = getPageSize();

    /**
     * Gate for the single monitoring session. proc-monitor-start refuses to run while it is true,
     * and each scheduled run checks it before sampling. It is cleared by proc-monitor-stop, by a
     * failed open of the output file, or by the scheduled run itself when the target process
     * exits.
     */
    private final AtomicBoolean monitoring = new AtomicBoolean(false);
    /**
     * Created on each start and set back to null by proc-monitor-stop. The scheduled lambda holds
     * its own reference, so clearing this field does not affect a run that is already executing.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Appending writer for the JSONL output of the current session. It is opened in start and
     * closed either by stop or by the scheduled run when the target exits.
     */
    private PrintWriter currentWriter;
    /**
     * Previous cumulative counter values, keyed as "<pid>_<counter>", for example "1234_utime" or
     * "1234_read_bytes". One-shot proc-monitor, proc-status and the scheduled run all read and
     * update this map, and it is cleared only when a session starts. A delta is therefore measured
     * against the most recent call for that pid from any of these commands.
     */
    private Map<String, Long> prevValues = new ConcurrentHashMap<>();

    /**
     * Optional bean. It stays null when no ElasticsearchService exists, so every use first checks
     * for null and then for isAvailable().
     */
    @Autowired(required = false)
    private ElasticsearchService elasticsearchService;

    /**
     * Runs "getconf PAGE_SIZE" once during class initialisation and parses the first line of its
     * output. If there is no output, the value is not numeric or the command cannot run, the
     * method falls back to 4096.
     */
    private static long getPageSize() {
        try {
            Process p = Runtime.getRuntime().exec("getconf PAGE_SIZE");
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = br.readLine();
                return line != null ? Long.parseLong(line.trim()) : 4096;
            }
        } catch (Exception e) {
            return 4096;
        }
    }

    /**
     * 采集单次进程指标
     * 用法: proc-monitor 12345
     */
    @ShellMethod(key = {"proc-monitor", "Proc-Monitor", "PROC-MONITOR"}, value = "采集进程操作系统级别指标: proc-monitor <pid>")
    public String procMonitor(
            @ShellOption(defaultValue = "0") long pid,
            @ShellOption(value = "--json", defaultValue = "false") boolean json) {

        // The pid defaults to 0 when it is omitted, so this one check rejects both a missing pid
        // and a negative one.
        if (pid <= 0) {
            return "请提供有效的进程 PID，例如: proc-monitor 12345";
        }

        if (!isLinux()) {
            return "此命令仅支持 Linux 系统";
        }

        // 检查进程是否存在
        Path procPath = Paths.get("/proc/" + pid);
        // Checked before collecting because each collector swallows its own read failures. Without
        // this check, a missing pid would produce a map holding little more than timestamp, pid
        // and system-wide values.
        if (!Files.exists(procPath)) {
            return "进程 " + pid + " 不存在";
        }

        try {
            // Collecting also overwrites the stored counters in prevValues, so this one-shot call
            // moves the baseline that the next delta_ values for this pid are measured from.
            Map<String, Object> metrics = collectAllMetrics(pid);

            // 发送到 Elasticsearch（如果 ES 可用）
            if (elasticsearchService != null && elasticsearchService.isAvailable()) {
                // A failed send is only logged, and the report is still returned to the shell.
                try {
                    elasticsearchService.sendMetrics(metrics, pid);
                    // 同时发送 Top 20 线程指标到 ES
                    List<Map<String, Object>> topThreads = collectTopThreadMetricsForEs(pid, 20);
                    if (!topThreads.isEmpty()) {
                        elasticsearchService.sendThreadMetrics(topThreads, pid);
                    }
                } catch (Exception e) {
                    log.warn("发送指标到 ES 失败: {}", e.getMessage());
                }
            }

            // --json returns the same map as one JSON object on a single line, which is the format
            // the monitor also writes to its file.
            if (json) {
                return toJson(metrics);
            }
            return formatMetrics(metrics);
        } catch (Exception e) {
            // Any exception raised during collection or formatting is logged with its stack trace
            // and returned as text, so it never reaches the shell as an error.
            log.error("采集进程指标失败: {}", e.getMessage(), e);
            return "采集失败: " + e.getMessage();
        }
    }

    /**
     * 开始持续监控
     * 用法: proc-monitor-start 12345 --interval 5
     */
    @ShellMethod(key = {"proc-monitor-start", "Proc-Monitor-Start", "PROC-MONITOR-START"}, value = "开始持续采集进程指标: proc-monitor-start <pid> [--interval 5] [--output file]")
    public String procMonitorStart(
            @ShellOption(defaultValue = "0") long pid,
            @ShellOption(value = "--interval", defaultValue = "5") int interval,
            @ShellOption(value = "--output", defaultValue = "") String outputFile) {

        if (pid <= 0) {
            return "请提供有效的进程 PID";
        }

        // The interval feeds scheduleAtFixedRate, which rejects a period of 0 or less, so a bad
        // interval is refused here first.
        if (interval <= 0) {
            return "请提供大于 0 的采集间隔（秒）";
        }

        if (!isLinux()) {
            return "此命令仅支持 Linux 系统";
        }

        // Only one session can run per component. A second start is refused until stop, or the
        // exit of the target, clears the flag.
        if (monitoring.get()) {
            return "监控已在运行中，请先执行 proc-monitor-stop 停止";
        }

        // 检查进程是否存在
        Path procPath = Paths.get("/proc/" + pid);
        if (!Files.exists(procPath)) {
            return "进程 " + pid + " 不存在";
        }

        // The flag is set before the writer is opened, and the failure branch below sets it back
        // to false.
        monitoring.set(true);
        // Clearing the map means the first sample of a new session has no delta_ keys.
        // prevThreadValues is not cleared here.
        prevValues.clear();
        // A single thread means runs never overlap. If one run takes longer than the interval, the
        // next run starts late instead of running concurrently.
        scheduler = Executors.newSingleThreadScheduledExecutor();

        // 确定输出文件（默认自动保存到 logs 目录）
        String actualOutputFile = outputFile;

        // Default name, for pid 1234: "logs/proc-monitor-1234-<yyyyMMdd_HHmmss>.jsonl", relative
        // to the working directory. The timestamp uses the local time zone, while the records
        // inside the file use UTC.
        if (actualOutputFile == null || actualOutputFile.isEmpty()) {
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            actualOutputFile = "logs/proc-monitor-" + pid + "-" + timestamp + ".jsonl";
        }

        // 确保 logs 目录存在
        try {
            // getParent() returns null for a bare file name, and then nothing is created. If
            // creating the directory fails, the failure is only logged and the open below then
            // fails and is reported.
            Path logsDir = Paths.get(actualOutputFile).getParent();
            if (logsDir != null && !Files.exists(logsDir)) {
                Files.createDirectories(logsDir);
            }
        } catch (IOException e) {
            log.warn("创建 logs 目录失败: {}", e.getMessage());
        }

        try {
            // The writer is opened in append mode, so reusing an --output file adds lines after
            // its existing content.
            currentWriter = new PrintWriter(new FileWriter(actualOutputFile, true));
        } catch (IOException e) {
            // 打开失败时复位监控状态
            monitoring.set(false);
            // No task has been scheduled yet at this point, so shutting down only releases the
            // executor's thread before the fields are cleared.
            scheduler.shutdownNow();
            scheduler = null;
            return "无法打开输出文件: " + e.getMessage();
        }

        // The lambda captures these local copies rather than the fields, so stop can null
        // currentWriter and scheduler without the task reading a null field.
        final PrintWriter writer = currentWriter;
        final ScheduledExecutorService executor = scheduler;

        // The initial delay is 0, so the first sample is taken immediately and then one every
        // interval seconds. The whole body sits in a try block because an exception escaping a
        // periodic task would cancel all later runs.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                // A run that starts after stop has cleared the flag returns here without touching
                // the writer, which stop may already have closed.
                if (!monitoring.get()) return;

                // 检查进程是否存在
                Path proc = Paths.get("/proc/" + pid);
                // When the target process disappears, the flag is cleared and this run shuts
                // down its own scheduler and closes the writer, as proc-monitor-stop would.
                if (!Files.exists(proc)) {
                    log.warn("进程 {} 已退出，停止监控", pid);
                    monitoring.set(false);
                    // The fields scheduler and currentWriter keep pointing at the shut-down
                    // executor and the closed writer. A later proc-monitor-stop then sees the flag
                    // as false and reports that no task is running, and the next start replaces
                    // both fields.
                    executor.shutdown();
                    writer.close();
                    return;
                }

                Map<String, Object> metrics = collectAllMetrics(pid);

                // 输出到文件
                String json = toJson(metrics);
                // Each sample becomes one JSON object per line. Flushing after every line lets the
                // file be read while monitoring continues.
                writer.println(json);
                writer.flush();

                // 发送到 Elasticsearch（如果 ES 可用）
                if (elasticsearchService != null && elasticsearchService.isAvailable()) {
                    try {
                        elasticsearchService.sendMetrics(metrics, pid);
                        // 同时发送 Top 20 线程指标到 ES
                        List<Map<String, Object>> topThreads = collectTopThreadMetricsForEs(pid, 20);
                        if (!topThreads.isEmpty()) {
                            elasticsearchService.sendThreadMetrics(topThreads, pid);
                            log.debug("发送 Top {} 线程指标到 ES", topThreads.size());
                        }
                    } catch (Exception e) {
                        log.warn("发送指标到 ES 失败: {}", e.getMessage());
                    }
                }

                // 构建 Key 前缀用于提取关键指标
                String statusPrefix = "/proc/" + pid + "/status-";
                String statPrefix = "/proc/" + pid + "/stat-";
                String ioPrefix = "/proc/" + pid + "/io-";
                String fdPrefix = "/proc/" + pid + "/fd-";
                String meminfoPrefix = "/proc/meminfo-";
                // Each cast must match the type the collector stored: Long from parseLong, Integer
                // for the fd count and ss counts, and Double for the load average. A mismatch
                // throws ClassCastException, which the catch below logs; only this summary log
                // line is lost, because the file line has already been written.
                Long vmRss = (Long) metrics.getOrDefault(statusPrefix + "VmRSS", 0L);
                Long threads = (Long) metrics.getOrDefault(statusPrefix + "Threads", 0L);
                Integer fdCount = (Integer) metrics.getOrDefault(fdPrefix + "count", 0);
                Long utime = (Long) metrics.getOrDefault(statPrefix + "utime", 0L);
                Long stime = (Long) metrics.getOrDefault(statPrefix + "stime", 0L);
                Long readBytes = (Long) metrics.getOrDefault(ioPrefix + "read_bytes", 0L);
                Long writeBytes = (Long) metrics.getOrDefault(ioPrefix + "write_bytes", 0L);
                Integer tcpEstab = (Integer) metrics.getOrDefault("ss-tcp_established", 0);
                Long memAvail = (Long) metrics.getOrDefault(meminfoPrefix + "MemAvailable", 0L);
                Double loadAvg = (Double) metrics.getOrDefault("/proc/loadavg-load_1m", 0.0);

                // VmRSS and MemAvailable are in kB, so dividing by 1024 gives whole MB, truncated;
                // for example 153600 kB becomes 150. utime and stime are cumulative clock ticks,
                // not a rate.
                log.info("采集完成: PID={}, VmRSS={}MB, Threads={}, FD={}, CPU(u/s)={}/{}, IO(r/w)={}/{}, TCP={}, MemAvail={}MB, Load={}",
                        pid,
                        vmRss / 1024,
                        threads,
                        fdCount,
                        utime,
                        stime,
                        formatBytesCompact(readBytes),
                        formatBytesCompact(writeBytes),
                        tcpEstab,
                        memAvail / 1024,
                        String.format("%.2f", loadAvg));
            } catch (Exception e) {
                // Only the message is logged. The periodic schedule continues with the next
                // interval.
                log.error("采集失败: {}", e.getMessage());
            }
        }, 0, interval, TimeUnit.SECONDS);

        // The method returns as soon as the schedule is set up, while sampling continues on the
        // scheduler thread.
        String msg = String.format("开始监控进程 %d，间隔 %d 秒，输出到: %s", pid, interval, actualOutputFile);
        msg += "\n使用 'proc-monitor-stop' 停止监控";
        return msg;
    }

    /**
     * 停止持续监控
     */
    @ShellMethod(key = {"proc-monitor-stop", "Proc-Monitor-Stop", "PROC-MONITOR-STOP"}, value = "停止持续采集进程指标")
    public String procMonitorStop() {
        if (!monitoring.get()) {
            return "当前没有运行中的监控任务";
        }

        // The flag is cleared before shutdown so that a run starting in the meantime returns at
        // its own check.
        monitoring.set(false);

        if (scheduler != null) {
            scheduler.shutdown();
            try {
                // This waits up to 5 seconds for a run in progress to finish. The result is
                // ignored, and the writer is closed below whether or not that run has finished.
                scheduler.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt status is restored so the caller can still see it; cleanup then
                // continues.
                Thread.currentThread().interrupt();
            }
            scheduler = null;
        }

        if (currentWriter != null) {
            currentWriter.close();
            currentWriter = null;
        }

        return "监控已停止";
    }

    /**
     * 查看进程状态概要
     */
    @ShellMethod(key = {"proc-status", "Proc-Status", "PROC-STATUS"}, value = "查看进程状态概要: proc-status <pid>")
    public String procStatus(@ShellOption(defaultValue = "0") long pid) {
        // There is no /proc/<pid> existence check here. A missing pid yields a summary of "null"
        // and "N/A" values instead of a not-found message.
        if (pid <= 0) {
            return "请提供有效的进程 PID";
        }

        if (!isLinux()) {
            return "此命令仅支持 Linux 系统";
        }

        try {
            // This shares prevValues with the monitor, so it also advances the delta baseline for
            // this pid.
            Map<String, Object> metrics = collectAllMetrics(pid);
            return formatStatusSummary(metrics);
        } catch (Exception e) {
            return "获取状态失败: " + e.getMessage();
        }
    }

    /**
     * 查看线程指标
     */
    @ShellMethod(key = {"proc-threads", "Proc-Threads", "PROC-THREADS"}, value = "查看进程线程 CPU 使用情况: proc-threads <pid> [topN]")
    public String procThreads(
            @ShellOption(defaultValue = "0") long pid,
            @ShellOption(value = "--top", defaultValue = "10") int topN) {

        if (pid <= 0) {
            return "请提供有效的进程 PID";
        }

        if (!isLinux()) {
            return "此命令仅支持 Linux 系统";
        }

        try {
            // collectThreadMetrics keeps no history, so this table shows cumulative CPU ticks, not
            // recent usage.
            List<Map<String, Object>> threads = collectThreadMetrics(pid);
            // With a topN of 0 or less, no rows are printed, but the total count and the state
            // distribution still cover all threads.
            return formatThreads(threads, topN);
        } catch (Exception e) {
            return "获取线程信息失败: " + e.getMessage();
        }
    }

    /**
     * 收集所有进程指标
     * 字段命名规则: /proc/<pid>/<path>-<下一级属性>
     */
    private Map<String, Object> collectAllMetrics(long pid) throws IOException {
        // Insertion order is kept, so the JSON and the reports list keys in collection order:
        // timestamp, pid, then stat, status, io and the rest. Each collector catches its own
        // exceptions, so one unreadable file does not stop the others.
        Map<String, Object> metrics = new LinkedHashMap<>();
        // SimpleDateFormat is not thread-safe, so one is built per call. The UTC zone plus the
        // literal 'Z' gives ISO-8601 UTC timestamps.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        metrics.put("timestamp", sdf.format(new Date()));
        metrics.put("pid", pid);

        // /proc/<pid>/stat - CPU 和内存增量
        collectStatMetrics(pid, metrics);

        // /proc/<pid>/status - 详细状态
        collectStatusMetrics(pid, metrics);

        // /proc/<pid>/io - IO 统计
        collectIoMetrics(pid, metrics);

        // /proc/<pid>/schedstat - 调度统计
        collectSchedstatMetrics(pid, metrics);

        // 文件描述符计数
        collectFdCount(pid, metrics);

        // smaps_rollup 精确内存
        collectSmapsMetrics(pid, metrics);

        // TCP 连接统计
        collectTcpMetrics(pid, metrics);

        // OOM 评分
        collectOomScore(pid, metrics);

        // 进程限制
        collectLimits(pid, metrics);

        // 系统信息
        collectSystemMetrics(metrics);

        return metrics;
    }

    /**
     * 采集 /proc/<pid>/stat 指标
     * Key 格式: /proc/<pid>/stat-<属性名>
     */
    private void collectStatMetrics(long pid, Map<String, Object> metrics) {
        try {
            String statPath = "/proc/" + pid + "/stat";
            String content = readFile(statPath);
            if (content == null) return;

            // The command name in parentheses can contain spaces or ')', so splitting starts after
            // the last ')'. The value of start is only used for this presence test.
            int start = content.indexOf('(');
            int end = content.lastIndexOf(')');
            if (start < 0 || end < 0) return;

            // Skipping ") " makes parts[0] the state field, which is field 3 in proc(5), so
            // parts[i] is field i+3. For example, parts[11] is field 14 (utime) and parts[21] is
            // field 24 (rss, in pages).
            String[] parts = content.substring(end + 2).trim().split("\\s+");
            // With fewer than 22 fields, nothing from stat is recorded.
            if (parts.length < 22) return;

            // 字段索引（从 0 开始，对应 man proc(5)）:
            // index 11 = utime, index 12 = stime, index 17 = num_threads
            // index 20 = vsize, index 21 = rss, index 7 = minflt, index 9 = majflt
            long utime = Long.parseLong(parts[11]);
            long stime = Long.parseLong(parts[12]);
            int numThreads = Integer.parseInt(parts[17]);
            long vsize = Long.parseLong(parts[20]);
            long rss = Long.parseLong(parts[21]);
            long minflt = Long.parseLong(parts[7]);
            long majflt = Long.parseLong(parts[9]);

            String prefix = statPath + "-";
            metrics.put(prefix + "utime", utime);
            metrics.put(prefix + "stime", stime);
            metrics.put(prefix + "num_threads", numThreads);
            metrics.put(prefix + "vsize", vsize);
            metrics.put(prefix + "rss", rss);
            metrics.put(prefix + "minflt", minflt);
            metrics.put(prefix + "majflt", majflt);

            // 计算 delta（增量）- Key 格式: delta_<属性名>
            String key = pid + "_utime";
            if (prevValues.containsKey(key)) {
                long prevUtime = prevValues.get(key);
                long prevStime = prevValues.get(pid + "_stime");
                metrics.put(prefix + "delta_utime", utime - prevUtime);
                metrics.put(prefix + "delta_stime", stime - prevStime);
            }
            // The new values are stored only after the deltas are computed, so the next call
            // compares against this sample.
            prevValues.put(key, utime);
            prevValues.put(pid + "_stime", stime);

        } catch (Exception e) {
            log.debug("采集 stat 失败: {}", e.getMessage());
        }
    }

    /**
     * 采集 /proc/<pid>/status 指标
     * Key 格式: /proc/<pid>/status-<属性名>
     */
    private void collectStatusMetrics(long pid, Map<String, Object> metrics) {
        try {
            String statusPath = "/proc/" + pid + "/status";
            String content = readFile(statusPath);
            if (content == null) return;

            String prefix = statusPath + "-";

            // Matching includes the colon, so each prefix selects exactly one field. parseLong
            // takes the first numeric token, so "VmRSS:   12345 kB" stores 12345 in kB.
            for (String line : content.split("\n")) {
                // 内存相关
                if (line.startsWith("VmRSS:")) {
                    metrics.put(prefix + "VmRSS", parseLong(line));
                } else if (line.startsWith("VmHWM:")) {
                    metrics.put(prefix + "VmHWM", parseLong(line));
                } else if (line.startsWith("VmSwap:")) {
                    metrics.put(prefix + "VmSwap", parseLong(line));
                } else if (line.startsWith("VmPeak:")) {
                    metrics.put(prefix + "VmPeak", parseLong(line));
                } else if (line.startsWith("VmSize:")) {
                    metrics.put(prefix + "VmSize", parseLong(line));
                } else if (line.startsWith("VmData:")) {
                    metrics.put(prefix + "VmData", parseLong(line));
                } else if (line.startsWith("VmStk:")) {
                    metrics.put(prefix + "VmStk", parseLong(line));
                } else if (line.startsWith("RssAnon:")) {
                    metrics.put(prefix + "RssAnon", parseLong(line));
                } else if (line.startsWith("RssFile:")) {
                    metrics.put(prefix + "RssFile", parseLong(line));
                }
                // 文件描述符
                else if (line.startsWith("FDSize:")) {
                    metrics.put(prefix + "FDSize", parseLong(line));
                }
                // 线程
                else if (line.startsWith("Threads:")) {
                    // Threads is stored as a Long. The monitor's summary log casts it to Long.
                    metrics.put(prefix + "Threads", parseLong(line));
                }
                // 上下文切换
                else if (line.startsWith("voluntary_ctxt_switches:")) {
                    // This follows the same delta pattern as stat, with the key "<pid>_vol_ctxt".
                    // The delta is computed before the stored value is replaced.
                    long val = parseLong(line);
                    metrics.put(prefix + "voluntary_ctxt_switches", val);
                    String key = pid + "_vol_ctxt";
                    if (prevValues.containsKey(key)) {
                        metrics.put(prefix + "delta_voluntary_ctxt_switches", val - prevValues.get(key));
                    }
                    prevValues.put(key, val);
                } else if (line.startsWith("nonvoluntary_ctxt_switches:")) {
                    long val = parseLong(line);
                    metrics.put(prefix + "nonvoluntary_ctxt_switches", val);
                    String key = pid + "_nonvol_ctxt";
                    if (prevValues.containsKey(key)) {
                        metrics.put(prefix + "delta_nonvoluntary_ctxt_switches", val - prevValues.get(key));
                    }
                    prevValues.put(key, val);
                }
            }
        } catch (Exception e) {
            log.debug("采集 status 失败: {}", e.getMessage());
        }
    }

    /**
     * 采集 /proc/<pid>/io 指标
     * Key 格式: /proc/<pid>/io-<属性名>
     */
    private void collectIoMetrics(long pid, Map<String, Object> metrics) {
        try {
            String ioPath = "/proc/" + pid + "/io";
            String content = readFile(ioPath);
            if (content == null) return;

            String prefix = ioPath + "-";

            // If the file cannot be read, for example without permission, readFile returns null,
            // no io- keys appear and the monitor log falls back to 0.
            for (String line : content.split("\n")) {
                if (line.startsWith("rchar:")) {
                    long val = parseLong(line);
                    metrics.put(prefix + "rchar", val);
                    String key = pid + "_rchar";
                    if (prevValues.containsKey(key)) {
                        metrics.put(prefix + "delta_rchar", val - prevValues.get(key));
                    }
                    prevValues.put(key, val);
                } else if (line.startsWith("wchar:")) {
                    long val = parseLong(line);
                    metrics.put(prefix + "wchar", val);
                    String key = pid + "_wchar";
                    if (prevValues.containsKey(key)) {
                        metrics.put(prefix + "delta_wchar", val - prevValues.get(key));
                    }
                    prevValues.put(key, val);
                } else if (line.startsWith("read_bytes:")) {
                    // read_bytes and write_bytes count storage traffic, while rchar and wchar
                    // count bytes passed through read and write calls. Each of the six counters
                    // keeps its own "<pid>_<name>" baseline.
                    long val = parseLong(line);
                    metrics.put(prefix + "read_bytes", val);
                    String key = pid + "_read_bytes";
                    if (prevValues.containsKey(key)) {
                        metrics.put(prefix + "delta_read_bytes", val - prevValues.get(key));
                    }
                    prevValues.put(key, val);
                } else if (line.startsWith("write_bytes:")) {
                    long val = parseLong(line);
                    metrics.put(prefix + "write_bytes", val);
                    String key = pid + "_write_bytes";
                    if (prevValues.containsKey(key)) {
                        metrics.put(prefix + "delta_write_bytes", val - prevValues.get(key));
                    }
                    prevValues.put(key, val);
                } else if (line.startsWith("syscr:")) {
                    long val = parseLong(line);
                    metrics.put(prefix + "syscr", val);
                    String key = pid + "_syscr";
                    if (prevValues.containsKey(key)) {
                        metrics.put(prefix + "delta_syscr", val - prevValues.get(key));
                    }
                    prevValues.put(key, val);
                } else if (line.startsWith("syscw:")) {
                    long val = parseLong(line);
                    metrics.put(prefix + "syscw", val);
                    String key = pid + "_syscw";
                    if (prevValues.containsKey(key)) {
                        metrics.put(prefix + "delta_syscw", val - prevValues.get(key));
                    }
                    prevValues.put(key, val);
                }
            }
        } catch (Exception e) {
            log.debug("采集 io 失败: {}", e.getMessage());
        }
    }

    /**
     * 采集 /proc/<pid>/schedstat 指标（调度统计）
     */
    private void collectSchedstatMetrics(long pid, Map<String, Object> metrics) {
        try {
            String schedstatPath = "/proc/" + pid + "/schedstat";
            String content = readFile(schedstatPath);
            if (content == null) return;

            String prefix = schedstatPath + "-";
            // The file holds three numbers: nanoseconds on CPU, nanoseconds waiting to run, and
            // the count of timeslices. With fewer than three numbers nothing is stored, and no
            // deltas are kept for these.
            String[] parts = content.trim().split("\\s+");
            if (parts.length >= 3) {
                metrics.put(prefix + "run_time", Long.parseLong(parts[0]));
                metrics.put(prefix + "wait_time", Long.parseLong(parts[1]));
                metrics.put(prefix + "timeslices", Long.parseLong(parts[2]));
            }
        } catch (Exception e) {
            log.debug("采集 schedstat 失败: {}", e.getMessage());
        }
    }

    /**
     * 采集文件描述符数量
     */
    private void collectFdCount(long pid, Map<String, Object> metrics) {
        try {
            String fdPath = "/proc/" + pid + "/fd";
            File fdDir = new File(fdPath);
            if (fdDir.exists() && fdDir.isDirectory()) {
                // File.list() returns null on an I/O error; in that case the count is recorded as
                // 0 rather than left absent. The value is stored as an Integer.
                String[] fds = fdDir.list();
                metrics.put(fdPath + "-count", fds != null ? fds.length : 0);
            }
        } catch (Exception e) {
            log.debug("采集 fd 数量失败: {}", e.getMessage());
        }
    }

    /**
     * 采集 /proc/<pid>/smaps_rollup 精确内存
     */
    private void collectSmapsMetrics(long pid, Map<String, Object> metrics) {
        try {
            String smapsPath = "/proc/" + pid + "/smaps_rollup";
            String content = readFile(smapsPath);
            if (content == null) return;

            String prefix = smapsPath + "-";

            // The colon in each prefix keeps "Swap:" from matching "SwapPss:" and "Pss:" from
            // matching its variants. Values are in kB.
            for (String line : content.split("\n")) {
                if (line.startsWith("Pss:")) {
                    metrics.put(prefix + "Pss", parseLong(line));
                } else if (line.startsWith("Private_Dirty:")) {
                    metrics.put(prefix + "Private_Dirty", parseLong(line));
                } else if (line.startsWith("Anonymous:")) {
                    metrics.put(prefix + "Anonymous", parseLong(line));
                } else if (line.startsWith("Swap:")) {
                    metrics.put(prefix + "Swap", parseLong(line));
                }
            }
        } catch (Exception e) {
            log.debug("采集 smaps_rollup 失败: {}", e.getMessage());
        }
    }

    /**
     * 采集 TCP 连接统计（使用 ss 命令）
     * Key 格式: ss-tcp_<状态>
     */
    private void collectTcpMetrics(long pid, Map<String, Object> metrics) {
        try {
            // 统计 TCP 连接数
            Process p = Runtime.getRuntime().exec(new String[]{
                "sh", "-c", "ss -tnp state established 2>/dev/null | grep 'pid=" + pid + ",' | wc -l"
            });
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = br.readLine();
                if (line != null) {
                    metrics.put("ss-tcp_established", Integer.parseInt(line.trim()));
                }
            }

            // 统计 CLOSE_WAIT 连接
            p = Runtime.getRuntime().exec(new String[]{
                "sh", "-c", "ss -tnp state close-wait 2>/dev/null | grep 'pid=" + pid + ",' | wc -l"
            });
            // All three commands share one try block, so a failure to start or parse an earlier
            // command skips the later ones.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = br.readLine();
                if (line != null) {
                    metrics.put("ss-tcp_close_wait", Integer.parseInt(line.trim()));
                }
            }

            // 统计 TIME_WAIT 连接（系统级）
            p = Runtime.getRuntime().exec(new String[]{
                "sh", "-c", "ss -Htn state time-wait 2>/dev/null | wc -l"
            });
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = br.readLine();
                if (line != null) {
                    metrics.put("ss-tcp_time_wait", Integer.parseInt(line.trim()));
                }
            }
        } catch (Exception e) {
            log.debug("采集 TCP 指标失败: {}", e.getMessage());
        }
    }

    /**
     * 采集 OOM 评分
     */
    private void collectOomScore(long pid, Map<String, Object> metrics) {
        try {
            String oomScorePath = "/proc/" + pid + "/oom_score";
            String content = readFile(oomScorePath);
            if (content != null) {
                // These keys carry no path prefix. Both reads share one try block, so a parse
                // failure on oom_score also skips oom_score_adj.
                metrics.put("oom_score", Integer.parseInt(content.trim()));
            }

            String oomAdjPath = "/proc/" + pid + "/oom_score_adj";
            content = readFile(oomAdjPath);
            if (content != null) {
                metrics.put("oom_score_adj", Integer.parseInt(content.trim()));
            }
        } catch (Exception e) {
            log.debug("采集 OOM 评分失败: {}", e.getMessage());
        }
    }

    /**
     * 采集进程限制
     * Key 格式: limits-<属性名>
     */
    private void collectLimits(long pid, Map<String, Object> metrics) {
        try {
            String limitsPath = "/proc/" + pid + "/limits";
            String content = readFile(limitsPath);
            if (content == null) return;

            // 只提取 Max open files
            for (String line : content.split("\n")) {
                if (line.startsWith("Max open files")) {
                    // A line such as "Max open files   1024   4096   files" splits into
                    // ["Max","open","files","1024",...], so parts[3] is the soft limit.
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 4) {
                        try {
                            metrics.put("limits-max_open_files", Long.parseLong(parts[3]));
                        } catch (NumberFormatException e) {
                            // A non-numeric soft limit such as "unlimited" is recorded as -1.
                            metrics.put("limits-max_open_files", -1L);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.debug("采集 limits 失败: {}", e.getMessage());
        }
    }

    /**
     * 采集系统全局信息
     * Key 格式: /proc/meminfo-<属性名>, /proc/loadavg-<属性名>
     */
    private void collectSystemMetrics(Map<String, Object> metrics) {
        try {
            // 系统内存
            String meminfoPath = "/proc/meminfo";
            String meminfo = readFile(meminfoPath);
            String meminfoPrefix = meminfoPath + "-";

            // All meminfo values are in kB, and the report multiplies them by 1024 to get bytes.
            if (meminfo != null) {
                for (String line : meminfo.split("\n")) {
                    if (line.startsWith("MemTotal:")) {
                        metrics.put(meminfoPrefix + "MemTotal", parseLong(line));
                    } else if (line.startsWith("MemFree:")) {
                        metrics.put(meminfoPrefix + "MemFree", parseLong(line));
                    } else if (line.startsWith("MemAvailable:")) {
                        metrics.put(meminfoPrefix + "MemAvailable", parseLong(line));
                    } else if (line.startsWith("Buffers:")) {
                        metrics.put(meminfoPrefix + "Buffers", parseLong(line));
                    } else if (line.startsWith("Slab:")) {
                        metrics.put(meminfoPrefix + "Slab", parseLong(line));
                    } else if (line.startsWith("SReclaimable:")) {
                        metrics.put(meminfoPrefix + "SReclaimable", parseLong(line));
                    } else if (line.startsWith("SUnreclaim:")) {
                        metrics.put(meminfoPrefix + "SUnreclaim", parseLong(line));
                    } else if (line.startsWith("KernelStack:")) {
                        metrics.put(meminfoPrefix + "KernelStack", parseLong(line));
                    } else if (line.startsWith("PageTables:")) {
                        metrics.put(meminfoPrefix + "PageTables", parseLong(line));
                    } else if (line.startsWith("Percpu:")) {
                        metrics.put(meminfoPrefix + "Percpu", parseLong(line));
                    } else if (line.startsWith("AnonPages:")) {
                        metrics.put(meminfoPrefix + "AnonPages", parseLong(line));
                    } else if (line.startsWith("Mapped:")) {
                        metrics.put(meminfoPrefix + "Mapped", parseLong(line));
                    } else if (line.startsWith("SwapTotal:")) {
                        metrics.put(meminfoPrefix + "SwapTotal", parseLong(line));
                    } else if (line.startsWith("SwapFree:")) {
                        metrics.put(meminfoPrefix + "SwapFree", parseLong(line));
                    }
                }
                // Cached 单独处理，只取第一次匹配
                for (String line : meminfo.split("\n")) {
                    if (line.startsWith("Cached:")) {
                        metrics.put(meminfoPrefix + "Cached", parseLong(line));
                        break;
                    }
                }
            }

            // 负载
            String loadavgPath = "/proc/loadavg";
            String loadavg = readFile(loadavgPath);
            if (loadavg != null) {
                // /proc/loadavg starts with the 1, 5 and 15 minute averages, for example "0.52
                // 0.58 0.59 1/345 6789". Only those first three tokens are parsed.
                String[] parts = loadavg.split("\\s+");
                if (parts.length >= 3) {
                    metrics.put(loadavgPath + "-load_1m", Double.parseDouble(parts[0]));
                    metrics.put(loadavgPath + "-load_5m", Double.parseDouble(parts[1]));
                    metrics.put(loadavgPath + "-load_15m", Double.parseDouble(parts[2]));
                }
            }
        } catch (Exception e) {
            log.debug("采集系统指标失败: {}", e.getMessage());
        }
    }

    /**
     * 采集线程指标
     */
    private List<Map<String, Object>> collectThreadMetrics(long pid) throws IOException {
        List<Map<String, Object>> threads = new ArrayList<>();
        File taskDir = new File("/proc/" + pid + "/task");

        if (!taskDir.exists() || !taskDir.isDirectory()) {
            return threads;
        }

        // Each subdirectory of task is named by a thread id. A thread that exits between listing
        // and reading yields null reads, and a name that is not numeric throws and is skipped.
        File[] tidDirs = taskDir.listFiles(File::isDirectory);
        if (tidDirs == null) {
            return threads;
        }

        for (File tidDir : tidDirs) {
            try {
                Map<String, Object> thread = new LinkedHashMap<>();
                long tid = Long.parseLong(tidDir.getName());
                thread.put("tid", tid);
                thread.put("tid_hex", String.format("0x%x", tid));

                // 线程名
                String comm = readFile(tidDir.getPath() + "/comm");
                thread.put("name", comm != null ? comm.trim() : "unknown");

                // 线程状态
                String stat = readFile(tidDir.getPath() + "/stat");
                if (stat != null) {
                    int end = stat.lastIndexOf(')');
                    if (end > 0) {
                        String[] parts = stat.substring(end + 2).trim().split("\\s+");
                        // More than 12 fields are needed before parts[11] and parts[12] are safe
                        // to read. cpu_time is utime plus stime, in cumulative ticks.
                        if (parts.length > 12) {
                            thread.put("state", parts[0]);
                            thread.put("utime", Long.parseLong(parts[11]));
                            thread.put("stime", Long.parseLong(parts[12]));
                            thread.put("cpu_time", Long.parseLong(parts[11]) + Long.parseLong(parts[12]));
                        }
                    }
                }

                threads.add(thread);
            } catch (Exception ignored) {
            }
        }

        // 按 CPU 时间排序
        threads.sort((a, b) -> {
            Long cpuA = (Long) a.getOrDefault("cpu_time", 0L);
            Long cpuB = (Long) b.getOrDefault("cpu_time", 0L);
            return cpuB.compareTo(cpuA);
        });

        return threads;
    }

    // 存储上一次的线程值用于计算增量
    private Map<String, Long> prevThreadValues = new ConcurrentHashMap<>();

    /**
     * 采集 Top N 线程指标（用于 ES 发送）
     * 包含完整的线程级指标：CPU、调度、上下文切换、IO 等
     *
     * @param pid 进程 ID
     * @param topN 要采集的线程数
     * @return 线程指标列表，按 CPU 时间增量及总 CPU 时间排序
     */
    private List<Map<String, Object>> collectTopThreadMetricsForEs(long pid, int topN) {
        List<Map<String, Object>> threads = new ArrayList<>();
        File taskDir = new File("/proc/" + pid + "/task");

        if (!taskDir.exists() || !taskDir.isDirectory()) {
            return threads;
        }

        File[] tidDirs = taskDir.listFiles(File::isDirectory);
        if (tidDirs == null) {
            return threads;
        }

        // One timestamp is shared by every thread document in the batch, so they group together as
        // a single sample.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = sdf.format(new Date());

        Set<Long> activeTids = new HashSet<>();
        for (File tidDir : tidDirs) {
            try {
                Map<String, Object> thread = new LinkedHashMap<>();
                long tid = Long.parseLong(tidDir.getName());
                // The tid is recorded before any read that could fail. A thread whose reads fail
                // still counts as active, so its cached values survive the cleanup.
                activeTids.add(tid);

                // ===== 基础信息 =====
                thread.put("timestamp", timestamp);
                thread.put("pid", pid);
                thread.put("tid", tid);
                thread.put("tid_hex", String.format("0x%x", tid));
                thread.put("doc_type", "thread");

                // 线程名
                String comm = readFile(tidDir.getPath() + "/comm");
                thread.put("thread_name", comm != null ? comm.trim() : "unknown");

                // ===== stat 文件指标 =====
                String stat = readFile(tidDir.getPath() + "/stat");
                if (stat != null) {
                    int end = stat.lastIndexOf(')');
                    if (end > 0) {
                        String[] parts = stat.substring(end + 2).trim().split("\\s+");
                        // More than 17 fields are required because priority and nice are read from
                        // parts[15] and parts[16].
                        if (parts.length > 17) {
                            // 线程状态 (index 0)
                            thread.put("state", parts[0]);

                            // CPU 时间 (index 11: utime, index 12: stime)
                            long utime = Long.parseLong(parts[11]);
                            long stime = Long.parseLong(parts[12]);
                            long cpuTime = utime + stime;
                            thread.put("utime", utime);
                            thread.put("stime", stime);
                            thread.put("cpu_time", cpuTime);

                            // 计算 CPU 时间增量
                            String utimeKey = pid + "_" + tid + "_utime";
                            String stimeKey = pid + "_" + tid + "_stime";
                            if (prevThreadValues.containsKey(utimeKey)) {
                                long deltaUtime = utime - prevThreadValues.get(utimeKey);
                                long deltaStime = stime - prevThreadValues.get(stimeKey);
                                thread.put("delta_utime", deltaUtime);
                                thread.put("delta_stime", deltaStime);
                                thread.put("delta_cpu_time", deltaUtime + deltaStime);
                            }
                            prevThreadValues.put(utimeKey, utime);
                            prevThreadValues.put(stimeKey, stime);

                            // 优先级 (index 15), nice (index 16)
                            thread.put("priority", Integer.parseInt(parts[15]));
                            thread.put("nice", Integer.parseInt(parts[16]));

                            // 所属 CPU (index 36, processor)
                            if (parts.length > 36) {
                                thread.put("processor", Integer.parseInt(parts[36]));
                            }
                        }
                    }
                }

                // ===== schedstat 文件指标 =====
                String schedstat = readFile(tidDir.getPath() + "/schedstat");
                if (schedstat != null) {
                    String[] schedParts = schedstat.trim().split("\\s+");
                    if (schedParts.length >= 3) {
                        // run_time: 在 CPU 上运行的时间 (ns)
                        // wait_time: 等待调度的时间 (ns)
                        // timeslices: 获得的时间片数量
                        long runTime = Long.parseLong(schedParts[0]);
                        long waitTime = Long.parseLong(schedParts[1]);
                        long timeslices = Long.parseLong(schedParts[2]);
                        thread.put("sched_run_time", runTime);
                        thread.put("sched_wait_time", waitTime);
                        thread.put("sched_timeslices", timeslices);
                        // 等待比例（反映调度竞争程度）
                        if (runTime + waitTime > 0) {
                            double waitRatio = (double) waitTime / (runTime + waitTime) * 100;
                            thread.put("sched_wait_ratio", waitRatio);
                        }
                    }
                }

                // ===== status 文件指标 =====
                String status = readFile(tidDir.getPath() + "/status");
                if (status != null) {
                    for (String line : status.split("\n")) {
                        if (line.startsWith("voluntary_ctxt_switches:")) {
                            long val = parseLong(line);
                            thread.put("voluntary_ctxt_switches", val);
                            String key = pid + "_" + tid + "_vol_ctxt";
                            if (prevThreadValues.containsKey(key)) {
                                thread.put("delta_voluntary_ctxt_switches", val - prevThreadValues.get(key));
                            }
                            prevThreadValues.put(key, val);
                        } else if (line.startsWith("nonvoluntary_ctxt_switches:")) {
                            long val = parseLong(line);
                            thread.put("nonvoluntary_ctxt_switches", val);
                            String key = pid + "_" + tid + "_nonvol_ctxt";
                            if (prevThreadValues.containsKey(key)) {
                                thread.put("delta_nonvoluntary_ctxt_switches", val - prevThreadValues.get(key));
                            }
                            prevThreadValues.put(key, val);
                        }
                    }
                }

                // ===== io 文件指标（线程级） =====
                String io = readFile(tidDir.getPath() + "/io");
                if (io != null) {
                    // Thread-level io counters are stored as raw cumulative values, without
                    // deltas.
                    for (String line : io.split("\n")) {
                        if (line.startsWith("rchar:")) {
                            thread.put("io_rchar", parseLong(line));
                        } else if (line.startsWith("wchar:")) {
                            thread.put("io_wchar", parseLong(line));
                        } else if (line.startsWith("syscr:")) {
                            thread.put("io_syscr", parseLong(line));
                        } else if (line.startsWith("syscw:")) {
                            thread.put("io_syscw", parseLong(line));
                        }
                    }
                }

                threads.add(thread);
            } catch (Exception e) {
                // A failing thread is logged and skipped, and the remaining threads are still
                // collected.
                log.debug("采集线程 {} 指标失败: {}", tidDir.getName(), e.getMessage());
            }
        }

        // 丢弃已结束线程的缓存值
        cleanupStaleThreadCache(pid, activeTids);

        // 按 CPU 增量或总 CPU 时间排序
        threads.sort((a, b) -> {
            Long deltaA = (Long) a.getOrDefault("delta_cpu_time", 0L);
            Long deltaB = (Long) b.getOrDefault("delta_cpu_time", 0L);
            if (!deltaA.equals(deltaB)) {
                return deltaB.compareTo(deltaA);
            }
            // 如果增量相同，按总 CPU 时间排序
            Long cpuA = (Long) a.getOrDefault("cpu_time", 0L);
            Long cpuB = (Long) b.getOrDefault("cpu_time", 0L);
            return cpuB.compareTo(cpuA);
        });

        // 只返回 Top N
        List<Map<String, Object>> topThreads = new ArrayList<>();
        // cpu_rank starts at 1 and is written into the thread map itself. A topN of 0 or less
        // returns an empty list.
        int rank = 1;
        for (Map<String, Object> thread : threads) {
            if (rank > topN) break;
            thread.put("cpu_rank", rank);
            topThreads.add(thread);
            rank++;
        }

        return topThreads;
    }

    /**
     * 清理过期的线程缓存
     */
    private void cleanupStaleThreadCache(long pid, Set<Long> activeTids) {
        // Only keys for this pid are inspected, and entries for other pids are left untouched. The
        // trailing underscore keeps the prefix for pid 12 from matching keys for pid 123.
        String prefix = pid + "_";
        prevThreadValues.entrySet().removeIf(entry -> {
            String key = entry.getKey();
            if (key.startsWith(prefix)) {
                // A key such as "1234_5678_utime" splits into ["1234","5678","utime"], so parts[1]
                // is the tid. The entry is removed when that tid was not seen in this pass.
                String[] parts = key.split("_");
                if (parts.length >= 2) {
                    try {
                        long tid = Long.parseLong(parts[1]);
                        return !activeTids.contains(tid);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            return false;
        });
    }

    private boolean isLinux() {
        // Matching on a substring of the lowercased os.name accepts "Linux" in any case.
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("linux");
    }

    private String readFile(String path) {
        try {
            // The file is decoded with the platform default charset. Any failure, such as a
            // missing file, denied permission or an exited process, returns null, and every caller
            // treats null as "skip this source".
            return new String(Files.readAllBytes(Paths.get(path)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first whitespace-separated token that parses as a long. For example,
     * "Threads:\t27" gives 27, and a line with no number gives 0.
     */
    private long parseLong(String line) {
        try {
            String[] parts = line.split("\\s+");
            for (String part : parts) {
                try {
                    return Long.parseLong(part);
                } catch (NumberFormatException ignored) {
                }
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private String toJson(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        boolean first = true;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!first) sb.append(",");
            first = false;
            // Keys and String values are written inside quotes as they are. Other values are
            // appended through toString, so Long, Integer and Double values appear as JSON
            // numbers; an example output is {"timestamp":"...","pid":1234,...}.
            sb.append("\"").append(entry.getKey()).append("\":");
            Object val = entry.getValue();
            if (val instanceof String) {
                sb.append("\"").append(val).append("\"");
            } else {
                sb.append(val);
            }
        }
        sb.append("}");
        return sb.toString();
    }

    private String formatMetrics(Map<String, Object> metrics) {
        StringBuilder sb = new StringBuilder();
        // metrics.get("pid") holds the Long stored by collectAllMetrics, and the cast unboxes it.
        long pid = (long) metrics.get("pid");
        String statPrefix = "/proc/" + pid + "/stat-";
        String statusPrefix = "/proc/" + pid + "/status-";
        String ioPrefix = "/proc/" + pid + "/io-";
        String fdPrefix = "/proc/" + pid + "/fd-";
        String smapsPrefix = "/proc/" + pid + "/smaps_rollup-";
        String meminfoPrefix = "/proc/meminfo-";
        String loadavgPrefix = "/proc/loadavg-";

        sb.append("\n");
        sb.append("╔══════════════════════════════════════════════════════════════════════╗\n");
        sb.append("║              进程操作系统级别指标采集报告                          ║\n");
        sb.append("╠══════════════════════════════════════════════════════════════════════╣\n");
        sb.append(String.format("║  时间: %-56s  ║\n", metrics.get("timestamp")));
        sb.append(String.format("║  PID: %-57s  ║\n", pid));
        sb.append("╠══════════════════════════════════════════════════════════════════════╣\n");

        // CPU
        sb.append("║  【CPU 指标】 /proc/<pid>/stat, /proc/<pid>/status               ║\n");
        // Absent keys looked up with get() print as "null", while those looked up with
        // getOrDefault print "N/A" or the given default. The %-Ns widths pad each value so the
        // right border lines up for values that fit.
        sb.append(String.format("║    utime: %-53s  ║\n", metrics.get(statPrefix + "utime")));
        sb.append(String.format("║    stime: %-53s  ║\n", metrics.get(statPrefix + "stime")));
        sb.append(String.format("║    voluntary_ctxt_switches: %-35s  ║\n", metrics.get(statusPrefix + "voluntary_ctxt_switches")));
        sb.append(String.format("║    nonvoluntary_ctxt_switches: %-32s  ║\n", metrics.get(statusPrefix + "nonvoluntary_ctxt_switches")));

        sb.append("╠══════════════════════════════════════════════════════════════════════╣\n");

        // 内存
        sb.append("║  【内存指标】 /proc/<pid>/stat, /proc/<pid>/status, smaps_rollup ║\n");
        sb.append(String.format("║    rss (pages): %-47s  ║\n", metrics.get(statPrefix + "rss")));
        sb.append(String.format("║    VmRSS: %-49s  ║\n", metrics.getOrDefault(statusPrefix + "VmRSS", "N/A") + " kB"));
        sb.append(String.format("║    VmHWM: %-49s  ║\n", metrics.getOrDefault(statusPrefix + "VmHWM", "N/A") + " kB"));
        sb.append(String.format("║    VmSwap: %-48s  ║\n", metrics.getOrDefault(statusPrefix + "VmSwap", "0") + " kB"));
        sb.append(String.format("║    Pss: %-51s  ║\n", metrics.getOrDefault(smapsPrefix + "Pss", "N/A") + " kB"));
        sb.append(String.format("║    Private_Dirty: %-41s  ║\n", metrics.getOrDefault(smapsPrefix + "Private_Dirty", "N/A") + " kB"));

        sb.append("╠══════════════════════════════════════════════════════════════════════╣\n");

        // 缺页
        sb.append("║  【缺页统计】 /proc/<pid>/stat                                    ║\n");
        sb.append(String.format("║    minflt: %-52s  ║\n", metrics.get(statPrefix + "minflt")));
        sb.append(String.format("║    majflt: %-52s  ║\n", metrics.get(statPrefix + "majflt")));

        sb.append("╠══════════════════════════════════════════════════════════════════════╣\n");

        // IO
        sb.append("║  【IO 指标】 /proc/<pid>/io                                       ║\n");
        // io values come from parseLong as Long, and the default 0L keeps the cast valid when the
        // io file could not be read.
        sb.append(String.format("║    read_bytes: %-48s  ║\n", formatBytes(((Long) metrics.getOrDefault(ioPrefix + "read_bytes", 0L)))));
        sb.append(String.format("║    write_bytes: %-47s  ║\n", formatBytes(((Long) metrics.getOrDefault(ioPrefix + "write_bytes", 0L)))));
        sb.append(String.format("║    syscr: %-53s  ║\n", metrics.getOrDefault(ioPrefix + "syscr", "N/A")));
        sb.append(String.format("║    syscw: %-53s  ║\n", metrics.getOrDefault(ioPrefix + "syscw", "N/A")));

        sb.append("╠══════════════════════════════════════════════════════════════════════╣\n");

        // 资源
        sb.append("║  【资源统计】 /proc/<pid>/stat, /proc/<pid>/fd, ss               ║\n");
        sb.append(String.format("║    num_threads: %-47s  ║\n", metrics.get(statPrefix + "num_threads")));
        sb.append(String.format("║    fd count: %-50s  ║\n", metrics.get(fdPrefix + "count")));
        sb.append(String.format("║    tcp_established: %-43s  ║\n", metrics.getOrDefault("ss-tcp_established", "N/A")));
        sb.append(String.format("║    tcp_close_wait: %-44s  ║\n", metrics.getOrDefault("ss-tcp_close_wait", "N/A")));

        sb.append("╠══════════════════════════════════════════════════════════════════════╣\n");

        // 系统内存
        sb.append("║  【系统内存指标】 /proc/meminfo                                   ║\n");
        // Values in kB are turned into bytes before formatting. For example, a MemTotal of 2097152
        // kB becomes 2147483648 bytes, shown as "2.00 GB".
        sb.append(String.format("║    MemTotal: %-50s  ║\n", formatBytes(((Long) metrics.getOrDefault(meminfoPrefix + "MemTotal", 0L)) * 1024)));
        sb.append(String.format("║    MemAvailable: %-46s  ║\n", formatBytes(((Long) metrics.getOrDefault(meminfoPrefix + "MemAvailable", 0L)) * 1024)));
        sb.append(String.format("║    Buffers + Cached: %-42s  ║\n", formatBytes((((Long) metrics.getOrDefault(meminfoPrefix + "Buffers", 0L)) + ((Long) metrics.getOrDefault(meminfoPrefix + "Cached", 0L))) * 1024)));
        sb.append(String.format("║    Slab: %-54s  ║\n", formatBytes(((Long) metrics.getOrDefault(meminfoPrefix + "Slab", 0L)) * 1024)));
        sb.append(String.format("║      - SReclaimable: %-42s  ║\n", formatBytes(((Long) metrics.getOrDefault(meminfoPrefix + "SReclaimable", 0L)) * 1024)));
        sb.append(String.format("║      - SUnreclaim: %-44s  ║\n", formatBytes(((Long) metrics.getOrDefault(meminfoPrefix + "SUnreclaim", 0L)) * 1024)));
        sb.append(String.format("║    KernelStack: %-47s  ║\n", formatBytes(((Long) metrics.getOrDefault(meminfoPrefix + "KernelStack", 0L)) * 1024)));
        sb.append(String.format("║    PageTables: %-48s  ║\n", formatBytes(((Long) metrics.getOrDefault(meminfoPrefix + "PageTables", 0L)) * 1024)));
        sb.append(String.format("║    Percpu: %-52s  ║\n", formatBytes(((Long) metrics.getOrDefault(meminfoPrefix + "Percpu", 0L)) * 1024)));
        sb.append(String.format("║    AnonPages: %-49s  ║\n", formatBytes(((Long) metrics.getOrDefault(meminfoPrefix + "AnonPages", 0L)) * 1024)));
        // Swap in use is SwapTotal minus SwapFree. When both are absent this gives 0, shown as "0
        // B".
        sb.append(String.format("║    Swap 使用: %-49s  ║\n", formatBytes((((Long) metrics.getOrDefault(meminfoPrefix + "SwapTotal", 0L)) - ((Long) metrics.getOrDefault(meminfoPrefix + "SwapFree", 0L))) * 1024)));

        // The load averages are stored as Double, and the defaults are Double too, so the %.2f
        // conversions always receive the type they expect.
        sb.append(String.format("║    /proc/loadavg: %-45s  ║\n", String.format("%.2f / %.2f / %.2f",
                metrics.getOrDefault(loadavgPrefix + "load_1m", 0.0),
                metrics.getOrDefault(loadavgPrefix + "load_5m", 0.0),
                metrics.getOrDefault(loadavgPrefix + "load_15m", 0.0))));

        sb.append("╚══════════════════════════════════════════════════════════════════════╝\n");

        return sb.toString();
    }

    private String formatStatusSummary(Map<String, Object> metrics) {
        StringBuilder sb = new StringBuilder();
        long pid = (long) metrics.get("pid");
        String statPrefix = "/proc/" + pid + "/stat-";
        String statusPrefix = "/proc/" + pid + "/status-";
        String fdPrefix = "/proc/" + pid + "/fd-";

        sb.append("\n");
        sb.append("========== 进程状态概要 ==========\n");
        sb.append(String.format("PID: %s\n", pid));
        sb.append(String.format("/proc/%d/status-VmRSS: %s kB\n", pid, metrics.getOrDefault(statusPrefix + "VmRSS", "N/A")));
        sb.append(String.format("/proc/%d/stat-num_threads: %s\n", pid, metrics.get(statPrefix + "num_threads")));
        sb.append(String.format("/proc/%d/fd-count: %s\n", pid, metrics.get(fdPrefix + "count")));
        sb.append(String.format("/proc/%d/status-voluntary_ctxt_switches: %s\n", pid, metrics.get(statusPrefix + "voluntary_ctxt_switches")));
        sb.append(String.format("/proc/%d/status-nonvoluntary_ctxt_switches: %s\n", pid, metrics.get(statusPrefix + "nonvoluntary_ctxt_switches")));
        sb.append(String.format("/proc/%d/status-VmSwap: %s kB\n", pid, metrics.getOrDefault(statusPrefix + "VmSwap", "0")));
        sb.append(String.format("/proc/%d/stat-majflt: %s\n", pid, metrics.get(statPrefix + "majflt")));
        sb.append("==================================\n");

        // 警告
        Long vmswap = (Long) metrics.getOrDefault(statusPrefix + "VmSwap", 0L);
        if (vmswap > 0) {
            sb.append("\n⚠️  警告: 进程正在使用 Swap，可能影响性能！\n");
        }

        Long majflt = (Long) metrics.getOrDefault(statPrefix + "majflt", 0L);
        if (majflt > 1000) {
            sb.append("\n⚠️  警告: 主缺页次数较高，可能存在内存压力！\n");
        }

        Integer tcpCloseWait = (Integer) metrics.getOrDefault("ss-tcp_close_wait", 0);
        if (tcpCloseWait > 0) {
            sb.append("\n⚠️  警告: 存在 CLOSE_WAIT 状态的 TCP 连接，可能有连接泄漏！\n");
        }

        return sb.toString();
    }

    private String formatThreads(List<Map<String, Object>> threads, int topN) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("========== 线程 CPU 使用情况 (Top " + topN + ") ==========\n");
        sb.append(String.format("%-10s %-12s %-10s %-10s %-8s %s\n", "TID", "HEX_TID", "UTIME", "STIME", "STATE", "NAME"));
        sb.append("------------------------------------------------------------\n");

        int count = 0;
        for (Map<String, Object> thread : threads) {
            // The post-increment lets exactly topN rows through. With topN 10, the 11th iteration
            // sees count equal to 10 and breaks.
            if (count++ >= topN) break;

            sb.append(String.format("%-10s %-12s %-10s %-10s %-8s %s\n",
                    thread.get("tid"),
                    thread.get("tid_hex"),
                    thread.getOrDefault("utime", "N/A"),
                    thread.getOrDefault("stime", "N/A"),
                    thread.getOrDefault("state", "?"),
                    thread.getOrDefault("name", "unknown")));
        }

        sb.append("------------------------------------------------------------\n");
        // The total and the state distribution below are computed over all threads, not only the
        // rows that were printed.
        sb.append(String.format("总线程数: %d\n", threads.size()));
        sb.append("\n提示: TID 的十六进制值可用于在 jstack 中搜索对应线程 (nid=0x...)\n");

        // 按状态分组统计
        Map<String, Integer> stateCount = new HashMap<>();
        for (Map<String, Object> thread : threads) {
            // Threads without a parsed state are counted under "?". The order of the HashMap
            // entries, and so of the output lines, is unspecified.
            String state = (String) thread.getOrDefault("state", "?");
            stateCount.merge(state, 1, Integer::sum);
        }
        sb.append("\n线程状态分布:\n");
        for (Map.Entry<String, Integer> entry : stateCount.entrySet()) {
            String desc = getStateDesc(entry.getKey());
            sb.append(String.format("  %s (%s): %d\n", entry.getKey(), desc, entry.getValue()));
        }

        return sb.toString();
    }

    private String getStateDesc(String state) {
        // Maps the single-letter state from stat to a label. Any other letter falls through to
        // "未知".
        switch (state) {
            case "R": return "运行中";
            case "S": return "睡眠";
            case "D": return "磁盘等待";
            case "Z": return "僵尸";
            case "T": return "停止";
            case "t": return "跟踪停止";
            case "X": return "死亡";
            default: return "未知";
        }
    }

    /**
     * Uses binary units with two decimals. For example, 1536 gives "1.50 KB" and 5242880 gives
     * "5.00 MB". A negative input falls into the first branch and prints as bytes.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.2f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * 紧凑格式的字节数字（用于日志输出）
     */
    private String formatBytesCompact(long bytes) {
        // Uses the same thresholds as formatBytes, but with one decimal and no space, which keeps
        // the monitor log line short. For example, 1536 gives "1.5K" and 5242880 gives "5.0M".
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1fK", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1fM", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.1fG", bytes / (1024.0 * 1024 * 1024));
        }
    }
}
