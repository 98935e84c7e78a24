/*
 * Drives the query planner directly, with no connection, to check which part of a query is sent to
 * each table read and which part stays in the in-memory plan. planner builds a QueryPlanner on
 * empty connection settings. plan parses the SQL, picks the union planner or the statement
 * planner, and returns one PlanStep per table read, leaving the plan tree in the planner. The
 * tests then compare each step's SQL text and evaluate plan nodes against hand-built rows.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

class QueryPlannerTest {

	static QueryPlanner planner() {
		Settings settings = new Settings(new ProviderConnection("", new Hashtable<String, String>()));
		return new QueryPlanner(new Scope(settings, new Session(settings), new QueryContext(new QueryOptions(settings), new PropertyList()), null));
	}

	/** Plans the SQL against the Talkdesk tables; the planner then holds the plan tree. */
	static List<PlanStep<Scope>> plan(String sql, QueryPlanner planner) throws Exception {
		RowSource query = (RowSource) SqlParser.parse(sql).getStatement();
		Scope scope = planner.getContext();
		// Running the chosen planner against the planner passed in fills that planner's head items
		// and computed items, which the tests read afterwards.
		return (query instanceof UnionSource ? new UnionPlanner(scope, null, query, null) : new StatementPlanner(scope, null, query, null)).run(planner);
	}

	private static String sql(PlanStep<Scope> step) {
		// Only the first statement of a step is compared, trimmed of surrounding whitespace.
		return step.getResult().getStatements()[0].getSql().trim();
	}

	/**
	 * Returns the first root of the given class whose join-condition flag matches, or null if none
	 * does; the flag tells the ON condition apart from WHERE nodes of the same class.
	 */
	private static Node root(List<Node> roots, Class<?> type, boolean joinCondition) {
		for (Node node : roots) {
			if (type.isInstance(node) && node.isInJoinCondition() == joinCondition) {
				return node;
			}
		}
		return null;
	}

	@Test
	void joinWhereGroupByAndOrderByArePlannedPerTable() throws Exception {
		QueryPlanner planner = planner();
		List<PlanStep<Scope>> steps = plan("SELECT u.Name, COUNT(q.QueueId) FROM Users u INNER JOIN UserQueues q ON u.Id = q.UserId"
			+ " WHERE u.Active = true AND u.Extension > 100 GROUP BY u.Name ORDER BY u.Name", planner);
		// There is one step per table, Users first and then UserQueues.
		assertEquals(2, steps.size());
		// WHERE touches only Users, so it is pushed into that read, and the join key Id is fetched
		// along with the other columns the query uses.
		assertEquals("SELECT u.Id, u.Name, u.Active, u.Extension FROM Users AS u WHERE u.Active = true AND u.Extension > 100", sql(steps.get(0)));
		assertEquals("SELECT q.UserId, q.QueueId FROM UserQueues AS q", sql(steps.get(1)));
		// UserQueues values start at index 8 of the joined row, which is why the row below holds
		// UserId and QueueId at indexes 8 and 9.
		assertEquals(8, steps.get(1).getOffset());

		// GROUP BY takes the ORDER BY that repeats it; the join condition, COUNT and WHERE stay in the plan
		SelectNode groupBy = (SelectNode) planner.getHeadItems().get(0);
		assertTrue(groupBy.isGrouping());
		assertEquals("Name", groupBy.getConsumedItems().get(0).getDisplayText());
		assertEquals(1, groupBy.getOrderList().size());
		List<Node> roots = planner.computeItems();
		ExecutionContext context = new ExecutionContext(planner.getContext().getSettings());
		// Id U1 at index 0 equals UserId at index 8, and Active true with Extension 120 satisfies
		// WHERE, so both conditions evaluate to TRUE.
		Object[] joined = { "U1", null, "Ann", true, null, 120, null, null, "U1", "Q1" };
		assertEquals(Boolean.TRUE, root(roots, BinaryCondNode.class, true).evaluate(context, new RowContext(joined)));
		assertEquals(Boolean.TRUE, root(roots, BinaryExprNode.class, false).evaluate(context, new RowContext(joined)));
		Object[] unmatched = joined.clone();
		unmatched[9] = null;
		// The group holds this row and a copy whose QueueId is null, and COUNT of a column skips
		// nulls, so it counts 1.
		assertEquals(1, root(roots, AggregateNode.class, false).evaluate(context, new RowContext(joined, java.util.Arrays.asList(joined, unmatched))));
	}

	@Test
	void outerJoinsAndOrderReachTheSourceOnlyWhereTheyKeepTheResult() throws Exception {
		List<PlanStep<Scope>> steps = plan("SELECT u.Name FROM Users u LEFT JOIN UserQueues q ON u.Id = q.UserId AND q.QueueId = 'x'"
			+ " WHERE q.UserId IS NULL AND u.Active = true ORDER BY u.Name", planner());
		// The IS NULL test on q holds only for unmatched rows after the outer join, so it stays in
		// the plan; only u.Active is pushed into the Users read.
		assertEquals("SELECT u.Id, u.Name, u.Active FROM Users AS u WHERE u.Active = true", sql(steps.get(0)));
		// The ON condition on q alone is pushed into the UserQueues read, because filtering the
		// right side of a LEFT JOIN before the join still keeps every left row.
		assertEquals("SELECT q.UserId, q.QueueId FROM UserQueues AS q WHERE q.QueueId = 'x'", sql(steps.get(1)));
		PlanStep<Scope> single = plan("SELECT Name FROM Users WHERE Extension > 5 ORDER BY Name DESC", planner()).get(0);
		// With a single table, both WHERE and ORDER BY are sent to the source.
		assertEquals("SELECT Users.Name, Users.Extension FROM Users AS Users WHERE Extension > 5 ORDER BY Users.Name DESC", sql(single));
		assertTrue(single.getResult().isFlagged());
	}
}
