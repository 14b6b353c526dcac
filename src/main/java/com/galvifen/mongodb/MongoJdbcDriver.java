package com.galvifen.mongodb;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.bson.Document;

/**
 * JDBC driver for URLs of the form mongodb://host[:port][,host...]/database. The "user" and
 * "password" properties, when given, authenticate against that database.
 */
public class MongoJdbcDriver implements Driver {

	private static final String URL_PREFIX = "mongodb://";

	static {
		try {
			DriverManager.registerDriver(new MongoJdbcDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		try {
			ConnectionString connectionString = new ConnectionString(url);
			String database = connectionString.getDatabase();
			if (database == null) {
				throw new SQLException("No database in URL " + url);
			}
			List<ServerAddress> hosts = new ArrayList<ServerAddress>();
			for (String host : connectionString.getHosts()) {
				hosts.add(new ServerAddress(host));
			}
			String user = info == null ? null : info.getProperty("user");
			String password = info == null ? null : info.getProperty("password", "");
			MongoClientOptions options = MongoClientOptions.builder().build();
			MongoClient client = user == null ? new MongoClient(hosts, options)
					: new MongoClient(hosts, MongoCredential.createCredential(user, database, password.toCharArray()), options);
			try {
				// The client connects lazily: a command now makes a refused login fail here.
				client.getDatabase(database).runCommand(new Document("ping", 1));
			} catch (MongoException e) {
				client.close();
				throw new SQLException(e.getMessage(), e);
			}
			return new MongoConnection(client, client.getDatabase(database), url, user);
		} catch (IllegalArgumentException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		DriverPropertyInfo user = new DriverPropertyInfo("user", info == null ? null : info.getProperty("user"));
		DriverPropertyInfo password = new DriverPropertyInfo("password", info == null ? null : info.getProperty("password"));
		return new DriverPropertyInfo[] { user, password };
	}

	@Override public int getMajorVersion() { return 1; }
	@Override public int getMinorVersion() { return 0; }
	@Override public boolean jdbcCompliant() { return false; }
	@Override public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
