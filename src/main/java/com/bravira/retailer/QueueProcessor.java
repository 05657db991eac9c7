package com.bravira.retailer;

import com.bravira.retailer.db.DatabaseAccess;
import com.bravira.retailer.db.RemoteStatement;

import java.util.Date;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Drains statements from the head of q in order, one at a time, using the transaction state kept
 * by the manager.
 */
public class QueueProcessor implements Runnable {
	
	private static Logger logger = Logger.getLogger(QueueProcessor.class);
	private DatabaseAccess dao;
	private QueueManager mgr;
	private LinkedList<RemoteStatement> q;
	private final Long TRANSACTION_TIMEOUT = 7770L; // in milliseconds
	private final String TRX_ERROR_1 = "cannot start a transaction within a transaction";
	
	public QueueProcessor(QueueManager mgr) {
		this.mgr = mgr;
		q = mgr.queue;
		dao = new DatabaseAccess(mgr);
	}
	
	@Override
	public void run() {
			
			// This loops forever with a 5 ms pause over the manager's queue.
			while(true) {
				
				if(q.size() > 0) {
					RemoteStatement stmt = q.getFirst(); 
					
					if(canExecute(stmt)) {
						
						try {
							if(stmt != null) {
								dao.runStatement(stmt);
							}
						} catch (Exception e) {
							if(TRX_ERROR_1.equals(e.getMessage())) {
								// The open transaction is rolled back and the statement is run
								// once more, which completes it unless the rollback failed.
								recoverFromUnclosedTrx(stmt);
								logger.error("In an unclosed transaction for "+stmt.getTransactionId());
							}
							
							if(stmt != null && !stmt.isCompletedProcessing()) {
								stmt.setException(e);
								stmt.setCompletedProcessing(true);
							}
							
							logger.error("SQL Exception:",e);
						}
						
						// remove statement from queue
						if(q.get(0) != null)
							q.remove(0);

					} else {
						// Query not able to be run, check for timeout
						if(mgr.getCurrentTransactionStartTime() != null && stmt.getTransactionId() != null) {
							long timeDiff = (new Date()).getTime() - mgr.getCurrentTransactionStartTime();
							// After about 7.8 s of transaction age, the statement at the head is
							// failed and removed so the queue can move on.
							if(timeDiff > TRANSACTION_TIMEOUT) {
								// need to clean up as the transaction that reserved the database has timed out
								// get rid of transaction and set the exception
								stmt.setException(new Exception("This action was not able to complete because it took longer than the maximum allowed time.  Please try again."));
								stmt.setCompletedProcessing(true);
								
								// remove statement from queue
								if(q.get(0) != null)
									q.remove(0);

								logger.error(stmt.getTransactionId()+" was abandoned");
								// This only clears the owner id, and the start time remains set.
								if(mgr.getCurrentTransactionId().equals(stmt.getTransactionId())) {
									mgr.setCurrentTransactionId(null);
								}
							}
						} else if(stmt == null && q.get(0) != null){
							// remove statement from queue
							q.remove(0);
						}
					}
				}
								
				try {
					Thread.sleep(5L);
				} catch (InterruptedException e) {
					logger.error("Thread Interrupted", e);
				}
			}
	
	}
	
	private void recoverFromUnclosedTrx(RemoteStatement stmt) {
		logger.info("Recovering from Unclosed Transaction");
		try {
			RemoteStatement rollbackStmt = new RemoteStatement();
			rollbackStmt.setSql("rollback");
			rollbackStmt.setType("r");
			rollbackStmt.setClientId(stmt.getClientId());
			rollbackStmt.setTransactionId(stmt.getTransactionId());
			dao.runStatement(rollbackStmt);
		} catch (Exception e) {
			logger.error("SQL Exception:",e);
			return;
		}
		try {
			dao.runStatement(stmt);
		} catch (Exception e) {
			logger.error("SQL Exception:",e);
			stmt.setException(e);
			stmt.setCompletedProcessing(true);
		}
	}
	
	/**
	 * This check only reads the manager state and, unlike the manager version, never claims the
	 * transaction.
	 */
	private boolean canExecute(RemoteStatement stmt) {

		if(stmt != null) {
			if("s".equals(stmt.getType())) {
				return true;
			} else if(mgr.getCurrentTransactionId() == null) {
				return true;
			} else if(mgr.getCurrentTransactionId().equals(stmt.getTransactionId())) {
				return true;
			}
		}

		
		return false;
		
	}
	

}
