/*
 * Shared constants: the pattern that parses one MONITOR output line, the capture directory under
 * the working directory, a 1 MiB size threshold and a file-name timestamp format.
 */
package com.zalmevel.dev.tools;

import java.io.File;
import java.time.format.DateTimeFormatter;

public interface Constants {

    String P_REDIS_MONITOR = "^([\\d\\.]+)\\s\\[(\\d+)\\s\\d+\\.\\d+\\.\\d+\\.\\d+:\\d+]\\s\"(\\w+)\"(\\s\"((?:[^\"\\\\]|\\\\.)+)\")?(\\s(.+))?$";

    String filePath = System.getProperty("user.dir").concat(File.separator).concat("file");

    long REDIS_BIGKEY_THRESHOLD = 1024 * 1024;

    DateTimeFormatter yyyyMMddHHmmss = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

}
