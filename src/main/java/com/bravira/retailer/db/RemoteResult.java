/*
 * Holds the outcome of one remote statement: whether it succeeded, its row count, a row id and any
 * rows as JSON. It only stores what its setters are given.
 */
package com.bravira.retailer.db;

import org.json.simple.JSONArray;

/**
 * The result of a remote statement executed in the local container
 */
public class RemoteResult
{
	private boolean success;
	private int rowsAffected;
	private int rowID;
	/**
	 * Rows of a select, each a JSONObject keyed by column name or alias, as the tests read them.
	 */
	private JSONArray data;
	
	public boolean isSuccess()
	{
		return success;
	}
	
	public void setSuccess(boolean success)
	{
		this.success = success;
	}
	
	public int getRowsAffected()
	{
		return rowsAffected;
	}
	
	public void setRowsAffected(int rowsAffected)
	{
		this.rowsAffected = rowsAffected;
	}
	
	public int getRowID()
	{
		return rowID;
	}
	
	public void setRowID(int rowID)
	{
		this.rowID = rowID;
	}
	
	public JSONArray getData()
	{
		return data;
	}
	
	public void setData(JSONArray data)
	{
		this.data = data;
	}
}
