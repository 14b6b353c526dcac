/*
 * Holds one driver database and returns its collections by name, either raw or wrapped so they can
 * run BasicDBList pipelines; each call looks the collection up again.
 */
package com.telnonor.wrappers;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;

/**
 * Wraps the database that the driver's connection opened.
 */
public class WrappedMongoDatabase {

	private final MongoDatabase database;

	public WrappedMongoDatabase(MongoDatabase database) {
		this.database = database;
	}

	public WrappedMongoCollection<Document> getCollection(String collectionName) {
		return new WrappedMongoCollection<Document>(getMongoCollection(collectionName));
	}

	public MongoCollection<Document> getMongoCollection(String collectionName) {
		return database.getCollection(collectionName);
	}
}
