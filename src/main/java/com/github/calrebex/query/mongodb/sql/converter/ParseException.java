package com.github.calrebex.query.mongodb.sql.converter;

/**
 * Thrown when SQL cannot be parsed or converted into a MongoDB query.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}

	public ParseException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
