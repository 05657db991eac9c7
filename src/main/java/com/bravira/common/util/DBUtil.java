package com.bravira.common.util;

import com.bravira.common.ConnectionManager;
import com.bravira.retailer.db.RemoteStatement;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.Select;

import org.apache.log4j.Logger;

/**
 * Utility methods for interacting with the database.
 */
public class DBUtil {

	private static Logger logger = Logger.getLogger(DBUtil.class);
	
	/**
	 * Maps an upper-case table name to a map from column name to declared type. Values are null
	 * between the two passes of buildDatabaseMetadata.
	 */
	public static HashMap<String, HashMap> metadata = new HashMap<String, HashMap>();
	
	/**
	 * Execute "select * from sqlite_master where type='table'" and load all
	 * table names into metadata to initialize metadata cache for system. This
	 * cache will be used to determine column names and types for the various
	 * queries processed by user
	 * @throws Exception 
	 */
	public static void buildDatabaseMetadata() throws Exception {
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			conn = ConnectionManager.getConnection();
			st = conn.createStatement();
			// The first pass only collects table names, so the second pass can query each one in
			// turn.
			rs = st.executeQuery("select * from sqlite_master where type='table'");
			while(rs.next()) {
				// Upper-casing the key lets formatSelectStatement find a table however the query
				// spells it.
				String tableName = rs.getString("name").toUpperCase();
				metadata.put(tableName, null);
			}
			rs.close();
			st.close();
		} catch (SQLException e) {
			logger.error(e);
			throw new Exception("Could not initialize database metadata from sqlite_master: " + e.getMessage());
		}
		
		String currentTable = null;
		try {
			conn = ConnectionManager.getConnection();
			st = conn.createStatement();
			Set<String> entries = metadata.keySet();
			for(String entry : entries) {
				currentTable = entry;
				rs = st.executeQuery("PRAGMA table_info("+entry+")");
				// Keys keep the column name's own case, so a lookup by parsed column name must
				// match that case.
				HashMap<String, String> columnData = new HashMap<String, String>();
				while(rs.next()) {
					String columnName = rs.getString("name");
					String type = rs.getString("type");
					columnData.put(columnName, type);
				}
				// Putting over an existing key does not structurally change a HashMap, so
				// iterating its key set here does not throw.
				metadata.put(entry, columnData);
				rs.close();
			}
			st.close();
		} catch (SQLException e) {
			logger.error(e);
			throw new Exception("Could not initialize column metadata from "+currentTable+": " + e.getMessage());
		}
	}
	
	public static String formatSelectStatement(RemoteStatement remoteStatement) {
		String stmt = remoteStatement.getSql();
		String originalStmt = remoteStatement.getSql();
		// A prefetch of -1 means no limit. The LIMIT is added to originalStmt, so it reaches the
		// result through the reattached tail, the rest appended to a select without one, or the
		// fallback.
		if(remoteStatement.getPrefetch() != -1) {
			originalStmt += " LIMIT "+remoteStatement.getPrefetch();
		}
		try {
			CCJSqlParserManager pm = new CCJSqlParserManager();

			// Only lower, upper and title-case spellings are searched, and the first match cuts
			// the statement. For example, 'select a from t where a=1' becomes 'select a from t '.
			int whereIndex = stmt.indexOf("where");
			if(whereIndex == -1) {
				whereIndex = stmt.indexOf("WHERE");
				if(whereIndex == -1) {
					whereIndex = stmt.indexOf("Where");
					if(whereIndex != -1) {
						stmt = stmt.substring(0,whereIndex);	
					}
				} else {
					stmt = stmt.substring(0,whereIndex);					
				}
			} else {
				stmt = stmt.substring(0,whereIndex);
			}
			// ORDER BY is searched only when no WHERE was found, since cutting at WHERE already
			// removes any later ORDER BY.
			int orderByIndex = -1;
			if(whereIndex == -1) {
				orderByIndex = stmt.indexOf("order by");
				if(orderByIndex == -1) {
					orderByIndex = stmt.indexOf("ORDER BY");
					if(orderByIndex == -1) {
						orderByIndex = stmt.indexOf("Order By");
						if(orderByIndex != -1) {
							stmt = stmt.substring(0, orderByIndex);
						}
					} else {
						stmt = stmt.substring(0, orderByIndex);
					}
				} else {
					stmt = stmt.substring(0, orderByIndex);
				}
			}
			net.sf.jsqlparser.statement.Statement statement = pm.parse(new StringReader(stmt));
			// We only care for Select statements
			if (statement instanceof Select) {
				Select selectStatement = (Select) statement;
				TableNamesFinder tablesNamesFinder = new TableNamesFinder();
				SelectItemsFinder selectItemsFinder = new SelectItemsFinder();
				// Get all tables for statement
				List<String> tableList = tablesNamesFinder.getTableList(selectStatement);
				List<String> columnsProcessed = new ArrayList<String>();
				// A select on all columns is rebuilt from the first table
				// that has metadata and ends the processing
				tables:
				for (String tableName : tableList) {
					// Get columns for statement
					HashMap<String, String> columnMap = metadata.get(tableName.toUpperCase());
					// Each list item is read as a Column at index 0 and an alias String, or null,
					// at index 1.
					List<ArrayList> columnsToCheck = new ArrayList<ArrayList>();
					if(columnMap != null) {
						List<Object> selectItems = selectItemsFinder.getSelectItems(selectStatement);
						for(Object selectItem : selectItems) {
							// SELECT * is rebuilt from the cached columns of this first table that
							// has metadata, and all further processing stops.
							if(selectItem instanceof AllColumns) {
								stmt = formatForAllColumns(tableName, columnMap);
								break tables;
							} else if(selectItem instanceof AllTableColumns) {
								continue;
							} else if(selectItem instanceof ArrayList) {
								columnsToCheck.add((ArrayList)selectItem);
							}
						}						
					}
					

					// When the table has no metadata, columnsToCheck stays empty, so the null
					// columnMap is never read here.
					for (ArrayList columnAndAlias : columnsToCheck) {
						Column column = (Column)columnAndAlias.get(0);
						if(column != null) {
							String columnName = column.getColumnName();
							String alias = (String)columnAndAlias.get(1);
							String dataType = columnMap.get(columnName);
							// A column is rewritten once across all tables, because String.replace
							// changed every occurrence of its token.
							if(columnsProcessed.contains(columnName)) {
								continue;
							}
							if(isDateOrDateTime(dataType)) {
								// dotIndex is the character just before the first occurrence of
								// the name as a whole item: the dot of a qualified column, or the
								// separator before a plain one.
								Matcher columnMatcher = Pattern.compile("[ ,.]" + Pattern.quote(columnName) + "(?=[ ,]|$)").matcher(stmt);
								int dotIndex = columnMatcher.find() ? columnMatcher.start() : -1;
								
								// The token runs back to the nearest comma, or space if there is
								// none, and forward to the next comma before FROM or, when none
								// follows, to the space after the column or after its alias, since
								// a comma after FROM separates tables. Example: in
								// 'select t.a, t.d from t ' with d a DATE, dotIndex is 13, the
								// start is 10 and the end is 15. The token ', t.d ' becomes
								// ",'$DATEFIELD$' || STRFTIME('%Y-%m-%d %H:%M:%S', t.d) as d ".
								int replaceStartIndex = getPreviousIndex(stmt, dotIndex, ',');
								boolean tokenStartsWithComma = true;
								if(replaceStartIndex == -1) {
									replaceStartIndex = getPreviousIndex(stmt, dotIndex, ' ');
									tokenStartsWithComma = false;
								}
								
								int replaceEndIndex = getNextIndex(stmt, dotIndex, ',');
								int fromIndex = stmt.toLowerCase().indexOf(" from ", dotIndex);
								if(fromIndex != -1 && replaceEndIndex > fromIndex) {
									replaceEndIndex = -1;
								}
								boolean tokenEndsWithComma = true;
								if(replaceEndIndex == -1) {
									replaceEndIndex = getNextIndex(stmt, dotIndex + 1, ' ');
									tokenEndsWithComma = false;
									if(alias != null) {
										replaceEndIndex = stmt.indexOf(" " + alias + " ", replaceEndIndex) + alias.length() + 1;
									}
								}
								String token = stmt.substring(replaceStartIndex, replaceEndIndex+1);
								
								boolean hasQualifier = (stmt.charAt(dotIndex) == '.');
								if(hasQualifier) {
									// The qualifier runs from just after the start separator up to
									// the dot, so it can carry a leading space.
									String qualifier = stmt.substring(replaceStartIndex+1, dotIndex);
									if(alias != null) {
										stmt = 
											stmt.replace(token, 
													(tokenStartsWithComma ? "," : " ") +
													"'$DATEFIELD$' || STRFTIME('%Y-%m-%d %H:%M:%S',"+
													qualifier+"."+
													columnName+") as "+alias+
													(tokenEndsWithComma ? "," : " ")
											);										
									} else {
										// Without an alias the column name is reused as the alias,
										// so the result column keeps its name.
										stmt = 
											stmt.replace(token, 
													(tokenStartsWithComma ? "," : " ") +
													"'$DATEFIELD$' || STRFTIME('%Y-%m-%d %H:%M:%S',"+
													qualifier+"."+
													columnName+") as "+columnName+
													(tokenEndsWithComma ? "," : " ")
											);										
									}
								} else {
									if(alias != null) {
										stmt = 
											stmt.replace(token, 
													(tokenStartsWithComma ? "," : " ") +
													"'$DATEFIELD$' || STRFTIME('%Y-%m-%d %H:%M:%S',"+
													columnName+") as "+alias+
													(tokenEndsWithComma ? "," : " ")
											);
									} else {
										stmt = 
											stmt.replace(token, 
													(tokenStartsWithComma ? "," : " ") +
													"'$DATEFIELD$' || STRFTIME('%Y-%m-%d %H:%M:%S',"+
													columnName+") as "+columnName+
													(tokenEndsWithComma ? "," : " ")
											);
									}
								}
								
								columnsProcessed.add(columnName);
							}
						}
					}
				}
				// The tail is cut from originalStmt at the same index, which still matches because
				// stmt was cut there before any rewriting. Without a tail, only the LIMIT follows.
				if (whereIndex > -1) {
					return stmt+originalStmt.substring(whereIndex, originalStmt.length());
				} else if(orderByIndex > -1) {
					return stmt+originalStmt.substring(orderByIndex, originalStmt.length());
				} else {
					return stmt + originalStmt.substring(remoteStatement.getSql().length());
				}
			}
			// Statements that are not SELECTs come back unchanged, with any LIMIT.
			return originalStmt;
		} catch (Exception e) {
			logger.error("Could not parse ["+stmt+"]", e);
		}
		
		return originalStmt;
	}
	
	/**
	 * Column order follows HashMap iteration, not the table's declared order. For example, {id
	 * INTEGER, d DATE} yields "SELECT id, '$DATEFIELD$' || STRFTIME(...,d) as d FROM t ".
	 */
	private static String formatForAllColumns(String tableName, HashMap<String, String> columnMap) {
		String stmt = "SELECT ";
		Set<String> keys = columnMap.keySet();
		int i = 0;
		for(String columnName : keys) {
			if(i != 0) {
				stmt += ", ";
			}
			String dataType = columnMap.get(columnName);
			if(isDateOrDateTime(dataType)) {
				stmt += "'$DATEFIELD$' || STRFTIME('%Y-%m-%d %H:%M:%S',"+columnName+") as "+columnName;					
			} else {
				stmt += columnName;
			}
			i++;
		}
		// The trailing space separates the table name from any WHERE or ORDER BY tail that is
		// appended later.
		return stmt + " FROM "+tableName+" ";
	}
	
	/**
	 * Scans backward from startIndex inclusive and stops before index 0, so a target at position 0
	 * is never found. Returns -1 when the target is absent.
	 */
	private static int getPreviousIndex(String text, int startIndex, char target) {
		int currentIndex  = startIndex; 
		while(currentIndex > 0) {
			if(text.charAt(currentIndex ) == target) {
				return currentIndex;
			} 
			currentIndex--;
		}
		return -1;
	}
	
	/**
	 * Scans forward from startIndex inclusive to the end of the text. Returns -1 when the target
	 * is absent.
	 */
	private static int getNextIndex(String text, int startIndex, char target) {
		int currentIndex  = startIndex; 
		while(currentIndex < text.length()) {
			if(text.charAt(currentIndex ) == target) {
				return currentIndex;
			} 
			currentIndex++;
		}
		return -1;
	}

	/**
	 * Matches only the exact upper-case declared types, so 'date' or 'TIMESTAMP' columns are not
	 * rewritten.
	 */
	private static boolean isDateOrDateTime(String dataType) {
		return "DATETIME".equals(dataType) ||
				"DATE".equals(dataType);
	}
}
