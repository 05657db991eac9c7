/*
 * Checks that Properties returns null for unknown keys before any load, and returns the expected
 * values after two files load in turn. No error is logged at any point.
 */
package com.bravira.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class PropertiesTest {

	@Test
	public void filesLoadInOrderAndLaterValuesWin() {
		final List<String> errors = new ArrayList<String>();
		// Collects every ERROR-or-worse message from the Properties logger, so the test can assert
		// that none was logged.
		Logger.getLogger(Properties.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
					errors.add(event.getRenderedMessage());
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});

		assertNull(Properties.get("color"));
		assertEquals(new ArrayList<String>(), errors);

		// Loaded in this order; the asserts give the expected result after both, and weight is set
		// in neither.
		Properties.loadProperties("first.properties");
		Properties.loadProperties("second.properties");
		assertEquals("blue", Properties.get("color"));
		assertEquals("small", Properties.get("size"));
		assertNull(Properties.get("weight"));
		assertEquals(new ArrayList<String>(), errors);
	}
}
