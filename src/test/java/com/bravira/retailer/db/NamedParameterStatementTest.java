/*
 * Checks that a repeated name is bound at each of its places and that a name inside quotes is left
 * as text.
 */
package com.bravira.retailer.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

public class NamedParameterStatementTest {

	@Test
	public void namesAreBoundAtEveryPlaceOutsideLiterals() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:sqlite::memory:");
		NamedParameterStatement st = new NamedParameterStatement(conn,
				"select :a * 10 + :a as v, ':x' as lit, :d as d");
		st.setInt("a", 4);
		st.setFloat("d", 2461027.9375115740);
		try {
			st.setString("x", "never");
			fail("a name inside a quoted literal was bound");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("x"));
		}
		ResultSet rs = st.executeQuery();
		assertEquals(44, rs.getInt("v"));
		assertEquals(":x", rs.getString("lit"));
		// A zero tolerance works because setFloat passes the value on as a double.
		assertEquals(2461027.9375115740, rs.getDouble("d"), 0.0);
		st.close();
		conn.close();
	}
}
