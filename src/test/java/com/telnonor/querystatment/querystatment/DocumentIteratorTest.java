/*
 * Builds MongoResultSet objects the way a query runs through the driver. JSqlParser parses the SQL
 * into a MongoDialect, the dialect rewrites it without catalog and schema names, the converter
 * makes an aggregate pipeline, and DocumentIterator runs that pipeline on a WrappedMongoDatabase
 * and wraps the documents as a JDBC result set. The tests read those result sets through metadata,
 * labels and indexes, and check null reads, month and weekday names, and a distinct over a field
 * inside an array.
 */
package com.telnonor.querystatment.querystatment;

import com.galvifen.mongodb.MongoConnection;
import com.galvifen.mongodb.QueryConvertorUtil;
import com.github.calrebex.query.mongodb.sql.converter.QueryConverter;
import com.mongodb.BasicDBList;
import com.telnonor.resultSet.MongoResultSet;
import com.telnonor.wrappers.WrappedMongoDatabase;

import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fills result sets through DocumentIterator from the stand-in server's documents.
 */
public class DocumentIteratorTest {

	/**
	 * Opened once in connect and shared by every test.
	 */
	private static WrappedMongoDatabase database;

	@BeforeClass
	public static void connect() throws SQLException {
		// This goes through DriverManager, so a driver for the mongodb: URL must already be
		// registered; unwrap reaches the MongoConnection and its database.
		database = new WrappedMongoDatabase(DriverManager.getConnection("mongodb://localhost:27017/SampleTravelData",
				"localuser", "localuser").unwrap(MongoConnection.class).getDatabase());
	}

	private static MongoResultSet resultSet(String sql) throws Exception {
		MongoDialect dialect = new MongoDialect(CCJSqlParserUtil.parse(sql));
		// The dialect's rewritten SQL, not the raw string, is what gets converted.
		QueryConverter converter = QueryConvertorUtil.mongoQueryConvertor(dialect.removeCatalogandSchemaName(false));
		// The converter's stages are copied into a BasicDBList for DocumentIterator.
		BasicDBList stages = new BasicDBList();
		stages.addAll(converter.getPipeline());
		// The dialect's month-group and day flags are passed to processResultSet; with them, month
		// and weekday numbers read as names (see monthAndWeekdayNumbersBecomeNames).
		return new DocumentIterator(database, dialect, stages, converter.getBaseTableName())
				.processResultSet(converter.getColumnNames(), dialect.isMonthGroup(), dialect.isDay());
	}

	private static List<String> firstColumn(MongoResultSet resultSet) throws SQLException {
		List<String> values = new ArrayList<String>();
		while (resultSet.next()) {
			// Reads column 1 as a string from each remaining row, starting wherever the result
			// set's cursor already stands.
			values.add(resultSet.getString(1));
		}
		return values;
	}

	@Test
	public void labelAndIndexReadTheSameValues() throws Exception {
		// employee_id <> 1 also keeps Kiran Das, who has no employee_id, so three rows come back.
		MongoResultSet resultSet = resultSet("select employee_id, employee_name from employee_details where employee_id <> 1");
		ResultSetMetaData metaData = resultSet.getMetaData();
		// Only the two selected fields become columns.
		Assert.assertEquals(2, metaData.getColumnCount());
		Assert.assertEquals("employee_id", metaData.getColumnName(1));
		Assert.assertEquals("employee_name", metaData.getColumnLabel(2));
		List<String> names = new ArrayList<String>();
		while (resultSet.next()) {
			// Reading by label and by 1-based index must give the same value on every row.
			Assert.assertEquals(resultSet.getInt("employee_id"), resultSet.getInt(1));
			Assert.assertEquals(resultSet.getString("employee_name"), resultSet.getString(2));
			names.add(resultSet.getString(2));
		}
		Assert.assertEquals(Arrays.asList("Sita Rao", "Asha Nair", "Kiran Das"), names);
		// Kiran Das has no employee_id: his row reads 0 and wasNull.
		Assert.assertEquals(0, resultSet.getInt("employee_id"));
		Assert.assertTrue(resultSet.wasNull());
		try {
			// A label that is not a column throws SQLException; reaching the empty catch is the
			// pass.
			resultSet.findColumn("salary");
			Assert.fail();
		} catch (SQLException expected) {
		}
	}

	@Test
	public void selectStarNamesTheColumnsWritten() throws Exception {
		MongoResultSet resultSet = resultSet("select * from users");
		// With SELECT * the columns follow the fields of the users documents, with _id first.
		Assert.assertEquals("_id", resultSet.getMetaData().getColumnName(1));
		Assert.assertEquals("uid", resultSet.getMetaData().getColumnName(2));
		Assert.assertEquals("role", resultSet.getMetaData().getColumnName(3));
		Assert.assertTrue(resultSet.next());
		// The ObjectId reads as its 24-character hex string, 12 bytes at two hex digits each.
		Assert.assertEquals(24, resultSet.getString(1).length());
		Assert.assertEquals("admin", resultSet.getString(3));
	}

	@Test
	public void monthAndWeekdayNumbersBecomeNames() throws Exception {
		// The months 1, 3, 3 and 7 read as English month names.
		Assert.assertEquals(Arrays.asList("January", "March", "March", "July"),
				firstColumn(resultSet("select month(created) from employee_details")));
		// dayOfWeek values also read as weekday names, one per document in collection order.
		Assert.assertEquals(Arrays.asList("Monday", "Sunday", "Wednesday", "Thursday"),
				firstColumn(resultSet("select dayOfWeek(created) from employee_details")));
	}

	@Test
	public void distinctOfAFieldInAnArrayReadsByItsLastName() throws Exception {
		MongoDialect dialect = new MongoDialect(
				CCJSqlParserUtil.parse("select distinct employee_details.employee_mobile.serviceProvider from employee_details"));
		// Called only for its effect on the dialect; the returned SQL is not used.
		// DocumentIterator gets a null pipeline here, and processDistinctResultSet is given the
		// first column and the collection name instead.
		dialect.removeCatalogandSchemaName(true);
		MongoResultSet resultSet = new DocumentIterator(database, dialect, null, "employee_details")
				.processDistinctResultSet(dialect.getColumnList().get(0), "employee_details");
		// The column is labelled by the last segment of the dotted path.
		Assert.assertEquals("serviceProvider", resultSet.getMetaData().getColumnLabel(1));
		Assert.assertTrue(resultSet.next());
		Assert.assertEquals("Airtel", resultSet.getString("serviceProvider"));
		// The next() above already consumed Airtel, so firstColumn collects only the remaining
		// three values.
		Assert.assertEquals(Arrays.asList("BSNL", "Jio", "Vodafone"), firstColumn(resultSet));
	}
}
