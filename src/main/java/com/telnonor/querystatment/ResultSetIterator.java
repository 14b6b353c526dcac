/*
 * Turns values read from MongoDB documents into JDBC result-set writes, with getDataType mapping a
 * Java value to a SqlType id for every other method. arrayListResultSet and documentResultSet
 * write column metadata once for each key of a document: table names, a prefixed column name, a
 * type and a running ordinal position. resultSetUpdate flattens one field value, whether a scalar,
 * a nested Document or a list, into writes by position and by name. It also sets the column names
 * and types it collects on the MongoResultSet. updateIntRS, updateDoubleRS and updateStringRS each
 * write one named Document field, turning month and weekday numbers into names when a grouping
 * flag is set.
 */
package com.telnonor.querystatment;

import com.galvifen.mongodb.MongoDatabaseResultSet;
import com.galvifen.mongodb.SqlType;
import com.telnonor.resultSet.MongoResultSet;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;

public class ResultSetIterator
{
    /**
     * Maps a value to a SqlType id by its runtime class, testing in order. Null matches no
     * instanceof test and falls to OTHER. Long shares INTEGER with Integer, and an ObjectId is
     * reported as VARCHAR. Only ArrayList, not other List types, counts as ARRAY.
     */
    public Integer getDataType( Object value )
    {

        if ( value instanceof Integer || value instanceof Long )

        {

            return SqlType.INTEGER.id;

        } else if ( value instanceof Double )

        {

            return SqlType.DOUBLE.id;

        } else if ( value instanceof String )

        {

            return SqlType.VARCHAR.id;
        } else if ( value instanceof java.util.ArrayList )

        {

            return SqlType.ARRAY.id;
        } else if ( value instanceof java.util.Date )

        {

            // Subclasses of java.util.Date also match here and report DATE.
            return SqlType.DATE.id;
        }


        else if ( value instanceof TimeZone )

        {

            return SqlType.TIME.id;
        } else if ( value instanceof Boolean )

        {

            return SqlType.BOOLEAN.id;

        } else if ( value instanceof ObjectId )

        {

            return SqlType.VARCHAR.id;

        } else

        {

            return SqlType.OTHER.id;

        }

    }

    /**
     * Only the keys of the first document shape the metadata, so an empty list throws
     * IndexOutOfBoundsException and keys found only in later documents are not reported. Positions
     * start one past ordinalPosition because the counter is incremented before use: with
     * ordinalPosition 3 and keys a and b, the columns get 4 and 5.
     */
    public ResultSet arrayListResultSet( String schemaName, String tableNamePattern, String keys, int ordinalPosition,
                                         ArrayList<Document> values, MongoDatabaseResultSet resultSet ) throws NumberFormatException, SQLException
    {
        // An AtomicInteger is used as a counter the lambda can change, since a lambda may only
        // capture effectively final locals.
        AtomicInteger ordinalPositionCount = new AtomicInteger( ordinalPosition );

        values.get( 0 ).keySet().forEach( t -> {
            try
            {
                resultSet.updateString( "TABLE_CAT", "HIMongo" );
                resultSet.updateString( "TABLE_SCHEM", schemaName );
                resultSet.updateString( "TABLE_NAME", tableNamePattern );
                resultSet.updateString( "TABLE_TYPE", "TABLE" );
                // The name is prefixed by keys: keys "addr" with key "city" gives "addr.city".
                resultSet.updateString( "COLUMN_NAME", keys + "." + t.toString() );
                resultSet.updateInt( "DATA_TYPE", getDataType( values.get( 0 ).get( t ) ) );
                resultSet.updateInt( "ORDINAL_POSITION", ordinalPositionCount.incrementAndGet() );
                // Every column reports the same fixed size and non-null, whatever its type.
                resultSet.updateInt( "COLUMN_SIZE",  225 );
                resultSet.updateInt( "NULLABLE",  DatabaseMetaData.columnNoNulls);
            } catch ( Exception e )
            {
                // A failure on one key is printed and the loop goes on with the next key, so
                // nothing thrown inside the loop reaches the caller.
                e.printStackTrace();
            }
        } );

        return resultSet;
    }


    /**
     * Makes the same metadata writes as arrayListResultSet, but over the keys of one document. A
     * null ordinalPositon throws NullPointerException when unboxed for the counter.
     */
    public ResultSet documentResultSet( String schemaName, String tableNamePattern, String keys, Integer ordinalPositon, Document document, MongoDatabaseResultSet resultSet )
    {
        AtomicInteger ordinalPositionCount = new AtomicInteger( ordinalPositon );
        System.out.println( keys );
        document.keySet().forEach(key -> {
            try
            {
                resultSet.updateString( "TABLE_CAT", "HIMongo" );
                resultSet.updateString( "TABLE_SCHEM", schemaName );
                resultSet.updateString( "TABLE_NAME", tableNamePattern );
                resultSet.updateString( "TABLE_TYPE", "TABLE" );
                resultSet.updateString( "COLUMN_NAME", keys+"."+key.toString());
                // The type comes from this document's own value for the key.
                resultSet.updateInt( "DATA_TYPE", getDataType(document.get(key))) ;
                resultSet.updateInt( "ORDINAL_POSITION", ordinalPositionCount.incrementAndGet() );
                resultSet.updateInt( "COLUMN_SIZE", 225 );
                resultSet.updateInt( "NULLABLE", DatabaseMetaData.columnNoNulls ) ;
            } catch ( Exception e )
            {
                e.printStackTrace();
            }

        });

        return resultSet;
    }


    /**
     * Each element is written both by column name and by position. Integer elements are written as
     * int; Long elements, which may be outside int range, are written as their text.
     */
    public void arrayListIterator( String key, ArrayList<Object> docList, MongoResultSet mongoResultSet, int index ) {


        // Every element is written to the same key and index, in list order. A null element throws
        // NullPointerException at getClass, which the SQLException catch does not stop.
        docList.stream().forEach( t -> {


                    try
                    {
                        // Classes are matched by exact name, so a Date subclass such as
                        // java.sql.Timestamp takes the last branch; it is written as text either
                        // way.
                        if ( t.getClass().getName().equals( "java.lang.String" ) )

                        {

                            mongoResultSet.updateString( key, t.toString() );
                            mongoResultSet.updateString( index, t.toString() );

                        } else if ( t.getClass().getName().equals( "java.lang.Integer" ) )

                        {

                            mongoResultSet.updateInt( key, Integer.valueOf( t.toString() ) );
                            mongoResultSet.updateInt( index, Integer.valueOf( t.toString() ) );

                        } else if ( t.getClass().getName().equals( "java.util.Date" ) )

                        {

                            mongoResultSet.updateString( key, t.toString() );
                            mongoResultSet.updateString( index, t.toString() );

                        } else

                        {

                            mongoResultSet.updateString( key, t.toString() );
                            mongoResultSet.updateString( index, t.toString() );


                        }
                    } catch ( SQLException e )
                    {
                        e.printStackTrace();
                    }

                }
        );
    }


    /**
     * Builds fresh column-name and column-type lists for this one field and hands them to the
     * result set at the end, so each call describes only the columns of this value. A nested
     * Document contributes its own keys as columns rather than key, and an empty list adds no
     * column at all.
     */
    public MongoResultSet resultSetUpdate( MongoResultSet mongoResultSet, String key, Object value, int index ) throws SQLException {
        List<String> columnList = new ArrayList<String>() ;
        List<Integer> columnDataType = new ArrayList<Integer>() ;
        if ( value instanceof Document )

        {

            Document nestedDoc = ( Document ) value;

            nestedDocIterator( mongoResultSet, nestedDoc, columnList, columnDataType );

        } else if ( value instanceof ArrayList )

        {

            // The first element alone decides how the whole list is handled.
            if (((ArrayList) value).size() >0 ) {

                String arrayListName = ( ( ArrayList ) value ).get( 0 ).getClass().getName();
                System.out.println(((ArrayList)value).get(0).getClass().getName());

                if ( arrayListName.equals( "java.lang.String" ) ) {
                    System.out.println(value.getClass().getName());

                    // A list of strings becomes the single column key, typed VARCHAR, and each
                    // element is written by position and then by name in turn.
                    columnList.add( key );
                    columnDataType.add( SqlType.VARCHAR.id );

                    ArrayList<String> arrayListString = ( ArrayList<String> )value;
                    arrayListString.forEach( str -> {
                        try
                        {

                            mongoResultSet.updateString( index, str );
                            mongoResultSet.updateString( key, str );

                        } catch ( Exception e )
                        {

                            e.printStackTrace();
                        }


                    } );



                }else if(arrayListName.equals( "java.lang.Integer" ) ) {
                    columnList.add( key );
                    columnDataType.add( SqlType.INTEGER.id );

                    ArrayList<Integer> arrayListInteger = ( ArrayList<Integer> )value;
                    arrayListInteger.forEach( str -> {
                        try
                        {
                            // A null element fails unboxing here; the exception is caught and
                            // printed, and the next element is still written.
                            mongoResultSet.updateInt( index, Integer.valueOf( str ) );
                            mongoResultSet.updateInt( key, Integer.valueOf( str ) );

                        } catch ( Exception e )
                        {

                            e.printStackTrace();
                        }


                    } );



                }

                else if ( !( ( ( ArrayList ) value ).get( 0 ) instanceof Document ) ) {

                    // Any other first element that is no Document, such as a Double, Boolean or
                    // Date, has its list written element by element.
                    columnList.add( key );
                    columnDataType.add( getDataType( ( ( ArrayList ) value ).get( 0 ) ) );
                    arrayListIterator( key, ( ArrayList<Object> ) value, mongoResultSet, index );
                }

                else {

                    // A first element that is a Document makes it a list of Documents.
                    ArrayList<Document> arrayListDoc = ( ArrayList<Document> ) value;

                    // Columns from every document are appended to the same lists, so two documents
                    // with keys a and b give columns a, b, a, b, and each document's positions
                    // restart at 0.
                    arrayListDoc.forEach( nestedDoc -> {

                        nestedDocIterator(  mongoResultSet, nestedDoc, columnList, columnDataType );
                    } );



                }

            }
        }else {
            // A scalar is one column named key. Its column and type are recorded for any value,
            // but documentResultSetUpdate writes it only if it is an Integer, String or Long.
            columnList.add( key );
            columnDataType.add( getDataType( value ) );
            documentResultSetUpdate( mongoResultSet, value, key, index );
        }
        // The same name list serves as both the column names and the aliases.
        mongoResultSet.setColumnArray( columnList );
        mongoResultSet.setColumnAliasArray( columnList );
        mongoResultSet.setColumnDataType( columnDataType );
        return mongoResultSet;
    }


    /**
     * Values of any other type are ignored here. Long is written as its text, since it may be
     * outside int range.
     */
    private void documentResultSetUpdate( MongoResultSet mongoResultSet, Object value, String key, int index ) throws NumberFormatException, SQLException
    {

        if ( value instanceof Integer )

        {

            // Integer values are rebuilt from their text, and writes go by position first, then by
            // name.
            mongoResultSet.updateInt( index, Integer.valueOf( value.toString() ) );
            mongoResultSet.updateInt( key, Integer.valueOf( value.toString() ) );

        } else if ( value instanceof String || value instanceof Long )

        {

            mongoResultSet.updateString( index, value.toString() );
            mongoResultSet.updateString( key, value.toString() );

        }  }


    /**
     * Nested positions restart at 0 on each call and ignore the caller's index. A null value adds
     * a column and type and writes nothing, but still advances the position. For {a:1, b:null,
     * c:"x"}, a is written at 0 and c at 2.
     */
    private void nestedDocIterator(  MongoResultSet mongoResultSet, Document nestedDoc, List<String> columnList, List<Integer> columnDataType )
    {

        AtomicInteger innerIndex = new AtomicInteger( 0 );

        // Each key is added as a column with its type before any write, so the lists grow even
        // when a write fails or the value is null.
        nestedDoc.forEach( ( innerKey, innerValue ) -> {

            columnList.add( innerKey );
            columnDataType.add( getDataType( innerValue ) );
            try
            {
                if ( null != innerValue )
                {
                    // A non-null value is written twice. documentResultSetUpdate writes Integer,
                    // String and Long by their type, and the next two calls write any value as its
                    // text under the same position and name.
                    documentResultSetUpdate( mongoResultSet, innerValue, innerKey, innerIndex.get() );
                    mongoResultSet.updateString( innerIndex.get(), innerValue.toString() );
                    mongoResultSet.updateString( innerKey, innerValue.toString() );

                }

            } catch ( SQLException e )
            {

                e.printStackTrace();
            }
            // The position advances after the try, so a key whose write threw still uses up its
            // slot.
            innerIndex.incrementAndGet();
        } );
    }


    /**
     * With neither grouping flag set, the value is parsed as int from its text, and a missing
     * field throws NullPointerException. The name-based write is skipped when columnName is empty.
     * A Long, which may be outside int range, goes to updateStringRS and is written as its text.
     */
    public MongoResultSet updateIntRS( int columnIndex, String columnName, Document doc1, MongoResultSet rs, Boolean isMonthGroup, Boolean isDateGroup ) throws NumberFormatException, SQLException
    {
        // With a grouping flag set, an Integer field becomes a month or weekday name in
        // updateStringRS. For {n: 7} with both flags false and columnIndex 2, int 7 is written at
        // position 2 and under n. A null flag throws NullPointerException when unboxed.
        if(!isMonthGroup && !isDateGroup && !( doc1.get( columnName ) instanceof Long )){
            rs.updateInt( columnIndex, Integer.valueOf( doc1.get( columnName ).toString() ) );
            if(!StringUtils.isEmpty(columnName)) {
                rs.updateInt( columnName, Integer.valueOf( doc1.get( columnName ).toString() ) );
            }
        } else {
            updateStringRS(columnIndex,columnName,doc1,rs,isMonthGroup,isDateGroup);
        }
        return rs;
    }


    public MongoResultSet updateDoubleRS( int columnIndex, String columnName, Document doc1, MongoResultSet rs, Boolean isMonthGroup, Boolean isDateGroup ) throws NumberFormatException, SQLException
    {
        // The field is parsed from its text, so an Integer 3 is written as 3.0. A non-numeric
        // string throws NumberFormatException, and a missing field throws NullPointerException.
        // The grouping flags play no part here.
        rs.updateDouble( columnIndex, Double.valueOf( doc1.get( columnName ).toString() ) );
        if(!StringUtils.isEmpty(columnName))
        {

            rs.updateDouble( columnName, Double.valueOf( doc1.get( columnName ).toString() ) );
        }
        return rs;
    }


    public MongoResultSet updateStringRS( int columnIndex, String columnName, Document doc1, MongoResultSet rs, Boolean isMonthGroup, Boolean isDateGroup ) throws NumberFormatException, SQLException
    {
        Object name = doc1.get(columnName);
        // An Integer with neither flag set writes nothing.
        if(name instanceof Integer)
        {
            if(isMonthGroup)
            {
                int month = Integer.valueOf( doc1.get( columnName ).toString() );
                // For month 3 this gives the third month name, March in an English default locale.
                String monthName = convertMonthToString(month);
                rs.updateString(columnIndex, monthName);
                rs.updateString(columnName, monthName);
            }
            else if(isDateGroup)
            {
                int day = Integer.valueOf(doc1.get(columnName).toString());
                String dayName = convertDayToString(day);

                rs.updateString(columnIndex, dayName);
                rs.updateString(columnName, dayName);
            }
        }
        else
        {
            // A missing or null field writes null; otherwise the value's text is written. Unlike
            // the int and double writers, this one does not skip the name-based write when
            // columnName is empty.
            String value = null;

            if(doc1.get( columnName ) !=null )
            {
                value = doc1.get( columnName ).toString();
            }
            rs.updateString( columnIndex, value );
            rs.updateString( columnName, value );
        }
        return rs;
    }


    public String convertMonthToString( int month )
    {
        // Months are numbered from 1, so month 1 reads index 0. getMonths returns thirteen
        // entries, the last one empty, so 13 gives an empty name, and 0 or any value above 13
        // throws ArrayIndexOutOfBoundsException. Names follow the default locale.
        return new DateFormatSymbols().getMonths()[month - 1];
    }


    public String convertDayToString( int day )
    {
        return getDayOfWeek(day);
    }


    /**
     * Numbers 1 to 7 map to Sunday through Saturday, the same numbering as java.util.Calendar, and
     * any other number gives an empty string. These names are fixed English, unlike those from
     * convertMonthToString.
     */
    private String getDayOfWeek(int weekDay)
    {
        String day = "";

        switch (weekDay) {
            case 1:
                day = "Sunday";
                break;
            case 2:
                day = "Monday";
                break;
            case 3:
                day = "Tuesday";
                break;
            case 4:
                day = "Wednesday";
                break;
            case 5:
                day = "Thursday";
                break;
            case 6:
                day = "Friday";
                break;
            case 7:
                day = "Saturday";
                break;
        }
        return day;
    }
}
