/*
 * Dumps per-key memory statistics from Redis into local .dump files under Constants.filePath and
 * later sums them by pattern. dump runs only when no .dump file exists. It SCANs each pool in
 * batches, pipelines TYPE, MEMORY USAGE, OBJECT ENCODING and TTL for every key, and appends one
 * key||type||memory||encoding||ttl line per key. memory reads every .dump file back, drops lines
 * that don't parse, and totals memory for lines containing the pattern. The files on disk are the
 * only state the two calls share.
 */
package com.zalmevel.dev.tools.service;

import cn.hutool.core.io.FileUtil;

import com.zalmevel.dev.tools.Constants;
import com.zalmevel.dev.tools.dto.RedisDumpItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

@Component
public class RedisMemoryAnalyze {

    private static final Logger log = LoggerFactory.getLogger(RedisMemoryAnalyze.class);

    /**
     * Field separator for dump lines. convert2DumpItem splits on the same two characters, so a key
     * that itself contains || gives a line that is later skipped.
     */
    public static final String dumpSeparator = "||";

    /**
     * Refuses to dump again while any .dump file exists in Constants.filePath; the old file has to
     * be deleted first. Every pool's keys go into the same dump; a failed dump leaves no file.
     */
    public String dump(JedisPool... jedisPools) {
        String result = null;
        String[] scanFiles = findDumpFile();
        if (null != scanFiles && scanFiles.length != 0) {
            result = "Dump file has been found in " + Constants.filePath + ": " + Arrays.toString(scanFiles) + "; \n"
                    + "You can analyze it by using memory command /or dump again after deleting the current file: " + Arrays.toString(scanFiles);
        } else {
            try {
                for (JedisPool jedisPool : jedisPools) {
                    // Pools are dumped one after another, and an exception from any pool stops the
                    // loop before later pools are scanned.
                    doDump(jedisPool);
                }
                result = "Dump success! you can analyze memory by using memory command";
            } catch (Exception e) {
                // 删除写了一半的 dump 文件，以免它挡住下一次 dump
                for (String dumpFile : findDumpFile()) {
                    // The check above found no .dump file before this call, so every file deleted
                    // here was written by this call, including those from pools that finished.
                    FileUtil.del(new File(Constants.filePath, dumpFile));
                }
                result = "Dump failed: " + e.getMessage();
            }
        }
        return result;
    }

    public String memory(JedisPool jedisPool, String pattern) {
        if (pattern == null || "".equals(pattern)) {
            pattern = "*";
        }
        long memorySum = 0L;
        String[] scanFiles = findDumpFile();
        if (null != scanFiles && scanFiles.length != 0) {
            for (String keyFile : scanFiles) {
                keyFile = Constants.filePath.concat(File.separator).concat(keyFile);
                try (BufferedReader reader = new BufferedReader(new FileReader(keyFile));) {
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        RedisDumpItem item = convert2DumpItem(line);
                        if (item == null) {
                            continue;
                        }
                        try {
                            // compute the pattern
                            if ("*".equals(pattern)) {
                                memorySum += item.getMemoryUsage();
                            } else {
                                // This is a plain substring test on the raw line, not a Redis
                                // glob: user: counts any line containing that text, while user:*
                                // matches only a literal asterisk.
                                if (line.contains(pattern)) {
                                    memorySum += item.getMemoryUsage();
                                }
                            }
                        } catch (Exception e) {
                            log.error(e.getMessage());
                            continue;
                        }

                    }
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            }
            // Integer division truncates to whole kilobytes: 1500 bytes reports 1kb, and any sum
            // under 1024 reports 0kb.
            return "Pattern [".concat(pattern + "] memory sum: ").concat(String.valueOf(memorySum / 1024)).concat("kb");
        } else {
            return "Dump file not found, please dump the redis by using dump command";
        }
    }


    private void doDump(JedisPool jedisPool) {
        doDump(jedisPool, "*");
    }

    private void doDump(JedisPool jedisPool, String pattern) {
        // The key count only feeds progress logging, and it is 0 if dbSize fails.
        long keyCount = getKeysCount(jedisPool);
        String cursor = ScanParams.SCAN_POINTER_START;
        ScanParams scanParams = new ScanParams();
        scanParams.match(pattern);
        // COUNT is only a hint to the server, so a batch may hold more or fewer keys, or none,
        // while the cursor is still nonzero.
        scanParams.count(1000); // batch is 1000
        Jedis jedis = jedisPool.getResource();
        Pipeline pipeline = jedis.pipelined();
        long count = 0;
        long t1 = System.currentTimeMillis();
        List<String> results = new ArrayList<>();
        try {
            do {
                ScanResult<String> scanResult = jedis.scan(cursor, scanParams);
                // The scan ends only when the server returns cursor 0. SCAN can report a key more
                // than once, which then gives duplicate dump lines.
                cursor = scanResult.getCursor();
                List<String> keys = scanResult.getResult();
                for (int i = 0; i < keys.size(); i++) {
                    String key = keys.get(i);
                    pipeline.type(key);
                    // With samples 0, MEMORY USAGE walks every nested value, which is exact but
                    // slower on large collections.
                    pipeline.memoryUsage(key, 0);
                    pipeline.objectEncoding(key);
                    pipeline.ttl(key);
                }
                // Replies come back in send order, four per key, so key i owns entries 4i to 4i+3:
                // type, memory, encoding, ttl.
                List<Object> res = pipeline.syncAndReturnAll();
                int j = 0;
                StringBuilder content = new StringBuilder();
                for (int i = 0; i < keys.size(); i++) {
                    String key = keys.get(i);
                    content.append(key);
                    for (int k = 0; k < 4; k++) {
                        // A null reply, such as the memory of a key deleted mid-scan, is appended
                        // as the text null, and convert2DumpItem later drops that line.
                        content.append(dumpSeparator).append(res.get(j++));
                    }
                    results.add(content.toString());
                    content.delete(0, content.length());// clear
                    // Progress is logged every 10000 keys against the dbSize total, for example
                    // 20000/53000.
                    if (++count % 10000 == 0) {
                        log.info("Dumping at: {}/{}", count, keyCount);
                    }
                }
                // Each batch is written as soon as it is read, so memory use stays bounded by one
                // batch. createDumpFile builds a timestamped name on every call.
                FileUtil.appendLines(results, createDumpFile(), StandardCharsets.UTF_8);
                results.clear();
            } while (!"0".equals(cursor));
        } catch (Exception e) {
            log.error(e.getMessage());
            // The exception is rethrown so that dump can delete the partly written files.
            throw e;
        } finally {
            if (null != jedis) {
                jedisPool.returnResource(jedis);
            }
        }
        log.info("Dump Success, cost: {}, ms,cursor: {},total scan {}", System.currentTimeMillis() - t1, cursor, count);
    }

    private long getKeysCount(JedisPool jedisPool) {
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            long count = jedis.dbSize();
            log.info("We have {} keys to dump, please waiting...", jedis.dbSize());
            return count;
        } catch (Exception e) {
            log.error(e.getMessage());
        } finally {
            jedisPool.returnResource(jedis);
        }
        return 0L;
    }


    private String[] findDumpFile() {
        File file = new File(Constants.filePath);
        if (!file.exists()) {
            file.mkdir();
        }
        // Only regular files ending in .dump count, and callers get bare names that they join with
        // Constants.filePath.
        return file.list((dir, name) -> {
            File _file = new File(dir, name);
            return _file.isFile() && _file.getName().endsWith(".dump");
        });
    }

    private String createDumpFile() {
        // The name carries the current time to the second, so appends made within the same second
        // go to one file.
        return Constants.filePath.concat(File.separator).concat("redis-memory")
                .concat(new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()))
                .concat(".dump");
    }

    private RedisDumpItem convert2DumpItem(String dumpLine) {
        if (!StringUtils.hasText(dumpLine)) {
            return null;
        }
        try {
            // The separator is escaped because split takes a regex.
            String[] items = dumpLine.split("\\|\\|");
            if (items.length != 5) {
                return null;
            }
            // TTL is checked first, so a deleted key is dropped before its null memory field would
            // be parsed.
            long ttl = Long.parseLong(items[4]);
            if (ttl == -2) { // the key no longer exists
                return null;
            }
            RedisDumpItem item = new RedisDumpItem();
            item.setKey(items[0]);
            item.setType(items[1]);
            item.setMemoryUsage(Long.parseLong(items[2]));
            item.setEncoding(items[3]);
            item.setTtl(Long.parseLong(items[4]));
            return item;
        } catch (Exception e) {
            log.error(e.getMessage());
            return null;
        }
    }

}
