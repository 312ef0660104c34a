/*
 * Runs Redis commands against a deployment whose master nodes a subclass supplies through
 * masters(). The constructor builds one JedisClientConfig (credentials, database, optional TLS
 * from key and trust stores). That config is used for every per-node Jedis connection, the pools
 * in dump and the raw RedisCli, and the same trust and key managers are handed to Redisson.
 * Single-key commands go through the jedis field, which this class reads but never assigns.
 * Keyspace-wide work opens a short-lived connection per master. Scan-based helpers hand each SCAN
 * page, with its master's connection, to a callback that usually pipelines per-key commands:
 * delete, expire, table export, DUMP/RESTORE copy and zset cleanup. Background daemon threads
 * serve subscribe, monitor and analyze; only the analyze threads are tracked, so stopAnalyze can
 * end them.
 */
package com.zalmevel.dev.tools.service;

import com.zalmevel.dev.tools.RedisMonitor;
import com.zalmevel.dev.tools.RedisMonitorAnalyzer;
import com.zalmevel.dev.tools.RedisMonitorSampler;
import com.zalmevel.dev.tools.config.RedisConfig;
import com.zalmevel.dev.tools.dto.RedisDumpTriggerResult;
import com.zalmevel.dev.tools.dto.RedisMemorySnapshot;
import com.zalmevel.dev.tools.func.RedisScanResultAndJedisFunc;
import com.zalmevel.dev.tools.func.RedisScanResultFunc;
import com.zalmevel.dev.tools.redis.command.cli.RedisCli;
import com.zalmevel.dev.tools.redis.command.cli.RedisConnection;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.config.BaseConfig;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisMonitor;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.UnifiedJedis;
import redis.clients.jedis.params.RestoreParams;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;
import redis.clients.jedis.resps.Tuple;

/**
 * Redis 资源：单机、集群、哨兵三种模式共用的命令。单个 key 的命令走 UnifiedJedis，覆盖整个 keyspace
 * 的命令（keys、scan、dbsize 等）在每个 master 上各执行一次再合并结果。
 */
public abstract class RedisResource {

    private static final Logger log = LoggerFactory.getLogger(RedisResource.class);

    protected final RedisConfig redisConfig;

    /**
     * Client settings for every connection to a data node: user, password, database, TLS.
     */
    protected final JedisClientConfig clientConfig;

    /**
     * Used by the single-key commands, publish, subscribe and zsetClean's existence checks; it
     * stays null unless a subclass sets it.
     */
    protected UnifiedJedis jedis;

    /**
     * Created lazily by getRediscli and replaced there once its connection drops.
     */
    private RedisCli rediscli;

    private final RedisMemoryAnalyze memoryAnalyze = new RedisMemoryAnalyze();

    /**
     * Threads started by analyze, kept until stopAnalyze interrupts and joins them. Both methods
     * are synchronized on this object, so the list is not changed concurrently.
     */
    private final List<Thread> analyzeThreads = new ArrayList<>();

    /**
     * redis.ssl.enable 时由信任库、密钥库构建，Jedis 与 Redisson 共用；未设置时为 null（JDK 默认）
     */
    private TrustManagerFactory trustManagerFactory;

    /**
     * Set only when SSL is on and a key store path is configured; otherwise null, and redissonSsl
     * passes that null on.
     */
    private KeyManagerFactory keyManagerFactory;

    /**
     * sslSocketFactory() runs while the config is built, so trustManagerFactory and
     * keyManagerFactory are filled in here as a side effect, before redissonSsl can read them.
     * Blank username or password are passed as null rather than as empty strings.
     */
    protected RedisResource(RedisConfig redisConfig, int database) {
        this.redisConfig = redisConfig;
        this.clientConfig = DefaultJedisClientConfig.builder()
                .user(StringUtils.hasText(redisConfig.getRedisUsername()) ? redisConfig.getRedisUsername() : null)
                .password(StringUtils.hasText(redisConfig.getRedisPassword()) ? redisConfig.getRedisPassword() : null)
                .database(database)
                .ssl(redisConfig.isRedisSsl())
                .sslSocketFactory(sslSocketFactory())
                .build();
    }

    /**
     * redis.ssl.enable 时的 SSLSocketFactory：redis.ssl.factory 为 SSLContext 协议（默认 TLS），信任库与密钥库
     * 来自 redis.ssl.trustStoreFilePath / keyStoreFilePath，密码取 javax.net.ssl.trustStorePassword /
     * keyStorePassword；未设置的一方使用 JDK 默认值
     */
    private SSLSocketFactory sslSocketFactory() {
        // With SSL off, no factory is built and both manager factories stay null.
        if (!redisConfig.isRedisSsl()) {
            return null;
        }
        try {
            // A null array passed to SSLContext.init makes the JDK fall back to its default trust
            // managers; the key managers below work the same way.
            TrustManager[] trustManagers = null;
            if (StringUtils.hasText(redisConfig.getTrustStoreFilePath())) {
                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(loadStore(redisConfig.getTrustStoreFilePath(), "javax.net.ssl.trustStorePassword"));
                trustManagers = trustManagerFactory.getTrustManagers();
            }
            KeyManager[] keyManagers = null;
            if (StringUtils.hasText(redisConfig.getKeyStoreFilePath())) {
                keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The key store password system property is used both to open the store and to
                // unlock its keys; when the property is unset, both get null.
                keyManagerFactory.init(loadStore(redisConfig.getKeyStoreFilePath(), "javax.net.ssl.keyStorePassword"),
                        password("javax.net.ssl.keyStorePassword"));
                keyManagers = keyManagerFactory.getKeyManagers();
            }
            String protocol = StringUtils.hasText(redisConfig.getRedisSslFactory()) ? redisConfig.getRedisSslFactory() : "TLS";
            SSLContext context = SSLContext.getInstance(protocol);
            context.init(keyManagers, trustManagers, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException | IOException e) {
            // Any store or algorithm error is rethrown unchecked, which makes the constructor
            // fail.
            throw new IllegalStateException("SSL 配置错误: " + e.getMessage(), e);
        }
    }

    private static char[] password(String property) {
        String password = System.getProperty(property);
        return password == null ? null : password.toCharArray();
    }

    /**
     * KeyStore.getInstance(File, char[]) detects the store type from the file contents, so no type
     * needs configuring.
     */
    private static KeyStore loadStore(String path, String passwordProperty) throws GeneralSecurityException, IOException {
        return KeyStore.getInstance(new File(path), password(passwordProperty));
    }

    /**
     * "host:port,host:port" 形式的节点列表
     */
    protected static Set<HostAndPort> nodes(String hostAndPorts) {
        // Blank entries, such as one after a trailing comma, are skipped and the rest trimmed. The
        // LinkedHashSet keeps input order and drops repeats: "h1:6379, h1:6379,,h2:6380" gives
        // [h1:6379, h2:6380].
        Set<HostAndPort> nodes = new LinkedHashSet<>();
        for (String node : hostAndPorts.split(",")) {
            if (StringUtils.hasText(node)) {
                nodes.add(HostAndPort.from(node.trim()));
            }
        }
        return nodes;
    }

    /**
     * 当前模式下的所有 master 节点
     */
    protected abstract List<HostAndPort> masters();

    /**
     * Opens a new connection on every call; the caller owns it and must close it.
     */
    protected Jedis connect(HostAndPort node) {
        return new Jedis(node, clientConfig);
    }

    /**
     * Runs the call on every master, each on a connection of its own.
     */
    protected <T> List<T> onMasters(Function<Jedis, T> call) {
        // Masters are visited one after another in masters() order, and each connection is closed
        // after its call. If a call throws, the loop stops and the exception propagates.
        List<T> results = new ArrayList<>();
        for (HostAndPort node : masters()) {
            try (Jedis master = connect(node)) {
                results.add(call.apply(master));
            }
        }
        return results;
    }

    /**
     * One master's reply as it is; several masters' replies each under its node's name.
     */
    private String joined(Function<Jedis, String> call) {
        // With exactly one master the raw reply is returned without a header. Otherwise each block
        // is "# host:port", newline, reply, newline. An empty master list yields "".
        List<HostAndPort> nodes = masters();
        StringBuilder sb = new StringBuilder();
        for (HostAndPort node : nodes) {
            try (Jedis master = connect(node)) {
                String reply = call.apply(master);
                if (nodes.size() == 1) {
                    return reply;
                }
                sb.append("# ").append(node).append("\n").append(reply).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Always uses the first master and sends only the password. RedisConnection copies the static
     * default factory when it is created, so the factory is set first; a null factory (SSL off)
     * resets it to plain sockets. A new connection starts on database 0, hence the SELECT for any
     * other database.
     */
    public synchronized RedisCli getRediscli() {
        if (rediscli == null || !rediscli.isConnected()) {
            HostAndPort node = masters().get(0);
            RedisConnection.setDefaultSocketFactory(clientConfig.getSslSocketFactory());
            rediscli = new RedisCli(node.getHost(), node.getPort(), redisConfig.getRedisPassword());
            if (clientConfig.getDatabase() != 0) {
                rediscli.sendCommand("select " + clientConfig.getDatabase());
            }
        }
        return rediscli;
    }

    // ---------- scan ----------

    /**
     * 扫描所有 master 上匹配的 key，每一页交给 func 处理；返回 func 返回的数字之和
     */
    public long scan(String pattern, RedisScanResultAndJedisFunc func) {
        // COUNT 1000 is only a hint for page size. Each master is scanned from cursor "0" until
        // the server returns "0" again.
        ScanParams params = new ScanParams().match(pattern).count(1000);
        return onMasters(master -> {
            long total = 0;
            String cursor = ScanParams.SCAN_POINTER_START;
            do {
                ScanResult<String> page = master.scan(cursor, params);
                cursor = page.getCursor();
                Object result = func.computeScanResult(page.getResult(), master);
                // Callback results that are not numbers add nothing. Since SCAN may return a key
                // more than once, totals count keys returned, not distinct keys.
                if (result instanceof Number) {
                    total += ((Number) result).longValue();
                }
            } while (!ScanParams.SCAN_POINTER_START.equals(cursor));
            return total;
        }).stream().mapToLong(Long::longValue).sum();
    }

    public long scan(String pattern, RedisScanResultFunc func) {
        return scan(pattern, (keys, master) -> func.computeScanResult(keys));
    }

    public void scan(String pattern) {
        scan(pattern, false);
    }

    /**
     * With delete set, matched keys are removed and only the count is printed; otherwise every
     * matched key is printed, followed by the total.
     */
    public void scan(String pattern, boolean delete) {
        if (delete) {
            System.out.println("Deleted keys: " + deleteKeys(pattern));
            return;
        }
        long count = scan(pattern, keys -> {
            keys.forEach(System.out::println);
            return keys.size();
        });
        System.out.println("Total keys: " + count);
    }

    /**
     * 删除匹配的 key，返回删除数量
     */
    protected long deleteKeys(String pattern) {
        // Each page's DELs go through one pipeline on the master that returned the page. The count
        // is the number of keys scanned, not the sum of DEL replies.
        return scan(pattern, (keys, master) -> {
            Pipeline pipeline = master.pipelined();
            keys.forEach(pipeline::del);
            pipeline.sync();
            return keys.size();
        });
    }

    public String reTouch(String pattern, long seconds) {
        // Sets the TTL of every matched key to the given seconds, one pipelined EXPIRE per key;
        // the count is the number of keys matched.
        long touched = scan(pattern, (keys, master) -> {
            Pipeline pipeline = master.pipelined();
            keys.forEach(key -> pipeline.expire(key, seconds));
            pipeline.sync();
            return keys.size();
        });
        return "reTouch keys: " + touched;
    }

    // ---------- keyspace ----------

    public Set<String> keys(String pattern) {
        Set<String> keys = new LinkedHashSet<>();
        // KEYS runs on every master and the results merge into one ordered set with repeats
        // dropped; the boolean list from onMasters is ignored.
        onMasters(master -> keys.addAll(master.keys(pattern)));
        return keys;
    }

    public long dbsize() {
        return onMasters(Jedis::dbSize).stream().mapToLong(Long::longValue).sum();
    }

    public String randomkey() {
        // One RANDOMKEY per master. Nulls from empty masters are dropped before the shuffle picks
        // one. The result is null only when every master is empty.
        List<String> keys = onMasters(Jedis::randomKey);
        keys.removeIf(key -> key == null);
        Collections.shuffle(keys);
        return keys.isEmpty() ? null : keys.get(0);
    }

    public String ping() {
        return joined(Jedis::ping);
    }

    public String flushdb() {
        return joined(Jedis::flushDB);
    }

    public String flushall() {
        return joined(Jedis::flushAll);
    }

    public String info(String section) {
        return joined(master -> master.info(section));
    }

    public String configGet(String parameter) {
        // String.valueOf renders the CONFIG GET reply through its toString.
        return joined(master -> String.valueOf(master.configGet(parameter)));
    }

    public String configSet(String parameter, String value) {
        return joined(master -> master.configSet(parameter, value));
    }

    // ---------- pub/sub ----------

    public long publish(String channel, String message) {
        return jedis.publish(channel, message);
    }

    /**
     * 在后台线程订阅，收到的消息打印到控制台，不阻塞 shell
     */
    public String subscribe(String channel) {
        // jedis.subscribe blocks its thread until unsubscribed, so it runs here instead of on the
        // caller. Each call starts another daemon thread, and no reference is kept, so these
        // threads cannot be stopped from this class.
        Thread subscriber = new Thread(() -> jedis.subscribe(new JedisPubSub() {
            @Override
            public void onMessage(String fromChannel, String message) {
                System.out.println("[" + fromChannel + "] " + message);
            }
        }, channel), "subscribe-" + channel);
        subscriber.setDaemon(true);
        subscriber.start();
        return "Subscribed to " + channel;
    }

    // ---------- strings and keys ----------

    public Object get(String key) {
        return jedis.get(key);
    }

    public String set(String key, String value) {
        return jedis.set(key, value);
    }

    public long del(String key) {
        return jedis.del(key);
    }

    public long ttl(String key) {
        return jedis.ttl(key);
    }

    public long expire(String key, long seconds) {
        return jedis.expire(key, seconds);
    }

    public Object type(String key) {
        return jedis.type(key);
    }

    public boolean exists(String key) {
        return jedis.exists(key);
    }

    public boolean persist(String key) {
        // True only when PERSIST reports 1, that is when a timeout was removed.
        return jedis.persist(key) == 1;
    }

    public String rename(String oldkey, String newkey) {
        return jedis.rename(oldkey, newkey);
    }

    public boolean renamenx(String oldkey, String newkey) {
        return jedis.renamenx(oldkey, newkey) == 1;
    }

    public String getset(String key, String value) {
        return jedis.getSet(key, value);
    }

    public List<String> mget(String... keys) {
        return jedis.mget(keys);
    }

    public String mset(String... keysvalues) {
        return jedis.mset(keysvalues);
    }

    public long incr(String key) {
        return jedis.incr(key);
    }

    public long decr(String key) {
        return jedis.decr(key);
    }

    public long incrby(String key, long increment) {
        return jedis.incrBy(key, increment);
    }

    public long decrby(String key, long decrement) {
        return jedis.decrBy(key, decrement);
    }

    public long append(String key, String value) {
        return jedis.append(key, value);
    }

    public long strlen(String key) {
        return jedis.strlen(key);
    }

    /**
     * 不存在的 key 返回 0
     */
    public long memoryUsage(String key) {
        Long memory = jedis.memoryUsage(key);
        return memory == null ? 0L : memory;
    }

    // ---------- hashes ----------

    public String hget(String key, String field) {
        return jedis.hget(key, field);
    }

    public long hset(String key, String field, String value) {
        return jedis.hset(key, field, value);
    }

    public long hdel(String key, String field) {
        return jedis.hdel(key, field);
    }

    public long hlen(String key) {
        return jedis.hlen(key);
    }

    public Map<String, String> hgetall(String key) {
        return jedis.hgetAll(key);
    }

    public Set<String> hkeys(String key) {
        return jedis.hkeys(key);
    }

    public List<String> hvals(String key) {
        return jedis.hvals(key);
    }

    public boolean hexists(String key, String field) {
        return jedis.hexists(key, field);
    }

    public long hincrby(String key, String field, long increment) {
        return jedis.hincrBy(key, field, increment);
    }

    public boolean hsetnx(String key, String field, String value) {
        return jedis.hsetnx(key, field, value) == 1;
    }

    // ---------- lists ----------

    public long lpush(String key, String... values) {
        return jedis.lpush(key, values);
    }

    public long rpush(String key, String... values) {
        return jedis.rpush(key, values);
    }

    public String lpop(String key) {
        return jedis.lpop(key);
    }

    public String rpop(String key) {
        return jedis.rpop(key);
    }

    public long llen(String key) {
        return jedis.llen(key);
    }

    public List<String> lrange(String key, long start, long stop) {
        return jedis.lrange(key, start, stop);
    }

    public String lindex(String key, long index) {
        return jedis.lindex(key, index);
    }

    public String lset(String key, long index, String value) {
        return jedis.lset(key, index, value);
    }

    public long lrem(String key, long count, String value) {
        return jedis.lrem(key, count, value);
    }

    // ---------- sets ----------

    public long sadd(String key, String... members) {
        return jedis.sadd(key, members);
    }

    public long srem(String key, String... members) {
        return jedis.srem(key, members);
    }

    public Set<String> smembers(String key) {
        return jedis.smembers(key);
    }

    public long scard(String key) {
        return jedis.scard(key);
    }

    public boolean sismember(String key, String member) {
        return jedis.sismember(key, member);
    }

    public String spop(String key) {
        return jedis.spop(key);
    }

    // ---------- sorted sets ----------

    public long zadd(String key, double score, String member) {
        return jedis.zadd(key, score, member);
    }

    public double zincrby(String key, double increment, String member) {
        return jedis.zincrby(key, increment, member);
    }

    public Long zrank(String key, String member) {
        return jedis.zrank(key, member);
    }

    public Long zrevrank(String key, String member) {
        return jedis.zrevrank(key, member);
    }

    public Set<String> zrange(String key, long start, long stop) {
        // Copying into a LinkedHashSet keeps the rank order while matching the Set return type.
        return new LinkedHashSet<>(jedis.zrange(key, start, stop));
    }

    public Set<String> zrevrange(String key, long start, long stop) {
        return new LinkedHashSet<>(jedis.zrevrange(key, start, stop));
    }

    public long zcount(String key, double min, double max) {
        return jedis.zcount(key, min, max);
    }

    public long zcard(String key) {
        return jedis.zcard(key);
    }

    public Double zscore(String key, String element) {
        return jedis.zscore(key, element);
    }

    public long zrem(String key, String element) {
        return jedis.zrem(key, element);
    }

    // ---------- memory, monitor, export and sync ----------

    /**
     * 导出当前模式下所有 master 的 key 到一个 dump 文件
     */
    public Object dump() {
        // One pool per master. The pools are closed in finally even when the dump fails.
        List<JedisPool> pools = new ArrayList<>();
        for (HostAndPort node : masters()) {
            pools.add(new JedisPool(node, clientConfig));
        }
        try {
            return memoryAnalyze.dump(pools.toArray(new JedisPool[0]));
        } finally {
            pools.forEach(JedisPool::close);
        }
    }

    /**
     * 只读 dump 文件，不需要连接
     */
    public Object memory(String pattern) {
        return memoryAnalyze.memory(null, pattern);
    }

    /**
     * 删除 redis.clean.releaseKeys 配置的 key（每项为一个 pattern）
     */
    public void releaseMemory() {
        // Blank entries are ignored and the rest trimmed. Each pattern is then deleted by SCAN
        // plus DEL across all masters, with a printed count per pattern.
        List<String> patterns = new ArrayList<>();
        if (redisConfig.getReleaseKeys() != null) {
            redisConfig.getReleaseKeys().stream().filter(StringUtils::hasText).map(String::trim).forEach(patterns::add);
        }
        if (patterns.isEmpty()) {
            System.out.println("redis.clean.releaseKeys 未配置，没有需要释放的 key");
            return;
        }
        for (String pattern : patterns) {
            System.out.println("Release [" + pattern + "] deleted keys: " + deleteKeys(pattern));
        }
    }

    /**
     * INFO 回复中的 field:value 行
     */
    protected static Map<String, String> infoFields(String info) {
        // Splits on LF or CRLF and skips "#" section headers and lines without a colon after the
        // first character. The value is everything after the first colon, so "used_memory:1024"
        // gives used_memory=1024. A later repeated field overwrites an earlier one.
        Map<String, String> fields = new LinkedHashMap<>();
        for (String line : info.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && !line.startsWith("#")) {
                fields.put(line.substring(0, colon), line.substring(colon + 1).trim());
            }
        }
        return fields;
    }

    /**
     * 检查每个 master 的内存，超过阈值时执行 SAVE 或 BGSAVE
     */
    public List<RedisDumpTriggerResult> watchMemoryAndTriggerNativeDump(double percentThreshold, long absoluteThresholdBytes,
                                                                        boolean allowNoMaxmemory, long cooldownSeconds, String dumpCommand) {
        // Each master gets its own result, and a failure on one node is recorded in its result
        // instead of ending the loop.
        List<RedisDumpTriggerResult> results = new ArrayList<>();
        for (HostAndPort node : masters()) {
            RedisDumpTriggerResult result = new RedisDumpTriggerResult();
            try (Jedis master = connect(node)) {
                // The memory, replication and persistence sections are merged into one field map.
                Map<String, String> info = infoFields(master.info("memory") + master.info("replication") + master.info("persistence"));
                RedisMemorySnapshot snapshot = new RedisMemorySnapshot();
                // A missing field makes parseLong throw, and the catch below records that as a
                // check failure.
                long used = Long.parseLong(info.get("used_memory"));
                long max = Long.parseLong(info.get("maxmemory"));
                snapshot.setNodeId(node.toString());
                snapshot.setMode(redisConfig.getRedisMode());
                snapshot.setRole(info.get("role"));
                snapshot.setUsedMemoryBytes(used);
                snapshot.setMaxMemoryBytes(max);
                snapshot.setMaxMemoryConfigured(max > 0);
                // E.g. used 850 and max 1000 give 85.0. maxmemory 0 means no limit, and the
                // percentage is then 0.
                snapshot.setMemoryUsagePercent(max > 0 ? used * 100.0 / max : 0);
                snapshot.setBackgroundSaveInProgress("1".equals(info.get("rdb_bgsave_in_progress")));
                snapshot.setLastSaveEpochSeconds(Long.parseLong(info.get("rdb_last_save_time")));
                result.setSnapshot(snapshot);
                weigh(master, result, percentThreshold, absoluteThresholdBytes, allowNoMaxmemory, cooldownSeconds, dumpCommand);
            } catch (Exception e) {
                log.error("内存检查失败 {}: {}", node, e.getMessage());
                result.setDumpMessage("检查失败 " + node + ": " + e.getMessage());
            }
            results.add(result);
        }
        return results;
    }

    private void weigh(Jedis master, RedisDumpTriggerResult result, double percentThreshold, long absoluteThresholdBytes,
                       boolean allowNoMaxmemory, long cooldownSeconds, String dumpCommand) {
        RedisMemorySnapshot snapshot = result.getSnapshot();
        // Without maxmemory the percent check cannot apply. With allowNoMaxmemory, only the
        // absolute threshold decides.
        if (!snapshot.isMaxMemoryConfigured() && !allowNoMaxmemory) {
            result.setTriggerReason("maxmemory 未配置");
            result.setDumpMessage("maxmemory 未配置，不做判断（可加 --allow-no-maxmemory 按绝对阈值判断）");
            return;
        }
        boolean percent = snapshot.isMaxMemoryConfigured() && snapshot.getMemoryUsagePercent() >= percentThreshold;
        // An absolute threshold of 0 or less switches that check off.
        boolean absolute = absoluteThresholdBytes > 0 && snapshot.getUsedMemoryBytes() >= absoluteThresholdBytes;
        result.setExceededPercentThreshold(percent);
        result.setExceededAbsoluteThreshold(absolute);
        result.setThresholdExceeded(percent || absolute);
        List<String> reasons = new ArrayList<>();
        if (percent) {
            reasons.add(String.format("内存使用率 %.2f%% >= %s%%", snapshot.getMemoryUsagePercent(), percentThreshold));
        }
        if (absolute) {
            reasons.add("已用内存 " + snapshot.getUsedMemoryBytes() + " B >= " + absoluteThresholdBytes + " B");
        }
        result.setTriggerReason(reasons.isEmpty() ? "未超过阈值" : String.join("，", reasons));
        if (!result.isThresholdExceeded()) {
            result.setDumpMessage("未超过阈值，不触发 dump");
            return;
        }
        // No new dump is started while a background save is running.
        if (snapshot.isBackgroundSaveInProgress()) {
            result.setSkippedBecauseSaving(true);
            result.setDumpMessage("后台保存执行中，跳过本次 dump");
            return;
        }
        // Both TIME and rdb_last_save_time come from the server's clock. E.g. TIME 1000, last save
        // 940 and cooldown 300 give 60 < 300, so the dump is skipped.
        long sinceLastSave = Long.parseLong(master.time().get(0)) - snapshot.getLastSaveEpochSeconds();
        if (sinceLastSave < cooldownSeconds) {
            result.setSkippedByCooldown(true);
            result.setDumpMessage("距上次保存 " + sinceLastSave + " 秒，未过冷却时间 " + cooldownSeconds + " 秒，跳过本次 dump");
            return;
        }
        String reply;
        // Matched case-insensitively. SAVE blocks the server until done, while BGSAVE returns at
        // once and saves in a forked process. Any other value leaves the dump untriggered with an
        // explanatory message.
        if ("save".equalsIgnoreCase(dumpCommand)) {
            reply = master.save();
        } else if ("bgsave".equalsIgnoreCase(dumpCommand)) {
            reply = master.bgsave();
        } else {
            result.setDumpMessage("不支持的 dump 命令: " + dumpCommand + "，仅支持 save 或 bgsave");
            return;
        }
        result.setDumpTriggered(true);
        result.setDumpCommandUsed(dumpCommand.toLowerCase());
        result.setDumpMessage(reply);
    }

    /**
     * 在每个 master 上各用一个连接执行 MONITOR，输出打印到控制台
     */
    public void monitor() {
        // Each master gets its own connection and daemon thread, since MONITOR occupies a
        // connection. Unlike analyze, these threads are not tracked.
        for (HostAndPort node : masters()) {
            RedisMonitor monitor = new RedisMonitor(connect(node), new JedisMonitor() {
                @Override
                public void onCommand(String command) {
                    System.out.println(command);
                }
            });
            monitor.setDaemon(true);
            monitor.start();
        }
    }

    /**
     * 能查询任意 key 的客户端，供 RedisMonitorAnalyzer 计算 key 的大小
     */
    protected UnifiedJedis newKeyClient() {
        // A pooled client on the first master only; a subclass can override it to reach keys on
        // other nodes.
        return new JedisPooled(masters().get(0), clientConfig);
    }

    /**
     * 每个 master 一个 RedisMonitorSampler 采样线程，加一个 RedisMonitorAnalyzer 分析线程
     */
    public synchronized void analyze() {
        // Every master is test-connected before any thread is created, so an unreachable node
        // fails the call with nothing started. Samplers receive a supplier and open their own
        // connections. Each call adds a new set of threads to analyzeThreads.
        List<Thread> started = new ArrayList<>();
        for (HostAndPort node : masters()) {
            // 每次采样各用一条新连接；这里先连一次，连不上时 analyze 直接报错
            connect(node).close();
            started.add(new RedisMonitorSampler(() -> connect(node), node.toString()));
        }
        started.add(new RedisMonitorAnalyzer(newKeyClient()));
        for (Thread thread : started) {
            thread.setDaemon(true);
            thread.start();
        }
        analyzeThreads.addAll(started);
    }

    /**
     * 中断 analyze 启动的线程并等待其结束（每次 MONITOR 采样最多 3 秒，结束时关闭自己的连接）
     */
    public synchronized void stopAnalyze() {
        // All threads are interrupted first and then joined for up to 10 seconds each, so their
        // shutdowns overlap. If the caller is interrupted while waiting, the flag is restored,
        // waiting stops, and the list is still cleared.
        analyzeThreads.forEach(Thread::interrupt);
        try {
            for (Thread thread : analyzeThreads) {
                thread.join(10000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        analyzeThreads.clear();
    }

    /**
     * 每个 key 一行：type、memory usage、encoding、ttl（与 dump 文件相同的四个值）
     */
    public void scanToMysql(String host, int port, String user, String password, String database, String table) {
        // The first column holds the key. The other four match, in order, the four commands
        // pipelined per key below.
        String[] columns = {"redis_key VARCHAR(1024)", "type VARCHAR(32)", "memory_usage BIGINT", "encoding VARCHAR(32)", "ttl BIGINT"};
        scanToTable(host, port, user, password, database, table, columns, (pipeline, key) -> {
            pipeline.type(key);
            // SAMPLES 0 makes MEMORY USAGE count every nested value instead of sampling.
            pipeline.memoryUsage(key, 0);
            pipeline.objectEncoding(key);
            pipeline.ttl(key);
        });
    }

    /**
     * 每个 key 一行：ttl 与 OBJECT IDLETIME
     */
    public void scanExpireIdleTime(String host, int port, String user, String password, String database, String table) {
        // The callback must push exactly one reply per non-key column, here two per key, or
        // scanToTable misaligns rows.
        scanToTable(host, port, user, password, database, table, RedisTools.EXPIRE_IDLE_TIME_COLUMNS, (pipeline, key) -> {
            pipeline.ttl(key);
            pipeline.objectIdletime(key);
        });
    }

    /**
     * 扫描所有 key，每页用 pipeline 查询各列的值，作为一批写入表中
     */
    private void scanToTable(String host, int port, String user, String password, String database, String table,
                             String[] columns, BiConsumer<Pipeline, String> queries) {
        // The table is created before scanning, and the JDBC connection is closed once all pages
        // are written.
        try (Connection connection = RedisTools.connect(host, port, user, password, database)) {
            RedisTools.createTable(connection, table, columns);
            long count = scan("*", (keys, master) -> {
                Pipeline pipeline = master.pipelined();
                keys.forEach(key -> queries.accept(pipeline, key));
                List<Object> replies = pipeline.syncAndReturnAll();
                // Replies arrive flat, so key i's value for column j+1 sits at i*perKey+j; e.g.
                // with 4 queries, key 2's second value is reply 9.
                int perKey = columns.length - 1;
                List<Object[]> rows = new ArrayList<>();
                for (int i = 0; i < keys.size(); i++) {
                    Object[] row = new Object[columns.length];
                    row[0] = keys.get(i);
                    for (int j = 0; j < perKey; j++) {
                        row[j + 1] = replies.get(i * perKey + j);
                    }
                    rows.add(row);
                }
                try {
                    RedisTools.insert(connection, table, columns, rows);
                } catch (SQLException e) {
                    // The lambda cannot throw a checked SQLException; wrapping it stops the scan
                    // at the failing page.
                    throw new RuntimeException(e.getMessage(), e);
                }
                return keys.size();
            });
            log.info("Exported {} keys to table {}", count, table);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 用 DUMP/RESTORE 把匹配的 key 复制到目标 Redis，保留剩余过期时间，目标已有的 key 被替换
     */
    public void sync(String host, int port, String password, int database, String pattern) {
        // The target is a plain Jedis connection on the given host: no TLS, no username, only AUTH
        // with the password, then SELECT.
        try (Jedis target = new Jedis(host, port)) {
            if (StringUtils.hasText(password)) {
                target.auth(password);
            }
            target.select(database);
            long copied = scan(pattern, (keys, master) -> {
                Pipeline source = master.pipelined();
                keys.forEach(key -> {
                    // Two commands per key, so key i's DUMP reply is at 2i and its PTTL at 2i+1.
                    source.dump(key);
                    source.pttl(key);
                });
                List<Object> replies = source.syncAndReturnAll();
                Pipeline restore = target.pipelined();
                int restored = 0;
                for (int i = 0; i < keys.size(); i++) {
                    byte[] value = (byte[]) replies.get(2 * i);
                    long pttl = (Long) replies.get(2 * i + 1);
                    // A null dump or PTTL -2 means the key vanished after SCAN, so it is skipped.
                    // PTTL -1 (no expiry) becomes 0, which RESTORE treats as no TTL, while e.g.
                    // 5000 keeps 5000 ms left. REPLACE overwrites existing target keys.
                    if (value != null && pttl != -2) {
                        restore.restore(keys.get(i), Math.max(pttl, 0), value, RestoreParams.restoreParams().replace());
                        restored++;
                    }
                }
                restore.sync();
                // Only restored keys are counted, so keys that vanished are left out.
                return restored;
            });
            System.out.println("sync " + pattern + " -> " + host + ":" + port + "/" + database + ", copied keys: " + copied);
        }
    }

    /**
     * 清理 KEYZSET: 开头的有序集合中已不存在对应 key 的成员
     */
    public void zsetClean() {
        // Counters live in an array because the lambda cannot change local longs: index 0 counts
        // sets checked, index 1 counts members removed.
        long[] counts = new long[2];
        scan("KEYZSET:*", (keys, master) -> {
            for (String key : keys) {
                // Keys matching the pattern that are not sorted sets are skipped; the scan's own
                // return value is unused.
                if (!"zset".equals(master.type(key))) {
                    continue;
                }
                counts[0]++;
                String cursor = ScanParams.SCAN_POINTER_START;
                do {
                    ScanResult<Tuple> page = master.zscan(key, cursor, new ScanParams().count(1000));
                    cursor = page.getCursor();
                    List<String> dangling = new ArrayList<>();
                    for (Tuple member : page.getResult()) {
                        // Existence is checked through jedis, not this master's connection,
                        // because the member's key need not live on the same node.
                        if (!jedis.exists(member.getElement())) {
                            dangling.add(member.getElement());
                        }
                    }
                    if (!dangling.isEmpty()) {
                        // ZREM returns how many members it actually removed, which is what gets
                        // added.
                        counts[1] += master.zrem(key, dangling.toArray(new String[0]));
                    }
                } while (!ScanParams.SCAN_POINTER_START.equals(cursor));
            }
            return keys.size();
        });
        System.out.println("zsetClean: checked sets: " + counts[0] + ", removed members: " + counts[1]);
    }

    /**
     * 当前模式的 Redisson 配置
     */
    protected abstract Config redissonConfig();

    /**
     * Redisson 节点地址：redis.ssl.enable 时为 rediss://
     */
    protected String redissonAddress(Object node) {
        return (redisConfig.isRedisSsl() ? "rediss://" : "redis://") + node;
    }

    /**
     * Redisson 使用与 Jedis 相同的信任库与密钥库
     */
    protected <T extends BaseConfig<T>> T redissonSsl(T servers) {
        // Both factories are null unless configured with SSL, so Redisson then uses its own
        // defaults.
        servers.setSslTrustManagerFactory(trustManagerFactory).setSslKeyManagerFactory(keyManagerFactory);
        return servers;
    }

    /**
     * 用 Redisson 在测试 key 上加锁再释放
     */
    public void testRedisson() {
        // Each call builds and shuts down its own client, and shutdown runs in finally even if
        // locking fails. lock() waits until the fixed test lock is free.
        RedissonClient redisson = Redisson.create(redissonConfig());
        try {
            RLock lock = redisson.getLock("weaver-tools:test-lock");
            lock.lock();
            System.out.println("Redisson 已获得锁: " + lock.getName());
            lock.unlock();
            System.out.println("Redisson 已释放锁: " + lock.getName());
        } finally {
            redisson.shutdown();
        }
    }
}
