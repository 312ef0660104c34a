/*
 * Maps each of the two database kinds, MySQL and Oracle, to its JDBC driver class name.
 */
package com.zalmevel.dev.tools.factory.mysql;

public enum DbEnvDriverClass {
    MYSQL("com.mysql.jdbc.Driver"), ORACLE("oracle.jdbc.driver.OracleDriver");
    private String driverClass;

    DbEnvDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getDriverClass() {
        return driverClass;
    }
}
