/*
 * A Lombok data holder for one Redis memory check, with generated accessors: the snapshot that was
 * read, flags for the thresholds and for a dump run or skipped, and the dump details.
 */
package com.zalmevel.dev.tools.dto;

import lombok.Data;

@Data
public class RedisDumpTriggerResult {

    private RedisMemorySnapshot snapshot;
    private boolean exceededPercentThreshold;
    private boolean exceededAbsoluteThreshold;
    /**
     * Set apart from the two threshold flags above; nothing in this class keeps them consistent.
     */
    private boolean thresholdExceeded;
    private boolean dumpTriggered;
    private boolean skippedByCooldown;
    private boolean skippedBecauseSaving;

    private String triggerReason;
    private String dumpCommandUsed;
    private String dumpMessage;
}
