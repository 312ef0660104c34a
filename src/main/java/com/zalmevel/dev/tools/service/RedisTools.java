/*
 * Reads "key||ttl||idletime" lines from a text file and stores them in a MySQL table. Lines are
 * parsed into rows in memory first, then one connection creates the table if it is absent and
 * batch-inserts all rows. The static helpers work with any column list: createTable uses each full
 * definition such as "ttl BIGINT", and insert takes the first word of each definition as the
 * column name and binds row values by position.
 */
package com.zalmevel.dev.tools.service;

import cn.hutool.core.io.FileUtil;

import com.zalmevel.dev.tools.factory.mysql.DbEnvDriverClass;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 写入 MySQL 的工具：表不存在时创建，每一批数据一次批量插入
 */
@Component
public class RedisTools {

    /**
     * scanExpireIdleTime 与 readExpireIdleTimeFile 写入的列
     */
    public static final String[] EXPIRE_IDLE_TIME_COLUMNS = {"redis_key VARCHAR(1024)", "ttl BIGINT", "idletime BIGINT"};

    /**
     * 从文件（相对路径相对于工作目录）读取 key||ttl||idletime，写入 MySQL；字段数不是 3 的行跳过
     */
    public void readExpireIdleTimeFile(String filePath, String host, int port, String user, String password, String database, String table) {
        // Rows are parsed before any connection is opened, so a non-numeric ttl or idletime throws
        // NumberFormatException and nothing is written. For example, "user:1||-1||300" becomes
        // ["user:1", -1L, 300L]. A key containing "||" produces more than three fields and is
        // skipped, and so is "k||1||", because split drops the trailing empty field.
        List<Object[]> rows = new ArrayList<>();
        for (String line : FileUtil.readUtf8Lines(new File(filePath))) {
            String[] items = line.split("\\|\\|");
            if (items.length == 3) {
                rows.add(new Object[]{items[0], Long.parseLong(items[1].trim()), Long.parseLong(items[2].trim())});
            }
        }
        // The try-with-resources block closes the connection on both paths, and SQLException is
        // rethrown unchecked.
        try (Connection connection = connect(host, port, user, password, database)) {
            // The table must exist before insert, so createTable has to run first.
            createTable(connection, table, EXPIRE_IDLE_TIME_COLUMNS);
            insert(connection, table, EXPIRE_IDLE_TIME_COLUMNS, rows);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static Connection connect(String host, int port, String user, String password, String database) throws SQLException {
        try {
            // A missing driver class is reported as an SQLException, so callers only have to
            // handle one exception type.
            Class.forName(DbEnvDriverClass.MYSQL.getDriverClass());
        } catch (ClassNotFoundException e) {
            throw new SQLException("JDBC driver not found: " + e.getMessage(), e);
        }
        return DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database + "?rewriteBatchedStatements=true", user, password);
    }

    private static String quote(String identifier) {
        // Backticks inside the name are doubled, so a`b becomes `a``b`.
        return "`" + identifier.replace("`", "``") + "`";
    }

    /**
     * columns: 列名加类型，如 "ttl BIGINT"
     */
    public static void createTable(Connection connection, String table, String[] columns) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // IF NOT EXISTS leaves an existing table and its columns as they are, and a later
            // insert targets those columns by name.
            statement.execute("CREATE TABLE IF NOT EXISTS " + quote(table) + " (" + String.join(", ", columns) + ")");
        }
    }

    public static void insert(Connection connection, String table, String[] columns, List<Object[]> rows) throws SQLException {
        // An empty list returns before any statement is prepared or executed.
        if (rows.isEmpty()) {
            return;
        }
        List<String> names = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (String column : columns) {
            // "ttl BIGINT" yields "ttl". The name is used unquoted, unlike the table name.
            names.add(column.split(" ")[0]);
            marks.add("?");
        }
        // For EXPIRE_IDLE_TIME_COLUMNS this builds INSERT INTO `t` (redis_key, ttl, idletime)
        // VALUES (?, ?, ?).
        String sql = "INSERT INTO " + quote(table) + " (" + String.join(", ", names) + ") VALUES (" + String.join(", ", marks) + ")";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] row : rows) {
                // Values are bound by the row's own length starting at JDBC index 1, so each row
                // must have as many values as there are columns.
                for (int i = 0; i < row.length; i++) {
                    statement.setObject(i + 1, row[i]);
                }
                statement.addBatch();
            }
            // All rows go out in a single executeBatch, so the full list is held in memory until
            // then.
            statement.executeBatch();
        }
    }
}
