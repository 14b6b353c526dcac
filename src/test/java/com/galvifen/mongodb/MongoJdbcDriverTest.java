package com.galvifen.mongodb;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import sqlline.SqlLine;

/**
 * Runs SQL through DriverManager, as a JDBC client does, against the stand-in server.
 */
public class MongoJdbcDriverTest {

	private static final String URL = "mongodb://localhost:27017/SampleTravelData";
	private static Connection connection;

	@BeforeClass
	public static void connect() throws SQLException {
		connection = DriverManager.getConnection(URL, "localuser", "localuser");
	}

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
		Assert.assertEquals("Ravi Kumar", resultSet.getString("employee_name"));
		Assert.assertTrue(resultSet.next());
		Assert.assertEquals("Sita Rao", resultSet.getString(2));
		Assert.assertFalse(resultSet.next());
		Assert.assertEquals("HIMongo", connection.getCatalog());
		Assert.assertEquals("SampleTravelData", connection.getSchema());
	}

	@Test
	public void catalogAndSchemaQualifiedSqlGivesTheSameRows() throws SQLException {
		Assert.assertEquals(Arrays.asList("23", "25", "22", "25"), column("select employee_details.age from employee_details", "age"));
		Assert.assertEquals(Arrays.asList("23", "25", "22", "25"), column(
				"select \"HIMongo\".\"SampleTravelData\".\"employee_details\".\"age\" from \"HIMongo\".\"SampleTravelData\".\"employee_details\"",
				"age"));
	}

	@Test
	public void idComparisonMatchesTheObjectId() throws SQLException {
		String id = connection.unwrap(MongoConnection.class).getDatabase().getCollection("employee_details").find().first()
				.getObjectId("_id").toHexString();
		Assert.assertEquals(Arrays.asList("Ravi Kumar"),
				column("select employee_name from employee_details where (_id = '" + id + "')", "employee_name"));
	}

	@Test
	public void distinctGivesEachValueOnce() throws SQLException {
		Assert.assertEquals(Arrays.asList("hr", "payrole", "system admin"),
				column("select distinct department from employee_details", "department"));
		Assert.assertEquals(Arrays.asList("Airtel", "BSNL", "Jio", "Vodafone"), column(
				"select distinct employee_details.employee_mobile.serviceProvider from employee_details", "serviceProvider"));
	}

	@Test
	public void monthGroupGivesMonthNames() throws SQLException {
		Assert.assertEquals(Arrays.asList("January", "March", "July"),
				column("select month(created) from employee_details group by month(created)", "created"));
	}

	@Test
	public void invalidSqlGivesSQLException() {
		for (String sql : new String[] { "delete from users", "select department, age from employee_details group by department",
				"select from where", "select foo(age) from employee_details" }) {
			try {
				connection.createStatement().executeQuery(sql);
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
		sqlLine.setOutputStream(output);
		sqlLine.begin(new String[] { "-u", URL, "-n", "localuser", "-p", "localuser", "--outputFormat=csv", "-e",
				"select employee_name, age from employee_details where age < 23" }, null, false);
		Assert.assertTrue(output.toString(), output.toString().contains("'employee_name','age'\n'Asha Nair','22'\n"));
	}
}
