/*
 * Builds MongoDB aggregation pieces from one parsed PlainSelect. getSelectItems returns a $project
 * stage and, for each function item, adds accumulator documents to bsonList. getWhereDocument
 * returns a $match stage for a simple WHERE, and getGroupBy returns a $group stage keyed on the
 * GROUP BY columns. getSelectItems also calls getFromItems and fills the column, alias, type and
 * table lists exposed by the getters. These lists only grow, so each further getSelectItems call
 * appends the same names again.
 */
package com.telnonor.querystatment.querystatment;

import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.BsonField;
import com.mongodb.client.model.Filters;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.bson.Document;
import org.bson.conversions.Bson;

public class QueryStatement {

	private PlainSelect plainSelect;

	private List<String> columnList = new ArrayList<String>();
	private List<String> columnAliasList = new ArrayList<String>();
	private List<String> tableList = new ArrayList<String>();
	private List<String> tableAliasList = new ArrayList<String>();
	private List<Integer> columnDataType = new ArrayList<Integer>();

	private Document mongoDocument = new Document();
	private List<Accumulators> accumulatorsList = new ArrayList<Accumulators>();
	/**
	 * Accumulator documents in select order, one per function argument; filled only by
	 * getSelectItems, so this list is empty before that call.
	 */
	List<Bson> bsonList = new ArrayList<Bson>();

	public QueryStatement(PlainSelect plainSelect) {

		this.plainSelect = plainSelect;

	}

	/**
	 * An aliased column becomes alias: "$column", which renames it, and an unaliased column becomes
	 * column: 1. Function items are left out of the projection and go to bsonList instead. Other
	 * select items, such as *, add nothing. _id is always excluded.
	 */
	public Document getSelectItems() {

		Document document = new Document();

		// Put first so the projection drops the _id field that documents would otherwise carry.
		document.append("_id", 0);

		List<SelectItem> selectItemList = plainSelect.getSelectItems();

		// The FROM must be a plain table; getFromItems casts it and records its name before any
		// item is read.
		getFromItems();

		for (SelectItem selectItem : selectItemList) {

			if (!(selectItem instanceof SelectExpressionItem)) {
				continue;
			}

			SelectExpressionItem selectExpressionItem = (SelectExpressionItem) selectItem;

			Expression expression = selectExpressionItem.getExpression();

			if (expression instanceof Function) {

				getAccumlators(expression, selectExpressionItem);
			}

			if (expression instanceof Column) {

				columnList.add(((Column) expression).getColumnName());
				// Every column is typed VARCHAR whatever its content.
				columnDataType.add(Types.VARCHAR);

				Alias alias = selectExpressionItem.getAlias();
				if (null != alias) {
					columnAliasList.add(alias.getName());

					// Example: name AS n adds {n: "$name"}, while a bare name adds {name: 1}.
					document.append(alias.getName(), "$" + ((Column) expression).getColumnName());
				} else {
					document.append(((Column) expression).getColumnName(), 1);
				}

			}

		}

		return new Document("$project", document);
	}

	/**
	 * Every function argument must be a Column or the * of COUNT(*). Each argument adds
	 * {column: {$sum|$avg|$min|$max: "$column"}} for SUM, AVG, MIN and MAX, and a per-document
	 * count {column: {$sum: 1}} for any other function, to bsonList. COUNT(*) is named after the
	 * function.
	 */
	public void getAccumlators(Expression expressionFunction, SelectExpressionItem selectItem) {

		BsonField bsonField = null;

		if (expressionFunction instanceof Function) {

			Function columnFunction = (Function) expressionFunction;

			// The function must have a parameter list; with none, getParameters() returns null and
			// this line fails.
			List<Expression> expressionList = columnFunction.getParameters().getExpressions();

			for (Expression expr : expressionList) {

				// Example: COUNT(*) yields {COUNT: {$sum: 1}} and SUM(price) yields {price: {$sum:
				// "$price"}}. MIN(p) and MAX(p) both produce documents keyed p.
				String name = expr instanceof AllColumns ? columnFunction.getName() : ((Column) expr).getColumnName();
				bsonField = accumulator(columnFunction.getName(), name);

				bsonList.add(new Document(bsonField.getName(), bsonField.getValue()));
			}

		}

	}

	public void getFromItems() {

		// A FROM subselect fails this cast. getName gives the table name without any schema part.
		Table table = (Table) plainSelect.getFromItem();

		tableList.add(table.getName());

		if (null != table.getAlias()) {
			tableAliasList.add(table.getAlias().getName());
		}

	}

	/**
	 * The WHERE clause may be wrapped in parentheses at the top level. Supported forms are =, <>,
	 * >, >= and one AND or OR of those. Any other form, or no WHERE at all, returns null.
	 */
	public Bson getWhereDocument() {

		if (null != plainSelect.getWhere()) {

			Expression whereExpression = plainSelect.getWhere();

			// Only one outer layer of parentheses is removed; ((a = 1)) matches none of the forms
			// below.
			Expression parenthesisExpr = whereExpression instanceof Parenthesis
					? ((Parenthesis) whereExpression).getExpression() : whereExpression;

			if (parenthesisExpr instanceof EqualsTo) {

				return Aggregates.match(evaluateEqualsTo(parenthesisExpr));
			}

			if (parenthesisExpr instanceof NotEqualsTo) {

				return Aggregates.match(evaluateNotEqualsTo(parenthesisExpr));
			}

			if (parenthesisExpr instanceof GreaterThan) {

				return Aggregates.match(evaluateGreaterThan(parenthesisExpr));
			}

			if (parenthesisExpr instanceof GreaterThanEquals) {

				return Aggregates.match(evaluateGreaterThanEquals(parenthesisExpr));
			}

			if (parenthesisExpr instanceof AndExpression) {

				AndExpression andExpression = (AndExpression) parenthesisExpr;

				Bson bsonLeft = evaluateLeftExpression(andExpression.getLeftExpression());

				Bson bsonRight = evaluateRightExpression(andExpression.getRightExpression());

				// Either side may be null when it is not one of the four comparisons. Example: a =
				// 1 AND b = 2 AND c = 3 parses as (a = 1 AND b = 2) AND c = 3, whose left side is
				// an AND, so the whole WHERE gives null.
				if (null == bsonLeft || null == bsonRight) {
					return null;
				}

				return Aggregates.match(Filters.and(bsonLeft, bsonRight));
			}

			if (parenthesisExpr instanceof OrExpression) {

				OrExpression orExpression = (OrExpression) parenthesisExpr;

				Bson bsonLeft = evaluateLeftExpression(orExpression.getLeftExpression());

				Bson bsonRight = evaluateRightExpression(orExpression.getRightExpression());

				if (null == bsonLeft || null == bsonRight) {
					return null;
				}

				return Aggregates.match(Filters.or(bsonLeft, bsonRight));
			}

		}

		return null;

	}

	public Bson getGroupBy() {

		Document doc = new Document();

		GroupByElement groupByElement = plainSelect.getGroupBy();

		if (null != groupByElement) {

			List<Expression> groupByList = groupByElement.getGroupByExpressions();

			// Each GROUP BY expression must be a Column. Example: GROUP BY a, b gives {a: "$a", b:
			// "$b"}, which becomes the group key.
			for (int index = 0; index < groupByList.size(); index++) {

				Expression groupColumn = groupByList.get(index);

				String name = ((Column) groupColumn).getColumnName();
				doc.append(name, "$" + name);

			}

			// Only the key is passed; the accumulators in bsonList are not added to this stage.
			return Aggregates.group(doc);
		}

		return null;
	}

	public List<String> tableNameList() {

		return tableList;
	}

	public List<String> getTableAliasList() {

		return tableAliasList;
	}

	public List<String> getColumnList() {
		return columnList;
	}

	public List<String> getColumnAliasList() {

		return columnAliasList;
	}

	public List<Integer> getColumnDataType() {
		return columnDataType;
	}

	public Bson evaluateEqualsTo(Expression expr) {

		EqualsTo equalsTo = (EqualsTo) expr;

		// The column must be on the left; 5 = a fails this cast.
		Column column = (Column) equalsTo.getLeftExpression();

		// A number literal is passed as its number and a quoted text as its text, so 10 stays 10
		// and '10' becomes "10". The left side must be a Column.
		Object rightExpression = evaluateValue(equalsTo.getRightExpression());

		return Filters.eq(column.getColumnName(), rightExpression);
	}

	public Bson evaluateNotEqualsTo(Expression expr) {

		NotEqualsTo notEqualsTo = (NotEqualsTo) expr;

		Column column = (Column) notEqualsTo.getLeftExpression();

		Object rightExpression = evaluateValue(notEqualsTo.getRightExpression());

		return Filters.ne(column.getColumnName(), rightExpression);
	}

	public Bson evaluateGreaterThan(Expression expr) {

		GreaterThan greaterThan = (GreaterThan) expr;

		Column column = (Column) greaterThan.getLeftExpression();

		Object rightExpression = evaluateValue(greaterThan.getRightExpression());

		return Filters.gt(column.getColumnName(), rightExpression);
	}

	public Bson evaluateGreaterThanEquals(Expression expr) {

		GreaterThanEquals greaterThanEquals = (GreaterThanEquals) expr;

		Column column = (Column) greaterThanEquals.getLeftExpression();

		Object rightExpression = evaluateValue(greaterThanEquals.getRightExpression());

		return Filters.gte(column.getColumnName(), rightExpression);
	}

	public Bson evaluateLeftExpression(Expression leftExpression) {

		// Same dispatch as evaluateRightExpression: an unsupported form gives null, which
		// getWhereDocument turns into a null result.
		if (leftExpression instanceof EqualsTo) {

			return evaluateEqualsTo(leftExpression);

		}

		if (leftExpression instanceof NotEqualsTo) {

			return evaluateNotEqualsTo(leftExpression);

		}

		if (leftExpression instanceof GreaterThan) {

			return evaluateGreaterThan(leftExpression);

		}

		if (leftExpression instanceof GreaterThanEquals) {

			return evaluateGreaterThanEquals(leftExpression);

		}

		return null;
	}

	public Bson evaluateRightExpression(Expression rightExpression) {

		if (rightExpression instanceof EqualsTo) {

			return evaluateEqualsTo(rightExpression);

		}

		if (rightExpression instanceof NotEqualsTo) {

			return evaluateNotEqualsTo(rightExpression);

		}

		if (rightExpression instanceof GreaterThan) {

			return evaluateGreaterThan(rightExpression);

		}

		if (rightExpression instanceof GreaterThanEquals) {

			return evaluateGreaterThanEquals(rightExpression);

		}

		return null;
	}

	/**
	 * SUM, AVG, MIN and MAX accumulate "$" + field under field; any other function counts documents.
	 */
	static BsonField accumulator(String function, String field) {
		// Names are compared ignoring case, so Sum and SUM both match; COUNT or any other name
		// falls through to $sum of 1.
		return "sum".equalsIgnoreCase(function) ? Accumulators.sum(field, "$" + field)
			: "avg".equalsIgnoreCase(function) ? Accumulators.avg(field, "$" + field)
			: "min".equalsIgnoreCase(function) ? Accumulators.min(field, "$" + field)
			: "max".equalsIgnoreCase(function) ? Accumulators.max(field, "$" + field)
			: Accumulators.sum(field, 1);
	}

	static Object evaluateValue(Expression expression) {

		if (expression instanceof LongValue) {
			// A LongValue gives a long and a DoubleValue a double, so the filter compares numbers,
			// not text.
			return ((LongValue) expression).getValue();
		}
		if (expression instanceof DoubleValue) {
			return ((DoubleValue) expression).getValue();
		}
		if (expression instanceof StringValue) {
			return ((StringValue) expression).getValue();
		}
		// Anything else becomes its SQL text with all single quotes removed. Example: a = b
		// compares field a with the string "b", not with field b, and NULL becomes the string
		// "NULL".
		return expression.toString().replaceAll("'", "");
	}

	private Bson evaluateFunctions() {

		return null;
	}

	/**
	 * Returns the internal list; it stays empty until getSelectItems has run.
	 */
	public List<Bson> getBsonList() {

		return bsonList;
	}
}
