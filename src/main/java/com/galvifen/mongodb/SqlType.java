package com.galvifen.mongodb;

import java.sql.Types;

/**
 * The SQL types that MongoDB values are reported as; id is the java.sql.Types value.
 */
public enum SqlType {
	INTEGER(Types.INTEGER),
	DOUBLE(Types.DOUBLE),
	VARCHAR(Types.VARCHAR),
	ARRAY(Types.ARRAY),
	DATE(Types.DATE),
	TIME(Types.TIME),
	BOOLEAN(Types.BOOLEAN),
	OTHER(Types.OTHER);

	public final int id;

	SqlType(int id) {
		this.id = id;
	}
}
