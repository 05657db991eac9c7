/*
 * Walks a parsed SELECT through the jsqlparser visitor callbacks and gathers each table name it
 * meets into one list. getTableList resets the list and starts the walk. Plain selects visit their
 * FROM item and then each join's right item. Unions visit each branch, subselects recurse into
 * their body, and subjoins visit both sides, so tables in subqueries are included.
 */
package com.bravira.common.util;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;

/**
 * Visits a parsed SELECT and collects the names of the tables it reads, its FROM item first and
 * then its joins, as the statement writes them.
 */
public class TableNamesFinder implements SelectVisitor, FromItemVisitor {

	private List<String> tables;

	public List<String> getTableList(Select select) {
		// A fresh list for each call keeps names from an earlier statement out, but since the
		// field is shared, calls on one instance must not overlap.
		tables = new ArrayList<String>();
		select.getSelectBody().accept(this);
		return tables;
	}

	public void visit(PlainSelect plainSelect) {
		plainSelect.getFromItem().accept(this);
		// getJoins is null when the select has no joins, so the loop is skipped.
		if (plainSelect.getJoins() != null) {
			for (Object join : plainSelect.getJoins()) {
				((Join) join).getRightItem().accept(this);
			}
		}
	}

	public void visit(Union union) {
		for (Object plainSelect : union.getPlainSelects()) {
			visit((PlainSelect) plainSelect);
		}
	}

	public void visit(Table table) {
		// Names are added without a check for repeats, so a table read twice appears twice.
		tables.add(table.getWholeTableName());
	}

	public void visit(SubSelect subSelect) {
		subSelect.getSelectBody().accept(this);
	}

	public void visit(SubJoin subJoin) {
		subJoin.getLeft().accept(this);
		subJoin.getJoin().getRightItem().accept(this);
	}

}
