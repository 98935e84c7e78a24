/*
 * Tests SQL arithmetic: constant folding through SqlParser, and BinaryExpression.evaluateTyped on
 * numeric operands with an explicit type code, where overflow and division by zero must fail with
 * fixed messages. The error helper expects a RuntimeException and returns the message of its
 * cause, so the message checked is the wrapped one.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BinaryExpressionTest {

	private static AggregateRef num(String text) {
		return new AggregateRef(ValueType.NUMBER, text);
	}

	private static String error(ArithmeticOperator op, String a, String b, int type) {
		return assertThrows(RuntimeException.class, () -> BinaryExpression.evaluateTyped(op, num(a), num(b), type)).getCause().getMessage();
	}

	@Test
	void constantsAreFolded() {
		Expression e = SqlParser.parse("SELECT (2 + 3) * 4").getSelect().items().get(0);
		assertTrue(e.isConstant());
		// (2 + 3) * 4 folds to 20 but prints as 20.0, not 20, while '1' + '2' on strings
		// concatenates to 12.
		assertEquals("20.0", e.evaluate().getString(null));
		assertEquals("12", SqlParser.parse("SELECT '1' + '2'").getSelect().items().get(0).evaluate().getString(null));
		// A NULL operand makes the whole result NULL.
		assertTrue(SqlParser.parse("SELECT 1 + NULL").getSelect().items().get(0).evaluate().isNull());
		// A column reference keeps the expression from being constant.
		assertFalse(SqlParser.parse("SELECT a + 1").getSelect().items().get(0).isConstant());
	}

	@Test
	void exactIntegerBigintAndUnsignedArithmetic() throws Exception {
		// 100 + 27 = 127 fits type -6, which the next message names tinyint; 100 + 100 = 200 does
		// not fit.
		assertEquals(127L, BinaryExpression.evaluateTyped(ArithmeticOperator.PLUS, num("100"), num("27"), -6).getLong(0));
		assertEquals("Arithmetic overflow error converting expression to data type tinyint.", error(ArithmeticOperator.PLUS, "100", "100", -6));
		assertEquals("Arithmetic overflow error converting expression to data type int.", error(ArithmeticOperator.MULTIPLY, "50000", "50000", 4));
		// -7 / 2 gives -3: integer division truncates toward zero rather than rounding down to -4.
		assertEquals(-3L, BinaryExpression.evaluateTyped(ArithmeticOperator.DIVIDE, num("-7"), num("2"), 4).getLong(0));
		assertEquals("Arithmetic overflow error converting expression to data type bigint.", error(ArithmeticOperator.PLUS, "9223372036854775807", "1", -5));
		// -9223372036854775808 / -1 would be 2^63, one past the bigint maximum, so it must report
		// overflow instead of wrapping back to the minimum.
		assertEquals("Arithmetic overflow error converting expression to data type bigint.", error(ArithmeticOperator.DIVIDE, "-9223372036854775808", "-1", -5));
		// 3 - 5 = -2 is below zero and so outside the unsigned tinyint range.
		assertEquals("Arithmetic overflow error converting expression to data type unsigned tinyint.", error(ArithmeticOperator.MINUS, "3", "5", 5000));
		// 18446744073709551614 + 1 is 2^64 - 1, beyond a signed long, so the value is read back as
		// a string rather than with getLong.
		assertEquals("18446744073709551615", BinaryExpression.evaluateTyped(ArithmeticOperator.PLUS, num("18446744073709551614"), num("1"), 5003).getString(null));
		// 7 / 2 under type 5002 gives 3, and 7 % 2 under 5001 gives 1, both as integers.
		assertEquals("3", BinaryExpression.evaluateTyped(ArithmeticOperator.DIVIDE, num("7"), num("2"), 5002).getString(null));
		assertEquals(1, BinaryExpression.evaluateTyped(ArithmeticOperator.MODULUS, num("7"), num("2"), 5001).getLong(0));
	}

	@Test
	void divideByZeroFailsOnEveryPath() {
		// Each type path checks for a zero divisor on its own, the decimal 1.5 / 0 under type 8
		// included, and all give one message.
		assertEquals("Divide by zero.", error(ArithmeticOperator.DIVIDE, "1", "0", 4));
		assertEquals("Divide by zero.", error(ArithmeticOperator.DIVIDE, "1", "0", -5));
		assertEquals("Divide by zero.", error(ArithmeticOperator.MODULUS, "1", "0", 5000));
		assertEquals("Divide by zero.", error(ArithmeticOperator.DIVIDE, "1.5", "0", 8));
		// computeLong has no modulus branch and throws XPathException instead.
		assertEquals("Operator % is not supported.", assertThrows(XPathException.class, () -> BinaryExpression.computeLong(ArithmeticOperator.MODULUS, 1, 2)).getMessage());
	}
}
