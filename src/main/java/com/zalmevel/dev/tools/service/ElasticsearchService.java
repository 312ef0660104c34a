/*
 * Indexes process monitoring metrics into Elasticsearch, with one index per UTC hour under a
 * configurable prefix. init builds the single client at startup and destroy closes it. If init
 * fails, the client stays null and the send methods return false or 0 instead of throwing.
 * sendMetrics first strips the pid from keys like /proc/<pid>/fd/1, while thread metrics are
 * indexed as given.
 */
package com.zalmevel.dev.tools.service;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.http.HttpHost;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Elasticsearch 客户端服务
 * <p>
 * 用于将监控指标发送到 Elasticsearch
 */
@Service
public class ElasticsearchService {

    private static final Logger log = LoggerFactory.getLogger(ElasticsearchService.class);

    /**
     * Host, port and scheme form the one HttpHost the client uses, and each default applies when
     * its property is absent.
     */
    @Value("${elasticsearch.host:10.12.105.27}")
    private String host;

    @Value("${elasticsearch.port:9200}")
    private int port;

    @Value("${elasticsearch.scheme:http}")
    private String scheme;

    /**
     * An index name is this prefix plus the UTC hour stamp, so a send at 10:xx UTC gives a name
     * ending in -10.
     */
    @Value("${elasticsearch.index.prefix:filebeat-sys-os-}")
    private String indexPrefix;

    private RestHighLevelClient client;

    @PostConstruct
    public void init() {
        try {
            client = new RestHighLevelClient(
                    RestClient.builder(new HttpHost(host, port, scheme))
            );
            log.info("Elasticsearch 客户端初始化成功: {}://{}:{}", scheme, host, port);
            log.info("索引名称格式: {}YYYY.MM.DD-HH (例如: {}2026.02.04-10)，使用 UTC 时间", indexPrefix, indexPrefix);
        } catch (Exception e) {
            log.error("Elasticsearch 客户端初始化失败: {}", e.getMessage(), e);
        }
    }

    @PreDestroy
    public void destroy() {
        if (client != null) {
            try {
                client.close();
                log.info("Elasticsearch 客户端已关闭");
            } catch (IOException e) {
                log.error("关闭 Elasticsearch 客户端失败: {}", e.getMessage());
            }
        }
    }

    /**
     * 发送监控指标到 Elasticsearch
     *
     * @param metrics 监控指标
     * @param pid     进程ID（用于字段名标准化和索引命名）
     * @return 是否成功
     */
    public boolean sendMetrics(Map<String, Object> metrics, long pid) {
        if (client == null) {
            log.warn("Elasticsearch 客户端未初始化，跳过发送");
            return false;
        }

        try {
            // The index is chosen on each call, so sends on either side of an hour boundary land
            // in different indexes.
            String indexName = generateIndexName(pid);

            // 标准化字段名：将 /proc/{pid}/fd/1 转换为 /proc/fd/1
            // 确保同一个 PID 的文件描述符字段名一致
            Map<String, Object> normalizedMetrics = normalizeFieldNames(metrics, pid);

            // 构建 IndexRequest
            IndexRequest request = new IndexRequest(indexName);
            // No document id is set, so Elasticsearch assigns one, and sending the same metrics
            // twice stores two documents.
            request.source(normalizedMetrics);

            // 发送到 ES
            IndexResponse response = client.index(request, RequestOptions.DEFAULT);

            // Any status under 300 counts as success, which covers 201 Created for a new document.
            if (response.status().getStatus() < 300) {
                log.debug("指标已发送到 ES，索引: {}, ID: {}, 字段数: {}", indexName, response.getId(), normalizedMetrics.size());
                return true;
            } else {
                log.warn("发送指标到 ES 失败，状态码: {}", response.status().getStatus());
                return false;
            }

        } catch (Exception e) {
            log.error("发送指标到 Elasticsearch 失败: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * 标准化字段名：移除 PID 层，如 /proc/{pid}/fd/1 -> /proc/fd/1
     *
     * @param metrics 监控指标
     * @param pid     进程ID
     * @return 标准化后的监控指标
     */
    private Map<String, Object> normalizeFieldNames(Map<String, Object> metrics, long pid) {
        Map<String, Object> normalized = new HashMap<>();
        String pidStr = String.valueOf(pid);
        // The trailing slash keeps pid 12 from matching keys under /proc/123/.
        String pidPattern = "/proc/" + pidStr + "/";
        int normalizedCount = 0;

        for (Map.Entry<String, Object> entry : metrics.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // 检查是否是以 /proc/{pid}/ 开头的字段名
            if (key.startsWith(pidPattern)) {
                // 移除 PID 层：/proc/{pid}/fd/1 -> /proc/fd/1
                String normalizedKey = key.replaceFirst(pidPattern, "/proc/");
                // With pid 42, /proc/42/fd/1 becomes /proc/fd/1. replaceFirst reads the pattern as
                // a regex, which acts literally here because it holds only slashes and digits. If
                // the new key collides with an existing one, the entry iterated later wins.
                normalized.put(normalizedKey, value);
                normalizedCount++;
                log.debug("字段名标准化: {} -> {}", key, normalizedKey);
            } else {
                // 非 PID 相关的字段名保持不变
                normalized.put(key, value);
            }
        }

        log.debug("字段名标准化完成，共标准化 {} 个字段（PID: {}）", normalizedCount, pid);
        return normalized;
    }

    /**
     * 生成索引名称
     * <p>
     * 格式: 前缀 + yyyy.MM.dd-HH（每小时一个索引），使用 UTC 时区
     *
     * @param pid 进程ID（当前未使用）
     * @return 索引名称
     */
    private String generateIndexName(long pid) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH");
        // A new formatter is made on each call, so the SimpleDateFormat, which is not thread-safe,
        // is never shared between concurrent senders.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateStr = sdf.format(new Date());
        // 所有PID共享同一个索引
        return indexPrefix + dateStr;
    }

    /**
     * 发送线程级指标到 Elasticsearch
     *
     * @param threadMetrics 线程指标列表
     * @param pid           进程ID
     * @return 成功发送的数量
     */
    public int sendThreadMetrics(List<Map<String, Object>> threadMetrics, long pid) {
        if (client == null) {
            log.warn("Elasticsearch 客户端未初始化，跳过发送线程指标");
            return 0;
        }

        if (threadMetrics == null || threadMetrics.isEmpty()) {
            return 0;
        }

        int successCount = 0;
        // The index name is computed once before the loop, so a whole batch stays in one index
        // even across an hour boundary.
        String indexName = generateIndexName(pid);

        for (Map<String, Object> threadMetric : threadMetrics) {
            try {
                // Each thread map is sent as it is, without normalizeFieldNames, as one request
                // per entry.
                IndexRequest request = new IndexRequest(indexName);
                request.source(threadMetric);

                IndexResponse response = client.index(request, RequestOptions.DEFAULT);
                if (response.status().getStatus() < 300) {
                    successCount++;
                }
            } catch (Exception e) {
                // A failed document is only logged at debug level and the loop goes on, so the
                // return value counts successes: 3 when 3 of 5 are indexed.
                log.debug("发送线程指标失败: {}", e.getMessage());
            }
        }

        log.debug("线程指标已发送到 ES，索引: {}, 成功: {}/{}", indexName, successCount, threadMetrics.size());
        return successCount;
    }

    /**
     * 检查客户端是否可用
     *
     * @return 是否可用
     */
    public boolean isAvailable() {
        // True only means a client object exists, not that the server can be reached.
        return client != null;
    }
}
