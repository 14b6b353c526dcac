package com.github.calrebex.query.mongodb.sql.converter;

/**
 * the supported sql types.
 */
public enum SQLCommandType {
	/**
	 * The delete command.
	 */
	DELETE,
	/**
	 * The select command.
	 */
	SELECT,
	/**
	 * The update command.
	 */
	UPDATE
}
