/*
 * A Lombok data holder for one Redis node's memory usage and save state.
 */
package com.zalmevel.dev.tools.dto;

import lombok.Data;

@Data
public class RedisMemorySnapshot {

    private String nodeId;
    private String mode;
    private String role;

    private long usedMemoryBytes;
    private long maxMemoryBytes;
    /**
     * Stored as given; this class does not derive it from the two byte fields.
     */
    private double memoryUsagePercent;
    private boolean maxMemoryConfigured;

    private boolean backgroundSaveInProgress;
    private long lastSaveEpochSeconds;
}
