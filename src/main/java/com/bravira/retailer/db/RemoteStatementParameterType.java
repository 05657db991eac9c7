/*
 * Short codes that a parameter's type string is compared against when DatabaseAccess chooses how
 * to bind its value; they are separate from statement type codes.
 */
package com.bravira.retailer.db;

/**
 * Different kinds of remote statement parameter
 */
public class RemoteStatementParameterType
{
	public final static String STRING = "s";
	public final static String BOOLEAN = "b";
	public final static String DATETIME = "dt";
	public final static String INT = "i";
	public final static String DOUBLE = "d";
	public final static String LONG = "l";
}
