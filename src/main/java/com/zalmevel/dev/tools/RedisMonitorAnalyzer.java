/*
 * Runs as a thread that takes capture file names from HotKeyCountQueue one at a time. For each
 * file it counts hits per key from the MONITOR lines, sizes each key with MEMORY USAGE to estimate
 * bandwidth as size times hits, and appends hot-key, bandwidth and summary sections to a sibling
 * "-analyze.log" file. It then moves the capture into bak/. The counters are reset per file in
 * beforeAnalyze, and hotkeyReport must run first because the other two reports read the counts it
 * fills.
 */
package com.zalmevel.dev.tools;

import cn.hutool.core.io.FileUtil;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.UnifiedJedis;

/**
 * @Description 分析文件
 **/
public class RedisMonitorAnalyzer extends Thread {

    private static final Logger log = LoggerFactory.getLogger(RedisMonitorAnalyzer.class);

    public static final Pattern pattern = Pattern.compile(Constants.P_REDIS_MONITOR);

    /**
     * Static, so every analyzer instance shares it; holds up to 1,000,000 key sizes, each dropped
     * 300 s after its last read.
     */
    public static Cache<String, Long> redisKeyMemoryCache = Caffeine.newBuilder().maximumSize(1000_000)
            .expireAfterAccess(300, TimeUnit.SECONDS)
            .build();

    private UnifiedJedis jedis;

    /**
     * Hits per key for the current file; the values are whole counts held as Double.
     */
    private Map<String, Double> hotKeyCounter;

    /**
     * Estimated bytes read per key (size times hits), only for keys whose size is not 0.
     */
    private Map<String, Long> bigKeyCounter;

    private String currentFileName;

    private String currentAnalyzeName;

    /**
     * Counts every line of the file, including lines the pattern does not match.
     */
    private int totalCommands;

    public RedisMonitorAnalyzer(UnifiedJedis jedis) {
        init(jedis);
    }

    @Override
    public void run() {
        try{
            while (!this.isInterrupted()) {
                doAnalyze();
            }
        }finally {
            jedis.close();
        }
    }

    /**
     * Any exception is printed and the loop goes on to the next queued file.
     */
    private void doAnalyze(){
        try{
            beforeAnalyze();
            // After an interrupt in beforeAnalyze the fields still point at the previous file, so
            // returning here keeps it from being analyzed twice.
            if (this.isInterrupted()) {
                return;
            }
            calculate();
            afterAnalyze();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void calculate() {
        hotkeyReport();
        bandwidthReport();
        summaryReport();
    }

    private void summaryReport() {
        // valueSort orders descending, so the first entry is the largest; an empty map prints as
        // null.
        Map.Entry<String, Double> hottest = hotKeyCounter.isEmpty() ? null : valueSort(hotKeyCounter).entrySet().iterator().next();
        Map.Entry<String, Long> widest = bigKeyCounter.isEmpty() ? null : valueSort(bigKeyCounter).entrySet().iterator().next();
        long bandwidth = bigKeyCounter.values().stream().mapToLong(Long::longValue).sum();
        FileUtil.appendUtf8String(String.format("\n\n\n ============================REDIS Summary==========================\n\n" +
                        "TOTAL COMMANDS = %s\n" +
                        "DISTINCT KEYS = %s\n" +
                        "HOTTEST KEY = %s\n" +
                        "TOTAL BANDWIDTH = %s\n" +
                        "TOP BANDWIDTH KEY = %s\n",
                totalCommands, hotKeyCounter.size(), hottest, bandwidth, widest),
                this.currentAnalyzeName);
    }

    private void hotkeyReport() {
        // Reads the whole capture into memory.
        List<String> commands = FileUtil.readUtf8Lines(this.currentFileName);
        this.totalCommands = commands.size();
        for (String command : commands){
            Matcher matcher = pattern.matcher(command);
            // Lines the pattern does not match are skipped but still counted in totalCommands.
            if(matcher.find()){
                String commandType = matcher.group(3);
                String redisKey = matcher.group(5);
                // Group 3 is the command and group 5 the first quoted argument without its quotes,
                // with escapes such as \" kept as written. For a line ending in "get" "user:1"
                // this is get and user:1. Group 5 is null when the command has no argument.
                if(!"scan".equalsIgnoreCase(commandType) && !"auth".equalsIgnoreCase(commandType) && !"ping".equalsIgnoreCase(commandType) && null != redisKey) {
                    hotKeyCounter.put(redisKey, hotKeyCounter.getOrDefault(redisKey, 0d) + 1);
                }
            }
        }
        Map<String, Double> hotKey = valueSort(hotKeyCounter);
        // QPS treats the capture as 3 seconds and rounds up: 1000 lines give 334.
        FileUtil.appendUtf8String(String.format("---------------------------------\n" +
                        "|\t\t\t\t\t\t\t\t|\n" +
                        "|\tWeaver REDIS ANALYZE \t\t|\n" +
                        "|\t\t\t\t\t\t\t\t|\n" +
                        "|-------------------------------|\n\n\n ============================REDIS HotKey Analyze Report==========================\n\n"+
                        "REDIS QPS = %s , TOTAL COMMANDS = %s\n" +
                        "%s \n" +
                        "size=%s",
                BigDecimal.valueOf(commands.size()).divide(BigDecimal.valueOf(3),RoundingMode.CEILING),commands.size(),
                hotKey,hotKey.size()),
                this.currentAnalyzeName);
    }


    private void bandwidthReport() {
        // With no keys the section is skipped, and the summary then shows bandwidth 0 and a null
        // top key.
        if(null == hotKeyCounter || hotKeyCounter.size() == 0){
            return;
        }
        long memorySum = 0L;
        Set<Map.Entry<String, Double>> entries = hotKeyCounter.entrySet();
        for (Map.Entry<String, Double> entry : entries){
            String key = entry.getKey();
            Double accessCount = entry.getValue();
            long memory = getMemory(key);
            if(memory != 0){
                // For example, 2048 bytes times 15 hits gives 30720.
                long bandwidth = new BigDecimal(memory).multiply(new BigDecimal(accessCount)).longValue();
                bigKeyCounter.put(key,bandwidth);
                memorySum += bandwidth;
            }
        }

        Map<String, Long> bigkey = valueSort(bigKeyCounter);
        FileUtil.appendUtf8String(String.format("\n\n\n ============================REDIS Bandwidth Analyze Report==========================\n\n"+
                        "REDIS BANDWIDTH = %s \n" +
                        "%s \n", memorySum, bigkey
                ),
                this.currentAnalyzeName);
    }

    private void beforeAnalyze() {
        try {
            // Blocks until the sampler queues a file; an interrupt while waiting lands in the
            // catch below.
            this.currentFileName = HotKeyCountQueue.getFromQueue();
            // Replaces the last four characters (".log" in the sampler's names), so host-123.log
            // becomes host-123-analyze.log.
            this.currentAnalyzeName = currentFileName.substring(0,currentFileName.length()-4).concat("-analyze.log");
            this.hotKeyCounter = new TreeMap<>();
            this.bigKeyCounter = new TreeMap<>();
        } catch (InterruptedException e) {
            // Keeps the interrupt, so that doAnalyze and the loop end here.
            this.interrupt();
        }
    }

    private long getMemory(String key) {
        Long memory = redisKeyMemoryCache.getIfPresent(key);
        if(null == memory){
            // SAMPLES 0 makes the server size every nested value; the result is null when the key
            // no longer exists.
            memory = jedis.memoryUsage(key, 0);
            if(null != memory){
                //组织map类型的key，内部的key的value类型统计
                // Only a key of the matching type is averaged; another type is sized whole.
                if(key.startsWith("COMINFOCACHE-v4.0") && !key.contains("::") && "hash".equals(jedis.type(key))){
                    long hlen = jedis.hlen(key);
                    // Averages the size over the hash fields; hlen is 0 if the key was deleted
                    // meanwhile.
                    if(hlen != 0){
                        // Ceiling division: 10000 bytes over 3 fields gives 3334 per field.
                        memory = new BigDecimal(memory).divide(new BigDecimal(hlen),RoundingMode.CEILING).longValue();
                    }
                }else if (key.startsWith("KEYZSET:") && "zset".equals(jedis.type(key))){
                    long zlen = jedis.zcard(key);
                    if(zlen != 0){
                        memory = new BigDecimal(memory).divide(new BigDecimal(zlen),RoundingMode.CEILING).longValue();
                    }
                }
                // Missing keys are not cached, so they are queried again every time they appear.
                redisKeyMemoryCache.put(key,memory);
            }
        }
        return null == memory ? 0L:memory;
    }

    private void afterAnalyze() {
        moveFile2bak();
    }

    /**
     * Moves the analyzed capture into bak/ beside it.
     */
    private void moveFile2bak() {
        File capture = new File(this.currentFileName);
        File bak = FileUtil.mkdir(new File(capture.getParentFile(), "bak"));
        // true overwrites a file of the same name already in bak/.
        FileUtil.move(capture, new File(bak, capture.getName()), true);
    }

    private void init(UnifiedJedis jedis) {
        this.jedis = jedis;
    }

    /**
     * Ties return 1 so that keys with equal values are all kept. Because of this, get and
     * containsKey on the result find nothing, so it serves only for iteration and printing.
     */
    private <K, V extends Comparable<V>> Map<K, V> valueSort(final Map<K, V> map) {
        Comparator<K> valueComparator = new Comparator<K>() {
            public int compare(K k1, K k2) {

                // Comparing k2 to k1 sorts descending: {a=1.0, b=3.0} becomes {b=3.0, a=1.0}.
                int comp = map.get(k2).compareTo(map.get(k1));
                if (comp == 0) {
                    return 1;
                } else {
                    return comp;
                }
            }
        };
        Map<K, V> sorted = new TreeMap<K, V>(valueComparator);
        sorted.putAll(map);
        return sorted;
    }

}
