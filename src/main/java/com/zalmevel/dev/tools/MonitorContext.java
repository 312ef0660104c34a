/*
 * Lombok-generated accessors, equals and toString over a per-key hit count map and a size.
 */
package com.zalmevel.dev.tools;

import java.util.Map;

import lombok.Data;

@Data
public class MonitorContext {

    private Map<String, Double> hotKeyCounter;
    private long size;
}
