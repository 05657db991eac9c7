/*
 * Holds a single process-wide SQLite JDBC connection in a static field. establishConnection must
 * run before getConnection returns anything but null. Calling it again closes the current
 * connection first and replaces it.
 */
package com.bravira.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 
 * Simple manager that establishes and opens the connection to the local
 * database.
 * 
 */
public class ConnectionManager {

	private static Logger logger = Logger.getLogger(ConnectionManager.class);
	/* The connection instance */
	private static Connection connection;

	/**
	 * Returns the connection as <code>java.sql.Connection</code> instance.
	 * 
	 * @return The connection as <code>java.sql.Connection</code> instance.
	 */
	public static Connection getConnection() {
		// Returns null until establishConnection succeeds, and still returns the closed instance
		// after closeConnection, because the field is not reset.
		return connection;
	}

	/**
	 * Closes any open connection.
	 * 
	 * @throws SQLException
	 */
	public static void closeConnection() throws SQLException {
		if (connection != null) {
			logger.info("Closing DB Connection");
			connection.close();
			logger.info("DB Connection Closed");
		}
	}

	/**
	 * Establishes the connection to the database.
	 * 
	 * @throws Exception
	 *             If the connection cannot be established.
	 */
	public static void establishConnection(String dbFilePath) throws Exception {
		try {
			// Re-establishing closes the earlier connection, so only one stays open.
			if (connection != null)
				closeConnection();
			logger.info("Establishing connection to database.  DB Path = " + dbFilePath);
			// Loading this class registers the SQLite driver, so DriverManager can resolve the
			// jdbc:sqlite: URL below.
			Class.forName("org.sqlite.JDBC").newInstance();
			connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilePath, "", "");
			connection.setAutoCommit(true);
			logger.info("Connection established successfully!");
		} catch (Exception e) {
			// Any failure, including a missing driver class, is rethrown with the path, so callers
			// see which file could not be opened.
			throw new Exception("Could not connect to database at: " + dbFilePath, e);
		}
	}
}
