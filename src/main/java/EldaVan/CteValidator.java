/*
 * Checks common table expressions in a query and throws a single error listing every problem
 * found. validate walks the parsed query once. visitCte checks each CTE's column list and tracks
 * which CTEs are being defined. visitNode pushes a per-statement state, and visitColumn and
 * rewrite record there whether the statement refers back to an enclosing CTE and whether it
 * aggregates. A statement with both is reported, as are duplicate, wildcard or miscounted column
 * lists.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Visits a CTEs and ensures they do not contain restricted features.
 * No aggregates
 */
class CteValidator extends SqlRewriter {
	private final RowSource query;
	private boolean validated = false;
	/**
	 * CTEs whose definitions are currently being visited, innermost last.
	 */
	private ArrayList<CteEntry> activeCtes = new ArrayList<CteEntry>();
	/**
	 * One state per statement being visited; visitColumn and rewrite update the top entry.
	 */
	private Stack<RecursionState> recursionStack = new Stack<RecursionState>();
	/**
	 * Messages in the order found, without duplicates.
	 */
	private ArrayList<String> errors = new ArrayList<String>();

	public CteValidator(RowSource query) {
		this.query = query;
	}

	public void validate() throws Exception {
		// A second call on the same instance throws instead of revisiting, since errors and stacks
		// are not reset.
		if(this.validated) {
			throw new RuntimeException("A CTEValidator validates its query only once, create a new instance to validate again.");
		}
		this.validated = true;
		
		// Validate
		SqlParser parser = new SqlParser(this.query);
		// The visit drives the overridden visitCte, visitNode, visitColumn and rewrite below,
		// which fill errors.
		this.visit(parser);

		// Build error message
		if (this.errors.size() == 1) {
			// One problem is thrown as is. Several are numbered, e.g. "The query has 2 errors:"
			// then "1. ..." and "2. ..." each after a CRLF, under the same code.
			throw ErrorFactory.create(new ErrorRecord(393217, this.errors.get(0)));
		} else if (this.errors.size() > 1) {
			StringBuilder errorMessage = new StringBuilder("The query has " + this.errors.size() + " errors:");
			for (int i = 0; i < this.errors.size(); i++) {
				String error = this.errors.get(i);
				errorMessage.append("\r\n").append(i + 1).append(". ").append(error);
			}
			throw ErrorFactory.create(new ErrorRecord(393217, errorMessage.toString()));
		}
	}

	private void addError(String newErrorMessage) {
		// Skipping repeats means the same violation in several nested statements is reported once.
		if (this.errors.contains(newErrorMessage))
			return;
		this.errors.add(newErrorMessage);
	}

	@Override
	protected CommonTableExpression visitCte(CommonTableExpression clause) throws Exception {
		// Validate definition
		this.checkColumnList(clause);

		// Update stack
		CteEntry cte = null;
		if (this.cteScope != null)
			cte = this.cteScope.lookup(clause.getName());
		// A name not found in scope is visited without being treated as an active CTE.
		if (cte == null)
			return super.visitCte(clause);
		
		ArrayList<CteEntry> oldCtes = this.activeCtes;
		// A copy is extended so the list the caller holds stays unchanged, and the finally block
		// restores it even when the visit throws.
		ArrayList<CteEntry> newCtes = (ArrayList<CteEntry>)oldCtes.clone();
		newCtes.add(cte);
		this.activeCtes = newCtes;
		try {
			return super.visitCte(clause);
		} finally {
			this.activeCtes = oldCtes;
		}
	}

	/**
	 * Initializes a new {@link RecursionState} and adds it to the stack of recursion states.
	 */
	@Override
	protected boolean visitNode(SqlVisitor statement, boolean nested) throws Exception {

		// Initialize state
		RecursionState state = new RecursionState();

		if (statement instanceof SelectStatement) {
			SelectStatement s = (SelectStatement)statement;
			// HAVING or a non-empty GROUP BY marks the statement as aggregating before its
			// children are visited.
			if (s.getHaving() != null || (s.getGroupBy() != null && s.getGroupBy().size() > 0)) {
				state.hasAggregate = true;
			}
		}
		this.recursionStack.push(state);

		// Visit children
		boolean retValue = this.visitChildren(statement);

		// Validate state
		state = this.recursionStack.pop();

		// No aggregates in recursive parts of the CTE
		if (state.isRecursiveRef && state.hasAggregate) {
			// Raised only when the same statement both referenced a CTE it sits inside and
			// aggregated.
			this.addError("Aggregate functions, GROUP BY or HAVING are not allowed in the recursive part of a recursive CTE '" + state.cteName + "'.");
		}

		return retValue;
	}

	@Override
	protected ColumnRef visitColumn(ColumnRef ref) throws Exception {
		RecursionState currentState = this.recursionStack.peek();
		// Only the first matching reference is recorded; once set, the name is not replaced.
		if (!currentState.isRecursiveRef) {
			CteEntry aliasedCte = this.findCte(ref);
			if (aliasedCte != null) {
				for (int i = 0; i < this.activeCtes.size(); i++) {
					// Identity comparison: the reference counts as recursive only if its CTE is
					// one whose definition is being visited now.
					if (this.activeCtes.get(i) == aliasedCte) {
						currentState.isRecursiveRef = true;
						currentState.cteName = aliasedCte.definition.getName();
						break;
					}
				}
			}
		}
		return super.visitColumn(ref);
	}

	@Override
	protected SelectItem rewrite(SelectItem item) throws Exception {
		if (item instanceof FunctionItem) {
			FunctionItem fn = (FunctionItem)item;
			// The |= keeps a flag already set by HAVING or GROUP BY.
			this.recursionStack.peek().hasAggregate |= StatementPlanner.isAggregateName(fn.getName());
		}
		return super.rewrite(item);
	}

	/*
	 * Helper Classes
	 */
	
	private static SelectStatement asCteDefinition(RowSource def) {
		// A union is checked by its first query, whose items name the columns. Anything other than
		// a SelectStatement then yields null, which skips the column-count checks.
		RowSource r = def;
		// Descends through nested unions, always taking the left branch.
		while (r instanceof UnionSource) {
			r = ((UnionSource)r).getLeft();
		}
		return r instanceof SelectStatement ? (SelectStatement)r : null;
	}

	private void checkColumnList(CommonTableExpression clause) {
		if (clause.getColumnNames() == null || clause.getColumnNames().size() == 0)
			return;
		String cteName = clause.getName();
		for (int i = 0; i < clause.getColumnNames().size(); i++) {
			// Names are compared pairwise, ignoring case. The first duplicate reports and ends all
			// checks for this CTE.
			for (int j = i + 1; j < clause.getColumnNames().size(); j++) {
				if (StringUtil.equalsIgnoreCase(clause.getColumnNames().get(i),
						clause.getColumnNames().get(j))) {
					this.addError("The column '" + clause.getColumnNames().get(i)
							+ "' was specified multiple times for '"
							+ cteName + "'.");
					return;
				}
			}
		}
		SelectStatement def = asCteDefinition(clause.getQuery());
		if (def == null)
			return;
		SyntaxItemList selectList = def.items();
		int selectCount = selectList == null ? 0 : selectList.size();
		for (int i2 = 0; i2 < selectCount; i2++) {
			// A wildcard ends the checks, because its column count cannot be compared with the
			// list.
			if (selectList.get(i2) instanceof StarItem) {
				this.addError("Wildcard columns are not supported in the definition of CTE '"
						+ cteName
						+ "' when a column list is specified.");
				return;
			}
		}
		// Example: list (a, b) with SELECT x, y, z gives the "more columns" error.
		if (selectCount > clause.getColumnNames().size())
			this.addError("'" + cteName + "' has more columns than were specified in the column list.");
		else if (selectCount < clause.getColumnNames().size())
			this.addError("'" + cteName + "' has fewer columns than were specified in the column list.");
	}

	/**
	 * Per-statement flags, pushed in visitNode and read after its children are visited.
	 */
	class RecursionState {

		public boolean hasAggregate = false;

		public boolean isRecursiveRef = false;

		public String cteName = null;

		private RecursionState() {
		}
	}
}
