package com.bravira.retailer.db;

/**
 * A named parameter of a remote statement, its type one of RemoteStatementParameterType
 */
public class RemoteStatementParameter
{
	private String name;
	private String value;
	private String type;
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String toString()
	{
		return name + "=" + value + " (" + type + ")";
	}
}
