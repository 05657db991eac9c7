/*
 * Turns SQL written with :name placeholders into a JDBC PreparedStatement and lets callers bind
 * values by name. The constructor parses the text once. It records, for each name, the positions
 * of its ? marks, then prepares the rewritten SQL on the given connection. Each setter then writes
 * the same value at every recorded position. Execution and close pass straight to the wrapped
 * statement, so all setters must run before an execute call.
 */
package com.bravira.retailer.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A PreparedStatement whose parameters are set by name. Each :name placeholder outside a
 * single-quoted literal becomes a ?, and one name may stand at several places.
 */
public class NamedParameterStatement
{
	/**
	 * Created once in the constructor; every setter, execute call and close goes to this one
	 * statement.
	 */
	private PreparedStatement statement;
	
	/* Maps each parameter name to the 1-based indexes where it stands */
	private Map<String, List<Integer>> indexMap = new HashMap<String, List<Integer>>();
	
	/**
	 * Example: "select :a * 10 + :a as v, ':x'" becomes "select ? * 10 + ? as v, ':x'" with a
	 * mapped to [1, 2], and no entry for x.
	 */
	public NamedParameterStatement(Connection connection, String sql) throws SQLException
	{
		StringBuilder parsed = new StringBuilder(sql.length());
		boolean inQuote = false;
		int index = 1;
		
		for(int i = 0; i < sql.length(); i++)
		{
			char c = sql.charAt(i);
			if(c == '\'')
			{
				// Each single quote flips the state, so a doubled quote inside a literal flips it
				// twice and leaves it unchanged.
				inQuote = !inQuote;
			}
			else if(!inQuote && c == ':' && i + 1 < sql.length()
				&& Character.isJavaIdentifierStart(sql.charAt(i + 1)))
			{
				// Starts one past the first name character, since isJavaIdentifierStart has
				// already accepted it.
				int j = i + 2;
				while(j < sql.length() && Character.isJavaIdentifierPart(sql.charAt(j)))
				{
					j++;
				}
				String name = sql.substring(i + 1, j);
				if(!indexMap.containsKey(name))
				{
					indexMap.put(name, new ArrayList<Integer>());
				}
				// index counts placeholders in text order, so the nth ? written gets JDBC index n.
				indexMap.get(name).add(index++);
				c = '?';
				// Set to j - 1 because the loop's i++ then lands on the first character after the
				// name.
				i = j - 1;
			}
			parsed.append(c);
		}
		
		statement = connection.prepareStatement(parsed.toString());
	}
	
	private List<Integer> getIndexes(String name)
	{
		List<Integer> indexes = indexMap.get(name);
		if(indexes == null)
		{
			// Any name not recorded fails here, including a name that only appears inside a quoted
			// literal.
			throw new IllegalArgumentException("Parameter not found: " + name);
		}
		return indexes;
	}
	
	public void setObject(String name, Object value) throws SQLException
	{
		for(int index : getIndexes(name))
		{
			statement.setObject(index, value);
		}
	}
	
	public void setString(String name, String value) throws SQLException
	{
		for(int index : getIndexes(name))
		{
			statement.setString(index, value);
		}
	}
	
	public void setBoolean(String name, boolean value) throws SQLException
	{
		for(int index : getIndexes(name))
		{
			statement.setBoolean(index, value);
		}
	}
	
	public void setInt(String name, int value) throws SQLException
	{
		for(int index : getIndexes(name))
		{
			statement.setInt(index, value);
		}
	}
	
	public void setLong(String name, long value) throws SQLException
	{
		for(int index : getIndexes(name))
		{
			statement.setLong(index, value);
		}
	}
	
	/**
	 * Takes a double and keeps its full precision, since Julian day numbers are set through it.
	 */
	public void setFloat(String name, double value) throws SQLException
	{
		for(int index : getIndexes(name))
		{
			// Uses setDouble rather than setFloat, so the value is not narrowed to float.
			statement.setDouble(index, value);
		}
	}
	
	public ResultSet executeQuery() throws SQLException
	{
		return statement.executeQuery();
	}
	
	public boolean execute() throws SQLException
	{
		return statement.execute();
	}
	
	public int executeUpdate() throws SQLException
	{
		return statement.executeUpdate();
	}
	
	public ResultSet getGeneratedKeys() throws SQLException
	{
		return statement.getGeneratedKeys();
	}
	
	public void close() throws SQLException
	{
		statement.close();
	}
}
