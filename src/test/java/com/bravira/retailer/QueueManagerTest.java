/*
 * Drives QueueManager against a fresh SQLite file for each test. Once one transaction has begun, a
 * write from another transaction waits until that transaction commits, rolls back, fails or times
 * out. Selects that carry no transaction id still run in the meantime. Blocking calls run on their
 * own thread, and the test reads each statement's completion flag, exception and result. The last
 * test hands the queue to a QueueProcessor thread.
 */
package com.bravira.retailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bravira.common.ConnectionManager;
import com.bravira.retailer.db.RemoteStatement;
import com.bravira.retailer.db.RemoteStatementParameter;

public class QueueManagerTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private QueueManager mgr;

	@Before
	public void openStore() throws Exception {
		// newFolder gives each test its own empty store, and the manager below is built on that
		// connection.
		ConnectionManager.establishConnection(new File(home.newFolder(), "bravira.db").getPath());
		ConnectionManager.getConnection().createStatement().execute(
				"create table entry (id integer primary key, name text)");
		mgr = new QueueManager();
		mgr.init();
	}

	/**
	 * The type codes used here are b for begin, i for insert, u for update, s for select, c for
	 * commit and r for rollback. A null transaction id yields the client id "client-null".
	 */
	private static RemoteStatement stmt(String type, String transactionId, String sql) {
		RemoteStatement stmt = new RemoteStatement();
		stmt.setType(type);
		stmt.setTransactionId(transactionId);
		stmt.setClientId("client-" + transactionId);
		stmt.setSql(sql);
		stmt.setPrefetch(-1);
		return stmt;
	}

	/** A statement whose SQL takes the value of its :name parameter. */
	private static RemoteStatement stmt(String type, String transactionId, String sql, String name) {
		RemoteStatement stmt = stmt(type, transactionId, sql);
		RemoteStatementParameter parameter = new RemoteStatementParameter();
		parameter.setName("name");
		parameter.setValue(name);
		parameter.setType("s");
		stmt.setParameters(new RemoteStatementParameter[] { parameter });
		return stmt;
	}

	private RemoteStatement run(RemoteStatement stmt) throws Exception {
		mgr.run(stmt);
		return stmt;
	}

	/**
	 * Any exception goes onto the statement, so the test thread can check it after join.
	 */
	private Thread runLater(final RemoteStatement stmt) {
		Thread thread = new Thread() {
			public void run() {
				try {
					mgr.run(stmt);
				} catch (Exception e) {
					stmt.setException(e);
				}
			}
		};
		thread.start();
		return thread;
	}

	private long count(String name) throws Exception {
		// Has no transaction id, so it is not held back by the open transaction.
		RemoteStatement select = run(stmt("s", null, "select count(*) as n from entry where name = :name", name));
		// Reads the count through Number because the driver's integer type is not fixed here.
		return ((Number) ((JSONObject) select.getResult().getData().get(0)).get("n")).longValue();
	}

	@Test(timeout = 10000)
	public void otherTransactionWaitsForCommitWhileSelectsRun() throws Exception {
		run(stmt("b", "T1", "begin"));
		run(stmt("i", "T1", "insert into entry (name) values (:name)", "one"));
		RemoteStatement waiting = stmt("i", "T2", "insert into entry (name) values (:name)", "two");
		Thread t2 = runLater(waiting);
		// The pause gives T2 time to reach its wait; an unfinished statement afterwards shows that
		// it is blocked.
		Thread.sleep(300);
		assertFalse(waiting.isCompletedProcessing());
		// The select runs while T1 is open and already sees T1's uncommitted row.
		assertEquals(1, count("one"));

		run(stmt("c", "T1", "commit"));
		t2.join(5000);
		assertTrue(waiting.isCompletedProcessing());
		assertNull(waiting.getException());
		assertTrue(waiting.getResult().getRowID() > 0);
		assertEquals(1, count("two"));
	}

	@Test(timeout = 10000)
	public void rollbackUndoesInsertAndReleasesWaitingTransaction() throws Exception {
		run(stmt("b", "T1", "begin"));
		run(stmt("i", "T1", "insert into entry (name) values (:name)", "gone"));
		RemoteStatement waiting = stmt("u", "T2", "update entry set name = :name", "kept");
		Thread t2 = runLater(waiting);
		Thread.sleep(300);
		assertFalse(waiting.isCompletedProcessing());

		run(stmt("r", "T1", "rollback"));
		t2.join(5000);
		assertTrue(waiting.isCompletedProcessing());
		assertNull(waiting.getException());
		assertEquals(0, count("gone"));
	}

	@Test(timeout = 10000)
	public void failureRollsBackAndReleasesOnlyItsOwnTransaction() throws Exception {
		run(stmt("b", "T1", "begin"));
		run(stmt("i", "T1", "insert into entry (name) values (:name)", "kept"));
		// A bad statement from T2 reports its own error but does not end T1, whose commit still
		// succeeds.
		assertNotNull(run(stmt("s", "T2", "selec name from entry")).getException());
		assertNull(run(stmt("c", "T1", "commit")).getException());
		assertEquals(1, count("kept"));

		run(stmt("b", "T1", "begin"));
		run(stmt("i", "T1", "insert into entry (name) values (:name)", "lost"));
		// A failure inside T1 rolls back its earlier insert and frees the store, so T2's insert
		// runs without waiting.
		assertNotNull(run(stmt("i", "T1", "insert into nowhere (name) values (:name)", "x")).getException());
		assertNull(run(stmt("i", "T2", "insert into entry (name) values (:name)", "next")).getException());
		assertEquals(0, count("lost"));
	}

	@Test(timeout = 30000)
	public void idleTransactionTimesOutAndIsRolledBack() throws Exception {
		run(stmt("b", "T1", "begin"));
		run(stmt("i", "T1", "insert into entry (name) values (:name)", "idle"));
		RemoteStatement waiting = stmt("i", "T2", "insert into entry (name) values (:name)", "late");
		Thread t2 = runLater(waiting);
		t2.join(25000);
		assertEquals("This transaction has timed out.  Please try again.", waiting.getException().getMessage());
		assertNull(mgr.getCurrentTransactionId());
		assertEquals(0, count("idle"));
		assertEquals(0, count("late"));
	}

	@Test(timeout = 10000)
	public void processorDrainsManagersQueueInOrder() throws Exception {
		RemoteStatement insert = stmt("i", null, "insert into entry (name) values (:name)", "queued");
		RemoteStatement select = stmt("s", null, "select name from entry");
		mgr.queue.add(insert);
		mgr.queue.add(select);
		Thread processor = new Thread(new QueueProcessor(mgr));
		// Daemon, so the endless processor loop does not keep the JVM alive after the test.
		processor.setDaemon(true);
		processor.start();
		// Polls until the processor has taken both statements off the queue.
		while (!mgr.queue.isEmpty()) {
			Thread.sleep(10);
		}
		assertTrue(insert.isCompletedProcessing() && select.isCompletedProcessing());
		assertTrue(insert.getResult().getRowID() > 0);
		assertEquals("queued", ((JSONObject) select.getResult().getData().get(0)).get("name"));
	}
}
