/*
 * Holds one static java.util.Properties for the whole application, filled from
 * application.properties on the classpath when the class is first used. Later loadProperties calls
 * add to the same set, and a later file's value replaces an earlier one for the same key.
 */
package com.bravira.common.util;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * 
 * Properties class used to load properties and get properties from
 * application.
 * 
 */
public abstract class Properties {

	/* logger property */
	static Logger logger = Logger.getLogger(Properties.class);

	/* The properties data structure */
	private static java.util.Properties props = null;

	/* Static load of application.properties */
	static {
		loadProperties("application.properties");
	}

	/**
	 * Static method that loads given property file into java.util.Properties
	 * instance.
	 * 
	 * @param name
	 *            The property file name.
	 */
	public static void loadProperties(String name) {
		InputStream in = null;
		try {
			in = Properties.class.getClassLoader().getResourceAsStream(name);
			if (props == null) {
				props = new java.util.Properties();
			}
			// A missing resource gives a null stream, which load rejects. The error is only
			// logged, so get returns null for that file's keys.
			props.load(in);
			logger.debug("Loaded properties file from " + name);
		} catch (Exception e) {
			logger.error("Could not load properties file at " + name, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable ignore) {
				}
			}
		}

	}

	/**
	 * Returns the application property value for given key.
	 * 
	 * @param key
	 *            The property key.
	 * @return The property value.
	 */
	public static String get(String key) {
		// Returns null for a key that no loaded file defines.
		return props.getProperty(key);
	}

}
