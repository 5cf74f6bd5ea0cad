/*
 * Keeps the file_data_cache table in step with per-day counts computed from a repository's own
 * tables: files whose revision 1.1 was checked in outside the Attic (active) and dead files inside
 * the Attic (dead). updateCacheTable drives the flow: it takes a statement from ConnectionManager,
 * builds the log counts with getLogFileCount and the cached counts with getCacheFileCount, and
 * lets Diff.processDiff split them into added and modified days. Added days are batch-inserted and
 * modified days batch-updated through ExecuteBatch. Both count maps are keyed by day string and
 * hold FileCount values.
 */
package com.adventnet.cm.cvsmanager;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

class CacheTableUpdation {

	/**
	 * Every failure in this class is logged here rather than thrown to the caller.
	 */
	private Logger errlogger = CvsLogManager.getCvsLogger("syserr");
	/**
	 * Shared between updateCacheTable, which assigns it, and getLogFileCount, which runs its
	 * queries on it, so getLogFileCount only works after updateCacheTable has set it.
	 */
	private Statement stm = null;

	/**
	 * Logs a close failure instead of throwing, so the cleanup steps after it still run.
	 */
	void close(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			errlogger.log(Level.SEVERE, "", e);
		}
	}

	public void updateCacheTable(String repid, String repname) {
		stm = ConnectionManager.getStatement();
		// A failing log query leaves this map partial or empty rather than null, so only the cache
		// read can abort the update.
		HashMap fileLogCount = getLogFileCount(repname);
		HashMap fileCacheCount = getCacheFileCount(repid);
		if (fileCacheCount == null) {
			// Without the cached days every day would be inserted again.
			ConnectionManager.close(stm);
			return;
		}
		PreparedStatement insertStm = null;
		PreparedStatement updateStm = null;
		try {
			Vector tempVector = new Vector();
			DiffInfo difInfo = Diff.processDiff(fileCacheCount, fileLogCount);

			// The first column always gets an empty string. The four parameters are repid, day,
			// active count and dead count, with the counts bound as strings.
			String insertSql = "insert into file_data_cache values('',?,?,?,?)";
			insertStm = ConnectionManager.conn.prepareStatement(insertSql);
			HashMap added = difInfo.getAddedList();
			Set s = added.keySet();
			for (Iterator itr = s.iterator(); itr.hasNext();) {
				String checkindate = (String) itr.next();
				FileCount count = (FileCount) added.get(checkindate);
				int addedfilecount = count.getActive();
				int deletedfilecount = count.getDead();
				insertStm.setString(1, repid);
				insertStm.setString(2, checkindate);
				insertStm.setString(3, String.valueOf(addedfilecount));
				insertStm.setString(4, String.valueOf(deletedfilecount));
				insertStm.addBatch();
				// Holds a readable copy of each queued row in batch order, so ExecuteBatch can map
				// a failed index back to its text.
				tempVector.addElement(insertSql + " [" + repid + ", "
						+ checkindate + ", " + addedfilecount + ", "
						+ deletedfilecount + "]");
			}
			// Each batch gets its own fresh vector, so vector indices line up with that batch's
			// update counts.
			ExecuteBatch(insertStm, tempVector);
			tempVector = new Vector();

			// Unlike the insert, the two counts come first and the key columns repid and
			// checkindate last.
			String updateSql = "update file_data_cache set fileadded = ? , filedeleted = ? where repid = ? and checkindate = ?";
			updateStm = ConnectionManager.conn.prepareStatement(updateSql);
			HashMap modified = difInfo.getModifiedList();
			s = modified.keySet();
			for (Iterator itr = s.iterator(); itr.hasNext();) {

				String checkindate = (String) itr.next();
				FileCount count = (FileCount) modified.get(checkindate);
				int addedfilecount = count.getActive();
				int deletedfilecount = count.getDead();
				updateStm.setString(1, String.valueOf(addedfilecount));
				updateStm.setString(2, String.valueOf(deletedfilecount));
				updateStm.setString(3, repid);
				updateStm.setString(4, checkindate);
				updateStm.addBatch();
				tempVector.addElement(updateSql + " [" + addedfilecount
						+ ", " + deletedfilecount + ", " + repid + ", "
						+ checkindate + "]");
			}
			ExecuteBatch(updateStm, tempVector);
			tempVector = new Vector();
		} catch (Exception e) {
			errlogger
					.log(Level.SEVERE, " Exception in processing diff .. ",
							e.fillInStackTrace());
		}
		ConnectionManager.close(insertStm);
		ConnectionManager.close(updateStm);
		ConnectionManager.close(stm);
	}

	/**
	 * Quotes a MySQL identifier by wrapping it in backticks and doubling any backtick inside, e.g.
	 * NCM_files becomes `NCM_files`.
	 */
	private static String quoteIdentifier(String name) {
		return "`" + name.replaceAll("`", "``") + "`";
	}

	/**
	 * Maps each cached checkindate string of repid to its added/deleted FileCount. If the query
	 * fails, it returns null.
	 */
	private HashMap getCacheFileCount(String repid) {
		HashMap cacheCount = new HashMap();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			String getcachedfiledetails = "select checkindate , fileadded , filedeleted  from file_data_cache where repid = ?";
			ps = ConnectionManager.conn.prepareStatement(getcachedfiledetails);
			ps.setString(1, repid);
			rs = ps.executeQuery();
			while (rs.next()) {
				String date = rs.getString(1);
				int add = rs.getInt(2);
				int deleted = rs.getInt(3);
				cacheCount.put(date, new FileCount(add, deleted));
			}
		} catch (Exception e) {
			errlogger
					.logp(
							Level.SEVERE,
							this.getClass().getName(),
							"",
							"Exception in getting file details from file_data_cache table",
							e);
			// Null tells updateCacheTable the read failed, which differs from an empty map meaning
			// nothing is cached yet.
			cacheCount = null;
		} finally {
			close(rs);
			ConnectionManager.close(ps);
		}
		return cacheCount;
	}

	/**
	 * Runs the queued batch. On a BatchUpdateException it logs each entry whose count is zero or
	 * negative and is not SUCCESS_NO_INFO; e.g. counts [1, -3] log batchQuery element 1. The batch
	 * is cleared in finally so the statement can be reused.
	 */
	void ExecuteBatch(Statement batchstm, Vector batchQuery) {
		try {
			batchstm.executeBatch();
		} catch (BatchUpdateException e) {
			int[] updateCounts = e.getUpdateCounts();
			// The counts array may be shorter than the batch if the driver stopped at the first
			// failure; entries past its end are not logged.
			for (int k = 0; k < updateCounts.length; k++) {
				if (updateCounts[k] <= 0 && updateCounts[k] != Statement.SUCCESS_NO_INFO) {
					String failedQuery = (String) batchQuery.elementAt(k);
					errlogger.log(Level.SEVERE,
							" Exception while executing query : " + failedQuery,
							e.fillInStackTrace());
				}
			}
		} catch (Exception e) {
			errlogger.log(Level.SEVERE,
					" Exception in method callBatchExecute .. ", e
							.fillInStackTrace());
		} finally {
			try {
				batchstm.clearBatch();
			} catch (Exception e) {
				errlogger.log(Level.SEVERE, "", e);
			}

		}
	}

	/**
	 * Builds day -> FileCount from two grouped queries: the first sets active counts, the second
	 * sets dead counts, merging into the same day's entry when one exists.
	 */
	private HashMap getLogFileCount(String repname) {
		HashMap addedCount = new HashMap();
		// E.g. repname NCM gives `NCM_files` and `NCM_checkins`.
		String filesTable = quoteIdentifier(repname + "_files");
		String checkinsTable = quoteIdentifier(repname + "_checkins");
		ResultSet rs = null;
		try {

			// Grouping by date_format makes each key one 'YYYY-MM-DD' day string.
			String getdate = "select date_format(checkindate,'%Y-%m-%d') , count(state)  from "
					+ filesTable
					+ " , "
					+ checkinsTable
					+ " where "
					+ filesTable
					+ ".fileid = "
					+ checkinsTable
					+ ".fileid and revision = '1.1' and filename not like '%/Attic/%' group by date_format(checkindate,'%Y-%m-%d');";

			rs = stm.executeQuery(getdate);
			while (rs.next()) {
				String date = rs.getString(1);
				FileCount count = new FileCount();
				count.setActive(rs.getInt(2));
				addedCount.put(date, count);

			}
		} catch (Exception e) {
			errlogger
					.logp(
							Level.SEVERE,
							this.getClass().getName(),
							"",
							"Exception in constructing ACTIVE file details ", e);
		} finally {
			close(rs);
		}

		// Runs even if the first query failed, so a day may end up with only a dead count.
		ResultSet rs1 = null;
		try {
			String query1 = "select date_format(checkindate,'%Y-%m-%d') , count(state)  from "
					+ filesTable
					+ " , "
					+ checkinsTable
					+ " where "
					+ filesTable
					+ ".fileid = "
					+ checkinsTable
					+ ".fileid and state = 'dead' and filename like '%/Attic/%' group by date_format(checkindate,'%Y-%m-%d');";
			rs1 = stm.executeQuery(query1);
			while (rs1.next()) {
				String date = rs1.getString(1);
				FileCount count = new FileCount();
				// Reusing the first query's entry keeps that day's active count alongside its dead
				// count.
				if (addedCount.containsKey(date)) {
					count = (FileCount) addedCount.get(date);
				}
				count.setDead(rs1.getInt(2));
				addedCount.put(date, count);
			}
		} catch (Exception e) {
			errlogger.logp(Level.SEVERE, this.getClass().getName(), "",
					"Exception in constructing DEAD file details", e);
		} finally {
			close(rs1);
		}
		return addedCount;
	}

	/**
	 * Manual run for repid 9 and repname NCM. The connection must be created first because
	 * updateCacheTable reads ConnectionManager.conn directly.
	 */
	public static void main(String arg[]) throws Exception {
		CacheTableUpdation updater = new CacheTableUpdation();
		String driver = "org.gjt.mm.mysql.Driver";
		String url = "jdbc:mysql://dbhost.example/New_CvsWebMonitor";
		String username = "cvsmonitor";
		String password = "<db-password>";
		ConnectionManager.createConnection(driver, url, username, password);
		updater.updateCacheTable("9", "NCM");
	}
}
