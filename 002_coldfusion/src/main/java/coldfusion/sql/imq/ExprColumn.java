/*
 * Ties one select-list expression to a result column id, a display name, and column metadata.
 * During validation the expression is resolved against the tables, the column is appended to the
 * expanded select list, and its name, case, and SQL type are filled in. Evaluation either
 * re-evaluates the expression or reads an already computed value by result column id.
 */
package coldfusion.sql.imq;

final class ExprColumn extends SelectColumn {
	
	/**
	 * Bit flags that addUse ORs into colUse to record where the column appears. For example,
	 * RESULT plus ORDERBY gives 0x05.
	 */
	static final char RESULT =		0x01;
	static final char GROUPBY =		0x02;
	static final char ORDERBY =		0x04;
	static final char HAVING =		0x08;
	
	private String aliasName = null;
	
	private rttExpr expr = null;
	
	private ColumnMetaData metaData;
	
	private int	rsColId;
	
	private int colUse;
	
	ExprColumn(rttExpr expression, char columnUse) {
		expr = expression;
		expr.setExprColumn(this);
		aliasName = null;
		metaData = new ColumnMetaData(expression);
		colUse = columnUse;
	}
	
	ExprColumn(rttExpr expression, String alias, char columnUse) {
		expr = expression;
		expr.setExprColumn(this);
		aliasName = alias;
		metaData = new ColumnMetaData(expression);
		colUse = columnUse;
	}

	String getAliasName() {
		return aliasName;
	}
	
	void setMetaData(ColumnMetaData colMetaData) {
		metaData = colMetaData;
	}
	
	ColumnMetaData getMetaData() {
		return metaData;
	}
	
	int getResultColumnId() {
		return rsColId;
	}
	
	void setResultColumnId(int colId) {
		rsColId = colId;
	}
	
	void addUse(char columnUse) {
		colUse |= columnUse;
	}
	
	/**
	 * True only when no flag other than RESULT is set. For example, 0x01 gives true and 0x05 gives
	 * false; a value of 0 also gives true.
	 */
	boolean isResultColumnOnly() {
		return ((colUse | RESULT) == RESULT);
	}
	
	boolean hasAggrExpr() {
		return expr.hasAggrExpr();
	}
	
	rttExpr getExpr() {
		return expr;
	}
	
	/**
	 * The name comes from the alias, then from the expression's name, and otherwise falls back to
	 * "Column_" plus the id. For example, an unnamed column with id 3 is named "Column_3". This
	 * relies on rsColId already being set.
	 */
	String getName() {
		String name = "";
		
		if (aliasName != null) {
			name = aliasName;
		}
		else if (expr != null) {
			name = expr.getName();
		}
		if ("".equals(name)) {
			name = "Column_" + String.valueOf(rsColId);
		}
		return name;
	}

	int getType() {
		return metaData.colType;
	}
	
	void validate(SelectColumnList expandedList, TableList tableList) throws imqException {
		
		expr.validate(tableList);
		
		// a numeric expression of unknown java type is treated as a string expression
		if (expr instanceof rttExprNum && expr.getJavaType() == rttExpr.JAVA_UNKNOWN) {
			expr = ((rttExprNum)expr).asRttExprString();
		}
		
		expandedList.addColumn(this);
		metaData.colName = getName();
		metaData.colCase = expr.getCase();
		metaData.colType = expr.getSqlType();
	}
	
	void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException {

		GroupByColumnList groupByList = selectSpec.getGroupByList();

		// if the select item has no aggregate and its declared with an alias
		// check in the groupby list for a reference
		if (groupByList != null && !expr.hasAggrExpr() && aliasName != null) {
		
			// When an aliased, non-aggregate column is referenced by its alias in GROUP BY, the
			// reference is bound to this column's result id. Group-by validation of the expression
			// is then skipped.
			rttResultcolumnref colref = groupByList.findByAlias(aliasName);
				
			if (colref != null) {
				colref.setResultColumnId(rsColId);
				colref.setExprColumn(this);
				return;
			}
		}
		expr.validateGroupBy(selectSpec);
	}
	
	Object evaluate(TableListIterator tblListIter) throws imqException {
		// In evaluation mode 1, the value is read at rsColId from the iterator's first current row
		// instead of re-evaluating the expression.
		if (tblListIter.getEvaluationMode() == 1) {
			return tblListIter.getCurrentRow(0).getColumn(rsColId);
		}
		expr.evaluate(tblListIter);
		return expr.getResult();
	}
}
