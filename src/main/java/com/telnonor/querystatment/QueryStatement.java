/*
 * Turns one parsed PlainSelect into MongoDB aggregation stages built with the driver's Aggregates,
 * Filters and Accumulators helpers. getSelectItems builds the $project stage and records the FROM
 * table through getFromItems. For each function item it fills accumulatorsList and bsonList
 * through getAccumlators. getGroupBy reads accumulatorsList, so it must run after getSelectItems
 * to carry any accumulators. getWhereDocument separately turns a WHERE of simple column-to-literal
 * comparisons into a $match, and since the lists only grow, repeating getSelectItems records every
 * item again.
 */
package com.telnonor.querystatment;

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
    /**
     * The only input; FROM must be a plain table and every comparison must put the column on the
     * left, as the casts in this class require.
     */
    private PlainSelect plainSelect;

    private List<String> columnList = new ArrayList<>();
    private List<String> columnAliasList = new ArrayList<>();
    private List<String> tableList = new ArrayList<>();
    private List<String> tableAliasList = new ArrayList<>();
    /**
     * Holds Types.VARCHAR once per plain column item, in step with columnList.
     */
    private List<Integer> columnDataType = new ArrayList<>();
    private org.bson.Document mongoDocument = new org.bson.Document();
    /**
     * Filled by getAccumlators in select-list order and passed whole to the $group stage.
     */
    private List<BsonField> accumulatorsList = new ArrayList<>();

    /**
     * Holds the accumulator expression of each entry in accumulatorsList, in the same order.
     */
    List<Bson> bsonList = new ArrayList<>();

    public QueryStatement(PlainSelect plainSelect) {
        this.plainSelect = plainSelect;
    }

    /**
     * Builds {$project: {...}} starting with _id: 0 so _id is left out; an aliased column is
     * renamed through a field path and an unaliased one kept with 1. For example, SELECT city AS
     * c, age FROM people gives {$project: {_id: 0, c: "$city", age: 1}}. Function items add no
     * projection field.
     */
    public org.bson.Document getSelectItems() {
        org.bson.Document document = new Document();
        document.append("_id", 0);
        List<SelectItem> selectItemList = plainSelect.getSelectItems();
        // Records table name and alias before the items are read; a FROM that is not a plain table
        // throws ClassCastException here.
        getFromItems();
        for (SelectItem selectItem : selectItemList) {
            // A star item adds nothing: the projection then keeps every field but _id.
            if (!(selectItem instanceof SelectExpressionItem)) {
                continue;
            }
            SelectExpressionItem selectExpressionItem = (SelectExpressionItem) selectItem;
            Expression expression = selectExpressionItem.getExpression();
            if (expression instanceof Function) {
                getAccumlators(expression, selectExpressionItem);
            }
            if (expression instanceof Column) {
                // getColumnName drops any table qualifier, so p.city is recorded and projected as
                // city.
                columnList.add(((Column) expression).getColumnName());
                columnDataType.add(Types.VARCHAR);

                Alias alias = selectExpressionItem.getAlias();
                if (null != alias) {

                    columnAliasList.add(alias.getName());
                    document.append(alias.getName(),
                            "$" + ((Column) expression).getColumnName());
                }
                else {

                    document.append(((Column) expression).getColumnName(), 1);
                }

            }
        }

    
        return new Document("$project", document);
    }

    /**
     * Each function argument must be a plain column or the star of COUNT(*). SUM, AVG, MIN and MAX
     * of a column accumulate "$" + column under the column's name; any other function, such as
     * COUNT, yields a $sum of 1, which counts documents (under the function's name for COUNT(*)).
     */
    public void getAccumlators(Expression expressionFunction, SelectExpressionItem selectItem) {
        BsonField bsonField = null;
        if (expressionFunction instanceof Function) {
            Function columnFunction = (Function) expressionFunction;

            // Every function item must have a parameter list, which is dereferenced directly;
            // several arguments give one accumulator each.
            List<Expression> expressionList = columnFunction.getParameters().getExpressions();
            for (Expression expr : expressionList) {
                // The accumulator is named after the column, not the select alias: SUM(price) AS
                // total gives a field price holding {$sum: "$price"}, and SUM(x) with MAX(x) give
                // two fields both named x.
                String field = expr instanceof AllColumns ? columnFunction.getName()
                        : ((Column) expr).getColumnName();
                bsonField = accumulator(columnFunction.getName(), field);
                accumulatorsList.add(bsonField);
                // Only the accumulator expression, without its field name, goes into bsonList.
                bsonList.add(bsonField.getValue());
            }
        }
    }

    public void getFromItems() {
        Table table = (Table) plainSelect.getFromItem();
        tableList.add(table.getName());
        // The alias list stays empty when the table has none, so it is not indexed in step with
        // tableList.
        if (null != table.getAlias()) {
            tableAliasList.add(table.getAlias().getName());
        }

    }

    public Bson getWhereDocument() {
        if (null != plainSelect.getWhere()) {
            Expression whereExpression = plainSelect.getWhere();
            // Enclosing parentheses around the whole WHERE clause are unwrapped.
            Expression parenthesisExpr = whereExpression instanceof Parenthesis
                    ? ((Parenthesis) whereExpression).getExpression() : whereExpression;
            // A single comparison maps directly, so WHERE age >= 18 gives a $match of
            // Filters.gte("age", 18).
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
            // Only one AND or OR level of simple comparisons is handled; any other operand type
            // yields null from the evaluate methods, and then no stage is returned.
            if (parenthesisExpr instanceof AndExpression) {
                AndExpression andExpression = (AndExpression) parenthesisExpr;
                Bson bsonLeft = evaluateLeftExpression(andExpression.getLeftExpression());
                Bson bsonRight = evaluateRightExpression(andExpression.getRightExpression());
                if (null == bsonLeft || null == bsonRight) {
                    return null;
                }
                // WHERE age > 30 AND city = 'Oslo' gives a $match of Filters.and over gt("age",
                // 30) and eq("city", "Oslo"); a third condition makes the left operand an AND,
                // which yields null.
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
        // Also reached when WHERE is absent, when its top operator is one not listed above such as
        // <, <=, LIKE or IN, or when the clause has two layers of parentheses.
        return null;

    }

    public Bson getGroupBy() {
        Document doc = new Document();
        GroupByElement groupByElement = plainSelect.getGroupBy();
        if (null != groupByElement) {
            List<Expression> groupByList = groupByElement.getGroupByExpressions();
            for (int index = 0; index < groupByList.size(); index++) {
                Expression groupColumn = groupByList.get(index);

                // Each GROUP BY entry must be a column, and the key uses its name without
                // qualifier, so GROUP BY o.city, year gives the _id {city: "$city", year:
                // "$year"}.
                final String name = ((Column) groupColumn).getColumnName();
                doc.append(name, "$" + name);

            }
            // The document of group columns becomes the group _id, for example {city: "$city"}. The
            // accumulators are those that getSelectItems collected from the select list.
            return Aggregates.group(doc, accumulatorsList);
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
     * The left side must be a column. A number literal on the right side is compared as a number
     * and a string literal as its text, so age = 30 matches the number 30.
     */
    public Bson evaluateEqualsTo(Expression expr) {
        EqualsTo equalsTo = (EqualsTo) expr;
        // Only the column's own name is used, so the p. in p.age is dropped from the filter field;
        // the other comparison builders below follow the same pattern.
        Column column = (Column) equalsTo.getLeftExpression();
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

    /**
     * Sends one operand of an AND or OR to the matching comparison builder; a nested AND, OR,
     * parenthesis or any other operator gives null, which getWhereDocument turns into no stage.
     */
    public Bson evaluateLeftExpression(Expression leftExpression) {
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

    /**
     * Same dispatch as evaluateLeftExpression, applied to the right operand.
     */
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

    private Bson evaluateFunctions() {
        return null;
    }

    /**
     * SUM, AVG, MIN and MAX accumulate "$" + field under field; any other function counts documents.
     */
    static BsonField accumulator(String function, String field) {
        // Names match ignoring case, so Sum and SUM both give $sum over "$" + field, while COUNT
        // or a name such as stddev falls through to a constant 1 per document.
        return "sum".equalsIgnoreCase(function) ? Accumulators.sum(field, "$" + field)
            : "avg".equalsIgnoreCase(function) ? Accumulators.avg(field, "$" + field)
            : "min".equalsIgnoreCase(function) ? Accumulators.min(field, "$" + field)
            : "max".equalsIgnoreCase(function) ? Accumulators.max(field, "$" + field)
            : Accumulators.sum(field, 1);
    }

    /**
     * A number literal gives its number and a string literal its text; anything else its SQL text
     * without single quotes.
     */
    static Object evaluateValue(Expression expression) {
        if (expression instanceof LongValue) {
            return ((LongValue) expression).getValue();
        }
        if (expression instanceof DoubleValue) {
            return ((DoubleValue) expression).getValue();
        }
        if (expression instanceof StringValue) {
            return ((StringValue) expression).getValue();
        }
        // A column on the right such as b becomes the string b rather than a field reference, and
        // NULL becomes the string NULL.
        return expression.toString().replaceAll("'", "");
    }

    /**
     * Returns the live list filled by getAccumlators, in the order the accumulators were
     * collected.
     */
    public List<Bson> getBsonList() {
        return bsonList;
    }

}
