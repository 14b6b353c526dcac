/*
 * Rewrites a parsed SELECT into SQL text by walking it with JSqlParser deparsers whose overrides
 * strip surrounding double quotes from columns, tables and aliases, and records the names they
 * meet. removeCatalogandSchemaName runs the walk on the statement given to the constructor,
 * writing into one buffer shared by the expression and select deparsers. groupByDocument then
 * reparses that text and reprints it when the FROM is a subselect. funcName, set during the walk,
 * decides whether DISTINCT is dropped from the result. The lists, funcName and the getters share
 * instance state, so the no-argument constructor leaves no statement to rewrite.
 */
package com.telnonor.querystatment.querystatment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;
import net.sf.jsqlparser.util.deparser.SelectDeParser;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rewrites a parsed SELECT into SQL text without double quotes around names, and records the
 * columns, aliases and tables it visits. The lists grow with every call and are never cleared.
 * funcName holds the name of the last function select item visited; a column item after it clears
 * it.
 */
public class MongoDialect {

	private static Log logger = LogFactory.getLog(MongoDialect.class);
	private Statement statement;
	private StringBuilder stringBuilder = new StringBuilder("select");

	List<String> columnList = new ArrayList<String>();
	List<String> columnAliasList = new ArrayList<String>();
	List<String> tableList = new ArrayList<String>();
	List<Integer> columnDataType = new ArrayList<Integer>();
	Boolean isFunction = false;
	/**
	 * Tested by case-sensitive prefix in isMonthGroup and isDay, so a function written as MONTH(d)
	 * does not match "month".
	 */
	private String funcName = "";

	public MongoDialect() {
		
	}

	/**
	 * The statement is only read when removeCatalogandSchemaName runs, where it is cast to Select.
	 */
	public MongoDialect(Statement statement) {
		this.statement = statement;
	}

	/**
	 * The statement must be a Select. With isDistinct false, columns keep their table name and
	 * each table without an alias gets its own name as alias. With isDistinct true, table
	 * qualifiers are dropped and two-part qualifiers are folded into the column name.
	 */
	public String removeCatalogandSchemaName(final boolean isDistinct) throws JSQLParserException {

		final Select selectStatement = (Select) statement;

		// Both deparsers write into this one buffer; it becomes the text passed to
		// groupByDocument.
		final StringBuilder buffer = new StringBuilder();

		ExpressionDeParser expressionDeParser = new ExpressionDeParser() {

			@Override
			public void visit(Column column) {

				// Only one leading and one trailing double quote are stripped, so "total" becomes
				// total.
				String columnName = removeQuotes(column.getColumnName());
				String tableName = "";
				Table table = null;

				String[] fqdnArray = null;
				String fqdn = "";
				if (isDistinct && null != column.getTable()) {
					fqdn = column.getTable().getFullyQualifiedName();
					// split takes a regex, so the dot is quoted; a bare "." would match every
					// character. Example: a column on db.orders gives fqdn "db.orders" and the
					// array {db, orders}.
					fqdnArray = fqdn.split(Pattern.quote("."));

				}

				if (null != column.getTable() && !isDistinct) {
					tableName = removeQuotes(column.getTable().getName());
					table = new Table();
					table.setName(tableName);
				}
				// A fresh Column is printed in place of the visited one, so the node in the parsed
				// tree keeps its table and quotes.
				column = new Column();

				if (null != table) {
					column.setTable(table);
				}

				// Example with isDistinct: db.orders.total has a two-part qualifier and prints as
				// orders.total with no table; orders.total has a one-part qualifier and prints as
				// just total.
				if (null != fqdnArray && fqdnArray.length == 2 && isDistinct) {

					String tablePart = removeQuotes(fqdnArray[1]);
					System.out.println(tablePart);
					String newColumnName = tablePart + "." + columnName;
					column.setColumnName(newColumnName);
				}

				else {
					column.setColumnName(columnName);
				}

				// The parent prints the replacement column into the shared buffer.
				super.visit(column);
			}

			@Override
			public void visit(Parenthesis parenthesis) {

				// Inside a parenthesized comparison, an _id column is printed as OBJECTID('_id')
				// with no table. This covers a direct = or <>, and one level of AND: the left side
				// of each operand. More deeply nested comparisons are left as they are.
				Expression expr = parenthesis.getExpression();

				if (expr instanceof EqualsTo) {

					Expression leftExpression = ((EqualsTo) expr).getLeftExpression();

					if (leftExpression instanceof Column) {

						Column columnName = (Column) leftExpression;

						String colString = removeQuotes(columnName.getColumnName());

						// Quotes are stripped before the test, so a quoted "_id" matches too.
						if (colString.equals("_id")) {

							// Unlike visit(Column), these setters change the node in the parsed
							// tree itself, so the OBJECTID form stays in the statement after this
							// call.
							columnName.setTable(null);
							columnName.setColumnName("OBJECTID('_id')");
						}
					}

					Expression rightExpression = ((EqualsTo) expr).getRightExpression();

					if (rightExpression instanceof Column) {

						Column columnName = (Column) rightExpression;

						String colString = removeQuotes(columnName.getColumnName());

						if (colString.equals("_id")) {

							columnName.setTable(null);
							columnName.setColumnName("OBJECTID('_id')");
						}
					}
				}

				if (expr instanceof NotEqualsTo) {

					Expression leftExpression = ((NotEqualsTo) expr).getLeftExpression();

					if (leftExpression instanceof Column) {

						Column columnName = (Column) leftExpression;

						String colString = removeQuotes(columnName.getColumnName());

						if (colString.equals("_id")) {

							columnName.setTable(null);
							columnName.setColumnName("OBJECTID('_id')");
						}
					}

					Expression rightExpression = ((NotEqualsTo) expr).getRightExpression();

					if (rightExpression instanceof Column) {

						Column columnName = (Column) rightExpression;

						String colString = removeQuotes(columnName.getColumnName());

						if (colString.equals("_id")) {

							columnName.setTable(null);
							columnName.setColumnName("OBJECTID('_id')");
						}
					}
				}

				if (expr instanceof AndExpression) {

					Expression leftExpression = ((AndExpression) expr).getLeftExpression();

					if (leftExpression instanceof EqualsTo) {

						Expression equalsTo = ((EqualsTo) leftExpression).getLeftExpression();

						if (equalsTo instanceof Column) {

							Column columnName = (Column) equalsTo;

							String colString = removeQuotes(columnName.getColumnName());

							if (colString.equals("_id")) {

								columnName.setTable(null);
								columnName.setColumnName("OBJECTID('_id')");
							}
						}
					}

					if (leftExpression instanceof NotEqualsTo) {

						Expression notEquals = ((NotEqualsTo) leftExpression).getLeftExpression();
						if (notEquals instanceof Column) {

							Column columnName = (Column) notEquals;

							String colString = removeQuotes(columnName.getColumnName());

							if (colString.equals("_id")) {

								columnName.setTable(null);
								columnName.setColumnName("OBJECTID('_id')");
							}
						}
					}

					Expression rightExpression = ((AndExpression) expr).getRightExpression();

					if (rightExpression instanceof EqualsTo) {

						Expression equalsTo = ((EqualsTo) rightExpression).getLeftExpression();

						if (equalsTo instanceof Column) {

							Column columnName = (Column) equalsTo;

							String colString = removeQuotes(columnName.getColumnName());

							if (colString.equals("_id")) {

								columnName.setTable(null);
								columnName.setColumnName("OBJECTID('_id')");
							}
						}
					}
					if (rightExpression instanceof NotEqualsTo) {

						Expression notEquals = ((NotEqualsTo) rightExpression).getLeftExpression();

						if (notEquals instanceof Column) {

							Column columnName = (Column) notEquals;

							String colString = removeQuotes(columnName.getColumnName());

							if (colString.equals("_id")) {

								columnName.setTable(null);
								columnName.setColumnName("OBJECTID('_id')");
							}
						}
					}

				}

				// The parent prints the brackets and the inner expression, whose columns pass
				// through visit(Column) above.
				super.visit(parenthesis);
			}

		};

		SelectDeParser deparser = new SelectDeParser(expressionDeParser, buffer) {

			@Override
			public void visit(Table table) {
				// Every table the deparser reaches, including those inside subselects, adds its
				// unquoted name to tableList; repeats are kept.
				String tableName = removeQuotes(table.getName());
				Alias tableAlias = table.getAlias();
				// A new Table keeps only the name, so a qualified "db"."orders" prints as orders
				// orders when it has no alias and isDistinct is false.
				table = new Table();
				table.setName(tableName);
				tableList.add(tableName);
				Alias alias = new Alias(tableName);
				// A table without an alias in the input gets its own name as alias, unless
				// isDistinct. An alias from the input is kept.
				if (null == tableAlias && !isDistinct) {

					table.setAlias(alias);
				} else {

					table.setAlias(tableAlias);
				}
				super.visit(table);
			}

			@Override
			public void visit(SubSelect subSelect) {

				// A subselect reached here must carry an alias, or getAlias() returns null and
				// getName() fails.
				String subselectAliasName = removeQuotes(subSelect.getAlias().getName());

				Alias alias = new Alias(subselectAliasName);
				// With useAs false the alias prints without AS, as (...) t.
				alias.setUseAs(false);
				subSelect.setAlias(alias);
				System.out.println(subSelect);
				super.visit(subSelect);
			}

			@Override
			public void visit(SelectExpressionItem selectExpressionItem) {

				Object columnName;

				Object expression = selectExpressionItem.getExpression();

				System.out.println(expression.getClass().getName());

				if (expression instanceof Column) {

					columnName = removeQuotes(((Column) expression).getColumnName());

					// A column is no date function, so it clears the function name.
					funcName = "";

					String fqdn = ((Column) expression).getFullyQualifiedName();

					// Example: db.orders.total splits into three parts; with isDistinct columnList
					// gets orders.total, otherwise just total.
					String[] fqdnArr = fqdn.split(Pattern.quote("."));

					if (fqdnArr.length == 3 && isDistinct) {

						String tablePart = removeQuotes(fqdnArr[1]);
						String columnPart = removeQuotes(fqdnArr[2]);
						columnName = tablePart + "." + columnPart;
						columnList.add(columnName.toString());

					} else {
						columnList.add(columnName.toString());
					}

					Alias alias = selectExpressionItem.getAlias();
					if (null != alias) {

						if (!isDistinct) {

							String aliasName = removeQuotes(alias.getName());
							alias.setName(aliasName);
							columnAliasList.add(aliasName);
						} else {
							// In distinct mode the alias is blanked in the tree and the alias list
							// records the column name in its place.
							alias.setUseAs(false);
							alias.setName("");
							columnAliasList.add(columnName.toString());
						}
					}
				}

				// A subselect item adds only its alias; nothing goes to columnList.
				if (expression instanceof SubSelect) {

					Alias alias = selectExpressionItem.getAlias();

					if (null != alias) {
						String aliasName = removeQuotes(alias.getName());
						alias.setName(aliasName);
						columnAliasList.add(aliasName);
					}
				}

				// Each Column argument is added to columnList. colName ends as the last Column
				// argument, or "" when there is none. Example: SUM(price) AS total in distinct
				// mode adds price to both lists.
				if (expression instanceof Function) {
					String colName = "";

					ExpressionList expressionList = ((Function) expression).getParameters();

					// Set whether or not the item has an alias; a later column item resets it to
					// "".
					funcName = ((Function) expression).getName();

					if (expressionList != null) {
						List<Expression> expressions = expressionList.getExpressions();

						for (Expression expIter : expressions) {
							if (expIter instanceof Column) {

								colName = removeQuotes(((Column) expIter).getColumnName());
								columnList.add(colName);
							}
						}
					}

					Alias alias = selectExpressionItem.getAlias();
					if (null != alias) {
						if (!isDistinct) {

							String aliasName = removeQuotes(alias.getName());
							alias.setName(aliasName);
							columnAliasList.add(aliasName);
						} else {
							alias.setUseAs(false);
							alias.setName("");
							columnAliasList.add(colName);
						}
					}
				}

				// The parent prints the item using the alias object just changed, so the unquoted
				// or blank alias is what appears.
				super.visit(selectExpressionItem);
			}

		};

		// Subselects met inside expressions must go back through the overriding select deparser,
		// and both deparsers must write to the same buffer, so both links are set before the walk
		// starts.
		expressionDeParser.setSelectVisitor(deparser);

		expressionDeParser.setBuffer(buffer);

		// The walk writes the SQL into buffer and fills the lists and funcName as a side effect.
		selectStatement.getSelectBody().accept(deparser);

		final String bufferedString = groupByDocument(buffer);

		// funcName holds the last function item reached, unless a later column item cleared it.
		// Example: SELECT DISTINCT x, month(d) loses its first DISTINCT text; SELECT DISTINCT
		// month(d), x keeps it.
		if (isDistinct && (isMonthGroup() || isDay())) {

			return bufferedString.replaceFirst("DISTINCT", "");
		}

		return bufferedString;

	}

	/**
	 * Double quotes are handled on each side independently, so "a and a" both become a; other
	 * quote marks are left alone.
	 */
	public String removeQuotes(String columnName) {
		if (columnName.startsWith("\"")) {
			columnName = columnName.substring(1, columnName.length());
		}
		if (columnName.endsWith("\"")) {
			columnName = columnName.substring(0, columnName.length() - 1);
		}
		return columnName;

	}

	public String groupByDocument(StringBuilder parsedSql) throws JSQLParserException {

		// The text is parsed again, so the select body must be a PlainSelect for the cast below to
		// succeed.
		Statement stmt = CCJSqlParserUtil.parse(parsedSql.toString());

		Select selectStmt = (Select) stmt;

		PlainSelect plainSelect = (PlainSelect) selectStmt.getSelectBody();

		FromItem fromItem = plainSelect.getFromItem();

		if (fromItem instanceof SubSelect) {

			SubSelect subSelect = (SubSelect) fromItem;

			if (null != subSelect.getSelectBody()) {

				// Only one level is handled: the FROM item of the outer select's subselect gets an
				// empty alias printed without AS, then the whole statement is reprinted through
				// toString.
				PlainSelect subPlainSelect = (PlainSelect) subSelect.getSelectBody();
				Alias alias = new Alias("");
				alias.setUseAs(false);
				subPlainSelect.getFromItem().setAlias(alias);

				return selectStmt.toString();
			} else {

				// Text from a FROM that is a table, or from a subselect without a body, is
				// returned unchanged.
				return parsedSql.toString();
			}

		} else {

			return parsedSql.toString();
		}

	}

	/**
	 * Each getter returns the internal list itself, so changes made by a caller show up here.
	 */
	public List<Integer> getColumnDataType() {
		return columnDataType;
	}

	public List<String> getColumnAliasList() {
		return columnAliasList;
	}

	public List<String> getColumnList() {
		return columnList;
	}

	public List<String> getTableList() {
		return tableList;
	}

	public boolean isMonthGroup() {

		if (!StringUtils.isEmpty(funcName) && funcName.startsWith("month")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDay() {

		// Example: dayofweek and weekofyear both match; Day does not.
		if (!StringUtils.isEmpty(funcName) && (funcName.startsWith("day") || funcName.startsWith("week"))) {
			return true;
		} else {
			return false;
		}

	}

}
