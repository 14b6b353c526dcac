/*
 * Normalizes SQL text before conversion: it parses the query, runs MongoDialect's non-distinct
 * rewrite, then strips a fixed catalog prefix and every double quote.
 */
package com.galvifen.mongodb;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StandarizeQuery {
	private static Log logger = LogFactory.getLog(StandarizeQuery.class);

	public static String stripCatalogAndSchema(String sql) throws JSQLParserException {

		// Invalid SQL fails here with JSQLParserException, before any rewriting.
		Statement select = CCJSqlParserUtil.parse(sql);

		MongoDialect mongoDialect = new MongoDialect(select);

		String parsedQuery = mongoDialect.removeCatalogandSchemaName(false);
		// Order matters: the quoted prefix goes first, then the dotted one, then any leftover
		// name.
		parsedQuery = parsedQuery.replaceAll("\"HIMongo\"\\.","");
		parsedQuery = parsedQuery.replaceAll("HIMongo\\.","");
		parsedQuery = parsedQuery.replaceAll("HIMongo","");
		// Every double quote is removed, including any inside string literals.
		parsedQuery = parsedQuery.replaceAll("\"", "");

		logger.info("Post replacing alias table." + parsedQuery);
		return parsedQuery;

	}
}
