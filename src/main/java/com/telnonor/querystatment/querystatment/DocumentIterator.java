/*
 * Runs a stored aggregation pipeline or a distinct query against one MongoDB collection and copies
 * the results into a MongoResultSet. setResultSet walks the pipeline output one document at a
 * time, opening an insert row per document and sending each field through processEachKey.
 * processEachKey picks INTEGER, DOUBLE or VARCHAR for the field and hands the value to
 * ResultSetIterator, while iterateNestedDocs flattens embedded documents and lists of them. The
 * distinct path samples the first document holding the field to pick a Java value type, then
 * updateResultSet reads the distinct values of the dialect's first column with that type.
 */
package com.telnonor.querystatment.querystatment;

import com.galvifen.mongodb.SqlType;
import com.telnonor.resultSet.MongoResultSet;
import com.telnonor.wrappers.WrappedMongoCollection;
import com.telnonor.wrappers.WrappedMongoDatabase;
import com.mongodb.BasicDBList;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bson.Document;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

public class DocumentIterator {
	
	
	  private static Log logger = LogFactory.getLog(DocumentIterator.class);
	  
	
	WrappedMongoDatabase wrappedMongoDatabase;
	MongoDialect mongoDialect;
	/**
	 * Aggregation pipeline stages, passed as they are to aggregate by both pipeline readers.
	 */
	BasicDBList basicDBList;
	/**
	 * Shared by every processEachKey and iterateNestedDocs call on this instance: one code is
	 * appended per value read, across all rows, and nothing clears it, so its length grows with
	 * each value rather than once per column.
	 */
	List<Integer> columnDataType =new ArrayList<Integer>();
    String collectionName="";
	
	public DocumentIterator(WrappedMongoDatabase wrappedMongoDatabase,MongoDialect mongoDialect,
			BasicDBList basicDBList,String collectionName){
     this.wrappedMongoDatabase=wrappedMongoDatabase;
     this.mongoDialect=mongoDialect;
     this.basicDBList=basicDBList;
     this.collectionName=collectionName;
	}
	
	
		/**
		 * The columns are the outermost select's items as the converter names their output; with
		 * none (select *) they are the fields that come back.
		 */
		public MongoResultSet processResultSet(List<String> columnNames, Boolean isMonthGroup, Boolean isDayGroup) throws SQLException {
			// setResultSet builds the rows and type codes; the same names then serve as both
			// column names and aliases.
			MongoResultSet result=setResultSet(columnNames,isMonthGroup,isDayGroup);
			result.setColumnArray(columnNames);
			result.setColumnAliasArray(columnNames);
			return result;
	     }
	
	/**
	 * Reads the same pipeline as setResultSet but without allowDiskUse, and hands each document to
	 * documentIterator; no moveToInsertRow or insertRow call is made here.
	 */
	public MongoResultSet setresultSetNew() {
		MongoResultSet rs = new MongoResultSet();
		WrappedMongoCollection<Document> collection = wrappedMongoDatabase.getCollection(collectionName);
		AggregateIterable<org.bson.Document> aggregateResult = collection.aggregate(basicDBList);
		Iterator iterator = aggregateResult.iterator();
		while (iterator.hasNext()) {
			Document d = (Document) iterator.next();
			rs = documentIterator(rs, d);
		}
		return rs;
	}
	
	
	/**
	 * Passes each key of doc with its position (0, 1, 2, ...) to resultSetUpdate; an AtomicInteger
	 * holds the position because the lambda cannot reassign a local. A failing key is printed and
	 * skipped before the increment, so the next key reuses its position.
	 */
	public   MongoResultSet documentIterator( MongoResultSet mongoResultSet ,Document doc) {
		   ResultSetIterator resultSetIterator=new ResultSetIterator();
		   AtomicInteger index= new AtomicInteger(0);
			doc.forEach((key,value)->{   
               try{
            	   resultSetIterator.resultSetUpdate(mongoResultSet,key,value,index.get());
				   index.getAndIncrement();
			  }catch(Exception e){
				 e.printStackTrace();
			  }
			});
			return mongoResultSet;
	 }
	
	
	public MongoResultSet setResultSet(List<String> data,Boolean isMonthGroup,Boolean isDateGroup) throws NumberFormatException, SQLException{
		MongoResultSet rs=new MongoResultSet();
		WrappedMongoCollection<Document> collection=wrappedMongoDatabase.getCollection(collectionName);
		// allowDiskUse lets the server spill large sort or group stages to disk instead of failing
		// at its memory limit.
		AggregateIterable<org.bson.Document> aggregateResult=collection.aggregate(basicDBList).allowDiskUse(true);
        // columnIndex counts documents, not fields: every key of the third document is passed
        // index 2.
        int columnIndex=0;
       
		Iterator iterator=aggregateResult.iterator();
		while(iterator.hasNext()){
			Document doc1=(Document) iterator.next();
			Set<Map.Entry<String, Object>> entries =doc1.entrySet();
			// Each document starts a fresh insert row that processEachKey fills through
			// ResultSetIterator.
			rs.moveToInsertRow();
			for(Map.Entry<String, Object> entry: entries){
				processEachKey(entry.getKey(),columnIndex,doc1,isMonthGroup,isDateGroup,rs);
			}
			// Each document ends a row, so a column it leaves null or lacks reads null there.
			rs.insertRow();
			columnIndex++;
		}
		// With no documents this attaches whatever earlier calls left in the shared list, which is
		// empty on a fresh instance.
		rs.setColumnDataType(columnDataType);
		return rs;
	}

	 /**
	  * Routes one field of a pipeline document by its Java type: sub-documents are flattened,
	  * numbers and other scalars get a type code and are written at columnIndex under their own
	  * name, and an ArrayList of non-documents goes to arrayListIterator.
	  */
	 private void processEachKey(String columnName, int columnIndex, Document doc1,Boolean isMonthGroup,Boolean isDateGroup,MongoResultSet rs) throws NumberFormatException, SQLException {
	  ResultSetIterator resultSetIterator=new ResultSetIterator();
	  logger.debug("columnValue:" + doc1.get(columnName));
	   Object object =doc1.get(columnName);
		
	    // A list of sub-documents is read into their fields; any other list goes to the ArrayList
	    // branch below.
	    if(object instanceof List && ((List<Object>) object).stream().allMatch(o -> o instanceof Document)){   
		 // An empty array also reaches here, since allMatch holds for an empty stream; the loop
		 // then writes nothing and adds no type code.
		 List<Object> al=(List<Object>) object;
		 for(Object obj: al) {
		 	iterateNestedDocs(obj,isMonthGroup,isDateGroup,resultSetIterator,rs);
	 	}
		
	  }else if(object instanceof Document){
		  iterateNestedDocs(object,isMonthGroup,isDateGroup,resultSetIterator,rs);
		
	  }else{
		// Long values are typed as INTEGER too.
		if ((object instanceof Integer)||(object instanceof Long) ) {
			   columnDataType.add(SqlType.INTEGER.id);
			   resultSetIterator.updateIntRS(columnIndex,columnName,doc1,rs,isMonthGroup,isDateGroup);
			   
				
		}else if((object instanceof Double)||(object instanceof Decimal128)){
			// Decimal128 shares the DOUBLE code and the updateDoubleRS writer with Double.
			columnDataType.add(SqlType.DOUBLE.id);
			resultSetIterator.updateDoubleRS(columnIndex, columnName, doc1, rs, isMonthGroup, isDateGroup);
			
		}else if(object instanceof ArrayList){
			// Only ArrayList is matched here; another List type whose items are not all documents
			// falls to the VARCHAR branch. No type code is added for this field.
			ArrayList docList=(ArrayList) object;
			   resultSetIterator.arrayListIterator(columnName,docList,rs,columnIndex);
			   
			 
		}else{
			 // Strings, and booleans, dates, ObjectIds and nulls as their text.
			 columnDataType.add(SqlType.VARCHAR.id);
			 resultSetIterator.updateStringRS(columnIndex,columnName,doc1,rs,isMonthGroup,isDateGroup);
			
		}
		
		  
	}
   }


	/**
	 * Writes each non-null field of one sub-document at its own position under its own key;
	 * Integer and Long become INTEGER, and everything else, doubles included, goes through
	 * updateStringRS as VARCHAR. Example: {a:1, b:null, c:"x"} writes a at 0 and c at 1.
	 */
	private void iterateNestedDocs(Object object, Boolean isMonthGroup, Boolean isDateGroup,ResultSetIterator resultSetIterator,MongoResultSet rs) throws NumberFormatException, SQLException {
	
		   Set<String> nestedDocument=((Document) object).keySet();
		   // Positions restart at 0 for each nested document, and keys with null values do not
		   // advance them; they read null in the document's row.
		   int index=0;

		   for(String key :nestedDocument ){
		
			if(null !=((Document) object).get(key) ){
				if(((Document) object).get(key) instanceof Integer || ((Document) object).get(key) instanceof Long){
					columnDataType.add(SqlType.INTEGER.id);
				   resultSetIterator.updateIntRS(index,key,(Document) object,rs,isMonthGroup,isDateGroup);
				   index++;
				}else{
					columnDataType.add(SqlType.VARCHAR.id);
				   resultSetIterator.updateStringRS(index,key,(Document) object,rs,isMonthGroup,isDateGroup);
				   index++;
				}
			
			}
			
		}
	}
	

/**
 * Builds a one-column result of distinct values. The collectionName argument picks the collection,
 * read through getMongoCollection. A name with two dotted parts, such as items.sku, is first
 * checked for an array at items; one part, or three or more, takes the single-name path with the
 * full key.
 */
public MongoResultSet processDistinctResultSet(String distinctName,String  collectionName){
	 MongoResultSet mongoResultSet=new MongoResultSet(); 
	 MongoCollection<Document> collection= wrappedMongoDatabase.getMongoCollection(collectionName);
	 FindIterable<Document> documents=collection.find();
	
	 String[] distinctArray=distinctName.split(Pattern.quote("."));
	 String className="";
	 String arrayKey="";
	 String colKey="";
	// The first document that holds the field decides the value type. With none, no values are
	// read.
	Document first=documents.filter(Filters.ne(distinctArray[0], null)).first();
	// Filters.ne(field, null) matches only documents where the first part exists and is not null,
	// and first() gives null when none match, leaving className empty.
	if(distinctArray.length==2) {
		className=null==first ? "" : first.get(distinctArray[0]).getClass().getName();
		arrayKey = distinctArray[0];
		colKey = distinctArray[1];
		// When the sampled value is an array, the type comes from colKey in its first element
		// instead.
		if(className.equals("java.util.ArrayList")){
			ArrayList<Document> docList=(ArrayList<Document>) first.get(arrayKey);
			return processArrayList(docList,arrayKey,colKey,mongoResultSet,collection);
		}
	}
	else{
		className=null==first ? "" : first.get(distinctName).getClass().getName();

	}
	 return updateResultSet(mongoResultSet,collection,className);
}

/**
 * Runs collection.distinct on the dialect's first column, decoded as the class className names;
 * any unmatched name falls to String. Each non-null value is written at index 0 and under
 * columnName and adds one type code; an exception is printed and the metadata below is still set.
 */
private MongoResultSet updateResultSet(MongoResultSet mongoResultSet,
		MongoCollection<Document> collection, String className) {
	 List<String> aliasColumn= new ArrayList<String>();
	 aliasColumn.add(mongoDialect.getColumnList().get(0));
	 // Values are written under the name that the column array below gives them: the last part of
	 // a dotted column.
	 String columnName = mongoDialect.getColumnList().get(0).substring(mongoDialect.getColumnList().get(0).lastIndexOf('.') + 1);
	 List<Integer> dataTypeList=new ArrayList<Integer>();	
	 try {
	 if(className.equals("java.lang.Integer")){
		DistinctIterable<Integer> distinctValues=collection.distinct(mongoDialect.getColumnList().get(0),Integer.class);
	   Iterator iterator=distinctValues.iterator();
	   while(iterator.hasNext()){
		Integer d=(Integer) iterator.next();
		if(null !=d){
		  mongoResultSet.updateInt(0,d);
		  mongoResultSet.updateInt(columnName, d);
		  dataTypeList.add(SqlType.INTEGER.id);
		}	 
	  }
	 } else if(className.equals("java.lang.Long")){
		DistinctIterable<Long> distinctValues=collection.distinct(mongoDialect.getColumnList().get(0),Long.class);
	   Iterator iterator=distinctValues.iterator();
	   while(iterator.hasNext()){
		Long d=(Long) iterator.next();
		if(null !=d){
		  mongoResultSet.updateLong(0,d);
		  mongoResultSet.updateLong(columnName, d);
		  dataTypeList.add(SqlType.INTEGER.id);
		}
	  }
	 } else if(className.equals("org.bson.types.ObjectId")){
		DistinctIterable<ObjectId> distinctValues=collection.distinct(mongoDialect.getColumnList().get(0),ObjectId.class);
	   Iterator iterator=distinctValues.iterator();
	   while(iterator.hasNext()){
		ObjectId d=(ObjectId) iterator.next();
		if(null !=d){
		  mongoResultSet.updateString(0,d.toString());
		  mongoResultSet.updateString(columnName, d.toString());
		  dataTypeList.add(SqlType.VARCHAR.id);
		}
	  }
	 }else if(className.equals("java.lang.Double")){
		DistinctIterable<Double> distinctValues=collection.distinct(mongoDialect.getColumnList().get(0),Double.class);
	   Iterator iterator=distinctValues.iterator();
	   while(iterator.hasNext()){
		Double d=(Double) iterator.next();
		if(null !=d){
		  // Doubles are written as text yet typed DOUBLE.
		  mongoResultSet.updateString(0,d.toString());
		  mongoResultSet.updateString(columnName, d.toString());
		  dataTypeList.add(SqlType.DOUBLE.id);
		}
 	  }
	 }else{
		 DistinctIterable<String> distinctValues=collection.distinct(mongoDialect.getColumnList().get(0),String.class);
	   Iterator iterator=distinctValues.iterator();
	   while(iterator.hasNext()){
		String d=(String) iterator.next();
		if(null !=d){
		  mongoResultSet.updateString(0,d.toString());
		  mongoResultSet.updateString(columnName, d.toString());
		  dataTypeList.add(SqlType.VARCHAR.id);
		}
	  }
	 }
	 }catch (Exception e) {
		   e.printStackTrace();
	}
	// Only a two-part column name is narrowed to its last part, matching columnName; with one
	// part, or three or more, the dialect's whole column list becomes the column array while the
	// alias stays its first entry.
	String[] nameParts=mongoDialect.getColumnList().get(0).split(Pattern.quote("."));
    if(nameParts.length==2){
	 List<String> lastPart= new ArrayList<String>();
	 lastPart.add(nameParts[1]);
	 mongoResultSet.setColumnArray(lastPart);
	 mongoResultSet.setColumnDataType(dataTypeList);
	 mongoResultSet.setColumnAliasArray(lastPart);
	} else{
	 mongoResultSet.setColumnArray(mongoDialect.getColumnList());
	 mongoResultSet.setColumnDataType(dataTypeList);
	 mongoResultSet.setColumnAliasArray(aliasColumn);
   }
	return mongoResultSet;
}


/**
 * Takes the type from colKey in the array's first element, then reads distinct values as for any
 * other field; an empty array makes docList.get(0) throw IndexOutOfBoundsException, which the
 * caller does not catch.
 */
private MongoResultSet processArrayList(ArrayList<Document> docList,String arrayKey,String colKey, MongoResultSet mongoResultSet, 
		MongoCollection<Document> collection) {
	String className=docList.get(0).get(colKey).getClass().getName();
	return updateResultSet(mongoResultSet,collection,className);
	
}

}
