/*
 * Plain data record for one Redis key: its name, type, memory usage, encoding and TTL.
 */
package com.zalmevel.dev.tools.dto;

import lombok.Data;

@Data
public class RedisDumpItem {

    private String key;
    private String type;
    private long memoryUsage;
    private String encoding;
    private long ttl;
}
