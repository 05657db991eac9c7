/*
 * Collects what a parsed SELECT returns by walking the statement tree as a visitor. getSelectItems
 * walks the select body. A plain select hands each of its items back to this visitor, and a union
 * does so for each of its plain selects in order, so the results of each branch are appended one
 * after another. A star item is stored as the AllColumns node itself. Each expression item becomes
 * a two-element list of column and alias, built through the shared currentColumn field, and most
 * expression visits do nothing.
 */
package com.bravira.common.util;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.InverseExpression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitor;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;

public class SelectItemsFinder implements SelectVisitor, SelectItemVisitor,
		ExpressionVisitor {

	/**
	 * Results of the current call, mixing AllColumns nodes and [Column, alias] lists; the field is
	 * replaced on every call, so an instance serves one call at a time.
	 */
	private List<Object> selectItems;

	/**
	 * For "SELECT *, a, b AS y" this returns [AllColumns, [a, null], [b, y]], so a caller must
	 * check the type of each element before using it.
	 */
	public List<Object> getSelectItems(Select select) {
		selectItems = new ArrayList<Object>();
		select.getSelectBody().accept(this);
		return selectItems;
	}

	public void visit(PlainSelect plainSelect) {
		// The local list is the parser's own items and hides the result field of the same name;
		// results still reach the field through the item visits.
		List<SelectItem> selectItems = plainSelect.getSelectItems();
		for (SelectItem selectItem : selectItems) {
			selectItem.accept(this);
		}
	}

	public void visit(Union union) {
		List<PlainSelect> selects = union.getPlainSelects();
		for (PlainSelect plainSelect : selects) {
			// Calls the plain-select visit directly, so the items of each branch are added in
			// branch order with no separator, e.g. "SELECT a UNION SELECT b" gives [[a, null], [b,
			// null]].
			visit(plainSelect);
		}
	}

	/**
	 * Stores the node itself rather than a pair, so a star item can be told apart from an
	 * expression item by its type.
	 */
	public void visit(AllColumns allColumns) {
		selectItems.add(allColumns);
	}

	/**
	 * A qualified star such as "t.*" adds nothing to the result.
	 */
	public void visit(AllTableColumns allTableColumns) {
	}

	// Last column seen while visiting a select expression
	Column currentColumn = null;

	/**
	 * For "SELECT a AS x, 5" the result is [[a, x], [null, null]], because only a bare column sets
	 * the column of its own item.
	 */
	public void visit(SelectExpressionItem selectExpressionItem) {
		String alias = selectExpressionItem.getAlias();
		// Cleared first so a column found in the previous item can't carry over into this one.
		currentColumn = null;
		// Only visit(Column) sets currentColumn, so a wrapped column such as "(a)", "a + 1" or
		// "upper(a)" reaches an empty visit and leaves null.
		selectExpressionItem.getExpression().accept(this);
		ArrayList columnAlias = new ArrayList(2);
		columnAlias.add(currentColumn);
		// The alias is null when the item has none; each pair always holds the column first and
		// the alias second.
		columnAlias.add(alias);
		selectItems.add(columnAlias);
	}

	// Expressions
	public void visit(Addition addition) {
	}

	/**
	 * This hands the node's subselect to the visitor.
	 */
	public void visit(AllComparisonExpression allComparisonExpression) {
		allComparisonExpression.GetSubSelect().accept(this);
	}

	public void visit(AndExpression andExpression) {
	}

	public void visit(AnyComparisonExpression anyComparisonExpression) {
	}

	public void visit(Between between) {
	}

	public void visit(BitwiseAnd bitwiseAnd) {
	}

	public void visit(BitwiseOr bitwiseOr) {
	}

	public void visit(BitwiseXor bitwiseXor) {
	}

	/**
	 * Empty, so a CASE item gets a null column even when its branches are plain columns.
	 */
	public void visit(CaseExpression caseExpression) {
	}

	/**
	 * Assigns rather than adds, so the last column visited for an item is the one recorded.
	 */
	public void visit(Column column) {
		currentColumn = column;
	}

	public void visit(Concat concat) {
	}

	public void visit(DateValue dateValue) {
	}

	public void visit(Division division) {
	}

	public void visit(DoubleValue doubleValue) {
	}

	public void visit(EqualsTo equalsTo) {
	}

	public void visit(ExistsExpression existsExpression) {
	}

	/**
	 * Arguments are not visited, so "count(a) AS n" yields [null, n].
	 */
	public void visit(Function function) {
	}

	public void visit(GreaterThan greaterThan) {
	}

	public void visit(GreaterThanEquals greaterThanEquals) {
	}

	public void visit(InExpression inExpression) {
	}

	public void visit(InverseExpression inverseExpression) {
	}

	public void visit(IsNullExpression isNullExpression) {
	}

	public void visit(JdbcParameter jdbcParameter) {
	}

	public void visit(LikeExpression likeExpression) {
	}

	public void visit(LongValue longValue) {
	}

	public void visit(Matches matches) {
	}

	public void visit(MinorThan minorThan) {
	}

	public void visit(MinorThanEquals minorThanEquals) {
	}

	public void visit(Multiplication multiplication) {
	}

	public void visit(NotEqualsTo notEqualsTo) {
	}

	public void visit(NullValue nullValue) {
	}

	public void visit(OrExpression orExpression) {
	}

	public void visit(Parenthesis parenthesis) {
	}

	public void visit(StringValue stringValue) {
	}

	/**
	 * Empty, so a subselect used as a select item records no column.
	 */
	public void visit(SubSelect subSelect) {
	}

	public void visit(Subtraction subtraction) {
	}

	public void visit(TimestampValue timestampValue) {
	}

	public void visit(TimeValue timeValue) {
	}

	public void visit(WhenClause whenClause) {
	}

}
