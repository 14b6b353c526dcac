/*
 * Runs derived-table subqueries, grouped aggregates with HAVING and LIMIT, and inner joins through
 * the MongoDB JDBC driver against the local SampleTravelData database. Each test opens a
 * connection into the shared field, which the after hook closes, and reads the outer query's
 * columns by label. The expected counts and sums assume that hr holds two employees whose ages sum
 * to 48, while system admin and payrole hold one each, aged 22 and 25. Rows from other departments
 * are read but not checked.
 */
package test;

import com.galvifen.mongodb.MongoJdbcDriver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs sq_a_1 through sq_a_9 and then sq_b_1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubQueriesTest {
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
	public void sq_a_1_basicSubQuery() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		// The outer query names the same two columns that the TEMP derived table selects, so the
		// labels pass straight through.
		String sql = "select age, department from(select age, department from employee_details)AS TEMP";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer age = resultSet.getInt("age");
			String department = resultSet.getString("department");
			Assert.assertNotNull(age);
			Assert.assertNotNull(department);
		}
	}
	
	@Test
	public void sq_a_2_basicSubQueryFetchAll() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		// Both levels use *, so every stored field of employee_details reaches the outer query,
		// and the test reads four of them.
		String sql = "select * from(select * from employee_details)AS TEMP";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer age = resultSet.getInt("age");
			String department = resultSet.getString("department");
			String employee_name = resultSet.getString("employee_name");
			Boolean isActive = resultSet.getBoolean("isActive");
			Assert.assertNotNull(age);
			Assert.assertNotNull(department);
			Assert.assertNotNull(isActive);
			Assert.assertNotNull(employee_name);
		}
	}
	
	@Test
	public void sq_a_3_subQueryWithAggregation() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		// The inner count(department) has no alias, yet the outer query and the read below use the
		// label count, so the driver must name that column count.
		String sql = "select count, department from(select department, count(department) from employee_details group by department) AS TEMP";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer count = resultSet.getInt("count");
			String department = resultSet.getString("department");
			Assert.assertNotNull(count);
			Assert.assertNotNull(department);
			if(department.equals("hr")){
				// Two hr documents give a count of 2; system admin and payrole each give 1.
				Assert.assertTrue(count==2);
			}else if(department.equals("system admin") || department.equals("payrole")){
				Assert.assertTrue(count==1);
			}
		}
	}
	
	@Test
	public void sq_a_4_subQueryWithAggregationAndLimit() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		// The limit 1 sits inside the subquery, so at most one group reaches the outer query;
		// whichever group it is, its sum must match that department's total.
		String sql = "select department, sum from(select department, sum(age)as sum from employee_details group by department limit 1)AS TEMP";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer sum = resultSet.getInt("sum");
			String department = resultSet.getString("department");
			Assert.assertNotNull(sum);
			Assert.assertNotNull(department);
			if(department.equals("hr")){
				// 48 is the sum of the two hr ages; 22 and 25 are the single ages in system admin
				// and payrole.
				Assert.assertTrue(sum==48);
			}else if(department.equals("system admin")){
				Assert.assertTrue(sum==22);
			}else if(department.equals("payrole")){
				Assert.assertTrue(sum==25);
			}
			
		}
	}
	
	@Test
	public void sq_a_5_subQueryWithAggregationAndCountStar() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		// count( * ) with inner spaces and an AS alias with no space before it must both parse;
		// the totals match the count test above.
		String sql = "select totalC, department from(select department, count( * )as totalC from employee_details group by department)as TEMP";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer totalC = resultSet.getInt("totalC");
			String department = resultSet.getString("department");
			Assert.assertNotNull(totalC);
			Assert.assertNotNull(department);
			if(department.equals("hr")){
				Assert.assertTrue(totalC==2);
			}else if(department.equals("payrole") || department.equals("system admin")){
				Assert.assertTrue(totalC==1);
			}
		}
	}
	
	
	
	@Test
	public void sq_a_6_starCaseSubquery() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		// An outer * over a projected subquery yields only age and department.
		String sql = "select * from(select age, department from employee_details)AS TEMP";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer age = resultSet.getInt("age");
			String department = resultSet.getString("department");
			Assert.assertNotNull(age);
			Assert.assertNotNull(department);
		}
	}
	
	
	@Test
	public void sq_a_7_innerJoins() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		// Rows are kept only where users.uid equals employee_details.employee_id.
		String sql = "select uid, role from users inner join employee_details on users.uid=employee_details.employee_id";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer uid = resultSet.getInt("uid");
			String role = resultSet.getString("role");
			Assert.assertNotNull(uid);
			Assert.assertNotNull(role);
		}
	}
	
	@Test
	public void sq_a_8_innerJoinSubQueries() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		String sql = "select uid, role from "
				+ "users inner join (select * from employee_details where employee_details.department='hr') as TEMP on users.uid=TEMP.uid";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		// The two hr employees have uid 1 and 2, which users holds.
		int rows = 0;
		while(resultSet.next()){
			Integer uid = resultSet.getInt("uid");
			String role = resultSet.getString("role");
			Assert.assertNotNull(uid);
			Assert.assertNotNull(role);
			rows++;
		}
		Assert.assertEquals(2, rows);
	}
	
	@Test
	public void sq_a_9_subqueruWithHavingClause() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		// HAVING refers to the select-list alias ageSum; with sums of 48, 22 and 25 only hr passes
		// ageSum>47, but the loop checks only that values are present.
		String sql = "select department, ageSum from(select department, sum(age)as ageSum from employee_details group by department HAVING ageSum>47)AS TEMP";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer ageSum = resultSet.getInt("ageSum");
			String department = resultSet.getString("department");
			Assert.assertNotNull(ageSum);
			Assert.assertNotNull(department);
		}
	}
	
	
	@Test
	public void sq_b_1_subqueruWithHavingClauseWithTableExtension() throws SQLException{
		connection = mongoDriver.connect(url, properties);
		// This matches the previous test except that GROUP BY qualifies department with the table
		// name, which must give the same groups.
		String sql = "select department, ageSum from(select department, sum(age)as ageSum from employee_details group by employee_details.department HAVING ageSum>47)AS TEMP";
		Statement stmt = connection.createStatement();
		ResultSet resultSet = stmt.executeQuery(sql);
		while(resultSet.next()){
			Integer ageSum = resultSet.getInt("ageSum");
			String department = resultSet.getString("department");
			Assert.assertNotNull(ageSum);
			Assert.assertNotNull(department);
		}
	}
}
