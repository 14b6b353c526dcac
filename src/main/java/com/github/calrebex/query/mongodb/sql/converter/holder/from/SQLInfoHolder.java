/*
 * Declares one accessor that returns a base table name.
 */
package com.github.calrebex.query.mongodb.sql.converter.holder.from;

public interface SQLInfoHolder {
    String getBaseTableName();
}
