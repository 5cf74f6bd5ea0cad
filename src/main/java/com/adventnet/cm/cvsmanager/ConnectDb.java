/*
 * Opens one JDBC connection per instance and keeps it in conn, so closeConnection can close the
 * same connection later.
 */
package com.adventnet.cm.cvsmanager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.logging.Level;

public class ConnectDb {

	Connection conn;

	public Connection getConnection(String driver, String url, String username,
			String pass) {
		try {
			Class.forName(driver);
			// On failure the error is logged and the previous conn is returned, which is null for
			// a new instance.
			conn = DriverManager.getConnection(url, username, pass);
		} catch (Exception e) {
			CvsLogManager.getCvsLogger("syserr").log(
					Level.SEVERE,
					"Exception while getting db connection : driver : " + driver
							+ " : url : " + url + " : username = " + username, e
							.fillInStackTrace());
		}
		return conn;
	}

	/**
	 * Calling this before a successful getConnection hits a null conn; the resulting exception is
	 * caught and logged.
	 */
	public void closeConnection() {
		try {
			conn.close();
		} catch (Exception e) {
			CvsLogManager.getCvsLogger("syserr").log(Level.SEVERE,
					"Exception while closing db connection ",
					e.fillInStackTrace());
		}
	}

}
