/*
 * Runs an aggregation pipeline held as a BasicDBList on one driver collection by casting each
 * stage to Bson, keeping stage order, and passing the list to the collection's aggregate call.
 */
package com.telnonor.wrappers;

import com.mongodb.BasicDBList;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.List;

import org.bson.conversions.Bson;

/**
 * Wraps one collection and runs pipelines given as a BasicDBList of stages.
 */
public class WrappedMongoCollection<T> {

	private final MongoCollection<T> collection;

	public WrappedMongoCollection(MongoCollection<T> collection) {
		this.collection = collection;
	}

	public AggregateIterable<T> aggregate(BasicDBList stages) {
		List<Bson> pipeline = new ArrayList<Bson>();
		for (Object stage : stages) {
			// A stage that is not Bson fails here with ClassCastException, before anything reaches
			// the server.
			pipeline.add((Bson) stage);
		}
		return collection.aggregate(pipeline);
	}
}
