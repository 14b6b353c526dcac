package com.github.calrebex.query.mongodb.sql.converter;

import com.github.calrebex.query.mongodb.sql.converter.holder.from.SQLInfoHolder;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.update.Update;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Converts one SQL SELECT into a MongoDB aggregation pipeline on its base collection. Stages come
 * in this order: the FROM subquery's stages, $lookup and $unwind for each INNER JOIN, $match for
 * WHERE, $group, $project, $match for HAVING, $limit.
 */
public class QueryConverter implements SQLInfoHolder {

	private static final Map<String, String> DATE_FUNCTIONS = Map.of("month", "$month", "dayofweek", "$dayOfWeek",
			"week", "$week");
	private static final List<String> AGGREGATES = Arrays.asList("count", "sum", "avg", "min", "max");

	private String baseTableName;
	private final List<Document> pipeline;
	private final List<String> columnNames = new ArrayList<String>();

	private QueryConverter(String sql) throws ParseException {
		Statement statement;
		try {
			statement = CCJSqlParserUtil.parse(sql);
		} catch (JSQLParserException e) {
			throw new ParseException(e);
		}
		SQLCommandType commandType = statement instanceof Delete ? SQLCommandType.DELETE
				: statement instanceof Update ? SQLCommandType.UPDATE : null;
		if (!(statement instanceof Select)) {
			throw new ParseException("Only SELECT statements can be converted, not "
					+ (commandType != null ? commandType : statement.getClass().getSimpleName().toUpperCase()));
		}
		pipeline = convert(((Select) statement).getSelectBody());
		for (SelectItem selectItem : ((PlainSelect) ((Select) statement).getSelectBody()).getSelectItems()) {
			if (selectItem instanceof SelectExpressionItem) {
				columnNames.add(outputName((SelectExpressionItem) selectItem));
			}
		}
	}

	public List<Document> getPipeline() {
		return pipeline;
	}

	/**
	 * The outermost select's output names, in order; empty for select *.
	 */
	public List<String> getColumnNames() {
		return columnNames;
	}

	@Override
	public String getBaseTableName() {
		return baseTableName;
	}

	/**
	 * Writes the query as db.collection.aggregate([stages]).
	 */
	public void write(OutputStream outputStream) throws IOException {
		StringBuilder text = new StringBuilder("db.").append(baseTableName).append(".aggregate([");
		for (int index = 0; index < pipeline.size(); index++) {
			text.append(index > 0 ? ", " : "").append(pipeline.get(index).toJson());
		}
		outputStream.write(text.append("])").toString().getBytes(StandardCharsets.UTF_8));
	}

	public QueryResultIterator<Document> run(MongoDatabase database) throws ParseException {
		return new QueryResultIterator<Document>(
				database.getCollection(baseTableName).aggregate(pipeline).iterator());
	}

	private List<Document> convert(Object selectBody) throws ParseException {
		if (!(selectBody instanceof PlainSelect)) {
			throw new ParseException("Only a plain SELECT can be converted: " + selectBody);
		}
		PlainSelect plainSelect = (PlainSelect) selectBody;
		if (plainSelect.getOrderByElements() != null) {
			throw new ParseException("ORDER BY cannot be converted: " + plainSelect.getOrderByElements());
		}
		List<Document> stages = new ArrayList<Document>();
		Set<String> tableNames = new HashSet<String>();
		FromItem fromItem = plainSelect.getFromItem();
		if (fromItem instanceof SubSelect) {
			stages.addAll(convert(((SubSelect) fromItem).getSelectBody()));
		} else if (fromItem instanceof Table) {
			baseTableName = ((Table) fromItem).getName();
			tableNames.add(baseTableName);
		} else {
			throw new ParseException("FROM must name a collection or a subquery: " + fromItem);
		}
		if (fromItem.getAlias() != null) {
			tableNames.add(fromItem.getAlias().getName());
		}
		if (plainSelect.getJoins() != null) {
			for (Join join : plainSelect.getJoins()) {
				stages.addAll(convertJoin(join, tableNames));
			}
		}
		if (plainSelect.getWhere() != null) {
			stages.add(new Document("$match", filter(plainSelect.getWhere(), tableNames)));
		}
		List<SelectItem> selectItems = plainSelect.getSelectItems();
		Map<String, String> outputNames = new LinkedHashMap<String, String>();
		boolean grouped = plainSelect.getGroupBy() != null;
		for (SelectItem selectItem : selectItems) {
			if (selectItem instanceof SelectExpressionItem
					&& isAggregate(((SelectExpressionItem) selectItem).getExpression())) {
				grouped = true;
			}
		}
		if (grouped) {
			stages.addAll(group(plainSelect, tableNames, outputNames));
		} else if (!(selectItems.size() == 1 && selectItems.get(0) instanceof AllColumns)) {
			stages.add(new Document("$project", project(selectItems, tableNames)));
		}
		if (plainSelect.getHaving() != null) {
			stages.add(new Document("$match", filter(plainSelect.getHaving(), tableNames, outputNames)));
		}
		if (plainSelect.getLimit() != null) {
			stages.add(new Document("$limit", literal(plainSelect.getLimit().getRowCount())));
		}
		return stages;
	}

	/**
	 * An INNER JOIN of a collection becomes $lookup on localField/foreignField, one of a subquery
	 * becomes $lookup with the subquery's stages and a match on the joined field. The joined
	 * document stands under the join's alias.
	 */
	private List<Document> convertJoin(Join join, Set<String> tableNames) throws ParseException {
		FromItem rightItem = join.getRightItem();
		if (join.isLeft() || join.isRight() || join.isFull() || join.isOuter() || join.getOnExpression() == null
				|| rightItem.getAlias() == null && !(rightItem instanceof Table)) {
			throw new ParseException("Only INNER JOIN ... ON a.x = b.y can be converted: " + join);
		}
		String joinedName = rightItem.getAlias() != null ? rightItem.getAlias().getName()
				: ((Table) rightItem).getName();
		if (!(join.getOnExpression() instanceof EqualsTo)) {
			throw new ParseException("A join condition must be a.x = b.y: " + join.getOnExpression());
		}
		EqualsTo on = (EqualsTo) join.getOnExpression();
		Column left = column(on.getLeftExpression());
		Column right = column(on.getRightExpression());
		if (left.getTable() != null && joinedName.equals(left.getTable().getName())) {
			Column swap = left;
			left = right;
			right = swap;
		}
		String localField = fieldName(left, tableNames);
		Document lookup = new Document();
		if (rightItem instanceof SubSelect) {
			String outerTable = baseTableName;
			List<Document> subStages = convert(((SubSelect) rightItem).getSelectBody());
			subStages.add(new Document("$match", new Document("$expr",
					new Document("$eq", Arrays.asList("$" + right.getColumnName(), "$$joinValue")))));
			lookup.append("from", baseTableName).append("let", new Document("joinValue", "$" + localField))
					.append("pipeline", subStages);
			baseTableName = outerTable;
		} else {
			lookup.append("from", ((Table) rightItem).getName()).append("localField", localField)
					.append("foreignField", right.getColumnName());
		}
		lookup.append("as", joinedName);
		return Arrays.asList(new Document("$lookup", lookup), new Document("$unwind", "$" + joinedName));
	}

	/**
	 * Without GROUP BY, a column is included as it is (a path stays nested) or renamed by its alias,
	 * and a date function gives the field's name (or the alias) to its value. _id is left out unless
	 * it is selected.
	 */
	private Document project(List<SelectItem> selectItems, Set<String> tableNames) throws ParseException {
		Document projection = new Document("_id", 0);
		for (SelectItem selectItem : selectItems) {
			SelectExpressionItem item = expressionItem(selectItem);
			Expression expression = item.getExpression();
			if (expression instanceof Column) {
				String field = fieldName((Column) expression, tableNames);
				if (item.getAlias() != null) {
					projection.append(item.getAlias().getName(), "$" + field);
				} else if (field.equals("_id")) {
					projection.put("_id", 1);
				} else {
					projection.append(field, 1);
				}
			} else {
				projection.append(outputName(item), dateFunction(expression, tableNames));
			}
		}
		return projection;
	}

	/**
	 * GROUP BY keys go into the group _id; aggregates become accumulators. A $project then names
	 * the selected keys and aggregates by their output names, which outputNames records for HAVING.
	 */
	private List<Document> group(PlainSelect plainSelect, Set<String> tableNames, Map<String, String> outputNames)
			throws ParseException {
		Document groupKeys = new Document();
		if (plainSelect.getGroupBy() != null) {
			for (Expression expression : plainSelect.getGroupBy().getGroupByExpressions()) {
				groupKeys.append(keyName(expression, tableNames), expression instanceof Column
						? "$" + fieldName((Column) expression, tableNames) : dateFunction(expression, tableNames));
			}
		}
		Document group = new Document("_id", groupKeys.isEmpty() ? null : groupKeys);
		Document projection = new Document("_id", 0);
		for (SelectItem selectItem : plainSelect.getSelectItems()) {
			SelectExpressionItem item = expressionItem(selectItem);
			Expression expression = item.getExpression();
			String name = outputName(item);
			if (isAggregate(expression)) {
				group.append(name, accumulator((Function) expression, tableNames));
				projection.append(name, 1);
			} else if (groupKeys.containsKey(keyName(expression, tableNames))) {
				projection.append(name, "$_id." + keyName(expression, tableNames));
			} else {
				throw new ParseException(item + " is in the select list but not in GROUP BY or an aggregate");
			}
			outputNames.put(name, expression.toString());
		}
		return Arrays.asList(new Document("$group", group), new Document("$project", projection));
	}

	private Document accumulator(Function function, Set<String> tableNames) throws ParseException {
		String name = function.getName().toLowerCase();
		List<Expression> parameters = function.getParameters() == null ? null
				: function.getParameters().getExpressions();
		if (parameters == null || parameters.size() != 1) {
			throw new ParseException(function + " takes one field");
		}
		if (name.equals("count") && parameters.get(0) instanceof AllColumns) {
			return new Document("$sum", 1);
		}
		String field = "$" + fieldName(column(parameters.get(0)), tableNames);
		if (name.equals("count")) {
			// count(field) counts the documents where the field is neither missing nor null.
			return new Document("$sum", new Document("$cond", Arrays.asList(
					new Document("$eq", Arrays.asList(new Document("$ifNull", Arrays.asList(field, null)), null)), 0,
					1)));
		}
		return new Document("$" + name, field);
	}

	private Object dateFunction(Expression expression, Set<String> tableNames) throws ParseException {
		if (expression instanceof Function) {
			Function function = (Function) expression;
			String operator = DATE_FUNCTIONS.get(function.getName().toLowerCase());
			List<Expression> parameters = function.getParameters() == null ? null
					: function.getParameters().getExpressions();
			if (operator != null && parameters != null && parameters.size() == 1) {
				return new Document(operator, "$" + fieldName(column(parameters.get(0)), tableNames));
			}
		}
		throw new ParseException("Unsupported select expression: " + expression);
	}

	private Document filter(Expression expression, Set<String> tableNames) throws ParseException {
		return filter(expression, tableNames, null);
	}

	/**
	 * Turns a WHERE or HAVING condition into a query document. In HAVING, an aggregate stands for
	 * the select item that computes it.
	 */
	private Document filter(Expression expression, Set<String> tableNames, Map<String, String> outputNames)
			throws ParseException {
		if (expression instanceof Parenthesis) {
			return filter(((Parenthesis) expression).getExpression(), tableNames, outputNames);
		}
		if (expression instanceof AndExpression || expression instanceof OrExpression) {
			BinaryExpression binary = (BinaryExpression) expression;
			return new Document(expression instanceof AndExpression ? "$and" : "$or",
					Arrays.asList(filter(binary.getLeftExpression(), tableNames, outputNames),
							filter(binary.getRightExpression(), tableNames, outputNames)));
		}
		if (expression instanceof IsNullExpression) {
			IsNullExpression isNull = (IsNullExpression) expression;
			String field = filterField(isNull.getLeftExpression(), tableNames, outputNames);
			return new Document(field, isNull.isNot() ? new Document("$ne", null) : null);
		}
		if (expression instanceof InExpression) {
			InExpression in = (InExpression) expression;
			if (!(in.getRightItemsList() instanceof ExpressionList)) {
				throw new ParseException("IN takes a list of values: " + in);
			}
			List<Object> values = new ArrayList<Object>();
			for (Expression value : ((ExpressionList) in.getRightItemsList()).getExpressions()) {
				values.add(literal(value));
			}
			return new Document(filterField(in.getLeftExpression(), tableNames, outputNames),
					new Document(in.isNot() ? "$nin" : "$in", values));
		}
		String operator = expression instanceof EqualsTo ? "$eq" : expression instanceof NotEqualsTo ? "$ne"
				: expression instanceof GreaterThan ? "$gt" : expression instanceof GreaterThanEquals ? "$gte"
				: expression instanceof MinorThan ? "$lt" : expression instanceof MinorThanEquals ? "$lte" : null;
		if (operator == null) {
			throw new ParseException("Unsupported condition: " + expression);
		}
		BinaryExpression comparison = (BinaryExpression) expression;
		Object value = literal(comparison.getRightExpression());
		Expression left = comparison.getLeftExpression();
		if (left instanceof Function && ((Function) left).getName().equalsIgnoreCase("OBJECTID")) {
			// MongoDialect writes a comparison on _id as OBJECTID('_id') = 'hex'.
			if (!ObjectId.isValid(String.valueOf(value))) {
				throw new ParseException("Not an ObjectId: " + value);
			}
			return new Document("_id", new Document(operator, new ObjectId(String.valueOf(value))));
		}
		return new Document(filterField(left, tableNames, outputNames), new Document(operator, value));
	}

	private String filterField(Expression expression, Set<String> tableNames, Map<String, String> outputNames)
			throws ParseException {
		if (outputNames != null && !(expression instanceof Column)) {
			for (Map.Entry<String, String> output : outputNames.entrySet()) {
				if (output.getValue().equalsIgnoreCase(expression.toString())) {
					return output.getKey();
				}
			}
		}
		return fieldName(column(expression), tableNames);
	}

	private Object literal(Expression expression) throws ParseException {
		if (expression instanceof LongValue) {
			long value = ((LongValue) expression).getValue();
			return value == (int) value ? (Object) (int) value : (Object) value;
		}
		if (expression instanceof DoubleValue) {
			return ((DoubleValue) expression).getValue();
		}
		if (expression instanceof StringValue) {
			return ((StringValue) expression).getValue();
		}
		if (expression instanceof NullValue) {
			return null;
		}
		if (expression instanceof SignedExpression && ((SignedExpression) expression).getSign() == '-') {
			Object value = literal(((SignedExpression) expression).getExpression());
			if (value instanceof Integer) {
				return -(Integer) value;
			}
			if (value instanceof Long) {
				return -(Long) value;
			}
			if (value instanceof Double) {
				return -(Double) value;
			}
		}
		if (expression instanceof Column && ((Column) expression).getTable() == null
				&& ((Column) expression).getColumnName().matches("(?i)true|false")) {
			return Boolean.valueOf(((Column) expression).getColumnName());
		}
		throw new ParseException("Unsupported value: " + expression);
	}

	/**
	 * A qualifier naming the table or its alias is dropped; any other qualifier is a path into a
	 * sub-document, an array or a joined document.
	 */
	private String fieldName(Column column, Set<String> tableNames) {
		Table table = column.getTable();
		String qualifier = table == null ? "" : table.getFullyQualifiedName();
		if (qualifier.isEmpty() || tableNames.contains(qualifier)) {
			return column.getColumnName();
		}
		return qualifier + "." + column.getColumnName();
	}

	private String keyName(Expression expression, Set<String> tableNames) throws ParseException {
		if (expression instanceof Column) {
			String field = fieldName((Column) expression, tableNames);
			return field.substring(field.lastIndexOf('.') + 1);
		}
		dateFunction(expression, tableNames);
		return column(((Function) expression).getParameters().getExpressions().get(0)).getColumnName();
	}

	/**
	 * The alias when there is one; else a column's or a date function's field name, or an
	 * aggregate's function name.
	 */
	private String outputName(SelectExpressionItem item) throws ParseException {
		Expression expression = item.getExpression();
		if (item.getAlias() != null) {
			return item.getAlias().getName();
		}
		if (isAggregate(expression)) {
			return ((Function) expression).getName().toLowerCase();
		}
		return keyName(expression, new HashSet<String>());
	}

	private boolean isAggregate(Expression expression) {
		return expression instanceof Function
				&& AGGREGATES.contains(((Function) expression).getName().toLowerCase());
	}

	private SelectExpressionItem expressionItem(SelectItem selectItem) throws ParseException {
		if (!(selectItem instanceof SelectExpressionItem)) {
			throw new ParseException("* cannot be mixed with other select items or GROUP BY: " + selectItem);
		}
		return (SelectExpressionItem) selectItem;
	}

	private Column column(Expression expression) throws ParseException {
		if (!(expression instanceof Column)) {
			throw new ParseException("Expected a field, found: " + expression);
		}
		return (Column) expression;
	}

	public static class Builder {
		private String sql;

		public Builder sqlString(String sql) {
			this.sql = sql;
			return this;
		}

		public QueryConverter build() throws ParseException {
			return new QueryConverter(sql);
		}
	}
}
