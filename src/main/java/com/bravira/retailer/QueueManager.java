/*
 * Serializes statements from client threads against one database access object so that only one
 * transaction holds the database at a time. Type "s" statements always run; any other runs when no
 * transaction is current or when it carries the current id, and admitting it records that id and a
 * start time. A caller that can't run polls every millisecond until the statement is marked
 * completed. It fails with a rollback when the current transaction has gone 15 seconds since its
 * last admitted statement, or when the caller has waited 30 seconds. Commit or rollback statements
 * of the current transaction release it, and init must run before run, since it creates the access
 * object.
 */
package com.bravira.retailer;

import com.bravira.retailer.db.DatabaseAccess;
import com.bravira.retailer.db.RemoteStatement;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class QueueManager {
	
	private static Logger logger = Logger.getLogger(QueueManager.class);
	/**
	 * QueueProcessor keeps this same list and drains it from the front.
	 */
	public LinkedList<RemoteStatement> queue = new LinkedList<RemoteStatement>();
	public String currentTransactionId = null;
	public Long currentTransactionStartTime = null;
	private DatabaseAccess dao;
	Map<String, List<RemoteStatement>> stmtMap = new HashMap<String, List<RemoteStatement>>();
	/**
	 * Compared with the whole exception message, so any other wording takes the general failure
	 * path.
	 */
	private final String TRX_ERROR_1 = "cannot start a transaction within a transaction";
	/**
	 * How long a waiting statement with a transaction id may wait, counted from when it began
	 * waiting.
	 */
	private final Long TIMEOUT = 30000L; // in milliseconds
	/**
	 * How long the current transaction may go without an admitted statement before a waiter rolls
	 * it back.
	 */
	private final Long TRX_TIMEOUT = 15000L; // in milliseconds
	
	public void init() {
		dao = new DatabaseAccess(this);
	}

	public void run(RemoteStatement stmt) throws Exception {

		// The check runs on the caller's thread; a statement admitted here runs at once, and the
		// method returns after process.
		if(canExecute(stmt)) {
			logger.debug(stmt.getClientId() + " - " + stmt.getTransactionId()+" - no wait");
			process(stmt);
		} else {
			logger.debug(stmt.getClientId() + " - " + stmt.getTransactionId()+" - waiting");
			// Stamped only for a waiting statement, so isTimeout measures time spent waiting.
			stmt.setDateReceived(new Date());
			
			while(!stmt.isCompletedProcessing()) {
				
				if(canExecute(stmt)) {
					logger.debug(stmt.getClientId() + " - processing waiting statement: " + stmt.getSql());
					process(stmt); 
				} else {
					// The timeout checks take the monitor so the current id can't change between a
					// test and its reset; the sleep below stays outside it so other threads can
					// get in.
					synchronized(this) {
						// Example: if a transaction's last statement was admitted at 1000 ms, a
						// waiter checking at 16001 ms sees 15001 > 15000, rolls it back, frees the
						// database and fails its own statement.
						if(isCurrentTransactionAbandoned()) {
							logger.error(currentTransactionId + " has timed out.");
							rollback(stmt);
							setCurrentTransactionId(null);
							setCurrentTransactionStartTime(null);
							stmt.setException(new Exception("This transaction has timed out.  Please try again."));
							stmt.setCompletedProcessing(true);
							return;
						}

						
						if(isTimeout(stmt)) {
							logger.error(stmt.getTransactionId() + " was abandoned - " + stmt.getSql());
							
							// isTimeout only passes statements with a transaction id, and the
							// current id can have been cleared by another thread meanwhile.
							if(stmt.getTransactionId().equals(currentTransactionId)) {
								rollback(stmt);
								
								setCurrentTransactionId(null);
								setCurrentTransactionStartTime(null);
							}
							
							stmt.setException(new Exception("This action was not able to complete because it took longer than the maximum allowed time.  Please try again."));
							stmt.setCompletedProcessing(true);
						}
					}
				}
								
				try {
					// An interrupt is only logged, and the loop keeps polling.
					Thread.sleep(1L);
				} catch (InterruptedException e) {
					logger.error("Thread Interrupted while waiting for statement completion: ",e);
				}
			}
		}
	}
	
	private synchronized boolean canExecute(RemoteStatement stmt) {

		if(stmt != null) {
			
			// Type "s" bypasses the transaction check and leaves the current id and start time
			// untouched.
			if("s".equals(stmt.getType())) {
				return true;
			} else if(currentTransactionId == null) {
				// Claims the database for this transaction; a null transaction id here leaves the
				// id null but still sets the start time.
				setCurrentTransactionId(stmt.getTransactionId());
				setCurrentTransactionStartTime(System.currentTimeMillis());
				return true;
			} else if(currentTransactionId != null && stmt.getTransactionId() != null && currentTransactionId.equals(stmt.getTransactionId())) {
				setCurrentTransactionId(stmt.getTransactionId());
				// Refreshing the start time on each admitted statement makes TRX_TIMEOUT measure
				// idle time, not total transaction length.
				setCurrentTransactionStartTime(System.currentTimeMillis());
				return true;
			}
		}
		
		return false;
		
	}
	
	
	/**
	 * Synchronized, so the database call holds the monitor, and the canExecute and timeout checks
	 * of other threads wait until it returns.
	 */
	private synchronized void process(RemoteStatement stmt) {
		
		try {
			if(stmt != null) {
				dao.runStatement(stmt);
			}
		} catch (Exception e) {
			
			// This message gets the generic timeout error and no rollback, while any other failure
			// is returned to the caller, and a failure of the current transaction rolls it back and
			// releases the database.
			if(TRX_ERROR_1.equals(e.getMessage())) {
				if(stmt != null) {
					stmt.setException(new Exception("This action was not able to complete because it took longer than the maximum allowed time.  Please try again."));
					stmt.setCompletedProcessing(true);
				}
			} else {
				if(stmt != null && stmt.getTransactionId() != null && stmt.getTransactionId().equals(currentTransactionId)) {
					rollback(stmt);
					setCurrentTransactionId(null);
					setCurrentTransactionStartTime(null);
				}
				
				if(stmt != null) {
					stmt.setException(e);
					stmt.setCompletedProcessing(true);
				}
			}
			
			// Logged on every failure, including the path that rolls nothing back.
			logger.error("Exception while running statement, rolling back:",e);
		}
		
		// Runs after failures too; when the catch has already cleared the current id, postProcess
		// finds no match and does nothing.
		postProcess(stmt);
		
	}
	
	
	private synchronized boolean postProcess(RemoteStatement stmt) {
		// reset currentTransactionId if type=(c)ommit or (r)roll back
		if(stmt != null && ("c".equals(stmt.getType()) || "r".equals(stmt.getType())) && currentTransactionId != null && stmt.getTransactionId() != null && currentTransactionId.equals(stmt.getTransactionId())) {
			setCurrentTransactionId(null);
			setCurrentTransactionStartTime(null);
		}

		
		// Always false; process ignores the result.
		return false;
	}
	
	
	private boolean isCurrentTransactionAbandoned() {

		if(currentTransactionStartTime != null) {
			// Measured from the last admitted statement: exactly 15000 ms is not yet abandoned,
			// and a null start time never is.
			long timeDiff = (new Date()).getTime() - currentTransactionStartTime;
			if(timeDiff > TRX_TIMEOUT) {
				return true;
			}
		}
		return false;
		
	}

	private boolean isTimeout(RemoteStatement stmt) {

		// A statement with no transaction id never times out here and keeps waiting until
		// canExecute admits it.
		if(stmt != null && stmt.getDateReceived() != null && stmt.getTransactionId() != null) {
			long timeDiff = (new Date()).getTime() - stmt.getDateReceived().getTime();
			if(timeDiff > TIMEOUT) {
				return true;
			}
		}
		return false;
		
	}
	
	
	private void rollback(RemoteStatement stmt) {
		// Runs the rollback under the client and transaction ids of the given statement; any
		// failure is logged and swallowed, so callers still clear the current transaction
		// afterwards.
		if(currentTransactionId != null) {
			logger.info("Rolling back");
			try {
				RemoteStatement rollbackStmt = new RemoteStatement();
				rollbackStmt.setSql("rollback");
				rollbackStmt.setType("r");
				rollbackStmt.setClientId(stmt.getClientId());
				rollbackStmt.setTransactionId(stmt.getTransactionId());
				dao.runStatement(rollbackStmt);
			} catch (Exception e) {
				logger.error("SQL Exception:",e);
			}
		} else {
			logger.info("Statement does not qualify for rolling back: "+stmt.getSql());
		}
	}

	public String getCurrentTransactionId() {
		return currentTransactionId;
	}

	public void setCurrentTransactionId(String currentTransactionId) {
		this.currentTransactionId = currentTransactionId;
	}

	public Long getCurrentTransactionStartTime() {
		return currentTransactionStartTime;
	}

	public void setCurrentTransactionStartTime(Long currentTransactionStartTime) {
		this.currentTransactionStartTime = currentTransactionStartTime;
	}
	
}
