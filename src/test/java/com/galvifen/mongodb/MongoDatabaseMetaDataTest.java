/*
 * Checks the metadata that a driver connection reports for a MongoDB database: one fixed catalog,
 * the database as schema, its collections as tables, and document fields as typed columns. The
 * connection is opened once before all tests, and its DatabaseMetaData is shared by every test
 * method.
 */
package com.galvifen.mongodb;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class MongoDatabaseMetaDataTest {

	private static DatabaseMetaData metaData;

	@BeforeClass
	public static void connect() throws SQLException {
		// The database named in the URL path is the name that later tests expect as the schema.
		metaData = DriverManager.getConnection("mongodb://localhost:27017/SampleTravelData", "localuser", "localuser")
				.getMetaData();
	}

	@Test
	public void catalogIsHIMongo() throws SQLException {
		ResultSet catalogs = metaData.getCatalogs();
		Assert.assertTrue(catalogs.next());
		Assert.assertEquals("HIMongo", catalogs.getString("TABLE_CAT"));
		// Exactly one catalog row is allowed, so a second next() must return false.
		Assert.assertFalse(catalogs.next());
	}

	@Test
	public void tablesAreTheCollections() throws SQLException {
		ResultSet tables = metaData.getTables("HIMongo", "SampleTravelData", null, null);
		List<String> names = new ArrayList<String>();
		while (tables.next()) {
			Assert.assertEquals("HIMongo", tables.getString("TABLE_CAT"));
			Assert.assertEquals("SampleTravelData", tables.getString("TABLE_SCHEM"));
			Assert.assertEquals("TABLE", tables.getString("TABLE_TYPE"));
			names.add(tables.getString("TABLE_NAME"));
		}
		// The null name pattern returns every collection, and the list comparison also fixes their
		// order by name.
		Assert.assertEquals(Arrays.asList("employee_details", "users"), names);
		// emp% is a LIKE pattern in which % matches any suffix, so only employee_details remains;
		// an unknown schema must give no rows at all.
		ResultSet narrowed = metaData.getTables("HIMongo", "SampleTravelData", "emp%", null);
		Assert.assertTrue(narrowed.next());
		Assert.assertEquals("employee_details", narrowed.getString("TABLE_NAME"));
		Assert.assertFalse(narrowed.next());
		Assert.assertFalse(metaData.getTables("HIMongo", "otherDatabase", null, null).next());
	}

	@Test
	public void columnsAreTheFieldsOfTheFirstDocument() throws SQLException {
		ResultSet columns = metaData.getColumns("HIMongo", "SampleTravelData", "employee_details", null);
		Map<String, Integer> types = new HashMap<String, Integer>();
		List<Integer> positions = new ArrayList<Integer>();
		while (columns.next()) {
			types.put(columns.getString("COLUMN_NAME"), columns.getInt("DATA_TYPE"));
			positions.add(columns.getInt("ORDINAL_POSITION"));
		}
		Assert.assertEquals(Integer.valueOf(Types.VARCHAR), types.get("employee_name"));
		Assert.assertEquals(Integer.valueOf(Types.INTEGER), types.get("age"));
		// Embedded documents appear as dotted column names, one for each nested field.
		Assert.assertEquals(Integer.valueOf(Types.VARCHAR), types.get("employee_address.streeName"));
		Assert.assertEquals(Integer.valueOf(Types.VARCHAR), types.get("employee_mobile.serviceProvider"));
		// Positions must run 1, 2, 3 in row order with no gap, so the third column row must report
		// 3.
		for (int index = 0; index < positions.size(); index++) {
			Assert.assertEquals(index + 1, positions.get(index).intValue());
		}
	}
}
