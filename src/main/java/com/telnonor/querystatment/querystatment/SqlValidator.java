/*
 * Checks that a query parses, is a plain SELECT, and keeps the GROUP BY rules. When GROUP BY is
 * present, each select item is compared by its printed text with the printed grouping expressions.
 * A bare column missing from GROUP BY is rejected, and so is a function that is both grouped and
 * aggregate. Failures throw IllegalArgumentException from inside the visitor.
 */
package com.telnonor.querystatment.querystatment;

import java.util.List;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitorAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlValidator {

    private static final Log logger= LogFactory.getLog(SqlValidator.class.getName());


    /**
     * Statements other than a plain SELECT throw IllegalArgumentException. Unparsable SQL throws
     * JSQLParserException.
     */
    public static void validateSql(String query) throws JSQLParserException {
        // Logs the whole query text at info level.
        logger.info("query for validation "+query);
        Statement statement = CCJSqlParserUtil.parse(query);
        // UNION and other set operations parse to a Select whose body is not a PlainSelect, so
        // they are rejected as well.
        if (statement instanceof Select && ((Select) statement).getSelectBody() instanceof PlainSelect) {
            Select select = (Select) statement;
            PlainSelect plainSelect = (PlainSelect) select.getSelectBody();
            List<SelectItem> selectItems = plainSelect.getSelectItems();
            GroupByElement groupBy = plainSelect.getGroupBy();

            // Without GROUP BY, no column checks are made at all.
            if (groupBy == null)
                return;

            List<Expression> groupByExpressions = groupBy.getGroupByExpressions();
            // The comparison is by printed text, so "t.name" in SELECT and "name" in GROUP BY do
            // not match and the query is rejected.
            List<String> groupBys = groupByExpressions.stream().map(
                    r -> r.toString()
            ).collect(Collectors.toList());

            logger.info("group by expression "+groupByExpressions);

            for (SelectItem selectItem : selectItems) {

                // The adapter visits only expression items. "*" and "t.*" pass without a check.
                selectItem.accept(new SelectItemVisitorAdapter() {
                    @Override
                    public void visit(SelectExpressionItem item) {
                        Expression expression = item.getExpression();

                        // Only bare columns and functions are checked. Other expressions, such as
                        // "price * 2", pass unchecked.
                        if (expression instanceof Column) {
                            Column column = (Column) expression;
                            String columnString = column.toString();
                            if (!groupBys.contains(columnString)) {
                                throw new IllegalArgumentException("Column '" + column.getColumnName() + "' is in SELECT clause but not in GROUP BY clause or aggregate function.");
                            }
                        }
                        if(expression instanceof Function)
                        {
                            Function function = (Function) expression;
                            String columnString = function.toString();
                            // A grouped function that is not aggregate, such as UPPER(name),
                            // passes. An ungrouped aggregate such as COUNT(id) is the normal case
                            // and also passes.
                            if (groupBys.contains(columnString) && isAggregateFunction(columnString)) {
                                throw new IllegalArgumentException("Column '" + columnString+" cannot be group by and aggregate at the same time");
                            }
                        }
                    }
                });
            }
        } else {
            throw new IllegalArgumentException("Not a plain SELECT statement.");
        }
    }

    /**
     * Matches by substring on upper-cased text, so "sum(price)" is aggregate. Any text containing
     * one of the words counts, e.g. "discount(x)" matches COUNT.
     */
    private static boolean isAggregateFunction(String column) {
        List<String> aggregateFunctions = List.of("COUNT", "SUM", "AVG", "MIN", "MAX", "DISTINCT");
        for (String s : aggregateFunctions) {
            if (column.toUpperCase().contains(s)) {
                return true;
            }
        }
        return false;
    }
}
