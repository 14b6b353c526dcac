/*
 * Rewrites a parsed SELECT back into SQL text while gathering metadata about it.
 * removeCatalogandSchemaName runs a JSqlParser SelectDeParser whose overrides do several things as
 * one pass writes the text: they trim qualifiers from columns, rewrite _id operands inside
 * parentheses, drop AS from subquery aliases, and record tables, columns, aliases and the last
 * function name into instance fields. The text is then passed through groupByDocument. The
 * distinct flag decides whether a table prefix is folded into column names and whether aliases are
 * kept. Callers read the getters, isMonthGroup and isDay only after that call.
 */
package com.galvifen.mongodb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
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

public class MongoDialect {

	private static Log logger = LogFactory.getLog(MongoDialect.class);

	/**
	 * Names from the select list, both plain columns and each column argument of a function, in
	 * visit order with duplicates kept; nothing clears it, so repeated calls on one instance
	 * append.
	 */
	List<String> columnList = new ArrayList<String>();
	/**
	 * Select-list aliases; in distinct mode the column name, or a function's last column argument,
	 * is stored here in place of the dropped alias.
	 */
	List<String> columnAliasList = new ArrayList<String>();
	/**
	 * Maps a select alias to its column name; only filled when not in distinct mode.
	 */
	Map<String, String> columnAliasListMap = new HashMap<String, String>();

	public Map<String, String> getColumnAliasListMap() {
		return columnAliasListMap;
	}

	public void setColumnAliasListMap(Map<String, String> columnAliasListMap) {
		this.columnAliasListMap = columnAliasListMap;
	}

	/**
	 * Every table name the deparser visits, outer and nested, duplicates kept.
	 */
	List<String> tableList = new ArrayList<String>();
	/**
	 * Maps an alias to its table name, only when the two differ ignoring case; e.g. FROM orders o
	 * maps o to orders.
	 */
	Map<String, String> tableAliasList = new HashMap<String, String>();
	List<Integer> columnDataType = new ArrayList<Integer>();
	Boolean isFunction = false;

	public Map<String, String> getTableAliasList() {
		return tableAliasList;
	}

	public void setTableAliasList(Map<String, String> tableAliasList) {
		this.tableAliasList = tableAliasList;
	}

	/**
	 * Must hold a Select, since removeCatalogandSchemaName casts it.
	 */
	private Statement statement;
	/**
	 * Name of the last function in the select list; a later plain column resets it to empty.
	 */
	private String funcName = "";

	public MongoDialect() {

	}

	public MongoDialect(Statement statement) {
		this.statement = statement;
	}

	/**
	 * With isDistinct false, columns print with only the table's short name; with true, a two-part
	 * table qualifier is folded into the column name and select aliases are blanked.
	 */
	public String removeCatalogandSchemaName(final boolean isDistinct) throws JSQLParserException {
		Select selectStatement = (Select) statement;
		final StringBuilder buffer = new StringBuilder();
		ExpressionDeParser expressionDeParser = new ExpressionDeParser() {

			@Override
			public void visit(Column column) {
				String columnName = column.getColumnName();
				String tableName = "";
				Table table = null;
				String fqdn = "";
				String[] fqdnArray = null;
				// In distinct mode only a two-part qualifier such as sales.orders is used, so
				// amount prints as orders.amount with no Table attached.
				if (isDistinct && null!=column.getTable()) {
					fqdn = column.getTable().getFullyQualifiedName();
					fqdnArray = fqdn.split(Pattern.quote("."));
				}
				// A fresh Table carrying only the short name drops catalog and schema, e.g.
				// db.sales.orders.amount prints as orders.amount.
				if (null != column.getTable() && isDistinct==false) {
					tableName = column.getTable().getName();
					table = new Table();
					table.setName(tableName);
				}
				// A new Column is printed in place of the visited one, so the parsed tree itself
				// keeps its qualifiers.
				column = new Column();
				if (!(null == table)) {
					column.setTable(table);
				}
				if (!(null == fqdnArray) && fqdnArray.length == 2 && isDistinct) {
					String tablePart = fqdnArray[1];
					logger.info(tablePart);
					String newColumnName = tablePart + "." + columnName;
					column.setColumnName(newColumnName);
				} else {
					column.setColumnName(columnName);
				}
				super.visit(column);
			}

			@Override
			public void visit(Parenthesis parenthesis) {
				Expression exp = parenthesis.getExpression();
				// Only direct operands of a binary expression directly inside parentheses are
				// changed, in the tree itself; (_id = 'x') becomes (OBJECTID('_id') = 'x') while
				// an unparenthesized _id = 'x' stays as is.
				if (exp instanceof BinaryExpression) {
					BinaryExpression expr = (BinaryExpression) exp;

					Expression leftExpression = expr.getLeftExpression();
					rewriteIdColumn(leftExpression);

					Expression rightExpression = expr.getRightExpression();
					rewriteIdColumn(rightExpression);

				}

				super.visit(parenthesis);

			}

			// Rewrites a bare _id column into an OBJECTID('_id') reference
			private void rewriteIdColumn(Expression expression) {
				
				if (expression instanceof Column) {
					Column column = (Column) expression;
					if (column.getColumnName().equals("_id")) {
						column.setTable(null);
						column.setColumnName("OBJECTID('_id')");
					}
				}

			}

		};

		SelectDeParser deparser = new SelectDeParser(expressionDeParser, buffer) {
			@Override
			public void visit(Table table) {
				String tableName = table.getName();
				tableList.add(tableName);
				// An unaliased table gets an alias equal to its name (in distinct mode its name stands
				// in). The case-insensitive check below then keeps it out of tableAliasList, so only
				// real renames are mapped.
				if(null==table.getAlias() && isDistinct==false) {
					table.setAlias(new Alias(table.getName()));
				}
				String aliasName = null == table.getAlias() ? tableName : table.getAlias().getName();
				if (!(tableName.equalsIgnoreCase(aliasName))) {
					tableAliasList.put(aliasName, tableName);
				}
				super.visit(table);
			}

			@Override
			public void visit(SubSelect subSelect) {

				// The alias is rebuilt with useAs off so the text reads "(...) t" rather than
				// "(...) AS t".
				String subselectAliasName = subSelect.getAlias().getName();
				Alias alias = new Alias(subselectAliasName);
				alias.setUseAs(false);
				subSelect.setAlias(alias);

				logger.info(subSelect);
				super.visit(subSelect);
			}

			@Override
			public void visit(SelectExpressionItem selectExpressionItem) {

				Object expression = selectExpressionItem.getExpression();
				logger.info(expression.getClass().getName());
				if (expression instanceof Column) {
					Object columnName = ((Column) expression).getColumnName();
					// funcName is overwritten by each column or function item, a column clearing it.
					// isMonthGroup and isDay see only the last one processed.
					funcName = "";

					String fqdn = ((Column) expression).getFullyQualifiedName();
					String[] fqdnArr = fqdn.split(Pattern.quote("."));
					// For a three-part name such as s.orders.amount in distinct mode,
					// orders.amount is recorded; otherwise only the bare column name.
					if (fqdnArr.length == 3 && isDistinct ) {
						String tablePart = fqdnArr[1];
						String columnPart = fqdnArr[2];
						columnName = tablePart + "." + columnPart;
						columnList.add(columnName.toString());
					} else {
						columnList.add(columnName.toString());
					}

					Alias alias = selectExpressionItem.getAlias();
					if (null != alias) {
						if (isDistinct==false) {
							String aliasName = alias.getName();
							columnAliasList.add(aliasName);
							columnAliasListMap.put(aliasName, columnName.toString());
						} else{
							// Distinct mode blanks the alias so none is printed, and records the
							// column name in its place.
							alias.setUseAs(false);
							alias.setName("");
							columnAliasList.add(columnName.toString());

						}

					}

				}

				// A subquery item contributes only its alias here; its inner columns are gathered
				// when the inner select is visited.
				if (expression instanceof SubSelect) {
					Alias alias = selectExpressionItem.getAlias();
					if (null != alias) {
						String aliasName = alias.getName();
						columnAliasList.add(aliasName);
					}

				}

				if (expression instanceof Function) {
					String colName = "";
					ExpressionList expressionList = ((Function) expression).getParameters();
					funcName = ((Function) expression).getName();
					if (expressionList != null) {
						List<Expression> expressions = expressionList.getExpressions();
						// Only direct column arguments are recorded; colName keeps the last, e.g.
						// amount for SUM(amount), and stays empty when there are no parameters.
						for (Expression expIter : expressions) {
							if (expIter instanceof Column) {
								colName = ((Column) expIter).getColumnName();
								columnList.add(colName);
							}
						}
					}
					Alias alias = selectExpressionItem.getAlias();
					if (null != alias) {
						if(isDistinct==false) {
							String aliasName = alias.getName();
							columnAliasList.add(aliasName);
						} else{
							alias.setUseAs(false);
							alias.setName("");
							columnAliasList.add(colName);

						}
					}
				}

				super.visit(selectExpressionItem);
			}

		};

		// The expression deparser must route nested selects back through this deparser and write
		// to the same buffer, or subquery text would miss these overrides.
		expressionDeParser.setSelectVisitor(deparser);
		expressionDeParser.setBuffer(buffer);

		// This single pass fills the buffer and all collected fields.
		selectStatement.getSelectBody().accept(deparser);

		// The rebuilt text is reparsed, so it must still be SQL that JSqlParser accepts.
		String bufferedString = groupByDocument(buffer);
		// For month, day or week functions in distinct mode the first DISTINCT is cut, e.g.
		// "SELECT DISTINCT month(d) FROM t" becomes "SELECT  month(d) FROM t"; the match is
		// case-sensitive.
		if(isDistinct && ((isMonthGroup() || isDay()))){
			return bufferedString.replaceFirst("DISTINCT", "");
		}
		return bufferedString;
	}

	/**
	 * The body is cast to PlainSelect. When its FROM is a subquery, that subquery's own FROM item
	 * gets an empty alias without AS and the whole statement is rendered again from the tree; any
	 * other query returns the input text unchanged.
	 */
	public String groupByDocument(StringBuilder parsedSql) throws JSQLParserException {
		Statement stmt = CCJSqlParserUtil.parse(parsedSql.toString());
		Select selectStmt = (Select) stmt;
		PlainSelect plainSelect = (PlainSelect) selectStmt.getSelectBody();
		FromItem fromItem = plainSelect.getFromItem();
		if (fromItem instanceof SubSelect) {
			SubSelect subSelect = (SubSelect) fromItem;
			if (null != subSelect.getSelectBody()) {
				PlainSelect subPlainSelect = (PlainSelect) subSelect.getSelectBody();
				Alias alias = new Alias("");
				alias.setUseAs(false);
				subPlainSelect.getFromItem().setAlias(alias);
				return selectStmt.toString();
			}
		}
		return parsedSql.toString();

	}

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

	/**
	 * Case-sensitive prefix test on the last function name: month and monthname match, MONTH does
	 * not; false while the name is empty.
	 */
	public boolean isMonthGroup() {
		if (!StringUtils.isEmpty(funcName)) {
			if (funcName.startsWith("month")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same prefix test for day or week, so dayofweek and weekday both match.
	 */
	public boolean isDay() {
		if (!StringUtils.isEmpty(funcName)) {
			if (funcName.startsWith("day") || funcName.startsWith("week")) {
				return true;
			}
		}
		return false;
	}

}
