/*
 * Reads a JSON-encoded statement from the "stmt" request parameter, turns it into a
 * RemoteStatement, hands it to a QueueManager to run, and writes the outcome back as one JSON
 * object. GET and POST are handled the same way. After queueMgr.run returns, the statement carries
 * its result or exception, and the servlet maps either one onto the keys success, errorMessage,
 * rowsAffected, rowId and data.
 */
package com.bravira.retailer.servlets;

import com.bravira.retailer.QueueManager;
import com.bravira.retailer.db.RemoteResult;
import com.bravira.retailer.db.RemoteStatement;
import com.bravira.retailer.db.RemoteStatementParameter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DatabaseAccessServlet extends HttpServlet 
{
	private static final long serialVersionUID = -7011700083475718277L;

	/**
	 * Each servlet instance owns its own QueueManager, which the constructor initialises before
	 * any request is served.
	 */
	private QueueManager queueMgr = new QueueManager();
	
	Logger logger = Logger.getLogger(DatabaseAccessServlet.class);
	
	public DatabaseAccessServlet()
	{
		queueMgr.init();
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		this.doPost(request, response);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		///Set up response
		response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        
        JSONObject jsonObject = new JSONObject();
        
        RemoteStatement stmt = null;
        
		try
		{
			//Build the statement object from the JSON
			stmt = buildStatement(request);
			
			// Timing starts after parsing, so the logged duration covers only the null check and
			// the queue run.
			long startMillis = System.currentTimeMillis();
			
			if(stmt == null) throw new Exception("Statement was null");
			
			queueMgr.run(stmt);
			
			long endMillis = System.currentTimeMillis();
			
			logger.debug(stmt.getClientId() + " - " + "Took " + (endMillis - startMillis) + " to run ");
			//Get the result
			
			RemoteResult result = stmt.getResult();
			
			// An exception recorded on the statement is rethrown here, so it is reported through
			// the same catch block as parsing errors.
			if(stmt.getException() != null) throw stmt.getException();
			
			//Only populate if result is not null
			if(result != null)
			{
				jsonObject.put("success", result.isSuccess());
		        jsonObject.put("errorMessage", "");
		        jsonObject.put("rowsAffected", result.getRowsAffected());
		        jsonObject.put("rowId", result.getRowID());
		        
		        jsonObject.put("data", result.getData());
			}
		}
		catch (Exception e)
		{
			logger.error("Error: ", e);
			
			// The error response has no data key, and errorMessage is null for an exception that
			// has no message.
			jsonObject.put("errorMessage", e.getMessage());
			jsonObject.put("success", false);
			jsonObject.put("rowsAffected", 0);
			jsonObject.put("rowId", 0);
		}
		finally
		{
			// Written in finally so that every request gets a JSON body, whether it succeeds or
			// fails.
			out.print(jsonObject);
	        out.flush();
	        out.close();
		}
	}
	
	private RemoteStatement buildStatement(HttpServletRequest request) throws Exception
	{
		RemoteStatement stmt = new RemoteStatement();
		
		try
		{
			String strJSON = null;
			JSONObject jsonStmt = null;
			
			// Without a "stmt" parameter, an empty RemoteStatement is returned with every field
			// unset.
			if(request.getParameter("stmt") != null)
			{
				strJSON = request.getParameter("stmt");
				
				Object obj = JSONValue.parse(strJSON);
				
				jsonStmt = (JSONObject) obj;
				
				//Sql
				String sqlStmt = jsonStmt.get("statement").toString();
				
				stmt.setSql(sqlStmt);
				
				//Client Id
				String clientId = jsonStmt.get("clientId").toString();
				
				stmt.setClientId(clientId);
				
				//Type
				String type = jsonStmt.get("type").toString();
				
				stmt.setType(type);
				
				//Prefetch
				Object prefetch = jsonStmt.get("prefetch");
				
				// A missing prefetch becomes -1; a non-numeric one throws NumberFormatException.
				if(prefetch != null)
					stmt.setPrefetch(Integer.parseInt(prefetch.toString()));
				else
					stmt.setPrefetch(-1);
				
				Object transactionId = jsonStmt.get("transactionId");
				
				if(transactionId != null)
					stmt.setTransactionId(transactionId.toString());
				
				//Parameters
				Object parameterJSONString = jsonStmt.get("parameters");
				
				if(parameterJSONString != null)
				{
					// The parameters value is turned back into text and parsed again, so it may
					// arrive either as a nested JSON array or as a string holding one; anything
					// else fails the JSONArray cast.
					String parameters = parameterJSONString.toString();
					
					JSONArray  params = (JSONArray) JSONValue.parse(parameters);
					
					RemoteStatementParameter[] stmtParams = new RemoteStatementParameter[params.size()];
					
					stmt.setParameters(stmtParams);
					
					int i = 0;
					
					for(Object jsonParam : params) 
					{
						// Each entry must be a JSON object. Name, value and type are copied as
						// strings only when present, so an absent value stays null and later binds
						// as SQL NULL.
						RemoteStatementParameter param = new RemoteStatementParameter();
						
						if(((JSONObject)jsonParam).get("name") != null)
							param.setName(((JSONObject)jsonParam).get("name").toString());
						
						if(((JSONObject)jsonParam).get("value") != null)
							param.setValue(((JSONObject)jsonParam).get("value").toString());
						
						if(((JSONObject)jsonParam).get("type") != null)
							param.setType(((JSONObject)jsonParam).get("type").toString());
						
						stmtParams[i] = param;
						
						i++;
					}
				}
			}
			
			return stmt;
		}
		catch(Exception e)
		{
			logger.error("Failed to parse JSON statement: ", e);
			throw e;
		}
	}
}
