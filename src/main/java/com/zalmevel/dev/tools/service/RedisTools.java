package com.zalmevel.dev.tools.service;

import org.springframework.stereotype.Component;

@Component
public class RedisTools {

    public void readExpireIdleTimeFile(String filePath, String host, int port, String user, String password, String database, String table) {
        throw new UnsupportedOperationException("readExpireIdleTimeFile: see the issue 'Exports to MySQL'");
    }
}
