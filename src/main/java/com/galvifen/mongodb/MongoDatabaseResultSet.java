package com.galvifen.mongodb;

import com.telnonor.resultSet.MongoResultSet;

/**
 * The result set that DatabaseMetaData fills by column name (catalogs, schemas, tables, columns).
 */
public class MongoDatabaseResultSet extends MongoResultSet {
}
