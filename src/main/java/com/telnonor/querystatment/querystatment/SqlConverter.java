/*
 * Collects column, alias, table and type lists from a parsed plain SELECT and rewrites qualified
 * names in the SQL text to bare names. getSelectItems, getFromItems, getWhereDocument and
 * getGroupBy each take the SQL text and return it rewritten, so they can be applied one after
 * another. getAccumlators adds aggregation documents to bsonList, and the evaluate methods turn
 * comparison expressions into driver filters. The lists are instance state that only grows, so
 * calling a method twice adds its entries twice.
 */
package com.telnonor.querystatment.querystatment;

import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.BsonField;
import com.mongodb.client.model.Filters;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.bson.Document;
import org.bson.conversions.Bson;

public class SqlConverter {

    private PlainSelect plainSelect;

    private Select select;

    /**
     * Bare column names from the select list, in select order.
     */
    private List<String> columnList = new ArrayList<>();

    /**
     * Holds only the aliases that are present, so when some columns have no alias its positions do
     * not line up with columnList.
     */
    private List<String> columnAliasList = new ArrayList<>();

    private List<String> tableList = new ArrayList<>();

    private List<String> tableAliasList = new ArrayList<>();

    /**
     * One entry per entry in columnList, always Types.VARCHAR whatever the field holds.
     */
    private List<Integer> columnDataType = new ArrayList<>();


    private Document mongoDocument = new Document();

    private List<Accumulators> accumulatorsList = new ArrayList<>();
    /**
     * Accumulator documents in call order: one per function argument passed to getAccumlators.
     */
    List<Bson> bsonList = new ArrayList<>();

    /**
     * Keeps the parsed statement. Every other method reads plainSelect, so it must describe the
     * same query as the SQL text passed to them.
     */
    public SqlConverter(Select select, PlainSelect plainSelect) {
        this.select = select;
        this.plainSelect = plainSelect;
    }


    /**
     * Items that are not columns, such as "*", are skipped.
     */
    public String getSelectItems(String sql) {
        List<SelectItem> selectItemList = plainSelect.getSelectItems();
        for (SelectItem selectItem : selectItemList) {
            if (!(selectItem instanceof SelectExpressionItem)) {
                continue;
            }
            SelectExpressionItem selectExpressionItem = (SelectExpressionItem) selectItem;

            Expression expression = selectExpressionItem.getExpression();
            if (expression instanceof Column) {
                columnList.add(((Column) expression).getColumnName());
                columnDataType.add(Types.VARCHAR);
                Alias alias = selectExpressionItem.getAlias();
                if (null != alias) {
                    columnAliasList.add(alias.getName());
                }
                // replace takes the qualified name as plain text and replaces every occurrence,
                // e.g. "t.name" becomes "name".
                sql = sql.replace(((Column) expression).getFullyQualifiedName(), ((Column) expression).getColumnName());
            }

        }
        return sql;
    }

    /**
     * Each function argument must be a Column or the * of COUNT(*). Each one adds
     * {column: {$sum|$avg|$min|$max: "$column"}} for SUM, AVG, MIN and MAX, and the count
     * {column: {$sum: 1}} for any other function. COUNT(*) is named after the function.
     */
    public void getAccumlators(Expression expressionFunction, SelectExpressionItem selectItem) {
        BsonField bsonField = null;
        if (expressionFunction instanceof Function) {
            Function columnFunction = (Function) expressionFunction;
            List<Expression> expressionList = columnFunction.getParameters().getExpressions();
            for (Expression expr : expressionList) {
                // Any argument other than * or a Column, such as a literal in SUM(1), makes this
                // cast throw ClassCastException.
                String name = expr instanceof AllColumns ? columnFunction.getName() : ((Column) expr).getColumnName();
                bsonField = QueryStatement.accumulator(columnFunction.getName(), name);
                // Wraps the field as a one-key Document whose key is the field name, so SUM(price)
                // adds a document keyed "price".
                bsonList.add(new Document(bsonField.getName(), bsonField.getValue()));
            }
        }
    }

    public String getFromItems(String sql) {
        // Only the first FROM item is read and joins are ignored. A subquery in FROM makes this
        // cast throw ClassCastException.
        Table table = (Table) plainSelect.getFromItem();
        tableList.add(table.getName());
        // Drops the schema qualifier from the text, e.g. "db.users" becomes "users" everywhere it
        // occurs.
        sql = sql.replace(table.getFullyQualifiedName(), table.getName());
        if (null != table.getAlias()) {
            // The alias is recorded but is not removed from the SQL text.
            tableAliasList.add(table.getAlias().getName());
        }
        return sql;
    }

    /**
     * The WHERE clause may be wrapped in parentheses. Only an equality with a Column on the left is
     * rewritten.
     */
    public String getWhereDocument(String sql) {
        if (null != plainSelect.getWhere()) {
            Expression whereExpression = plainSelect.getWhere();
            // Only one level is unwrapped, so "((a = 1))" still leaves a Parenthesis and nothing
            // is rewritten.
            Expression parenthesisExpr = whereExpression instanceof Parenthesis
                    ? ((Parenthesis) whereExpression).getExpression() : whereExpression;
            // AND, OR and other comparisons are returned unchanged.
            if (parenthesisExpr instanceof EqualsTo) {
                EqualsTo equalsTo = (EqualsTo) parenthesisExpr;
                // A literal on the left, as in "1 = t.id", makes this cast throw
                // ClassCastException.
                Column column = (Column) equalsTo.getLeftExpression();
                return sql.replace(column.getFullyQualifiedName(), column.getColumnName());
            }

        }
        return sql;
    }

    public String getGroupBy(String sql) {

        GroupByElement groupByElement = plainSelect.getGroupBy();

        // With no GROUP BY this returns null rather than the text, so a caller chaining the
        // rewrites must check for null.
        if (null != groupByElement) {
            List<Expression> groupByList = groupByElement.getGroupByExpressions();

            for (int index = 0; index < groupByList.size(); index++) {
                Expression groupColumn = groupByList.get(index);
                // Each grouping expression must be a Column. A grouped function or literal throws
                // ClassCastException.
                sql = sql.replace(((Column)groupColumn).getFullyQualifiedName(),((Column)groupColumn).getColumnName());
            }
            return sql;
        }
        return null;
    }

    /**
     * Returns the field itself, so changes made by the caller show up in this object.
     */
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

    /**
     * A number literal is passed as its number and a quoted text as its text, so 'abc' becomes abc
     * and 10 stays 10.
     */
    public Bson evaluateNotEqualsTo(Expression expr) {
        NotEqualsTo notEqualsTo = (NotEqualsTo) expr;
        Column column = (Column) notEqualsTo.getLeftExpression();
        Object rightExpression = QueryStatement.evaluateValue(notEqualsTo.getRightExpression());
        return Filters.ne(column.getColumnName(), rightExpression);
    }

    /**
     * Turns "age > 18" into Filters.gt("age", 18), the filter {age: {$gt: 18}}. The left side must
     * be a Column.
     */
    public Bson evaluateGreaterThan(Expression expr) {
        GreaterThan greaterThan = (GreaterThan) expr;
        Column column = (Column) greaterThan.getLeftExpression();
        Object rightExpression = QueryStatement.evaluateValue(greaterThan.getRightExpression());
        return Filters.gt(column.getColumnName(), rightExpression);
    }

    /**
     * Same as evaluateGreaterThan but inclusive: "age >= 18" becomes {age: {$gte: 18}}.
     */
    public Bson evaluateGreaterThanEquals(Expression expr) {
        GreaterThanEquals greaterThanEquals = (GreaterThanEquals) expr;
        Column column = (Column) greaterThanEquals.getLeftExpression();
        Object rightExpression = QueryStatement.evaluateValue(greaterThanEquals.getRightExpression());
        return Filters.gte(column.getColumnName(), rightExpression);
    }

    private Bson evaluateFunctions() {
        return null;
    }

    public List<Bson> getBsonList() {
        return bsonList;
    }
}
