/*
 * Counts how often each Redis command appears in a log written by the MONITOR command and renders
 * the counts as a report. analyzeLogFile reads the file line by line. For each line,
 * extractCommand pulls the first quoted token from lines shaped like timestamp [db client] "CMD"
 * ... and upper-cases it, and analyzeLogFile tallies it in a HashMap; lines that don't fit are
 * ignored. formatAnalysisResult then turns that map into a fixed-width table sorted by count, with
 * each command's share of the total.
 */
package com.zalmevel.dev.tools.service;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Redis Monitor日志分析器
 * 
 * 用于分析Redis monitor命令生成的日志文件，统计命令使用次数
 */
@Service
public class RedisMonitorLogAnalyzer {
    
    private static final Logger log = LoggerFactory.getLogger(RedisMonitorLogAnalyzer.class);
    
    /**
     * 正则表达式：匹配Redis monitor日志行
     * 格式：时间戳 [库号 客户端地址] "命令" "参数"...
     */
    private static final Pattern MONITOR_LINE_PATTERN = Pattern.compile(
        "^\\d+\\.\\d+\\s+\\[\\d+\\s+[^\\]]+\\]\\s+\"([^\"]+)\".*$"
    );
    
    /**
     * 正则表达式：匹配lua脚本执行的日志行
     * 格式：时间戳 [库号 lua] "命令" "参数"...
     */
    private static final Pattern LUA_LINE_PATTERN = Pattern.compile(
        "^\\d+\\.\\d+\\s+\\[\\d+\\s+lua\\]\\s+\"([^\"]+)\".*$"
    );
    
    /**
     * 分析Redis monitor日志文件
     * 
     * @param filePath 日志文件路径
     * @return 命令统计结果，key为命令名称，value为使用次数
     */
    public Map<String, Integer> analyzeLogFile(String filePath) {
        Map<String, Integer> commandStats = new HashMap<>();
        
        log.info("开始分析Redis monitor日志文件: {}", filePath);
        
        // An IOException while opening or reading ends the analysis with a RuntimeException, and
        // the counts gathered so far are discarded.
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            int lineCount = 0;
            int validCommandCount = 0;
            
            while ((line = reader.readLine()) != null) {
                lineCount++;
                
                // 提取命令
                String command = extractCommand(line);
                if (command != null) {
                    // Because extractCommand upper-cases the name, get and GET share one entry.
                    commandStats.put(command, commandStats.getOrDefault(command, 0) + 1);
                    validCommandCount++;
                }
                
                // 每处理10000行输出一次进度
                if (lineCount % 10000 == 0) {
                    // lineCount includes blank and unmatched lines, so progress is reported every
                    // 10000 raw lines.
                    log.info("已处理 {} 行日志，发现 {} 个有效命令", lineCount, validCommandCount);
                }
            }
            
            log.info("日志分析完成，共处理 {} 行，提取到 {} 个Redis命令，{} 种不同命令", 
                    lineCount, validCommandCount, commandStats.size());
            
        } catch (IOException e) {
            log.error("读取日志文件失败: {}", e.getMessage(), e);
            throw new RuntimeException("读取日志文件失败: " + e.getMessage(), e);
        }
        
        return commandStats;
    }
    
    /**
     * 从日志行中提取Redis命令
     * 
     * @param line 日志行
     * @return 命令名称，如果解析失败返回null
     */
    private String extractCommand(String line) {
        if (line == null || line.trim().isEmpty()) {
            return null;
        }
        
        // 跳过 OK 响应行
        if (line.trim().equals("OK")) {
            // A bare OK reply line is dropped before any regex work.
            return null;
        }
        
        Matcher matcher = MONITOR_LINE_PATTERN.matcher(line);
        // matches requires the whole line to fit the pattern, so a truncated entry returns null.
        if (matcher.matches()) {
            // 提取命令部分，转换为大写
            return matcher.group(1).toUpperCase();
        }
        
        // 尝试匹配lua格式
        matcher = LUA_LINE_PATTERN.matcher(line);
        if (matcher.matches()) {
            return matcher.group(1).toUpperCase();
        }
        
        return null;
    }
    
    /**
     * 格式化统计结果为字符串
     * 
     * @param commandStats 命令统计结果
     * @return 格式化的结果字符串
     */
    public String formatAnalysisResult(Map<String, Integer> commandStats) {
        // A null or empty map gives a fixed message instead of an empty table.
        if (commandStats == null || commandStats.isEmpty()) {
            return "未找到任何Redis命令";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append(repeatString("=", 80)).append("\n");
        sb.append("Redis Monitor日志分析报告\n");
        sb.append(repeatString("=", 80)).append("\n");
        
        // 计算总数
        int totalCommands = commandStats.values().stream()
                .mapToInt(Integer::intValue)
                .sum();
        
        // 计算不同命令数
        int uniqueCommands = commandStats.size();
        
        sb.append("统计概览:\n");
        sb.append(repeatString("-", 40)).append("\n");
        sb.append("总命令数: ").append(totalCommands).append("\n");
        sb.append("不同命令种类: ").append(uniqueCommands).append("\n");
        sb.append("\n");
        
        // 按使用次数降序排列
        sb.append("命令使用统计 (按使用次数降序):\n");
        sb.append(repeatString("-", 60)).append("\n");
        sb.append(String.format("%-20s %-10s %-8s\n", "命令名称", "使用次数", "占比"));
        sb.append(repeatString("-", 60)).append("\n");
        
        // The sort is by count, descending. Ties keep the HashMap iteration order, which is
        // unspecified.
        commandStats.entrySet().stream()
                .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                .forEach(entry -> {
                    String command = entry.getKey();
                    int count = entry.getValue();
                    // For maps from analyzeLogFile every count is at least 1, so the total is
                    // nonzero; 25 of 200 prints 12.50%.
                    double percentage = count * 100.0 / totalCommands;
                    sb.append(String.format("%-20s %-10d %.2f%%\n", command, count, percentage));
                });
        
        sb.append("\n");
        sb.append(repeatString("=", 80)).append("\n");
        
        return sb.toString();
    }
    
    /**
     * Returns count copies of str, and count 0 gives an empty string.
     */
    private String repeatString(String str, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(str);
        }
        return sb.toString();
    }
}
