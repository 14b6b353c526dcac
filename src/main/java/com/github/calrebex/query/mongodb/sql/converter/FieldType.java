package com.github.calrebex.query.mongodb.sql.converter;

/**
 * contains the defined field types
 *
 */
public enum FieldType {
	/**
	 * Explicity defined this field has a string.
	 */
	STRING,
	/**
	 * Explicity defined this field has a number.
	 */
	NUMBER,
	/**
	 * Explicity defined this field has a date.
	 */
	DATE,
	/**
	 * Unknown.
	 */
	UNKNOWN,
	
	/**
	 * Explicity defined this field has a boolean.
	 */
    BOOLEAN;
	
}
