/*
 * Callback that turns one batch of scanned key strings into a result object.
 */
package com.zalmevel.dev.tools.func;

import java.util.List;

@FunctionalInterface
public interface RedisScanResultFunc {
    Object computeScanResult(List<String> strings);
}
