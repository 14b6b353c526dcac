/*
 * Builds a QueryConverter from an SQL string and renders the MongoDB query it produces as text.
 * toString writes the converter's output into a byte buffer and decodes it as UTF-8.
 * getMongoQueryAsString does both steps in one call, while mongoQueryConvertor only builds,
 * leaving the converter for callers such as MongoResultSetUtil to run.
 */
package com.galvifen.mongodb;

import com.github.calrebex.query.mongodb.sql.converter.ParseException;
import com.github.calrebex.query.mongodb.sql.converter.QueryConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.sf.jsqlparser.JSQLParserException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueryConvertorUtil {
    private static final Log logger = LogFactory.getLog(QueryConvertorUtil.class.getName());

    public static String toString(QueryConverter queryConverter) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The converter's write fills the in-memory buffer, so the full query text is held at
        // once.
        queryConverter.write(byteArrayOutputStream);
        String mongoQueryFromSql = byteArrayOutputStream.toString("UTF-8");
        logger.info("Mongo query from sql is " + mongoQueryFromSql);
        return mongoQueryFromSql;
    }

    public static QueryConverter mongoQueryConvertor(String sql) throws IOException, JSQLParserException, ParseException {
        QueryConverter queryConverter = new QueryConverter.Builder()
                .sqlString(sql)
                .build();
        return queryConverter;
    }

    public static String getMongoQueryAsString(String sql) throws IOException, JSQLParserException, ParseException {
        QueryConverter queryConverter = new QueryConverter.Builder()
                .sqlString(sql)
                .build();
        String str = QueryConvertorUtil.toString(queryConverter);
        logger.info("Equivalent mongo query "+str);
        return str;
    }
}
