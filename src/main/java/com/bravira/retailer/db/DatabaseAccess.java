/*
 * Runs a RemoteStatement against the connection from ConnectionManager and records the outcome on
 * the statement itself. runStatement picks a path by the statement's type code: select, insert,
 * update or a plain execute. Each path opens a NamedParameterStatement, binds every parameter
 * through setParameter, runs it and closes it, and select also turns the rows into a JSONArray
 * holding one JSONObject per row. The result is stored with setResult and the statement is then
 * marked completed, so callers read the outcome from the statement rather than from a return
 * value.
 */
package com.bravira.retailer.db;

import com.bravira.common.ConnectionManager;
import com.bravira.common.util.DBUtil;
import com.bravira.common.util.DateUtil;
import com.bravira.retailer.QueueManager;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DatabaseAccess
{
	Logger logger = Logger.getLogger(DatabaseAccess.class);
	
	QueueManager mgr = null;

	public DatabaseAccess(QueueManager mgr)
	{
		this.mgr = mgr;
	}
	
	
	public JSONArray select(RemoteStatement stmt) throws ParseException, SQLException
	{
		// The SQL that runs is the text DBUtil.formatSelectStatement builds from the statement,
		// not getSql, and it is also what the debug line logs.
		String selectStmt = DBUtil.formatSelectStatement(stmt);
		
		if(logger.isDebugEnabled())
			logger.debug(stmt.getClientId() + " - " + stmt.getTransactionId() + " - " +
				selectStmt + " - " + Arrays.toString(stmt.getParameters()) );
		
		NamedParameterStatement st =
			new NamedParameterStatement(ConnectionManager.getConnection(), selectStmt);
		
		// Parameters default to an empty array, so a statement with none runs with nothing bound;
		// every slot must be non-null, because setParameter reads its value.
		for(int i = 0; i < stmt.getParameters().length; i++)
		{
			this.setParameter(st, stmt.getParameters()[i]);
		}
		
		ResultSet rs = st.executeQuery();
		
		JSONArray result = convertResultSetToJSON(rs);
		
		// The rows are fully copied into JSON before the result set and statement are closed.
		rs.close();
		st.close();
		
		return result;
	}
	
	public boolean execute(RemoteStatement stmt) throws ParseException, SQLException
	{
		if(logger.isDebugEnabled())
			logger.debug(stmt.getClientId() + " - " + stmt.getTransactionId() + " - " 
				+ stmt.getSql() + " - " + Arrays.toString(stmt.getParameters()) );
		
		NamedParameterStatement st =
			new NamedParameterStatement(ConnectionManager.getConnection(), stmt.getSql());
		
		for(int i = 0; i < stmt.getParameters().length; i++)
		{
			this.setParameter(st, stmt.getParameters()[i]);
		}
		
		// runStatement ignores this return value and reports success whenever no exception is
		// thrown.
		boolean ret = st.execute();
		
		st.close();
		
		return ret;
	}
	
	public int insert(RemoteStatement stmt) throws ParseException, SQLException
	{
		if(logger.isDebugEnabled())
			logger.debug(stmt.getClientId() + " - " + stmt.getTransactionId() + 
				" - " + stmt.getSql() + " - " + Arrays.toString(stmt.getParameters()) );
		
		NamedParameterStatement st =
			new NamedParameterStatement(ConnectionManager.getConnection(), stmt.getSql());
		
		for(int i = 0; i < stmt.getParameters().length; i++)
		{
			this.setParameter(st, stmt.getParameters()[i]);
		}
		
		st.execute();
		
		// The generated key is read from column 1 of getGeneratedKeys and returned as the new row
		// id.
		ResultSet rs = st.getGeneratedKeys();
		// The result set and statement are closed in finally, so they are released even when
		// reading the key throws.
		try
		{
			return rs.getInt(1);
		}
		finally
		{
			rs.close();
			st.close();
		}
	}

	public int update(RemoteStatement stmt) throws ParseException, SQLException
	{
		if(logger.isDebugEnabled())
			logger.debug(stmt.getClientId() + " - " + stmt.getTransactionId() +
				" - " + stmt.getSql() + " - " + Arrays.toString(stmt.getParameters()) );
		
		NamedParameterStatement st =
			new NamedParameterStatement(ConnectionManager.getConnection(), stmt.getSql());
		
		for(int i = 0; i < stmt.getParameters().length; i++)
		{
			this.setParameter(st, stmt.getParameters()[i]);
		}
		
		// executeUpdate gives the affected row count, which runStatement copies into
		// RemoteResult.setRowsAffected.
		int ret = st.executeUpdate();
		
		st.close();
		
		return ret;
	}

	
	private void setParameter(NamedParameterStatement st, RemoteStatementParameter parm)
		throws SQLException, ParseException
	{
		// A null value is bound as SQL NULL whatever its declared type, before any parsing that
		// would fail on null.
		if(parm.getValue() == null)
		{
			st.setObject(parm.getName(), null);
			return;
		}
		
		if(RemoteStatementParameterType.STRING.equals(parm.getType()))
		{
			st.setString(parm.getName(), parm.getValue());
		}
		else if(RemoteStatementParameterType.BOOLEAN.equals(parm.getType())) 
		{
			// parseBoolean yields true only for "true" in any letter case; any other text, such as
			// "1", binds false.
			st.setBoolean(parm.getName(), Boolean.parseBoolean(parm.getValue()));
		}
		else if(RemoteStatementParameterType.INT.equals(parm.getType())) 
		{
			// Integer.parseInt and Long.parseLong throw NumberFormatException on non-numeric text,
			// and it propagates to the caller with the parameter left unbound.
			st.setInt(parm.getName(), Integer.parseInt(parm.getValue()));
		}
		else if(RemoteStatementParameterType.LONG.equals(parm.getType())) 
		{
			st.setLong(parm.getName(), Long.parseLong(parm.getValue()));
		}
		else if(RemoteStatementParameterType.DOUBLE.equals(parm.getType())) 
		{
			// The text is parsed as a double and handed to setFloat.
			st.setFloat(parm.getName(), Double.parseDouble(parm.getValue()));
		}
		else if(RemoteStatementParameterType.DATETIME.equals(parm.getType())) 
		{
			// The text is parsed with DateUtil's yyyy_MM_DD_HH_mm_ss pattern, and the calendar
			// built from it is what getJulianDate converts.
			Date date = DateUtil.getDate(parm.getValue(), DateUtil.yyyy_MM_DD_HH_mm_ss);
			
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(date);
			
			//Date-times are stored as Julian day numbers
			st.setFloat(parm.getName(), DateUtil.getJulianDate(cal));
		}
		else
		{
			// Any other type code, including a missing one, binds the raw string through
			// setObject.
			st.setObject(parm.getName(), parm.getValue());
		}
	}
	
	public void runStatement(RemoteStatement stmt) throws ParseException, SQLException
	{
		// Codes "b", "c", "r" and "d" all take the same execute path and only record success; a
		// code matching no branch stores no result but is still marked completed.
		if("b".equals(stmt.getType())) 
		{
			this.execute(stmt);
			RemoteResult result = new RemoteResult();
			result.setSuccess(true);
			stmt.setResult(result);
			
		}
		else if("c".equals(stmt.getType())) 
		{
			this.execute(stmt);
			RemoteResult result = new RemoteResult();
			result.setSuccess(true);
			stmt.setResult(result);
		}
		else if("r".equals(stmt.getType())) 
		{
			this.execute(stmt);
			RemoteResult result = new RemoteResult();
			result.setSuccess(true);
			stmt.setResult(result);
		}
		else if("i".equals(stmt.getType())) 
		{
			// An insert records the generated key as the result's row id.
			int rowId = this.insert(stmt);
			RemoteResult result = new RemoteResult();
			result.setRowID(rowId);
			result.setSuccess(true);
			stmt.setResult(result);
		}
		else if("u".equals(stmt.getType())) 
		{
			int rowsAffected = this.update(stmt);
			RemoteResult result = new RemoteResult();
			result.setRowsAffected(rowsAffected);
			result.setSuccess(true);
			stmt.setResult(result);
		}
		else if("d".equals(stmt.getType())) 
		{
			this.execute(stmt);
			RemoteResult result = new RemoteResult();
			result.setSuccess(true);
			stmt.setResult(result);
		}
		else if("s".equals(stmt.getType())) 
		{
			// A select stores the row array as the result's data.
			JSONArray rs = this.select(stmt);
			RemoteResult result = new RemoteResult();
			result.setData(rs);
			result.setSuccess(true);
			stmt.setResult(result);
			
		}
		
		// Reached after any branch but skipped if a branch throws, so a failed statement is left
		// not completed.
		stmt.setCompletedProcessing(true);
	}
	
	public JSONArray convertResultSetToJSON(ResultSet rs)
	{
		// A null result set gives null, not an empty array.
		if(rs == null) return null;
		
		JSONArray json = new JSONArray();
		try 
		{
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) 
			{
			  // The column count is read from the metadata once per row; the loop runs from 1 to
			  // numColumns inclusive because JDBC columns are 1-based.
			  int numColumns = rsmd.getColumnCount();
			  JSONObject obj = new JSONObject();
			  
			  for (int i = 1; i < numColumns+1; i++) 
			  {
			    String column_name = rsmd.getColumnName(i);
			    
			    // Each SQL type picks a typed getter: TINYINT, SMALLINT and INTEGER all come back
			    // as int, and BIGINT as long. Columns that share a name overwrite each other in
			    // the row object, so the last one wins.
			    switch(rsmd.getColumnType(i))
			    {
			       case java.sql.Types.NVARCHAR: obj.put(column_name, rs.getNString(i)); break;
			       case java.sql.Types.VARCHAR: obj.put(column_name, rs.getString(i)); break;
			       case java.sql.Types.TINYINT:obj.put(column_name, rs.getInt(i)); break;
			       case java.sql.Types.SMALLINT:obj.put(column_name, rs.getInt(i)); break;
			       case java.sql.Types.INTEGER:obj.put(column_name, rs.getInt(i)); break;
			       case java.sql.Types.BIGINT:obj.put(column_name, rs.getLong(i)); break;
			       case java.sql.Types.DOUBLE:obj.put(column_name, rs.getDouble(i)); break;
			       case java.sql.Types.FLOAT:obj.put(column_name, rs.getFloat(i)); break;
			       case java.sql.Types.TIMESTAMP:obj.put(column_name, rs.getTimestamp(i)); break;
			       case java.sql.Types.DATE:obj.put(column_name, rs.getDate(i)); break;
			       case java.sql.Types.ARRAY:obj.put(column_name, rs.getArray(i)); break;
			       case java.sql.Types.BOOLEAN:obj.put(column_name, rs.getBoolean(i)); break;
			       case java.sql.Types.BLOB:obj.put(column_name, rs.getBlob(i)); break;
			       
			       // Types not listed fall back to getObject, looked up by column name rather than
			       // index.
			       default:obj.put(column_name, rs.getObject(column_name)); break;
			    }
			  }
				json.add(obj);
			}
		} 
		catch (SQLException e) 
		{
			// On SQLException the trace is printed and the rows collected so far are returned, so
			// the caller may get a partial array with no error.
			e.printStackTrace();
		}
		
		return json;
	}
}
