/*
 * Reads a JSqlParser Select and gathers from it what a MongoDB query needs. getSelectItems,
 * getFromItems, getWhereDocument and getGroupBy each take the SQL text and record column names,
 * aliases, types or table names in instance lists. Each returns the text with qualified names such
 * as "t.col" replaced by bare ones, so callers pass the result of one to the next. getAccumlators
 * adds aggregation accumulator values to bsonList, and the evaluate methods turn comparisons into
 * Filters. The lists only grow, so calling a collecting method twice records its entries twice.
 */
package com.telnonor.querystatment;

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

public class SqlConverter
{
    private PlainSelect plainSelect ;
    private Select select;
    /**
     * Holds column names in select order; each entry has a matching VARCHAR in columnDataType.
     */
    private List<String> columnList = new ArrayList<String>();
    /**
     * Holds aliases only for aliased columns, so it can be shorter than columnList and its
     * positions need not line up with it.
     */
    private List<String> columnAliasList = new ArrayList<String>();
    private List<String> tableList = new ArrayList<>();
    private List<String> tableAliasList = new ArrayList<>();
    private List<Integer> columnDataType = new ArrayList<>();
    private Document mongoDocument= new Document();
    private List<Accumulators>  accumulatorsList = new ArrayList<>();
    /**
     * Holds the accumulator values added by getAccumlators. It is package-visible and is also
     * returned by getBsonList.
     */
    List<Bson> bsonList = new ArrayList<>();


    public SqlConverter( Select select, PlainSelect plainSelect )
    {
        this.select = select;
        this.plainSelect = plainSelect ;
    }


    /**
     * Items other than plain columns, such as COUNT(x), add nothing and leave their text
     * unchanged.
     */
    public String getSelectItems( String sql )
    {
        List<SelectItem> selectItemList = plainSelect.getSelectItems();
        for ( SelectItem selectItem : selectItemList )
        {
            // A star item names no column, so it is skipped
            if ( !( selectItem instanceof SelectExpressionItem ) )
            {
                continue;
            }
            SelectExpressionItem selectExpressionItem = ( SelectExpressionItem ) selectItem;
            Expression expression = selectExpressionItem.getExpression();

            // Only plain column references are collected

                if ( expression instanceof Column )
                {
                    columnList.add( ( ( Column ) expression ).getColumnName() );
                    // Every selected column is typed VARCHAR, whatever its stored type.
                    columnDataType.add( Types.VARCHAR );

                    Alias alias = selectExpressionItem.getAlias();

                    if ( null != alias )
                    {
                        columnAliasList.add( alias.getName() );
                    }

                    // The qualified name is replaced as plain text: "t.name" becomes "name".
                    sql = sql.replace( ( ( Column ) expression ).getFullyQualifiedName(),
                            ( ( Column ) expression ).getColumnName() );

                }
        }

        return sql;
    }


    /**
     * SUM, AVG, MIN and MAX of a parameter column add that accumulator over "$" + column; any other
     * function, such as COUNT or COUNT(*), adds a {$sum: 1} expression, a per-group count. Only the
     * accumulator value is kept; the field name is dropped.
     */
    public void getAccumlators( Expression expressionFunction, SelectExpressionItem selectItem )
    {
        BsonField bsonField = null;
        // A non-Function expression adds nothing. Each parameter adds one entry, and a parameter
        // that is neither a column nor * throws ClassCastException.
        if ( expressionFunction instanceof Function ) {
            Function columnFunction = ( Function ) expressionFunction;
            List<Expression> expressionList = columnFunction.getParameters().getExpressions();

            for( Expression expr : expressionList) {
                String field = expr instanceof AllColumns ? columnFunction.getName()
                        : ( ( Column ) expr ).getColumnName();
                bsonField = QueryStatement.accumulator( columnFunction.getName(), field );
               bsonList.add(bsonField.getValue());

            }


        }}

    public String getFromItems( String sql ) {

        // Only the first FROM item is read, and it must be a table; a subquery there throws
        // ClassCastException. A qualified name such as "db.orders" in the SQL becomes "orders".
        Table  table = ( Table ) plainSelect.getFromItem();
        tableList.add( table.getName() );

        sql = sql.replace( table.getFullyQualifiedName(),
               table.getName() );

        if ( null != table.getAlias() ) {
            tableAliasList.add( table.getAlias().getName() );
        }

        return sql ;
    }


    public String getWhereDocument( String sql )
    {
        Expression whereExpression;



        // Enclosing parentheses around the WHERE clause are unwrapped. Only an EqualsTo rewrites the
        // SQL, and any other condition returns it unchanged.
        if ( null != plainSelect.getWhere() )
        {
            whereExpression = plainSelect.getWhere();

            // Only one level of parentheses is removed.
            Expression parenthesisExpr = whereExpression instanceof Parenthesis
                    ? ( ( Parenthesis ) whereExpression ).getExpression() : whereExpression;

                if ( parenthesisExpr instanceof EqualsTo )
                {
                    EqualsTo equalsTo = ( EqualsTo ) parenthesisExpr;
                    // The left side must be a column, or the cast throws ClassCastException.
                    Column column = ( Column ) equalsTo.getLeftExpression();
                    return sql.replace( column.getFullyQualifiedName(), column.getColumnName() );


                }
        }

        return sql;
    }


    public String getGroupBy( String sql )
    {
        GroupByElement groupByElement = plainSelect.getGroupBy();

        if ( null != groupByElement )
        {

            List<Expression> groupByList = groupByElement.getGroupByExpressions();

            for ( int i = 0; i < groupByList.size(); i++ )
            {
                Expression groupColumn = groupByList.get( i );
                // Each grouping expression must be a plain column, or the cast throws
                // ClassCastException.
                sql=sql.replace( ( ( Column ) groupColumn ).getFullyQualifiedName(),
                       ((Column)groupColumn).getColumnName()

                );

            }

            return sql;
        }

        // Without a GROUP BY this returns null, not the input SQL as the other rewriting methods
        // do, so callers must check for null.
        return null;
    }



    public List<String> tableNameList()
    {
        // The getters return the live lists, so changes made through them show up here.
        return tableList;
    }


    public List<String> getTableAliasList()
    {
        return tableAliasList;

    }


    public List<String> getColumnList()
    {
        return columnList;

    }


    public List<String> getColumnAliasList()
    {
        return columnAliasList;

    }


    public List<Integer> getColumnDataType()
    {

        return columnDataType;
    }


    public Bson evaluateNotEqualsTo( Expression expr )
    {
        NotEqualsTo notEqualsTo = ( NotEqualsTo ) expr;
        Column column = ( Column ) notEqualsTo.getLeftExpression();
        // A number literal compares as a number and a string literal as its text, so 5 and '5'
        // differ.
        Object rightExpression = QueryStatement.evaluateValue( notEqualsTo.getRightExpression() );
        // The filter uses the bare column name, so a table qualifier is dropped: t.status <> 'x'
        // matches the field status.
        return Filters.ne( column.getColumnName(), rightExpression );

    }


    public Bson evaluateGreaterThan( Expression expr )
    {

        GreaterThan greaterThan = ( GreaterThan ) expr;
        // In each evaluate method the left side must be a column, or the cast throws
        // ClassCastException.
        Column column = ( Column ) greaterThan.getLeftExpression();
        Object rightExpression = QueryStatement.evaluateValue( greaterThan.getRightExpression() );
        // For price > 10, this gives a filter matching documents whose price field is greater than
        // 10.
        return Filters.gt( column.getColumnName(), rightExpression );
    }


    public Bson evaluateGreaterThanEquals( Expression expr )
    {

        GreaterThanEquals greaterThanEquals = ( GreaterThanEquals ) expr;
        Column column = ( Column ) greaterThanEquals.getLeftExpression();
        Object rightExpression = QueryStatement.evaluateValue( greaterThanEquals.getRightExpression() );
        // Works like evaluateGreaterThan but also matches equal values: price >= 10 matches a
        // price of 10.
        return Filters.gte( column.getColumnName(), rightExpression );
    }


    private Bson evaluateFunctions()
    {

        return null;


    }
    public List<Bson> getBsonList(){
        return bsonList;
    }

}
