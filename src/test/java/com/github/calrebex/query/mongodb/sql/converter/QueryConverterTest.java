/*
 * Checks SQL-to-MongoDB conversion end to end. QueryConvertorUtil.mongoQueryConvertor turns a
 * SELECT into a converter, and the shared MongoResultSetUtil runs its pipeline against the
 * SampleTravelData database on localhost:27017. connect must run first, as @BeforeClass, because
 * run and column read the static util it sets. The tests compare the generated query text, the
 * documents returned in collection order, and the ParseException thrown for SQL the converter
 * rejects.
 */
package com.github.calrebex.query.mongodb.sql.converter;

import com.galvifen.mongodb.MongoConnection;
import com.galvifen.mongodb.MongoJdbcDriver;
import com.galvifen.mongodb.MongoResultSetUtil;
import com.galvifen.mongodb.QueryConvertorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.bson.Document;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Converts SQL in the form that MongoDialect hands on and runs it against the stand-in server.
 */
public class QueryConverterTest {

	/**
	 * Shared by all tests; it is set once in connect and is null until then.
	 */
	private static MongoResultSetUtil util;

	@BeforeClass
	public static void connect() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("user", "localuser");
		properties.setProperty("password", "localuser");
		// The cast relies on connect returning a MongoConnection; its database handle is what
		// every query below goes through.
		MongoConnection connection = (MongoConnection) new MongoJdbcDriver()
				.connect("mongodb://localhost:27017/SampleTravelData", properties);
		util = new MongoResultSetUtil(connection.getDatabase());
	}

	private static List<Document> run(String sql) throws Exception {
		// Converts and executes in one step, so a ParseException from conversion surfaces as the
		// test's own exception.
		return util.getDataFromMongoCollection(QueryConvertorUtil.mongoQueryConvertor(sql));
	}

	private static List<Object> column(String sql, String field) throws Exception {
		List<Object> values = new ArrayList<Object>();
		// Reads one field from each returned document, in order; a document that lacks the field
		// adds null.
		for (Document document : run(sql)) {
			values.add(document.get(field));
		}
		return values;
	}

	@Test
	public void selectItemsNameTheOutputFields() throws Exception {
		// A qualified column such as employee_details.age projects as plain age, an alias becomes
		// a computed "$employee_name" field, and _id is suppressed with 0.
		Assert.assertEquals("db.employee_details.aggregate([{\"$project\": {\"_id\": 0, \"age\": 1, \"name\": \"$employee_name\"}}])",
				QueryConvertorUtil.getMongoQueryAsString(
						"SELECT employee_details.age, employee_name AS name FROM employee_details AS employee_details"));
		Assert.assertEquals(new Document("age", 23).append("name", "Ravi Kumar"), run(
				"SELECT employee_details.age, employee_name AS name FROM employee_details AS employee_details").get(0));
		// A dotted path keeps its nesting in the output instead of being flattened.
		Assert.assertEquals(new Document("employee_address", new Document("streeName", "MG Road")),
				run("SELECT employee_address.streeName FROM employee_details AS employee_details").get(0));
		// month(created) is read back under the field name created, giving months 1, 3, 3 and 7
		// for the four documents.
		Assert.assertEquals(Arrays.asList(1, 3, 3, 7), column("SELECT month(created) FROM employee_details", "created"));
		Assert.assertEquals(4, run("SELECT * FROM employee_details").size());
	}

	@Test
	public void whereComparesNumbersAsNumbersAndStringsAsStrings() throws Exception {
		String select = "SELECT employee_name FROM employee_details WHERE ";
		Assert.assertEquals(Arrays.asList("Ravi Kumar", "Sita Rao"), column(select + "employee_id IN (1, 2)", "employee_name"));
		// NOT IN also matches Kiran Das, who has no employee_id.
		Assert.assertEquals(Arrays.asList("Asha Nair", "Kiran Das"), column(select + "employee_id NOT IN (1, 2)", "employee_name"));
		// These rows make Ravi Kumar 23, Sita Rao and Kiran Das 25, and Asha Nair under 23; Ravi
		// and Sita are in hr.
		Assert.assertEquals(Arrays.asList("Sita Rao", "Kiran Das"), column(select + "age = 25", "employee_name"));
		Assert.assertEquals(Arrays.asList("Asha Nair", "Kiran Das"), column(select + "department <> 'hr'", "employee_name"));
		Assert.assertEquals(Arrays.asList("Asha Nair", "Kiran Das"), column(select + "department != 'hr'", "employee_name"));
		Assert.assertEquals(Arrays.asList("Sita Rao", "Kiran Das"), column(select + "age > 23", "employee_name"));
		Assert.assertEquals(Arrays.asList("Ravi Kumar", "Sita Rao", "Kiran Das"), column(select + "age >= 23", "employee_name"));
		Assert.assertEquals(Arrays.asList("Asha Nair"), column(select + "age < 23", "employee_name"));
		Assert.assertEquals(Arrays.asList("Ravi Kumar", "Asha Nair"), column(select + "age <= 23", "employee_name"));
		// Only Kiran Das lacks employee_id, so IS NOT NULL keeps the other 3.
		Assert.assertEquals(Arrays.asList("Kiran Das"), column(select + "employee_id IS NULL", "employee_name"));
		Assert.assertEquals(3, run(select + "employee_id IS NOT NULL").size());
		// The parentheses group the OR: age > 24 leaves Sita Rao and Kiran Das, and of those only
		// Kiran Das is in payrole.
		Assert.assertEquals(Arrays.asList("Kiran Das"), column(select + "age > 24 AND (department = 'payrole' OR age = 23)", "employee_name"));
		// Without parentheses AND binds first: (age > 24 AND payrole) gives Kiran Das, and OR age
		// = 23 adds Ravi Kumar, listed in collection order.
		Assert.assertEquals(Arrays.asList("Ravi Kumar", "Kiran Das"), column(select + "age > 24 AND department = 'payrole' OR age = 23", "employee_name"));
		// The quoted '25' stays a string and matches no numeric age.
		Assert.assertEquals(0, run(select + "age = '25'").size());
	}

	@Test
	public void objectIdMatchesTheDocumentId() throws Exception {
		// An empty pipeline on the collection returns its stored documents, so the first one's _id
		// is Ravi Kumar's ObjectId.
		Document first = util.getDataFromMongoCollection(new ArrayList<Document>(), "employee_details").get(0);
		// OBJECTID('_id') turns the quoted hex string into an ObjectId comparison; in MongoDB a
		// plain string never equals an ObjectId.
		Assert.assertEquals(Arrays.asList("Ravi Kumar"), column("SELECT employee_name FROM employee_details WHERE (OBJECTID('_id') = '"
				+ first.getObjectId("_id").toHexString() + "')", "employee_name"));
	}

	@Test
	public void groupByAggregatesHavingAndLimit() throws Exception {
		// Aggregates come out under their function names, so HAVING sum > 47 filters on the sum
		// field: hr has 23 + 25 = 48, avg 24.0, min 23 and max 25.
		Assert.assertEquals(Arrays.asList(new Document("department", "hr").append("count", 2).append("sum", 48)
				.append("avg", 24.0).append("min", 23).append("max", 25)),
				run("SELECT department, count(*), sum(age), avg(age), min(age), max(age) FROM employee_details "
						+ "GROUP BY employee_details.department HAVING sum > 47"));
		// count(field) leaves out the documents that lack the field.
		Assert.assertEquals(Arrays.asList(new Document("count", 3)), run("SELECT count(employee_id) FROM employee_details"));
		// Grouped by month, only March has 2 documents, and the group key keeps the field name
		// created.
		Assert.assertEquals(Arrays.asList(new Document("created", 3).append("total", 2)),
				run("SELECT month(created), count(*) AS total FROM employee_details GROUP BY month(created) HAVING count(*) > 1"));
		// LIMIT 1 caps the grouped output at one document.
		Assert.assertEquals(1, run("SELECT department FROM employee_details GROUP BY department LIMIT 1").size());
		// Only the generated text is checked here: week(created) becomes a $week on $created.
		Assert.assertTrue(QueryConvertorUtil.getMongoQueryAsString(
				"SELECT week(created) FROM employee_details GROUP BY week(created)").contains("{\"$week\": \"$created\"}"));
	}

	@Test
	public void subqueryOutputFeedsTheOuterSelect() throws Exception {
		// The inner alias ageSum names the summed field, HAVING can filter on it, and the outer
		// SELECT reads it as an ordinary field.
		Assert.assertEquals(Arrays.asList(new Document("department", "hr").append("ageSum", 48)),
				run("SELECT department, ageSum FROM (SELECT department, sum(age) AS ageSum FROM employee_details "
						+ "GROUP BY department HAVING ageSum > 47) TEMP"));
	}

	@Test
	public void innerJoinOfCollectionAndSubquery() throws Exception {
		// Fields of the joined collection are nested under its alias, employee_details, and rows
		// come back only for users that have a matching employee: here the admin and the manager.
		Assert.assertEquals(Arrays.asList(new Document("role", "admin").append("employee_details", new Document("employee_name", "Ravi Kumar")),
				new Document("role", "manager").append("employee_details", new Document("employee_name", "Sita Rao"))),
				run("SELECT role, employee_details.employee_name FROM users AS users INNER JOIN employee_details AS employee_details "
						+ "ON users.uid = employee_details.employee_id"));
		// A subquery can stand as the joined side; only the manager row comes back.
		Assert.assertEquals(Arrays.asList("manager"), column("SELECT role FROM users AS users INNER JOIN (SELECT * FROM employee_details "
				+ "WHERE age > 23) TEMP ON users.uid = TEMP.uid", "role"));
	}

	@Test
	public void whatCannotBeConvertedThrowsParseException() throws Exception {
		// Each statement must be rejected: a non-SELECT, an unknown function, LIKE with a number,
		// ORDER BY, a missing table name, and an aggregate mixed with an ungrouped column.
		for (String sql : new String[] { "DELETE FROM users", "SELECT foo(age) FROM employee_details",
				"SELECT age FROM employee_details WHERE age LIKE 2", "SELECT age FROM users ORDER BY age", "SELECT age FROM", "SELECT age, count(*) FROM users" }) {
			try {
				QueryConvertorUtil.mongoQueryConvertor(sql);
				// Assert.fail throws AssertionError, not ParseException, so it escapes the catch
				// and names the SQL that converted.
				Assert.fail(sql);
			} catch (ParseException expected) {
				Assert.assertNotNull(expected.getMessage());
			}
		}
	}
}
