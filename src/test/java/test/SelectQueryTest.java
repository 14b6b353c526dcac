/*
 * Runs plain SELECT queries through the MongoDB JDBC driver against the local SampleTravelData
 * database. The queries cover a top-level field, fields nested in a subdocument and in an array,
 * and an aliased field followed by a metadata lookup. Setup rebuilds the properties and the driver
 * before each test. Each test opens its own connection into a shared field, which the after hook
 * closes.
 */
package test;

import com.galvifen.mongodb.MongoJdbcDriver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * No method order is fixed here, because no test relies on another having run.
 */
public class SelectQueryTest {
	private String url = "mongodb://localhost:27017/SampleTravelData";
	private Properties properties;
	private MongoJdbcDriver mongoDriver;
	private Connection connection;
	@Before
	public void initialValues(){
		properties = new Properties();
		properties.setProperty("user","localuser");
		properties.setProperty("password","localuser");			
		mongoDriver = new MongoJdbcDriver();
	}

	/** Each test closes its connection, also after a failed assertion. */
	@After
	public void closeConnection() throws SQLException{
		if(connection != null){
			connection.close();
		}
	}
	
	@Test
	public void directFieldCallTest() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		String sql = "select employee_details.age from employee_details";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer age = resultSet.getInt("age");
			Assert.assertNotNull(age);
		}
	}
	
	@Test
	public void fieldWithInObjectTest() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		// A nested path is read back by its last segment, streeName, spelled exactly as in the
		// query.
		String sql = "select employee_details.employee_address.streeName from employee_details";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			String streetName = resultSet.getString("streeName");
			Assert.assertNotNull(streetName);
		}
	}
	
	@Test
	public void fieldAliasQuery() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		String sql = "select employee_details.age as age from employee_details";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer age = resultSet.getInt("age");
			Assert.assertNotNull(age);
		}
		// Fetches the catalog list and closes it unread, then lists the tables for the given
		// catalog, with the database name from the url as the schema; a null type list asks for
		// every table type.
		DatabaseMetaData metaData = connection.getMetaData();
		ResultSet rs = metaData.getCatalogs();
		rs.close();
		rs = metaData.getTables("HIMongo","SampleTravelData", null,null);
		while (rs.next()) {
			// Prints the four standard metadata columns for each table; nothing here is asserted.
			System.out.println("TABLE_CAT ## " + rs.getString("TABLE_CAT"));
			System.out.println("TABLE_SCHEM ## " + rs.getString("TABLE_SCHEM"));
			System.out.println("TABLE_TYPE ## " + rs.getString("TABLE_TYPE"));
			System.out.println("TABLE_NAME ## " + rs.getString("TABLE_NAME"));
		}
		
	}

	
	@Test
	public void fiedlWithInASpecificArray() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		// The array path ends in serviceProvider, and that segment labels the column read below.
		String sql = "select employee_details.employee_mobile.serviceProvider from employee_details";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			String serviceProvider = resultSet.getString("serviceProvider");
			Assert.assertNotNull(serviceProvider);
		}
	}
}
