/*
 * Exposes shell commands that operate on the shared RedisInit holder and RedisConfig bean. "redis"
 * initializes from the configured properties. "redis-connect" overwrites the standalone settings
 * with command-line options and reconnects. "redis-reload" drops the current resource and
 * initializes again. "redis-status" builds a text report from the configuration and the
 * initialized flag. Every command returns a String for the shell to print rather than touching
 * Redis itself, and the help command returns a fixed boxed banner that the prompt provider also
 * prints once at startup.
 */
package com.zalmevel.dev.tools.command;

import com.zalmevel.dev.tools.config.RedisConfig;
import com.zalmevel.dev.tools.config.RedisInit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.standard.ShellComponent;
import org.springframework.shell.standard.ShellMethod;
import org.springframework.shell.standard.ShellOption;

@ShellComponent
public class SystemCommands {

    private static final Logger log = LoggerFactory.getLogger(SystemCommands.class);

    @Autowired
    private RedisInit redisInit;

    @Autowired
    private RedisConfig redisConfig;

    /**
     * The three key spellings let the command match in lower, capitalized or upper case; if a
     * connection already exists it only reports the current mode.
     */
    @ShellMethod(key = {"redis", "Redis", "REDIS"}, value = "初始化 Redis 连接，使用配置文件中的配置")
    public String redis() {
        return redisInit.initRedis();
    }

    @ShellMethod(key = {"redis-connect", "Redis-Connect", "REDIS-CONNECT"}, prefix = "-", value = "连接 Redis: redis-connect -h 127.0.0.1 -p 6379 -a password -d 0")
    public String redisConnect(
            @ShellOption(value = "-h", defaultValue = "127.0.0.1") String host,
            @ShellOption(value = "-p", defaultValue = "6379") int port,
            @ShellOption(value = "-a", defaultValue = "") String password,
            @ShellOption(value = "-d", defaultValue = "0") int database) {
        // The overload writes these values into the shared RedisConfig bean, so later "redis" and
        // "redis-status" calls see this host and port instead of the file values.
        return redisInit.initRedis(host, port, password, database);
    }

    @ShellMethod(key = {"redis-status", "Redis-Status", "REDIS-STATUS"}, value = "查看 Redis 连接状态")
    public String redisStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("========== Redis 连接状态 ==========\n");
        // The report shows configured values, not facts read from the live connection, so after
        // redis-connect it shows the overridden settings.
        sb.append("是否已初始化: ").append(redisInit.isInitialized() ? "是" : "否").append("\n");
        sb.append("配置模式: ").append(redisConfig.getRedisMode()).append("\n");

        // The mode match is exact and case-sensitive; any other mode string produces only the mode
        // and SSL lines.
        if ("standalone".equals(redisConfig.getRedisMode())) {
            sb.append("地址: ").append(redisConfig.getStandaloneNode()).append(":").append(redisConfig.getStandalonePort()).append("\n");
            sb.append("数据库: ").append(redisConfig.getRedisDatabase()).append("\n");
        } else if ("cluster".equals(redisConfig.getRedisMode())) {
            sb.append("集群节点: ").append(redisConfig.getClusterNodes()).append("\n");
        } else if ("sentinel".equals(redisConfig.getRedisMode())) {
            sb.append("Sentinel节点: ").append(redisConfig.getSentinelNodes()).append("\n");
            sb.append("Master名称: ").append(redisConfig.getSentinelMaster()).append("\n");
        }

        sb.append("SSL: ").append(redisConfig.isRedisSsl() ? "启用" : "禁用").append("\n");
        sb.append("====================================\n");

        // The hint appears only while no connection has been built, including after an unsupported
        // mode or a failed attempt.
        if (!redisInit.isInitialized()) {
            sb.append("\n提示: 使用 'redis' 命令初始化 Redis 连接\n");
        }

        return sb.toString();
    }

    @ShellMethod(key = {"redis-reload", "Redis-Reload", "REDIS-RELOAD"}, value = "重新加载 Redis 连接")
    public String redisReload() {
        // reloadRedis clears the flag and the resource first, so this always rebuilds from the
        // current configuration.
        return redisInit.reloadRedis();
    }

    @ShellMethod(key = {"HELP", "help"}, value = "显示 Weaver Tools 帮助信息")
    public String weaverHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("╔══════════════════════════════════════════════════════════════════╗\n");
        sb.append("║                    Weaver Tools 命令帮助                          ║\n");
        sb.append("╠══════════════════════════════════════════════════════════════════╣\n");
        sb.append("║                                                                  ║\n");
        sb.append("║  【系统命令】                                                     ║\n");
        sb.append("║    redis              - 初始化 Redis 连接（使用配置文件）          ║\n");
        sb.append("║    redis-connect      - 自定义参数连接 Redis                      ║\n");
        sb.append("║    redis-status       - 查看 Redis 连接状态                       ║\n");
        sb.append("║    redis-reload       - 重新加载 Redis 连接                       ║\n");
        sb.append("║                                                                  ║\n");
        sb.append("║  【进程监控命令】                                                 ║\n");
        sb.append("║    proc-monitor       - 采集进程操作系统级别指标                   ║\n");
        sb.append("║    proc-status        - 查看进程状态概要                          ║\n");
        sb.append("║    proc-threads       - 查看进程线程 CPU 使用情况                  ║\n");
        sb.append("║                                                                  ║\n");
        sb.append("║  【Redis 命令】(需要先执行 redis 命令初始化)                       ║\n");
        sb.append("║    get/set/del        - 基本 KV 操作                              ║\n");
        sb.append("║    scan               - 扫描 key                                 ║\n");
        sb.append("║    info               - 查看 Redis 信息                           ║\n");
        sb.append("║    monitor            - 监控 Redis 命令                           ║\n");
        sb.append("║    ... 更多命令请使用 'help' 查看                                  ║\n");
        sb.append("║                                                                  ║\n");
        sb.append("╚══════════════════════════════════════════════════════════════════╝\n");
        return sb.toString();
    }
}
