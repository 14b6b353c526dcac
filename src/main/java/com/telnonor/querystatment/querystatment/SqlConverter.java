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
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Reads column and table names from a parsed SELECT and rewrites the SQL so that qualified names
 * become bare names.
 */
public class SqlConverter {

    private PlainSelect plainSelect;

    private Select select;

    private List<String> columnList = new ArrayList<>();

    private List<String> columnAliasList = new ArrayList<>();

    private List<String> tableList = new ArrayList<>();

    private List<String> tableAliasList = new ArrayList<>();

    private List<Integer> columnDataType = new ArrayList<>();


    private Document mongoDocument = new Document();

    private List<Accumulators> accumulatorsList = new ArrayList<>();
    List<Bson> bsonList = new ArrayList<>();

    public SqlConverter(Select select, PlainSelect plainSelect) {
        this.select = select;
        this.plainSelect = plainSelect;
    }


    /**
     * Every select item is cast to SelectExpressionItem, so "*" throws ClassCastException. Items
     * that are not columns are skipped.
     */
    public String getSelectItems(String sql) {
        List<SelectItem> selectItemList = plainSelect.getSelectItems();
        for (SelectItem selectItem : selectItemList) {
            SelectExpressionItem selectExpressionItem = (SelectExpressionItem) selectItem;

            Expression expression = selectExpressionItem.getExpression();
            if (expression instanceof Column) {
                columnList.add(((Column) expression).getColumnName());
                // Every plain column is reported as VARCHAR, whatever its real type.
                columnDataType.add(Types.VARCHAR);
                Alias alias = selectExpressionItem.getAlias();
                if (null != alias) {
                    // Only aliased columns add an alias, so this list can be shorter than
                    // columnList.
                    columnAliasList.add(alias.getName());
                }
                // replaceAll reads the qualified name as a regex and replaces every match, e.g.
                // "t.name" becomes "name".
                sql = sql.replaceAll(((Column) expression).getFullyQualifiedName(), ((Column) expression).getColumnName());
            }

        }
        return sql;
    }

    /**
     * Each function argument must be a Column. Each one adds the {$sum: 1} expression; the field
     * name given to Accumulators.sum is dropped.
     */
    public void getAccumlators(Expression expressionFunction, SelectExpressionItem selectItem) {
        BsonField bsonField = null;
        if (expressionFunction instanceof Function) {
            Function columnFunction = (Function) expressionFunction;
            List<Expression> expressionList = columnFunction.getParameters().getExpressions();
            for (Expression expr : expressionList) {
                Column column = (Column) expr;
                bsonField = Accumulators.sum(column.getColumnName(), 1);
                bsonList.add(bsonField.getValue());
            }
        }
    }

    /**
     * The FROM item must be a single Table; joins are not read.
     */
    public String getFromItems(String sql) {
        Table table = (Table) plainSelect.getFromItem();
        tableList.add(table.getName());
        sql = sql.replaceAll(table.getFullyQualifiedName(), table.getName());
        if (null != table.getAlias()) {
            tableAliasList.add(table.getAlias().getName());
        }
        return sql;
    }

    /**
     * The WHERE clause must be wrapped in parentheses, or the cast throws. Only an equality with a
     * Column on the left is rewritten.
     */
    public String getWhereDocument(String sql) {
        if (null != plainSelect.getWhere()) {
            Expression whereExpression = plainSelect.getWhere();
            Expression parenthesisExpr = ((Parenthesis) whereExpression).getExpression();
            if (parenthesisExpr instanceof EqualsTo) {
                EqualsTo equalsTo = (EqualsTo) parenthesisExpr;
                Column column = (Column) equalsTo.getLeftExpression();
                equalsTo.getRightExpression().toString().replaceAll("'", "");
                return sql.replaceAll(column.getFullyQualifiedName(), column.getColumnName());
            }

        }
        return sql;
    }

    /**
     * Returns null when there is no GROUP BY, unlike the other rewriters, which return the SQL
     * unchanged.
     */
    public String getGroupBy(String sql) {

        new Document();

        GroupByElement groupByElement = plainSelect.getGroupBy();

        if (null != groupByElement) {
            List<Expression> groupByList = groupByElement.getGroupByExpressions();

            for (int index = 0; index < groupByList.size(); index++) {
                Expression groupColumn = groupByList.get(index);
                sql = sql.replaceAll(((Column)groupColumn).getFullyQualifiedName(),((Column)groupColumn).getColumnName());
            }
            return sql;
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

    /**
     * Quotes are stripped and the value is always a String, so 'abc' becomes abc and 10 becomes
     * "10".
     */
    public Bson evaluateNotEqualsTo(Expression expr) {
        NotEqualsTo notEqualsTo = (NotEqualsTo) expr;
        Column column = (Column) notEqualsTo.getLeftExpression();
        String rightExpression = notEqualsTo.getRightExpression().toString().replaceAll("'", "");
        return Filters.ne(column.getColumnName(), rightExpression);
    }

    public Bson evaluateGreaterThan(Expression expr) {
        GreaterThan greaterThan = (GreaterThan) expr;
        Column column = (Column) greaterThan.getLeftExpression();
        String rightExpression = greaterThan.getRightExpression().toString().replaceAll("'", "");
        return Filters.gt(column.getColumnName(), rightExpression);
    }

    public Bson evaluateGreaterThanEquals(Expression expr) {
        GreaterThanEquals greaterThanEquals = (GreaterThanEquals) expr;
        Column column = (Column) greaterThanEquals.getLeftExpression();
        String rightExpression = greaterThanEquals.getRightExpression().toString().replaceAll("'", "");
        return Filters.gte(column.getColumnName(), rightExpression);
    }

    private Bson evaluateFunctions() {
        return null;
    }

    public List<Bson> getBsonList() {
        return bsonList;
    }
}
