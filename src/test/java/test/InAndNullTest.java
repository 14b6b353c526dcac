/*
 * Runs SQL with IN, NOT IN, IS NULL and IS NOT NULL filters through the MongoDB JDBC driver
 * against a local SampleTravelData database, then checks each returned row against the filter.
 * Before each test a fresh driver and credential set are built. Each test then opens its own
 * connection into the shared field, and the after hook closes it. Row checks compare ids with the
 * static list, which must mirror the literal IN (1,2) in the SQL. A loop that sees no rows asserts
 * nothing, so an empty collection passes every test.
 */
package test;

import com.galvifen.mongodb.MongoJdbcDriver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run in ascending name order, so inn_a_9 sorts before inn_b_1; a name such as inn_a_10
 * would instead sort between inn_a_1 and inn_a_2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InAndNullTest {
	/**
	 * Targets the SampleTravelData database on the default MongoDB port of the local host; every
	 * test connects here.
	 */
	private String url = "mongodb://localhost:27017/SampleTravelData";
	private Properties properties;
	private MongoJdbcDriver mongoDriver;
	private Connection connection;
	/**
	 * Holds the ids 1 and 2 named in every IN and NOT IN list below; changing a SQL list without
	 * changing this one makes the membership assertions check the wrong set.
	 */
	private static List<Integer> ids = new ArrayList<>();
	static{
		ids.add(1);
		ids.add(2);
	}
	
	@Before
	public void initialValues(){
		// Runs before each test, so each test gets new properties and a new driver; the user and
		// password keys are handed to connect.
		properties = new Properties();
		properties.setProperty("user","localuser");
		properties.setProperty("password","localuser");			
		mongoDriver = new MongoJdbcDriver();
	}

	/** Each test closes its connection, also after a failed assertion. */
	@After
	public void closeConnection() throws SQLException{
		// JUnit builds a new instance for each test, so the field is still null here when connect
		// threw before it was assigned.
		if(connection != null){
			connection.close();
		}
	}
	@Test
	public void inn_a_1_basicInWithAlias() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		// The AS alias becomes the column label, so the name is read back by 'name' rather than by
		// employee_name.
		String sql = "select employee_id,employee_details.employee_name AS name from employee_details WHERE employee_details.employee_id IN (1,2)";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer employee_id = resultSet.getInt("employee_id");
			String name = resultSet.getString("name");
			Assert.assertNotNull(employee_id);
			Assert.assertNotNull(name);
			// Each row must carry id 1 or 2; a row with id 3, for example, fails here.
			Assert.assertTrue(ids.contains(employee_id));
		}
		
	}
	
	@Test
	public void inn_a_2_basicInWithoutAlias() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		String sql = "select employee_id,employee_details.employee_name from employee_details WHERE employee_details.employee_id IN (1,2)";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer employee_id = resultSet.getInt("employee_id");
			// Without an alias the label is the last segment of the dotted path, employee_name.
			String name = resultSet.getString("employee_name");
			Assert.assertNotNull(employee_id);
			Assert.assertNotNull(name);
			Assert.assertTrue(ids.contains(employee_id));
		}
		
	}
	
	@Test
	public void inn_a_3_basicInWithAnd() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		// Only address is selected, so the loop checks the address half of the AND; the id
		// condition is not read back.
		String sql = "select employee_details.address from employee_details WHERE employee_details.employee_id IN (1,2) AND employee_details.address='Hyderabad'";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			String address = resultSet.getString("address");
			Assert.assertNotNull(address);
			Assert.assertEquals(address, "Hyderabad");
		}
		
	}
	
	@Test
	public void inn_a_4_basicInWithOr() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		String sql = "select employee_id, employee_details.address from employee_details WHERE employee_details.employee_id IN (1,2) OR employee_details.address='Hyderabad'";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer employee_id = resultSet.getInt("employee_id");
			String address = resultSet.getString("address");
			Assert.assertNotNull(employee_id);
			Assert.assertNotNull(address);
			// With OR a row may match either side: ids 1 and 2 pass with any address, and any
			// other id must have address 'Hyderabad'. For example, id 5 with another city fails.
			if(!ids.contains(employee_id)){
				Assert.assertTrue(address.equals("Hyderabad"));
			}
			
		}
		
	}
	
	@Test
	public void inn_a_5_basicNotInWithAlias() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		String sql = "select employee_id,employee_details.employee_name AS name from employee_details WHERE employee_details.employee_id NOT IN (1,2)";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer employee_id = resultSet.getInt("employee_id");
			String name = resultSet.getString("name");
			Assert.assertNotNull(employee_id);
			Assert.assertNotNull(name);
			// NOT IN inverts the check, so ids 1 and 2 must never appear.
			Assert.assertTrue(!ids.contains(employee_id));
		}
		
	}
	
	@Test
	public void inn_a_6_basicNotInWithoutAlias() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		String sql = "select employee_id,employee_details.employee_name from employee_details WHERE employee_details.employee_id NOT IN (1,2)";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer employee_id = resultSet.getInt("employee_id");
			String name = resultSet.getString("employee_name");
			Assert.assertNotNull(employee_id);
			Assert.assertNotNull(name);
			Assert.assertTrue(!ids.contains(employee_id));
		}
	}
	
	@Test
	public void inn_a_7_basicNotInWithAnd() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		// Both columns are unqualified here and are read back by the same labels.
		String sql = "select employee_id, address from employee_details WHERE employee_details.department!='hr' AND employee_details.employee_id NOT IN (1,2)";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			String address = resultSet.getString("address");
			Integer employee_id = resultSet.getInt("employee_id");
			Assert.assertNotNull(address);
			Assert.assertTrue(!ids.contains(employee_id));
			// The department filter is not read back; this assertion holds only while no employee
			// outside hr and outside ids 1 and 2 has the address 'Hyderabad'.
			Assert.assertNotEquals(address, "Hyderabad");
		}
		
	}
	
	@Test
	public void inn_a_8_basicNotInWithOr() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		String sql = "select employee_id,employee_details.address from employee_details WHERE employee_details.employee_id NOT IN (1,2) OR employee_details.address='Hyderabad'";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer employee_id = resultSet.getInt("employee_id");
			String address = resultSet.getString("address");
			Assert.assertNotNull(employee_id);
			Assert.assertNotNull(address);
			// Rows with address 'Hyderabad' must have id 1 or 2, and all other rows must fall
			// outside those ids; this holds only while every 'Hyderabad' employee in the data has
			// id 1 or 2.
			if(address.equals("Hyderabad")){
				Assert.assertTrue(ids.contains(employee_id));
			}else{
				Assert.assertTrue(!ids.contains(employee_id));
			}
			
			
		}
		
	}
	
	@Test
	public void inn_a_9_basicNullWithoutAlias() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		// The null filter names address without the table prefix; the IS NOT NULL tests below use
		// the qualified form.
		String sql = "select employee_details.employee_name from employee_details WHERE address is null";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			String name = resultSet.getString("employee_name");
			Assert.assertNotNull(name);
			// Each returned row must carry the one name that the data stores for an employee
			// without an address.
			Assert.assertTrue(name.equals("Donal Duck"));
		}
	}
	@Test
	public void inn_b_1_basicNullWithAlias() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		String sql = "select employee_details.employee_name AS name from employee_details WHERE address is null";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			String name = resultSet.getString("name");
			Assert.assertNotNull(name);
			Assert.assertTrue(name.equals("Donal Duck"));
		}
	}
	
	@Test
	public void inn_b_2_basicNotNullWithAlias() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		String sql = "select employee_details.employee_name AS name from employee_details WHERE employee_details.address is not null";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			String name = resultSet.getString("name");
			Assert.assertNotNull(name);
			// IS NOT NULL is the complement, so that same name must never come back.
			Assert.assertTrue(!name.equals("Donal Duck"));
		}
	}
	
	@Test
	public void inn_b_3_basicNotNullWithoutAlias() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		String sql = "select employee_details.employee_name from employee_details WHERE employee_details.address is not null";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			String name = resultSet.getString("employee_name");
			Assert.assertNotNull(name);
			Assert.assertTrue(!name.equals("Donal Duck"));
		}
	}
	

}
