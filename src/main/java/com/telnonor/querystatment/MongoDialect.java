/*
 * Rewrites a parsed SQL SELECT into new SQL text and records what the query names along the way,
 * with MongoDB-specific handling of _id. removeCatalogandSchemaName walks the statement with a
 * SelectDeParser that overrides table, subquery and select-item visits. It shares one buffer with
 * an ExpressionDeParser that overrides column and parenthesis visits. Tables lose catalog and
 * schema, identifiers lose double quotes, and _id comparisons become OBJECTID('_id'). The walk
 * fills the column, alias and table lists and funcName, so the getters, isMonthGroup and isDay are
 * meaningful only after that call. groupByDocument then reparses the text and may drop the alias
 * inside a FROM subquery.
 */
package com.telnonor.querystatment;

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

public class MongoDialect {

    private static Log logger = LogFactory.getLog(MongoDialect.class);

    /**
     * Must hold a Select, because removeCatalogandSchemaName casts it without a check.
     */
    private Statement statement;
    private StringBuilder stringBuilder = new StringBuilder("select");


    /**
     * Filled only during the deparse walk, with one entry per plain column item and per column
     * argument of a function item. None of the lists is cleared, so a second
     * removeCatalogandSchemaName call appends to what the first left.
     */
    List<String> columnList = new ArrayList<>();
    /**
     * Gets an entry only for select items that carry an alias, so it can be shorter than
     * columnList and its positions need not line up with it.
     */
    List<String> columnAliasList = new ArrayList<>();
    /**
     * One entry per table visited, including tables inside subqueries, in visiting order; a table
     * named twice appears twice.
     */
    List<String> tableList = new ArrayList<>();
    List<Integer> columnDataType = new ArrayList<>();

    Boolean isFunction = false;
    /**
     * Holds the name of the last function met among the select items, or is emptied by a later
     * plain column, so isMonthGroup and isDay reflect only the last such item.
     */
    private String funcName = "";


    /**
     * Leaves statement null, so removeCatalogandSchemaName needs an instance built with the other
     * constructor.
     */
    public MongoDialect() {

    }

    public MongoDialect(Statement statement) {
        this.statement = statement;
    }



    /**
     * Deparses the statement into new SQL text. Tables keep only their unquoted name and any alias
     * of their own; when isDistinct is false, a table without one gets its name as alias. When
     * true, a column keeps the last part of its table qualifier as a prefix and select aliases are
     * blanked.
     */
    public String removeCatalogandSchemaName(boolean isDistinct) throws JSQLParserException {
        Select selectStatement = (Select) statement;
        final StringBuilder buffer = new StringBuilder();

        ExpressionDeParser expressionDeParser = new ExpressionDeParser() {

            @Override
            public void visit(Column column) {
                // The deparser is handed a fresh Column built from unquoted parts, so the parsed
                // node itself keeps its quotes and qualifiers.
                String columnName = removeQuotes(column.getColumnName());
                String tableName = "";
                Table table = null;

                String fqdn = "";
                String[] fqdnArray = null;

                // Distinct mode works from the whole qualifier text split on dots; the other mode
                // keeps only the table's own unquoted name, dropping schema and catalog.
                if (isDistinct && null != column.getTable()) {
                    fqdn = column.getTable().getFullyQualifiedName();
                    fqdnArray = fqdn.split(Pattern.quote("."));

                }
                if (null != column.getTable() && !isDistinct) {
                    tableName = removeQuotes(column.getTable().getName());
                    table = new Table();
                    table.setName(tableName);

                }
                column = new Column();
                if (null != table) {
                    column.setTable(table);

                }
                // Only a two-part qualifier yields a prefix, and it is glued into the column name
                // with no table set: "sales"."orders".amount is deparsed as orders.amount. A
                // one-part qualifier such as o.amount, or a three-part one, leaves just amount.
                if (null != fqdnArray && fqdnArray.length == 2 && isDistinct) {

                    String tablePart = removeQuotes(fqdnArray[1]);
                    System.out.println(tablePart);
                    String newColumnName = tablePart + "." + columnName;
                    column.setColumnName(newColumnName);
                }
                else {
                    column.setColumnName(columnName);
                }

                super.visit(column);
            }
            /**
             * this block of code is MongoDb specific.
             */
            @Override
            public void visit(Parenthesis parenthesis){
                // Mutates the parsed nodes in place before deparsing. A column named _id (quotes
                // ignored) in an = or <> directly inside parentheses becomes OBJECTID('_id') with
                // no table qualifier.
                Expression expr = parenthesis.getExpression();
                
                if(expr instanceof EqualsTo)
                {
                    Expression leftExpression =((EqualsTo) expr).getLeftExpression();
                    if(leftExpression instanceof Column)
                    {
                        Column columnName = (Column) leftExpression;
                        String colString = removeQuotes(columnName.getColumnName());
                        if(colString.equals("_id"))
                        {
                            // The table is cleared so the column visitor emits OBJECTID('_id')
                            // bare; removeQuotes leaves the name unchanged because it neither
                            // starts nor ends with a double quote.
                            columnName.setTable(null);
                            columnName.setColumnName("OBJECTID('_id')");
                        }
                    }
                    Expression rightExpression = ((EqualsTo) expr).getRightExpression();

                    if(rightExpression instanceof Column)
                    {
                        Column columnName = (Column) rightExpression;
                        String colString = removeQuotes(columnName.getColumnName());
                        if(colString.equals("_id"))
                        {
                            columnName.setTable(null);
                            columnName.setColumnName("OBJECTID('_id')");
                        }
                    }
                }
                if(expr instanceof NotEqualsTo)
                {
                    Expression leftExpression =((NotEqualsTo) expr).getLeftExpression();
                    if(leftExpression instanceof Column)
                    {
                        Column columnName = (Column) leftExpression;
                        String colString = removeQuotes(columnName.getColumnName());
                        if(colString.equals("_id"))
                        {
                            columnName.setTable(null);
                            columnName.setColumnName("OBJECTID('_id')");
                        }
                    }
                    Expression rightExpression = ((NotEqualsTo) expr).getRightExpression();

                    if(rightExpression instanceof Column)
                    {
                        Column columnName = (Column) rightExpression;
                        String colString = removeQuotes(columnName.getColumnName());
                        if(colString.equals("_id"))
                        {
                            columnName.setTable(null);
                            columnName.setColumnName("OBJECTID('_id')");
                        }
                    }
                }
                // Inside an AND only the left operand of each = or <> side is examined, and an
                // operand that is itself an unparenthesised AND is not searched, so in (_id = 1
                // AND a = 2 AND b = 3) the _id keeps its name.
                if(expr instanceof AndExpression)
                {
                    Expression leftExpression =((AndExpression) expr).getLeftExpression();
                    if(leftExpression instanceof EqualsTo)
                    {
                        Expression equalsTo = ((EqualsTo) leftExpression).getLeftExpression();
                        if(equalsTo instanceof Column)
                        {
                            Column columnName = (Column) equalsTo;
                            String colString = removeQuotes(columnName.getColumnName());
                            if(colString.equals("_id"))
                            {
                                columnName.setTable(null);
                                columnName.setColumnName("OBJECTID('_id')");
                            }
                        }

                    }
                    if(leftExpression instanceof NotEqualsTo)
                    {
                        Expression notEquals =((NotEqualsTo) leftExpression).getLeftExpression();
                        if(notEquals instanceof Column)
                        {
                            Column columnName = (Column) notEquals;
                            String colString = removeQuotes(columnName.getColumnName());
                            if(colString.equals("_id"))
                            {
                                columnName.setTable(null);
                                columnName.setColumnName("OBJECTID('_id')");
                            }
                        }
                    }


                    Expression rightExpression = ((AndExpression) expr).getRightExpression();
                    if(rightExpression instanceof EqualsTo)
                    {
                        Expression equalsTo = ((EqualsTo) rightExpression).getLeftExpression();
                        if(equalsTo instanceof Column)
                        {
                            Column columnName = (Column) equalsTo;
                            String colString = removeQuotes(columnName.getColumnName());
                            if(colString.equals("_id"))
                            {
                                columnName.setTable(null);
                                columnName.setColumnName("OBJECTID('_id')");
                            }

                        }

                    }
                    if(rightExpression instanceof NotEqualsTo)
                    {
                        Expression notEquals =((NotEqualsTo) rightExpression).getLeftExpression();
                        if(notEquals instanceof Column)
                        {
                            Column columnName = (Column) notEquals;
                            String colString = removeQuotes(columnName.getColumnName());
                            if(colString.equals("_id"))
                            {
                                columnName.setTable(null);
                                columnName.setColumnName("OBJECTID('_id')");
                            }
                        }
                    }

                }

                // The rewrite has to come before this call, which deparses the changed nodes
                // through visit(Column).
                super.visit(parenthesis);
            }

        };

        SelectDeParser deparser = new SelectDeParser(expressionDeParser, buffer) {
            @Override
            public void visit(Table table) {

                // The table is rebuilt from its unquoted name alone, dropping catalog and schema;
                // an alias from the query is kept. Every table visited, including those inside
                // subqueries, is appended to tableList.
                String tableName = removeQuotes(table.getName());
                Alias tableAlias = table.getAlias();
                table = new Table();
                table.setName(tableName);
                tableList.add(tableName);
                Alias alias = new Alias(tableName);
                // A table without an alias outside distinct mode gets its name as alias. For
                // example, "sales"."orders" is emitted as orders AS orders.
                if (null == tableAlias && !isDistinct) {
                    table.setAlias(alias);

                }
                else {
                    table.setAlias(tableAlias);
                }
                super.visit(table);
            }

            @Override
            public void visit(SubSelect subSelect) {
                // Every subquery reached here must carry an alias, since its name is read
                // directly; it is rewritten unquoted and without AS, so AS "t" becomes t.
                String subselectAliasName = removeQuotes(subSelect.getAlias().getName());
                Alias alias = new Alias(subselectAliasName);
                alias.setUseAs(false);
                subSelect.setAlias(alias);
                System.out.println(subSelect);

                super.visit(subSelect);
            }

            @Override
            public void visit(SelectExpressionItem selectExpressionItem)
            {
                Expression expression = selectExpressionItem.getExpression();
                System.out.println(expression.getClass().getName());

                if (expression instanceof Column) {
                    Object columnName = removeQuotes(((Column) expression).getColumnName());
                    funcName = "";
                    String fqdn = ((Column) expression).getFullyQualifiedName();
                    String[] fqdnArr = fqdn.split(Pattern.quote("."));

                    // The fully qualified name joins qualifier and column, so three parts means
                    // schema, table and column: "s"."orders"."amount" is recorded as orders.amount
                    // in distinct mode, and in every other case only the unquoted column name is
                    // recorded.
                    if (fqdnArr.length == 3 && isDistinct)
                    {
                        String tablePart = removeQuotes(fqdnArr[1]);
                        String columnPart = removeQuotes(fqdnArr[2]);
                        columnName = tablePart + "." + columnPart;
                        columnList.add(columnName.toString());
                    }
                    else {
                        columnList.add(columnName.toString());
                    }


                    Alias alias = selectExpressionItem.getAlias();
                    if (null != alias) {
                        // Outside distinct mode the alias is unquoted in place and recorded; in
                        // distinct mode it is blanked in the SQL and the column name is recorded
                        // in its place.
                        if (!isDistinct) {
                            String aliasName = removeQuotes(alias.getName());
                            alias.setName(aliasName);
                            columnAliasList.add(aliasName);
                        }
                        else {
                            alias.setUseAs(false);
                            alias.setName("");
                            columnAliasList.add(columnName.toString());
                        }
                    }
                }
                // A scalar subquery item records only its unquoted alias; its own columns and
                // tables are picked up when super.visit walks into it through this same deparser.
                if (expression instanceof SubSelect) {
                    Alias alias = selectExpressionItem.getAlias();
                    if (null != alias) {
                        String aliasName = removeQuotes(alias.getName());
                        alias.setName(aliasName);
                        columnAliasList.add(aliasName);
                    }

                }
                if (expression instanceof Function) {
                    String colName = "";
                    ExpressionList expressionList = ((Function) expression).getParameters();
                    funcName = ((Function) expression).getName();
                    // colName ends as the last column argument, or stays empty when there is none,
                    // and distinct mode records that value as the alias. Literal and other
                    // non-column arguments are not recorded, and funcName keeps the function name
                    // as written, case included.
                    if (expressionList != null) {
                        List<Expression> expressions = expressionList.getExpressions();
                        for (Expression expIter: expressions) {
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
                        }
                        else {
                            alias.setUseAs(false);
                            alias.setName("");
                            columnAliasList.add(colName);
                        }
                    }
                }

                // Runs after the lists and alias are updated, so the unquoted or blanked alias is
                // what reaches the buffer.
                super.visit(selectExpressionItem);
            }

        };

        // Subqueries inside expressions are routed back to this SelectDeParser so the same
        // overrides rewrite them, and both deparsers write into one buffer.
        expressionDeParser.setSelectVisitor(deparser);
        expressionDeParser.setBuffer(buffer);
        selectStatement.getSelectBody().accept(deparser);
        // The rewritten text is parsed again here, so it must itself be valid SQL to the parser or
        // a JSQLParserException is thrown.
        String bufferedString = groupByDocument(buffer);
        // When the last function item starts with month, day or week, the first uppercase DISTINCT
        // in the text is removed: SELECT DISTINCT month(d) FROM t becomes SELECT  month(d) FROM t,
        // with two spaces.
        if (isDistinct && (isMonthGroup() || isDay())) {
            return bufferedString.replaceFirst("DISTINCT", "");
        }
        else {
            return bufferedString;
        }
    }

    /**
     * Strips at most one double quote from each end, independently: a name wrapped in double
     * quotes loses both, a lone double quote becomes the empty string, and unquoted text comes
     * back unchanged. columnName must not be null.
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

    /**
     * Reparses the text, and when the outer FROM is a subquery it gives that subquery's own FROM
     * item an empty alias without AS and returns the reparsed statement's text. Otherwise the
     * input text is returned as is. Both outer and inner bodies must be plain selects, since both
     * are cast.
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
                // Undoes the self-alias that visit(Table) adds outside distinct mode, so the inner
                // orders AS orders is printed without an alias name.
                subPlainSelect.getFromItem().setAlias(alias);

                return selectStmt.toString();
            }
            else {
                return parsedSql.toString();
            }
        }
        else {
            return parsedSql.toString();
        }

    }

    public List<Integer> getColumnDataType() {
        return columnDataType;
    }

    /**
     * Each getter returns the live list, not a copy, so a caller's changes show up in later reads.
     */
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
     * Case-sensitive prefix test on funcName: month and monthname match, MONTH does not. It is
     * false when no function item was seen.
     */
    public boolean isMonthGroup() {
        if (!StringUtils.isEmpty(funcName) && funcName.startsWith("month")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Same case-sensitive test for day or week prefixes, such as dayofmonth or weekofyear;
     * together with isMonthGroup it decides whether DISTINCT is dropped.
     */
    public boolean isDay() {

        if (!StringUtils.isEmpty(funcName) && (funcName.startsWith("day") || funcName.startsWith("week"))) {

            return true;
        }
        else {
            return false;
        }
    }
}
