package com.github.calrebex.query.mongodb.sql.converter;

import com.mongodb.client.MongoCursor;

import java.util.Iterator;

/**
 * Iterates over the documents that a converted query returns.
 */
public class QueryResultIterator<T> implements Iterator<T> {

	private final MongoCursor<T> cursor;

	public QueryResultIterator(MongoCursor<T> cursor) {
		this.cursor = cursor;
	}

	@Override
	public boolean hasNext() {
		return cursor.hasNext();
	}

	@Override
	public T next() {
		return cursor.next();
	}
}
