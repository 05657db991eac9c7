/*
 * Starts the web app in Jetty on a free local port, then posts JSON statements to
 * /DatabaseAccessServlet as a form field named stmt. It checks each reply's success, rowId,
 * rowsAffected, data and errorMessage fields. The store file and the blLocalStoreHome property are
 * in place before the server starts, so startup opens that existing file.
 */
package com.bravira.retailer.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Boots src/main/webapp as web.xml joins it, on a store whose sale table existed before the start.
 */
public class DatabaseAccessServletTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static Server server;
	private static URL url;

	@BeforeClass
	public static void startService() throws Exception {
		File dir = home.getRoot();
		// Created over plain JDBC and closed again before the server starts, so that the web app
		// opens the file itself.
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "bravira.db"));
		conn.createStatement().execute("create table sale (id integer primary key, item varchar(20), at DATETIME)");
		conn.close();
		// Startup reads this property; the last test shows what happens when it is missing.
		System.setProperty("blLocalStoreHome", dir.getPath());

		// Port 0 lets the system pick a free port, which is read back from the connector below.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		// Makes server.start throw if startup fails, rather than serving an app that is
		// unavailable.
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		url = new URL("http://127.0.0.1:" + port + "/DatabaseAccessServlet");
	}

	@AfterClass
	public static void stopService() throws Exception {
		server.stop();
	}

	/**
	 * json-simple parses whole numbers as Long, hence the Long casts in the tests.
	 */
	private static JSONObject post(String stmt) throws Exception {
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		OutputStream out = http.getOutputStream();
		out.write(("stmt=" + URLEncoder.encode(stmt, "UTF-8")).getBytes("UTF-8"));
		out.close();
		// getInputStream throws on an HTTP error status, so the error tests show that failures
		// come back as a normal JSON reply.
		InputStreamReader in = new InputStreamReader(http.getInputStream(), "UTF-8");
		JSONObject reply = (JSONObject) JSONValue.parse(in);
		in.close();
		return reply;
	}

	private static JSONObject insert(String item, String at) throws Exception {
		// at has type dt; selectByItem later reads it back as marker-prefixed text.
		return post("{\"statement\":\"insert into sale (item, at) values (:item, :at)\",\"clientId\":\"c\",\"type\":\"i\","
				+ "\"parameters\":[{\"name\":\"item\",\"value\":\"" + item + "\",\"type\":\"s\"},"
				+ "{\"name\":\"at\",\"value\":\"" + at + "\",\"type\":\"dt\"}]}");
	}

	private static JSONArray selectByItem(String item) throws Exception {
		JSONObject reply = post("{\"statement\":\"select id, item, at from sale where item = :item\",\"clientId\":\"c\",\"type\":\"s\","
				+ "\"parameters\":[{\"name\":\"item\",\"value\":\"" + item + "\",\"type\":\"s\"}]}");
		assertEquals(Boolean.TRUE, reply.get("success"));
		return (JSONArray) reply.get("data");
	}

	@Test
	public void insertReturnsRisingRowIds() throws Exception {
		JSONObject first = insert("pen", "2026-12-18 09:00:00");
		JSONObject second = insert("pen", "2026-12-18 09:05:00");
		assertEquals(Boolean.TRUE, first.get("success"));
		long firstId = (Long) first.get("rowId");
		assertTrue(firstId > 0);
		// Ids from successive inserts must grow.
		assertTrue((Long) second.get("rowId") > firstId);
	}

	@Test
	public void selectReturnsRowsWithDateField() throws Exception {
		long id = (Long) insert("ink", "2026-12-18 10:30:00").get("rowId");
		JSONArray rows = selectByItem("ink");
		assertEquals(1, rows.size());
		JSONObject row = (JSONObject) rows.get(0);
		// Both values arrive as Long, so equals compares them directly.
		assertEquals(id, row.get("id"));
		assertEquals("$DATEFIELD$2026-12-18 10:30:00", row.get("at"));
	}

	@Test
	public void updateCountsRowsAndDeleteRemovesRow() throws Exception {
		long id = (Long) insert("cup", "2026-12-18 11:00:00").get("rowId");
		JSONObject update = post("{\"statement\":\"update sale set item = :item where id = :id\",\"clientId\":\"c\",\"type\":\"u\","
				+ "\"parameters\":[{\"name\":\"item\",\"value\":\"mug\",\"type\":\"s\"},{\"name\":\"id\",\"value\":\"" + id + "\",\"type\":\"l\"}]}");
		assertEquals(1L, update.get("rowsAffected"));
		assertEquals(1, selectByItem("mug").size());

		JSONObject delete = post("{\"statement\":\"delete from sale where id = :id\",\"clientId\":\"c\",\"type\":\"d\","
				+ "\"parameters\":[{\"name\":\"id\",\"value\":\"" + id + "\",\"type\":\"l\"}]}");
		assertEquals(Boolean.TRUE, delete.get("success"));
		assertEquals(0, selectByItem("mug").size());
	}

	@Test
	public void badStatementsReturnErrors() throws Exception {
		JSONObject badSql = post("{\"statement\":\"selec * from sale\",\"clientId\":\"c\",\"type\":\"s\"}");
		assertEquals(Boolean.FALSE, badSql.get("success"));
		assertFalse(((String) badSql.get("errorMessage")).isEmpty());

		// A request with no statement field also gets success false and an error message.
		JSONObject noStatement = post("{\"clientId\":\"c\",\"type\":\"s\"}");
		assertEquals(Boolean.FALSE, noStatement.get("success"));
		assertFalse(((String) noStatement.get("errorMessage")).isEmpty());
	}

	@Test
	public void startupWithoutLocalStoreHomeFails() throws Exception {
		// clearProperty returns the old value, which finally puts back for the other tests that
		// share the running server.
		String dir = System.clearProperty("blLocalStoreHome");
		try {
			// init(null) is enough here because startup fails at the property check before it
			// needs a config.
			new StartupServlet().init(null);
			fail("StartupServlet started without blLocalStoreHome");
		} catch (ServletException e) {
			assertEquals("BraviRa Local Store Home is not set!", e.getMessage());
		} finally {
			System.setProperty("blLocalStoreHome", dir);
		}
	}
}
