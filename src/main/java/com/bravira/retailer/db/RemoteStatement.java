/*
 * Holds one statement request and, once it has run, its outcome. On the way in it carries the SQL,
 * type code, client and transaction ids, prefetch and a parameter array; on the way out it carries
 * the result, the exception and the completion flag.
 */
package com.bravira.retailer.db;

import java.util.Arrays;
import java.util.Date;

/**
 * A remote statement to be executed in the local container
 */
public class RemoteStatement
{
	private Date dateReceived;
	private String clientId;
	private String type;
	private String sql;
	/**
	 * Starts empty rather than null, so loops over it run zero times when no parameters are set.
	 */
	private RemoteStatementParameter[] parameters = {};
	private int prefetch;
	private String transactionId;
	
	private boolean completedProcessing;
	private RemoteResult result;
	private Exception exception;
	
	public String getClientId()
	{
		return clientId;
	}
	
	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getSql()
	{
		return sql;
	}
	
	public void setSql(String sql)
	{
		this.sql = sql;
	}
	
	public RemoteStatementParameter[] getParameters()
	{
		return parameters;
	}
	
	public void setParameters(RemoteStatementParameter[] parameters)
	{
		this.parameters = parameters;
	}

	public boolean isCompletedProcessing()
	{
		return completedProcessing;
	}

	public void setCompletedProcessing(boolean completedProcessing)
	{
		this.completedProcessing = completedProcessing;
	}

	public RemoteResult getResult()
	{
		return result;
	}

	public void setResult(RemoteResult result)
	{
		this.result = result;
	}
	
	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}

	public int getPrefetch() {
		return prefetch;
	}

	public void setPrefetch(int prefetch) {
		this.prefetch = prefetch;
	}
	
	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * Grows the array as needed and fills an empty slot, so it never returns null. For example,
	 * with two parameters, getParameter(4) copies the array to length 5, leaves slots 2 and 3 null
	 * and puts a new parameter in slot 4.
	 */
	public RemoteStatementParameter getParameter(int index)
	{
		if(this.parameters.length <= index)
		{
			this.parameters = Arrays.copyOf(this.parameters, index+1);
			this.parameters[index] = new RemoteStatementParameter();
		}
		else if(this.parameters[index] == null)
		{
			this.parameters[index] = new RemoteStatementParameter();
		}
		
		return this.parameters[index];
	}
	
	/**
	 * Grows the array to index+1 like getParameter but does not fill the skipped slots, so they
	 * stay null.
	 */
	public void setParameter(int index, RemoteStatementParameter param)
	{
		if(this.parameters.length <= index)
		{
			this.parameters = Arrays.copyOf(this.parameters, index+1);
		}
		
		this.parameters[index] = param;
	}

	public Date getDateReceived() {
		return dateReceived;
	}

	public void setDateReceived(Date dateReceived) {
		this.dateReceived = dateReceived;
	}

	/**
	 * True only for type codes "c", "d", "i" and "u"; the type must be set, because a null type
	 * throws NullPointerException.
	 */
	public boolean isRollbackable()
	{
		if(this.getType().equals("c")
			|| this.getType().equals("d")
			|| this.getType().equals("i")
			|| this.getType().equals("u"))
		{
			return true;
		}
		
		return false;
	}
}
