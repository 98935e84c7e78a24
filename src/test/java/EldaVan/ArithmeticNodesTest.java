/*
 * Plans one SELECT with six expressions over Users and checks each node's JDBC type code and value
 * against a single row in which Extension is 7 and Name is Ann.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class ArithmeticNodesTest {

	@Test
	void exprNodesTypeAndComputeTheirValues() throws Exception {
		QueryPlanner planner = QueryPlannerTest.planner();
		QueryPlannerTest.plan("SELECT Extension + 1, Extension / 0, Extension * 2147483647, Name || 'x', Extension + 1.5, Extension & 3 FROM Users", planner);
		List<Node> items = planner.computeItems();
		ExecutionContext context = new ExecutionContext(planner.getContext().getSettings());
		// Only slot 2 ("Ann") and slot 5 (7) feed the expressions; the other slots fill out the
		// row.
		RowContext row = new RowContext(new Object[] { "U1", null, "Ann", true, null, 7, null, null });

		assertTrue(items.get(0) instanceof ExpressionNode);
		// The type codes are java.sql.Types values: 4 INTEGER, 12 VARCHAR, 3 DECIMAL.
		assertEquals(4, items.get(0).getType(context).sqlType);
		assertEquals(8, items.get(0).evaluate(context, row));
		assertEquals("Divide by zero.", assertThrows(XPathException.class, () -> items.get(1).evaluate(context, row)).getMessage());
		// 7 * 2147483647 is beyond the int range, so the expression fails with an error instead of
		// wrapping.
		assertEquals("Arithmetic overflow error converting expression to data type int.",
			assertThrows(XPathException.class, () -> items.get(2).evaluate(context, row)).getMessage());
		assertEquals(12, items.get(3).getType(context).sqlType);
		assertEquals("Annx", items.get(3).evaluate(context, row));
		assertEquals(3, items.get(4).getType(context).sqlType);
		// An int plus a decimal literal gives DECIMAL: 7 + 1.5 = 8.5.
		assertEquals(new BigDecimal("8.5"), items.get(4).evaluate(context, row));
		// Bitwise and: 0b111 & 0b011 = 0b011 = 3.
		assertEquals(3, items.get(5).evaluate(context, row));
	}
}
