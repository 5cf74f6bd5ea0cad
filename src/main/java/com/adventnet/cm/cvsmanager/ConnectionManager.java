/*
 * Holds one static JDBC connection for the package, which CacheTableUpdation uses directly through
 * conn. The connection is made either with explicit settings or lazily by getStatement from
 * mysql.conf. A connection or statement failure ends the process with status 1.
 */
package com.adventnet.cm.cvsmanager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;

public class ConnectionManager {

	static Connection conn;

	static void createConnection(String driver, String url, String username, String pass) {
		try {
			Class.forName(driver);
			conn = DriverManager.getConnection(url, username, pass);
		} catch (Exception e) {
			CvsLogManager.getCvsLogger("syserr").log(
					Level.SEVERE,
					"Exception while getting db connection : driver : " + driver
							+ " : url : " + url + " : username = " + username, e
							.fillInStackTrace());
			System.exit(1);
		}
	}

	static Statement getStatement() {
		Statement stm = null;
		if (conn == null) {
			// Settings are read from the file only when no connection exists yet; later calls
			// reuse conn.
			createConnection();
		}
		try {
			stm = conn.createStatement();
		} catch (Exception e) {

			e.printStackTrace();
			CvsLogManager.getCvsLogger("syserr").log(Level.SEVERE,
					"Exception while closing db connection ",
					e.fillInStackTrace());
			System.exit(1);

		}
		return stm;
	}

	static void createConnection() {
		Properties prop = loadDBProperties();
		// If the file is missing or empty these values are null, so Class.forName(null) throws and
		// the overload exits the process.
		String dbdrivername = (String) prop.get("drivername");
		String dbservername = (String) prop.get("servername");
		String dbname = (String) prop.get("dbname");
		String username = (String) prop.get("username");
		String password = (String) prop.get("password");
		String driverUrl = "jdbc:mysql://" + dbservername + "/" + dbname;
		System.out.println("Getting db connection based on properties file");
		createConnection(dbdrivername, driverUrl, username, password);
	}

	private static Properties loadDBProperties() {

		Properties properties = new Properties();

		try {
			File mysqlConf = null;
			String confdir = null;
			// The conf directory is resolved relative to the working directory, with a different
			// layout on Windows.
			if (System.getProperty("os.name").startsWith("Windows")) {
				confdir = ".." + File.separator + ".." + File.separator
						+ "apache" + File.separator + "cvsmanager"
						+ File.separator + "conf";
			} else {
				confdir = "apache" + File.separator + "htdocs"
						+ File.separator + "cvsmanager" + File.separator
						+ "conf";
			}
			mysqlConf = new File(confdir + File.separator + "mysql.conf");
			BufferedInputStream inputStream = new BufferedInputStream(
					new FileInputStream(mysqlConf));
			// An empty file is not loaded, leaving the properties empty.
			if (inputStream.available() > 0) {
				properties.load(inputStream);
			}
			inputStream.close();
		} catch (Exception e) {
			System.out.println("Exception while loading properties file ");
			e.printStackTrace();
		}
		return properties;
	}

	static void close(Statement stm) {
		try {
			if (stm != null) {
				stm.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * conn is not reset to null here, so a later getStatement will not reconnect.
	 */
	static void close() {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("CLOSED EXCEPTION");
		} finally {
			System.out.println("CLOSED");
		}
	}

}
