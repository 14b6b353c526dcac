/*
 * Runs queries against one MongoDB database and returns all matching documents as an in-memory
 * list. One path hands the database to a QueryConverter and drains the iterator it yields. The
 * other sends a ready aggregation pipeline to a named collection.
 */
package com.galvifen.mongodb;

import com.github.calrebex.query.mongodb.sql.converter.ParseException;
import com.github.calrebex.query.mongodb.sql.converter.QueryConverter;
import com.github.calrebex.query.mongodb.sql.converter.QueryResultIterator;
import com.google.common.collect.Lists;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bson.Document;

public class MongoResultSetUtil {
	private static final Log logger = LogFactory.getLog(MongoResultSetUtil.class.getName());

    private final MongoDatabase database;

    public MongoResultSetUtil(MongoDatabase database) {
        this.database = database;
    }

    /**
     * @return List of Documents
     */
    public List<Document> getDataFromMongoCollection(QueryConverter queryConverter) throws ParseException {
        // A ParseException reaches the caller.
        QueryResultIterator<Document> resultIterator = queryConverter.run(database);
        // Draining the iterator loads every result into memory before returning.
        return Lists.newArrayList(resultIterator);
    }

    public List<Document> getDataFromMongoCollection(final List<Document> mongoQuery,final String collectionName){
        logger.info("The mongo query is " + mongoQuery);
        MongoCollection<Document> collection = database.getCollection(collectionName);
        logger.info("collection name is  "+collectionName);
        // The aggregation is lazy; the pipeline is sent to the server only when the loop below
        // starts iterating.
        AggregateIterable<Document> result = collection.aggregate(mongoQuery);
        // This logs the iterable object, not the documents.
        logger.info("result is " + result);
        List<Document> documents = new ArrayList<Document>();
        for(Iterator<Document> iterator = result.iterator(); iterator.hasNext();) {
            Document doc =  iterator.next();
            documents.add(doc);
        }
        return documents;

    }

}
