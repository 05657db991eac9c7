/*
 * Prepares the environment when the container initialises this servlet: it configures log4j from
 * log4j.properties on the classpath, then opens the local store database and builds DBUtil's
 * metadata.
 */
package com.bravira.retailer.servlets;

import com.bravira.common.ConnectionManager;
import com.bravira.common.util.DBUtil;

import java.io.File;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class StartupServlet extends HttpServlet
{
	private static final long serialVersionUID = 7892267965200152393L;
	
	Logger logger = Logger.getLogger(StartupServlet.class);
	
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		
		logger.info("************************ Initializing the BraviRa environment");
		
		//Set up logging
		URL log4jUrl = StartupServlet.class.getClassLoader().getResource("log4j.properties");
		PropertyConfigurator.configure(log4jUrl);
		System.out.println(log4jUrl.getFile());
		
		try 
		{
			//Set up local store database
			String dbPath = System.getProperty("blLocalStoreHome");
			
			// The system property blLocalStoreHome must be set and non-empty. The database file is
			// bravira.db inside that directory, so "/opt/store" gives "/opt/store/bravira.db" with
			// a Unix separator.
			if(dbPath == null || dbPath.equals(""))
				throw new Exception("BraviRa Local Store Home is not set!");

			dbPath = dbPath + File.separator + "bravira.db";
			logger.debug("BraviRa Database Path = " + dbPath);
			ConnectionManager.establishConnection(dbPath);
			
			// Runs only after the connection has been established.
			DBUtil.buildDatabaseMetadata();
		} 
		catch (Exception e) 
		{
			logger.error("Failed to initialize Local Database Connection: " + e.getMessage(), e);
			// Any failure becomes a ServletException carrying only the message, which stops
			// initialisation.
			throw new ServletException(e.getMessage());
		}
		
		logger.info("************************ BraviRa environment initialized successfully!");
	}
}
