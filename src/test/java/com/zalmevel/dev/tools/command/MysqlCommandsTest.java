package com.zalmevel.dev.tools.command;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Needs the MariaDB that .ci/run starts, with database weaver_test and user weaver / weaver-pass.
 */
class MysqlCommandsTest extends RedisShellTest {

    static final String DB = "weaver_test";

    final String table = "t_" + System.nanoTime();

    private List<String> select(String columns) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + DB, "weaver", "weaver-pass");
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT " + columns + " FROM " + table + " ORDER BY redis_key")) {
            while (result.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    row.add(result.getString(i));
                }
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    // ttl and idletime are whole seconds, so a second may tick over between set and scan
    @Test
    void scanToMysql() throws SQLException {
        redis.set("s", "v");
        redis.hset("h", "f", "v");
        redis.rpush("l", "a");
        redis.expire("l", 1000);
        assertThat(redis.scanToMysql("127.0.0.1", 3306, "weaver", "weaver-pass", DB, table)).isEqualTo("ok");
        List<String> rows = select("redis_key, type, encoding, ttl");
        assertThat(rows).hasSize(3).contains("h|hash|listpack|-1", "s|string|embstr|-1");
        assertThat(rows.get(1)).matches("l\\|list\\|" + redis.sendCommand("object encoding l") + "\\|(1000|999)");
        assertThat(select("memory_usage")).allMatch(memory -> Long.parseLong(memory) > 0);
    }

    @Test
    void scanExpireIdleTime() throws SQLException {
        redis.set("a", "x1");
        redis.set("b", "x2");
        redis.expire("b", 500);
        assertThat(redis.scanExpireIdleTime("127.0.0.1", 3306, "weaver", "weaver-pass", DB, table)).isEqualTo("ok");
        List<String> rows = select("redis_key, ttl, idletime");
        assertThat(rows).hasSize(2);
        assertThat(rows.get(0)).matches("a\\|-1\\|[01]");
        assertThat(rows.get(1)).matches("b\\|(500|499)\\|[01]");
    }

    @Test
    void readExpireIdleTimeFileSkipsBadLines() throws SQLException {
        File file = new File("target", table + ".txt");
        FileUtil.writeUtf8Lines(Arrays.asList("k1||100||7", "k2||-1||30", "short||1", "", "k3||1||2||3"), file);
        assertThat(redis.readExpireIdleTimeFile(file.getPath(), "127.0.0.1", 3306, "weaver", "weaver-pass", DB, table)).isEqualTo("success");
        assertThat(select("redis_key, ttl, idletime")).containsExactly("k1|100|7", "k2|-1|30");
    }

    @Test
    void wrongPassword() {
        assertThat((String) redis.scanToMysql("127.0.0.1", 3306, "weaver", "wrong", DB, table)).contains("Access denied");
    }
}
