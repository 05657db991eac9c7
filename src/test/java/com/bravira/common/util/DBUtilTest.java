/*
 * Checks how DBUtil rewrites SELECT text before it runs, and how DatabaseAccess returns the rows,
 * against a SQLite file in a temporary folder. Every DATETIME column in the select list gets
 * wrapped in a STRFTIME call with a marker prefix, and any alias and trailing clauses are kept. A
 * positive prefetch adds a LIMIT clause, while -1 leaves the text alone. The metadata is built
 * once, after the tables exist, and every test shares it.
 */
package com.bravira.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.PreparedStatement;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bravira.common.ConnectionManager;
import com.bravira.retailer.db.DatabaseAccess;
import com.bravira.retailer.db.RemoteStatement;
import com.bravira.retailer.db.RemoteStatementParameter;

public class DBUtilTest {

	/**
	 * The text the rewrite puts in front of a date column; each expected string follows it with
	 * the column and a closing parenthesis.
	 */
	private static final String AT = "'$DATEFIELD$' || STRFTIME('%Y-%m-%d %H:%M:%S',";

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void buildMetadata() throws Exception {
		// One store for the whole class, since buildDatabaseMetadata reads it once below.
		ConnectionManager.establishConnection(new File(home.getRoot(), "bravira.db").getPath());
		ConnectionManager.getConnection().createStatement().execute(
				"create table sale (id integer primary key, item varchar(20), at DATETIME)");
		ConnectionManager.getConnection().createStatement().execute("create table till (n BIGINT)");
		// Five billion is past the int range, which is what selectKeepsBigintValues needs.
		ConnectionManager.getConnection().createStatement().execute("insert into till values (5000000000)");
		PreparedStatement insert = ConnectionManager.getConnection().prepareStatement(
				"insert into sale (item, at) values (?, julianday(?)), (?, null)");
		insert.setString(1, "pen");
		insert.setString(2, "2026-12-18 10:30:00");
		insert.setString(3, "ink");
		insert.execute();
		// Runs after both tables exist, so the metadata knows that sale.at is a DATETIME column.
		DBUtil.buildDatabaseMetadata();
	}

	private static RemoteStatement select(String sql, int prefetch) {
		RemoteStatement stmt = new RemoteStatement();
		stmt.setSql(sql);
		stmt.setType("s");
		// -1 means no LIMIT is added; positive values become LIMIT n in prefetchLimitsEverySelect.
		stmt.setPrefetch(prefetch);
		return stmt;
	}

	private static String format(String sql, int prefetch) {
		return DBUtil.formatSelectStatement(select(sql, prefetch));
	}

	@Test
	public void dateColumnsAreRewrittenAndTailsKept() throws Exception {
		// An unaliased date column is aliased to its own name; a column already aliased, as t in
		// the third case, keeps that alias.
		assertEquals("select id," + AT + "at) as at from sale",
				format("select id, at from sale", -1));
		assertEquals("select s.id," + AT + " s.at) as at from sale s where s.item = :i",
				format("select s.id, s.at from sale s where s.item = :i", -1));
		assertEquals("select " + AT + "s.at) as t, s.id from sale s order by s.id",
				format("select s.at as t, s.id from sale s order by s.id", -1));
		assertEquals("select id as batch," + AT + "at) as at from sale",
				format("select id as batch, at from sale", -1));
		assertEquals("select 1 as n," + AT + " s.at) as at from till, sale s",
				format("select 1 as n, s.at from till, sale s", -1));
		String aliasedLast = "select s.id, s.at as t from sale s where s.item = :i";
		assertEquals("select s.id," + AT + " s.at) as t from sale s where s.item = :i",
				format(aliasedLast, -1));

		RemoteStatement stmt = select(aliasedLast, -1);
		RemoteStatementParameter item = stmt.getParameter(0);
		item.setName("i");
		item.setValue("pen");
		item.setType("s");
		// Runs the aliased statement for real, with parameter i bound as a string.
		JSONArray rows = new DatabaseAccess(null).select(stmt);
		// The Julian day value stored in setup comes back as marker-prefixed text under the alias
		// t.
		assertEquals("$DATEFIELD$2026-12-18 10:30:00", ((JSONObject) rows.get(0)).get("t"));
	}

	@Test
	public void selectKeepsBigintValues() throws Exception {
		JSONArray rows = new DatabaseAccess(null).select(select("select n from till", -1));
		// Compared as a Long, so the value must arrive as Long and not cut to int.
		assertEquals(5000000000L, ((JSONObject) rows.get(0)).get("n"));
	}

	@Test
	public void prefetchLimitsEverySelect() throws Exception {
		assertEquals("select item from sale LIMIT 1", format("select item from sale", 1));
		assertEquals("select id from sale order by id desc LIMIT 1",
				format("select id from sale order by id desc", 1));
		// The limit is added to a delete as well when format is given a prefetch.
		assertEquals("delete from sale LIMIT 5", format("delete from sale", 5));

		String all = format("select * from sale", 1);
		// A star select comes back expanded to a SELECT column list with the date column
		// rewritten, and two spaces before LIMIT.
		assertTrue(all, all.startsWith("SELECT ") && all.contains(AT + "at) as at")
				&& all.endsWith(" FROM sale  LIMIT 1"));
		// The sale table holds two rows, so a size of 1 shows the limit took effect.
		assertEquals(1, new DatabaseAccess(null).select(select("select * from sale", 1)).size());
	}
}
