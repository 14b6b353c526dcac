package com.telnonor.querystatment.querystatment;

import com.galvifen.mongodb.MongoDatabaseResultSet;
import com.galvifen.mongodb.SqlType;
import com.telnonor.resultSet.MongoResultSet;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Maps MongoDB field values to SQL type ids and writes document fields into result sets, either as
 * column metadata rows or as row values.
 */
public class ResultSetIterator {

    /**
     * Gets the data type constant of type of an object
     *
     * @param value object
     * @return data type code
     */
    public Integer getDataType(Object value) {
        // The checks run in order and use instanceof, so a null value matches none of them and
        // gets OTHER. Long is reported as INTEGER too.
        if (value instanceof Integer || value instanceof Long) {
            return SqlType.INTEGER.id;
        } else if (value instanceof Double) {
            return SqlType.DOUBLE.id;
        } else if (value instanceof String) {
            return SqlType.VARCHAR.id;
        } else if (value instanceof ArrayList) {
            return SqlType.ARRAY.id;
        } else if (value instanceof Date) {
            return SqlType.DATE.id;
        } else if (value instanceof TimeZone) {
            return SqlType.TIME.id;
        } else if (value instanceof Boolean) {
            return SqlType.BOOLEAN.id;
        } else if (value instanceof ObjectId) {
            return SqlType.VARCHAR.id;
        }
        return SqlType.OTHER.id;
    }

    /**
     * Create the resultset List
     *
     * @param schemaName    collection name
     * @param tableNamePattern collection name
     * @param keys          key
     * @param ordinalPositon column count
     * @param values        document
     * @param rs            empty resultset
     * @return list of all the fields in collection
     * @throws NumberFormatException throword
     * @throws SQLException          throword
     */
    public ResultSet arrayListResultSet(String schemaName,
                                        String tableNamePattern,
                                        String keys,
                                        int ordinalPositon,
                                        ArrayList<Document> values,
                                        MongoDatabaseResultSet rs) throws NumberFormatException, SQLException {
        // The counter is an AtomicInteger so the lambda can change it. incrementAndGet means the
        // first field gets ordinalPositon + 1. For example, a start of 3 with three keys gives
        // positions 4, 5 and 6.
        AtomicInteger ordinalPositionCount = new AtomicInteger(ordinalPositon);
        // Only the first document decides the column names and types. An empty list throws
        // IndexOutOfBoundsException here.
        values.get(0).keySet().forEach(t -> {
            try {
                rs.updateString("TABLE_CAT", "HIMongo");
                rs.updateString("TABLE_SCHEM", schemaName);
                rs.updateString("TABLE_NAME", tableNamePattern);
                rs.updateString("TABLE_TYPE", "TABLE");
                // Column names are the prefix, a dot and the field, e.g. keys "address" with field
                // "city" gives "address.city".
                rs.updateString("COLUMN_NAME", keys + "." + t.toString());
                rs.updateInt("DATA_TYPE", getDataType(values.get(0).get(t)));
                rs.updateInt("ORDINAL_POSITION", ordinalPositionCount.incrementAndGet());
                rs.updateInt("COLUMN_SIZE", 225);
                rs.updateInt("NULLABLE", DatabaseMetaData.columnNoNulls);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Returns the same rs that was passed in, now holding the written metadata.
        return rs;
    }

    /**
     * Create the resultset List
     *
     * @param schemaName      collection name
     * @param tableNamePattern   collection name
     * @param keys            key
     * @param ordinalPositon count
     * @param document        document
     * @param rs              resultset
     * @return list of all the fields in collection
     */
    public ResultSet documentResultSet(String schemaName,
                                       String tableNamePattern,
                                       String keys,
                                       Integer ordinalPositon,
                                       Document document,
                                       MongoDatabaseResultSet rs) {
        // Same metadata layout as arrayListResultSet, with positions numbered from ordinalPositon
        // + 1.
        AtomicInteger ordinalPositionCount = new AtomicInteger(ordinalPositon);

        System.out.println(keys);
        document.keySet().forEach(key -> {
            try {
                rs.updateString("TABLE_CAT", "HIMongo");
                rs.updateString("TABLE_SCHEM", schemaName);
                rs.updateString("TABLE_NAME", tableNamePattern);
                rs.updateString("TABLE_TYPE", "TABLE");
                rs.updateString("COLUMN_NAME", keys + "." + key.toString());
                // A null field value gets the OTHER type id.
                rs.updateInt("DATA_TYPE", getDataType(document.get(key)));
                rs.updateInt("ORDINAL_POSITION", ordinalPositionCount.incrementAndGet());
                rs.updateInt("COLUMN_SIZE", 225);
                rs.updateInt("NULLABLE", DatabaseMetaData.columnNoNulls);
            } catch (Exception e) {
                e.printStackTrace();
            }

        });

        return rs;
    }

    /**
     * This method splits the arrayList by Column
     *
     * @param key
     * @param docList
     * @param resSet
     * @param index
     */
    public void arrayListIterator(String key, ArrayList<Object> docList, MongoResultSet resSet, int index) {
        // Each element is written to the named column and to the index column.
        docList.stream().forEach(t -> {
            try {
                if (t.getClass().getName().equals("java.lang.String")) {
                    resSet.updateString(key, t.toString());
                    resSet.updateString(index, t.toString());
                } else if (t.getClass().getName().equals("java.lang.Integer")) {
                    resSet.updateInt(key, Integer.valueOf(t.toString()).intValue());
                    resSet.updateInt(index, Integer.valueOf(t.toString()).intValue());
                } else if (t.getClass().getName().equals("java.lang.Long")) {
                    resSet.updateLong(key, (Long) t);
                    resSet.updateLong(index, (Long) t);
                } else if (t.getClass().getName().equals("java.util.Date")) {
                    resSet.updateString(key, t.toString());
                    resSet.updateString(index, t.toString());
                } else {
                    resSet.updateString(key, t.toString());
                    resSet.updateString(index, t.toString());
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Update the resultset for nested DBObject
     *
     * @param resSet result set
     * @param key      column name
     * @param value    result set value
     * @param index    index of column
     * @return mongo result set
     */
    public MongoResultSet resultSetUpdate(MongoResultSet resSet, String key, Object value, int index) throws SQLException {
        // The column lists are new on every call and replace the metadata on resSet at the end.
        // Nothing from earlier calls is kept.
        List<String> columnList = new ArrayList<>();
        List<Integer> columnDataType = new ArrayList<>();
        if (value instanceof Document) {
            Document nestedDoc = (Document) value;
            nestedDocIterator(resSet, nestedDoc, columnList, columnDataType);
        } else if (value instanceof ArrayList) {
            // An empty list adds no columns, so resSet gets empty column, alias and type lists.
            if (((ArrayList) value).size() > 0) {
                // Only the first element decides how the whole list is handled.
                String arrayListName = ((ArrayList) value).get(0).getClass().getName();
                System.out.println(((ArrayList) value).get(0).getClass().getName());
                if (arrayListName.equals("java.lang.String")) {
                    System.out.println(value.getClass().getName());
                    columnList.add(key);
                    columnDataType.add(SqlType.VARCHAR.id);
                    ArrayList<String> arrayListString = (ArrayList) value;
                    arrayListString.forEach(str -> {
                        try {
                            resSet.updateString(index, str);
                            resSet.updateString(key, str);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else if (arrayListName.equals("java.lang.Integer")) {
                    columnList.add(key);
                    columnDataType.add(SqlType.INTEGER.id);
                    ArrayList<Integer> arrayListInteger = (ArrayList) value;
                    arrayListInteger.forEach(number -> {
                        try {
                            resSet.updateInt(index, number);
                            resSet.updateInt(key, number);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else if (!(((ArrayList) value).get(0) instanceof Document)) {
                    // A list of Doubles, Booleans, Dates or other values is written element by element.
                    columnList.add(key);
                    columnDataType.add(getDataType(((ArrayList) value).get(0)));
                    arrayListIterator(key, (ArrayList) value, resSet, index);
                } else {
                    ArrayList<Document> arrayListDoc = (ArrayList) value;
                    arrayListDoc.forEach(doc -> {
                        nestedDocIterator(resSet, doc, columnList, columnDataType);
                    });
                }
            }
        } else {
            columnList.add(key);
            columnDataType.add(getDataType(value));
            documentResultSetUpdate(resSet, value, key, index);
        }
        resSet.setColumnArray(columnList);
        // Aliases are the same names as the columns.
        resSet.setColumnAliasArray(columnList);
        resSet.setColumnDataType(columnDataType);
        return resSet;
    }

    /**
     * Writes the value by index and by name: an Integer or Long as a number, any other value as its
     * text. A null value writes nothing.
     */
    private void documentResultSetUpdate(MongoResultSet resSet, Object value, String key, int index)
            throws NumberFormatException, SQLException {
        if (value instanceof Integer) {
            resSet.updateInt(index, Integer.valueOf(value.toString()).intValue());
            resSet.updateInt(key, Integer.valueOf(value.toString()).intValue());
        } else if (value instanceof Long) {
            resSet.updateLong(index, (Long) value);
            resSet.updateLong(key, (Long) value);
        } else if (null != value) {
            resSet.updateString(index, value.toString());
            resSet.updateString(key, value.toString());
        }
    }

    /**
     * Indexes start at 0 for each nested document and do not depend on the caller's index. A null
     * value still adds a column and type and advances the index, but writes nothing.
     */
    private void nestedDocIterator(MongoResultSet mongoResultSet, Document nestedDoc, List<String> columnList, List<Integer> columnDataType) {
        AtomicInteger innerindex = new AtomicInteger(0);
        nestedDoc.forEach((innerKey, innerValue) -> {
            columnList.add(innerKey);
            columnDataType.add(getDataType(innerValue));
            try {
                if (null != innerValue) {
                    documentResultSetUpdate(mongoResultSet, innerValue, innerKey, innerindex.get());
                    // After the typed write, the string form is written to the same index and
                    // name.
                    mongoResultSet.updateString(innerindex.get(), innerValue.toString());
                    mongoResultSet.updateString(innerKey, innerValue.toString());
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            innerindex.incrementAndGet();
        });
    }

    /**
     * This method is used to update the int values to HIMongoResultSet.
     *
     * @param columnIndex
     * @param columnName
     * @param doc1
     * @param rs
     * @return
     * @throws SQLException
     */
    public MongoResultSet updateIntRS(int columnIndex, String columnName, Document doc1, MongoResultSet rs, Boolean isMonthGroup, Boolean isDateGroup) throws NumberFormatException, SQLException {

        // If either group flag is set, the value is written as a month or day name. Null flags
        // throw NullPointerException on unboxing.
        if (doc1.get(columnName) instanceof Long && !isMonthGroup && !isDateGroup) {
            rs.updateLong(columnIndex, (Long) doc1.get(columnName));
            rs.updateLong(columnName, (Long) doc1.get(columnName));
        } else if (!isMonthGroup && ! isDateGroup) {
            // The value is parsed from its toString. "3.0" throws NumberFormatException, and a
            // missing field throws NullPointerException.
            rs.updateInt(columnIndex, Integer.valueOf(doc1.get(columnName).toString()).intValue());
            if (!StringUtils.isEmpty(columnName)) {
                rs.updateInt(columnName, Integer.valueOf(doc1.get(columnName).toString()).intValue());
            }
        } else {
            updateStringRS(columnIndex, columnName, doc1, rs, isMonthGroup,isDateGroup);
        }

        return rs;
    }

    /**
     * This method is used to update the double value on MongoResultSet.
     *
     * @param columnIndex
     * @param columnName
     * @param doc1
     * @param rs
     * @return
     * @throws SQLException
     */
    public MongoResultSet updateDoubleRS(int columnIndex, String columnName, Document doc1, MongoResultSet rs,Boolean isMonthGroup,Boolean isDateGroup) throws NumberFormatException, SQLException {
        // The group flags are ignored here. An Integer 5 becomes 5.0.
        rs.updateDouble(columnIndex, Double.valueOf(doc1.get(columnName).toString()).doubleValue());
        if (!StringUtils.isEmpty(columnName)) {
            rs.updateDouble(columnName, Double.valueOf(doc1.get(columnName).toString()).doubleValue());
        }
        return rs;
    }

    /**
     * This method is used to update the String values in MongoResultSet.
     *
     * @param columnIndex
     * @param columnName
     * @param doc1
     * @param rs
     * @return
     * @throws SQLException
     */
    public MongoResultSet updateStringRS(int columnIndex, String columnName, Document doc1, MongoResultSet rs, Boolean isMonthGroup, Boolean isDateGroup) throws NumberFormatException, SQLException {

        Object name = doc1.get(columnName);
        // With a group flag set, an Integer is written as a month or day name. The month flag takes
        // precedence over the date flag.
        if (name instanceof Integer && (isMonthGroup || isDateGroup)) {

            if(isMonthGroup) {
                int month = Integer.valueOf(doc1.get(columnName).toString());
                String monthName = convertMonthToString(month);
                rs.updateString(columnIndex,monthName);
                rs.updateString(columnName,monthName);
                return  rs;
            }
            if(isDateGroup){
                int day = Integer.valueOf(doc1.get(columnName).toString());
                String dayName = convertDayToString(day);
                rs.updateString(columnIndex,dayName);
                rs.updateString(columnName,dayName);
            }
            return  rs;
        }
        // A missing or null field writes a null string to both the index and the name.
        String value =null;
        if (doc1.get(columnName) != null) {
            value = doc1.get(columnName).toString();
        }
        rs.updateString(columnIndex, value);
        rs.updateString(columnName, value);
        return rs;
    }

    public String convertMonthToString(int month){
        // Months are 1-based and named in the default locale, e.g. 3 gives "March" in English. 0
        // or anything above 13 throws ArrayIndexOutOfBoundsException.
        return new DateFormatSymbols().getMonths()[month-1];
    }
    public String convertDayToString(int day){
        return getDayOfWeek(day);
    }
    /**
     * Numbering is 1 = Sunday through 7 = Saturday. Any other number gives an empty name.
     */
    private String getDayOfWeek(int weekDay){
        String day = "";
        switch (weekDay){
            case 1: day = "Sunday";
                break;
            case 2: day = "Monday";
                break;
            case 3: day = "Tuesday";
                break;
            case 4: day = "Wednesday";
                break;
            case 5: day = "Thursday";
                break;
            case 6: day = "Friday";
                break;
            case 7: day = "Saturday";
                break;
            default:
                break;
        }
        return day;
    }
}
