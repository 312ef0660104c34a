package com.zalmevel.dev.tools.command;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Samples the test JVM itself; the documents go to the Elasticsearch stand-in under stubs/, started
 * here on port 19200.
 */
@SpringBootTest(properties = {"spring.shell.interactive.enabled=false", "elasticsearch.port=19200"})
class ProcMonitorCommandsTest {

    static final long PID = ProcessHandle.current().pid();

    static Process stub;

    static File received;

    @Autowired
    ProcMonitorCommands proc;

    @BeforeAll
    static void startStub() throws Exception {
        received = Files.createTempFile("es-stub", ".log").toFile();
        stub = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "stubs/elasticsearch/ElasticsearchStub.java", "19200")
                .redirectErrorStream(true).redirectOutput(received).start();
        for (int i = 0; i < 100 && !FileUtil.readUtf8String(received).contains("listening"); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @Test
    void procMonitorPrintsAndIndexes() {
        assertThat(proc.procMonitor(PID, false)).contains("PID: " + PID);
        assertThat(proc.procMonitor(PID, true)).startsWith("{").contains("\"pid\":" + PID);
        assertThat(proc.procMonitor(0, false)).startsWith("请提供有效的进程 PID");
        assertThat(proc.procMonitor(Integer.MAX_VALUE, false)).isEqualTo("进程 " + Integer.MAX_VALUE + " 不存在");

        SimpleDateFormat hour = new SimpleDateFormat("yyyy.MM.dd-HH");
        hour.setTimeZone(TimeZone.getTimeZone("UTC"));
        String index = "filebeat-sys-os-" + hour.format(new Date());
        List<String> documents = FileUtil.readUtf8Lines(received);
        assertThat(documents).anyMatch(line -> line.startsWith(index + " ") && line.contains("\"/proc/status-VmRSS\""));
        assertThat(documents).anyMatch(line -> line.startsWith(index + " ") && line.contains("\"doc_type\":\"thread\""));
        assertThat(documents).noneMatch(line -> line.contains("/proc/" + PID + "/"));
    }

    @Test
    void startWritesSamplesUntilStop(@TempDir Path dir) throws InterruptedException {
        File output = dir.resolve("samples.jsonl").toFile();
        assertThat(proc.procMonitorStart(PID, 1, output.getPath())).contains("开始监控进程 " + PID);
        assertThat(proc.procMonitorStart(PID, 1, output.getPath())).startsWith("监控已在运行中");
        Thread.sleep(2500);
        assertThat(proc.procMonitorStop()).isEqualTo("监控已停止");
        assertThat(proc.procMonitorStop()).isEqualTo("当前没有运行中的监控任务");
        List<String> lines = FileUtil.readUtf8Lines(output);
        assertThat(lines.size()).isGreaterThanOrEqualTo(2);
        assertThat(lines.get(0)).doesNotContain("delta_");
        assertThat(lines.get(1)).contains("delta_");
        Thread.sleep(1500);
        assertThat(FileUtil.readUtf8Lines(output)).hasSize(lines.size());
    }

    @Test
    void exitOfTheProcessClosesTheOutput(@TempDir Path dir) throws Exception {
        Process child = new ProcessBuilder("sleep", "1").start();
        File output = dir.resolve("exit.jsonl").toFile();
        assertThat(proc.procMonitorStart(child.pid(), 1, output.getPath())).contains("开始监控进程 " + child.pid());
        child.waitFor();
        Thread.sleep(1500);
        // the writer is closed, so no descriptor of this process points at the file any more
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertThat(fd.getCanonicalPath()).isNotEqualTo(output.getCanonicalPath());
        }
    }

    @Test
    void statusAndThreads() {
        assertThat(proc.procStatus(PID)).contains(String.valueOf(PID));
        String threads = proc.procThreads(PID, 3);
        assertThat(threads).contains("(Top 3)", "总线程数: ");
        assertThat(proc.procThreads(0, 3)).isEqualTo("请提供有效的进程 PID");
    }
}
