/*
 * Exercises the JDBC driver end to end: SQL goes through DriverManager and Statement, and results
 * are checked through ResultSet values, labels and metadata, plus one run through the sqlline
 * shell. Most tests share one connection to the sample database, opened before the class. Others
 * build a throwaway database with the database helper, which inserts documents directly through
 * the unwrapped MongoConnection before querying them with SQL. Expected values mirror the sample
 * employee_details and users data, so changing that data changes these assertions.
 */
package com.galvifen.mongodb;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.bson.Document;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import sqlline.SqlLine;

/**
 * Runs SQL through DriverManager, as a JDBC client does, against the stand-in server.
 */
public class MongoJdbcDriverTest {

	private static final String URL = "mongodb://localhost:27017/SampleTravelData";
	/**
	 * Every test that does not build its own database uses this connection; it is opened once and
	 * never closed here.
	 */
	private static Connection connection;

	@BeforeClass
	public static void connect() throws SQLException {
		connection = DriverManager.getConnection(URL, "localuser", "localuser");
	}

	/**
	 * Returns one column, looked up by label, as text in the order the rows arrive; an empty
	 * result gives an empty list.
	 */
	private static List<String> column(String sql, String label) throws SQLException {
		ResultSet resultSet = connection.createStatement().executeQuery(sql);
		List<String> values = new ArrayList<String>();
		while (resultSet.next()) {
			values.add(resultSet.getString(label));
		}
		return values;
	}

	@Test
	public void queryReturnsTheRows() throws SQLException {
		ResultSet resultSet = connection.createStatement().executeQuery(
				"select employee_id, employee_details.employee_name from employee_details WHERE employee_details.employee_id IN (1,2)");
		Assert.assertTrue(resultSet.next());
		Assert.assertEquals(1, resultSet.getInt("employee_id"));
		// The label is the last path segment, so employee_name matches the qualified select item
		// employee_details.employee_name.
		Assert.assertEquals("Ravi Kumar", resultSet.getString("employee_name"));
		Assert.assertTrue(resultSet.next());
		Assert.assertEquals("Sita Rao", resultSet.getString(2));
		Assert.assertFalse(resultSet.next());
		// The catalog is a fixed name, while the schema comes from the database in the URL.
		Assert.assertEquals("HIMongo", connection.getCatalog());
		Assert.assertEquals("SampleTravelData", connection.getSchema());
	}

	@Test
	public void catalogAndSchemaQualifiedSqlGivesTheSameRows() throws SQLException {
		// Ages come back as decimal text in stored order, and the quoted
		// catalog.schema.collection.field form must resolve to the same field and label.
		Assert.assertEquals(Arrays.asList("23", "25", "22", "25"), column("select employee_details.age from employee_details", "age"));
		Assert.assertEquals(Arrays.asList("23", "25", "22", "25"), column(
				"select \"HIMongo\".\"SampleTravelData\".\"employee_details\".\"age\" from \"HIMongo\".\"SampleTravelData\".\"employee_details\"",
				"age"));
	}

	@Test
	public void idComparisonMatchesTheObjectId() throws SQLException {
		// Reads the first stored document directly through the driver to get a real ObjectId,
		// which the SQL then compares as its hex string.
		String id = connection.unwrap(MongoConnection.class).getDatabase().getCollection("employee_details").find().first()
				.getObjectId("_id").toHexString();
		Assert.assertEquals(Arrays.asList("Ravi Kumar"),
				column("select employee_name from employee_details where (_id = '" + id + "')", "employee_name"));
		// The id comparison must match whether it comes first or second inside an AND.
		Assert.assertEquals(Arrays.asList("Ravi Kumar"),
				column("select employee_name from employee_details where (age = 23 AND _id = '" + id + "')", "employee_name"));
		Assert.assertEquals(Arrays.asList("Ravi Kumar"),
				column("select employee_name from employee_details where (_id = '" + id + "' AND age = 23)", "employee_name"));
	}

	@Test
	public void distinctGivesEachValueOnce() throws SQLException {
		// Each distinct value comes back once and in ascending order, because the list comparison
		// is order-sensitive; a nested path is labelled by its last segment.
		Assert.assertEquals(Arrays.asList("hr", "payrole", "system admin"),
				column("select distinct department from employee_details", "department"));
		Assert.assertEquals(Arrays.asList("Airtel", "BSNL", "Jio", "Vodafone"), column(
				"select distinct employee_details.employee_mobile.serviceProvider from employee_details", "serviceProvider"));
	}

	@Test
	public void monthGroupGivesMonthNames() throws SQLException {
		// Grouping on the month of created yields month names in calendar order, not alphabetical,
		// and the label is the inner field name.
		Assert.assertEquals(Arrays.asList("January", "March", "July"),
				column("select month(created) from employee_details group by month(created)", "created"));
	}

	private static List<String> columnNames(ResultSet resultSet) throws SQLException {
		List<String> names = new ArrayList<String>();
		// JDBC column indexes start at 1, so the loop runs up to getColumnCount inclusive.
		for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
			names.add(resultSet.getMetaData().getColumnLabel(i));
		}
		return names;
	}

	private static List<List<String>> rows(String sql) throws SQLException {
		return rows(connection, sql);
	}

	/**
	 * Reads every cell with getString, so numbers compare as their text; for example 48 becomes
	 * "48".
	 */
	private static List<List<String>> rows(Connection connection, String sql) throws SQLException {
		ResultSet resultSet = connection.createStatement().executeQuery(sql);
		List<List<String>> rows = new ArrayList<List<String>>();
		while (resultSet.next()) {
			List<String> row = new ArrayList<String>();
			for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
				row.add(resultSet.getString(i));
			}
			rows.add(row);
		}
		return rows;
	}

	/** A connection to a database of its own whose collection docs holds the given documents. */
	private static Connection database(String name, Document... documents) throws SQLException {
		// Documents are inserted directly through the driver, so they exist before any SQL runs,
		// and the connection is returned open for the caller.
		Connection own = DriverManager.getConnection("mongodb://localhost:27017/" + name, "localuser", "localuser");
		own.unwrap(MongoConnection.class).getDatabase().getCollection("docs").insertMany(Arrays.asList(documents));
		return own;
	}

	@Test
	public void eachDocumentIsOneRowWithNullForANullOrMissingField() throws SQLException {
		Connection rowTest = database("RowTest",
				new Document("name", "Zed").append("city", "Goa").append("n", 1).append("ok", true),
				new Document("name", "Yul").append("city", null).append("n", 2).append("ok", false),
				new Document("name", "Xia").append("n", 3),
				new Document("name", "Wen").append("city", "Agra").append("n", 4).append("ok", true));
		ResultSet resultSet = rowTest.createStatement().executeQuery("select name, city, n, ok from docs");
		Assert.assertEquals(Arrays.asList("name", "city", "n", "ok"), columnNames(resultSet));
		List<String> rows = new ArrayList<String>();
		while (resultSet.next()) {
			// getInt and getBoolean return 0 and false for a null cell, so a missing ok reads as
			// false, while city reads null for both an explicit null and a missing key.
			rows.add(resultSet.getString(1) + "|" + resultSet.getString(2) + "|" + resultSet.getInt(3) + "|" + resultSet.getBoolean(4));
		}
		Assert.assertEquals(Arrays.asList("Zed|Goa|1|true", "Yul|null|2|false", "Xia|null|3|false", "Wen|Agra|4|true"), rows);
	}

	@Test
	public void longsDoublesAndListsOfValuesAreRead() throws SQLException {
		try (Connection values = database("ValueTest", new Document("score", 1.5).append("name", "a").append("big", 5000000000L)
				.append("stamps", Arrays.asList(5000000000L)))) {
			ResultSet resultSet = values.createStatement().executeQuery("select score, name, big, stamps from docs");
			// 5000000000 exceeds the int maximum of 2147483647, yet the column is reported as
			// INTEGER, and getLong must still return the full value.
			Assert.assertEquals(Arrays.asList(Types.DOUBLE, Types.VARCHAR, Types.INTEGER), Arrays.asList(resultSet.getMetaData().getColumnType(1),
					resultSet.getMetaData().getColumnType(2), resultSet.getMetaData().getColumnType(3)));
			Assert.assertTrue(resultSet.next());
			// The list holding one long is read by getLong as that single value.
			Assert.assertEquals("1.5|a|5000000000|5000000000", resultSet.getDouble(1) + "|" + resultSet.getString(2) + "|"
					+ resultSet.getLong(3) + "|" + resultSet.getLong(4));
		}
	}

	@Test
	public void distinctReadsPastDocumentsWithoutTheValueAndReadsLongs() throws SQLException {
		try (Connection distinct = database("DistinctTest", new Document("name", "p"),
				new Document("name", "q").append("role", "r").append("big", 5000000000L), new Document("name", "s").append("role", null))) {
			// Documents without role, or with role set to null, add no distinct value, which
			// leaves only r.
			Assert.assertEquals(Arrays.asList(Arrays.asList("r")), rows(distinct, "select distinct role from docs"));
			Assert.assertEquals(Arrays.asList(Arrays.asList("5000000000")), rows(distinct, "select distinct big from docs"));
			// A collection that does not exist gives an empty result rather than an exception.
			Assert.assertEquals(new ArrayList<List<String>>(), rows(distinct, "select distinct name from nocollection"));
		}
	}

	@Test
	public void columnsAreTheOuterSelectItems() throws SQLException {
		ResultSet grouped = connection.createStatement().executeQuery(
				"select department, count(department), sum(age), count(*) from employee_details group by department");
		// Aggregate columns are labelled by the function name alone, so count appears twice.
		Assert.assertEquals(Arrays.asList("department", "count", "sum", "count"), columnNames(grouped));
		// Group order is not fixed, so rows are compared as a set; hr has two employees aged 23
		// and 25, which gives count 2 and sum 48.
		Assert.assertEquals(new HashSet<List<String>>(Arrays.asList(Arrays.asList("hr", "2", "48", "2"),
				Arrays.asList("system admin", "1", "22", "1"), Arrays.asList("payrole", "1", "25", "1"))), new HashSet<List<String>>(
				rows("select department, count(department), sum(age), count(*) from employee_details group by department")));
		Assert.assertEquals(Arrays.asList(Arrays.asList("1", "Ravi Kumar")),
				rows("select employee_id, employee_name as name from employee_details where employee_id = 1"));
		// An AS alias becomes the column label.
		Assert.assertEquals(Arrays.asList("employee_id", "name"), columnNames(connection.createStatement().executeQuery(
				"select employee_id, employee_name as name from employee_details")));
		ResultSet subquery = connection.createStatement().executeQuery(
				"select age, department from (select age, department, employee_name from employee_details) AS TEMP");
		// Only the outer select items become columns, two here, although the subquery projects
		// three.
		Assert.assertEquals(Arrays.asList("age", "department"), columnNames(subquery));
		Assert.assertTrue(subquery.next());
		Assert.assertEquals("hr", subquery.getString(2));
	}

	@Test
	public void refusedLoginAndServerErrorsGiveSQLException() throws SQLException {
		try {
			// A wrong password must fail at connect time with a message that mentions
			// authenticating.
			DriverManager.getConnection(URL, "localuser", "wrong");
			Assert.fail();
		} catch (SQLException expected) {
			Assert.assertTrue(expected.getMessage(), expected.getMessage().contains("authenticating"));
		}
		try {
			// The stand-in server does not serve $week.
			connection.createStatement().executeQuery("select week(created) from employee_details");
			Assert.fail();
		} catch (SQLException expected) {
			// A server-side failure must surface as SQLException carrying the server's message.
			Assert.assertTrue(expected.getMessage(), expected.getMessage().contains("$week"));
		}
	}

	@Test
	public void tableAliasesNameTheSameTables() throws SQLException {
		List<List<String>> joined = Arrays.asList(Arrays.asList("Ravi Kumar", "admin"), Arrays.asList("Sita Rao", "manager"));
		// The join on uid pairs each employee with that user's role.
		Assert.assertEquals(joined, rows("select employee_details.employee_name, users.role from employee_details "
				+ "inner join users on employee_details.uid = users.uid"));
		// Short table aliases must resolve to the same tables, in the select items and in the join
		// or where condition.
		Assert.assertEquals(joined, rows("select e.employee_name, u.role from employee_details e inner join users u on e.uid = u.uid"));
		Assert.assertEquals(rows("select employee_name from employee_details where age > 23"),
				rows("select e.employee_name from employee_details e where e.age > 23"));
	}

	@Test
	public void idReadsAsTheObjectIdText() throws SQLException {
		List<List<String>> ids = new ArrayList<List<String>>();
		List<List<String>> idsAndNames = new ArrayList<List<String>>();
		// Builds the expected ids from the raw collection in its natural order as hex strings, to
		// compare with the rows that SQL returns.
		for (Document document : connection.unwrap(MongoConnection.class).getDatabase().getCollection("employee_details").find()) {
			ids.add(Arrays.asList(document.getObjectId("_id").toHexString()));
			idsAndNames.add(Arrays.asList(document.getObjectId("_id").toHexString(), document.getString("employee_name")));
		}
		Assert.assertEquals(ids, rows("select _id from employee_details"));
		Assert.assertEquals(idsAndNames, rows("select _id, employee_name from employee_details"));
	}

	@Test
	public void joinWithAProjectingSubqueryReturnsItsRows() throws SQLException {
		// The subquery alias u must stand for its projected uid and role columns in the join.
		Assert.assertEquals(Arrays.asList(Arrays.asList("Ravi Kumar", "admin"), Arrays.asList("Sita Rao", "manager")),
				rows("select employee_details.employee_name, u.role from employee_details "
						+ "inner join (select uid, role from users) AS u on employee_details.uid = u.uid"));
	}

	@Test
	public void invalidSqlGivesSQLException() {
		// Covers a non-select statement, a column missing from the group by, broken syntax and an
		// unknown function.
		for (String sql : new String[] { "delete from users", "select department, age from employee_details group by department",
				"select from where", "select foo(age) from employee_details" }) {
			try {
				connection.createStatement().executeQuery(sql);
				// Assert.fail throws AssertionError, not SQLException, so it escapes the catch and
				// reports the offending SQL.
				Assert.fail(sql);
			} catch (SQLException expected) {
				Assert.assertNotNull(expected.getMessage());
			}
		}
	}

	@Test
	public void sqllinePrintsTheRows() throws Exception {
		SqlLine sqlLine = new SqlLine();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Captures what sqlline prints so the CSV text can be checked.
		sqlLine.setOutputStream(output);
		sqlLine.begin(new String[] { "-u", URL, "-n", "localuser", "-p", "localuser", "--outputFormat=csv", "-e",
				"select employee_name, age from employee_details where age < 23" }, null, false);
		// CSV output wraps each value in single quotes with the header line first, and exactly one
		// employee is younger than 23.
		Assert.assertTrue(output.toString(), output.toString().contains("'employee_name','age'\n'Asha Nair','22'\n"));
	}
}
