/*
 * Maps each column kind to the SQL type text used when declaring a table column, two with DEFAULT
 * 0 and one with DEFAULT NULL.
 */
package com.zalrebex.zangi.core.dataaccess

enum class DbColumnType(private var sqlType: String) {
    DBINT("INT"),
    DBINT_DEFAULT("INT DEFAULT 0"),
    DBBIGINT("BIGINT"),
    DBBIGINT_DEFAULT("BIGINT DEFAULT 0"),
    DBSTRING("TEXT"),
    DBBLOB("BLOB"),
    DBBLOB_DEFAULT("BLOB DEFAULT NULL");

    val type: String
        get() {
            return sqlType
        }

    companion object {
        fun getSqlType(dbTableType: DbColumnType): String {
            return dbTableType.type
        }
    }

}
