/*
 * Evaluates a binary operation over two child expressions. It works either as an expression node
 * or through the static evaluateTyped entry point, which takes operands that are already
 * evaluated. evaluateTyped hands bitwise AND to BitwiseFunctions, turns a missing or NULL operand
 * into a null value, and joins strings for CONCAT or for PLUS on two strings. It then asks
 * evaluateExact for an exact result by type code: 5000 to 5003 use BigDecimal with an unsigned
 * range check, -5 uses checked long arithmetic, and -6, 5 and 4 use int arithmetic with a per-type
 * range check. When evaluateExact returns null, both operands are parsed as doubles instead, and
 * divide-by-zero and overflow errors leave evaluateTyped wrapped in RuntimeException.
 */
package EldaVan;

import java.math.BigDecimal;

public final class BinaryExpression
  extends Expression
{
  private final ArithmeticOperator operator;
  private final Expression left;
  private final Expression right;
  /**
   * Inclusive upper bounds for the unsigned types; computeInRange pairs each with a lower bound of
   * zero, and the bigint bound needs BigDecimal because it exceeds Long.MAX_VALUE.
   */
  private static final BigDecimal UNSIGNED_TINYINT_MAX = new BigDecimal("255");
  private static final BigDecimal UNSIGNED_SMALLINT_MAX = new BigDecimal("65535");
  private static final BigDecimal UNSIGNED_INT_MAX = new BigDecimal("4294967295");
  private static final BigDecimal UNSIGNED_BIGINT_MAX = new BigDecimal("18446744073709551615");
  
  public BinaryExpression(ArithmeticOperator op, Expression left, Expression right)
  {
    this.operator = op;
    this.left = left;
    this.right = right;
  }
  
  public ArithmeticOperator getOperator()
  {
    return this.operator;
  }
  
  public String getOperatorSymbol()
  {
    return symbolOf(this.operator);
  }
  
  /**
   * Gives the SQL text used by getOperatorSymbol and by error messages; any operator not listed
   * yields null, which unsupportedOperator then places into its message.
   */
  private static String symbolOf(ArithmeticOperator operator)
  {
    if (ArithmeticOperator.PLUS == operator) {
      return "+";
    }
    if (ArithmeticOperator.MINUS == operator) {
      return "-";
    }
    if (ArithmeticOperator.MULTIPLY == operator) {
      return "*";
    }
    if (ArithmeticOperator.DIVIDE == operator) {
      return "/";
    }
    if (ArithmeticOperator.MODULUS == operator) {
      return "%";
    }
    if (ArithmeticOperator.CONCAT == operator) {
      return "||";
    }
    if (ArithmeticOperator.BitwiseAND == operator) {
      return "&";
    }
    return null;
  }
  
  @Override
  public boolean isConstant()
  {
    // A missing operand makes the node non-constant, so evaluate() returns a null value instead of
    // calling evaluate on a null child.
    if ((this.left == null) || (this.right == null)) {
      return false;
    }
    return (this.left.isConstant()) && (this.right.isConstant());
  }
  
  public static AggregateRef evaluate(ArithmeticOperator operator, AggregateRef ref1, AggregateRef ref2)
  {
    // -99 matches none of the type codes evaluateExact checks, so untyped evaluation only produces
    // bitwise, string or double results; for example 2 + 3 gives the Double 5.0, not an integer.
    return evaluateTyped(operator, ref1, ref2, -99);
  }
  
  public static AggregateRef evaluateTyped(ArithmeticOperator operator, AggregateRef ref1, AggregateRef ref2, int sqlType)
  {
    // Bitwise AND is dispatched before the null checks, so BitwiseFunctions receives missing or
    // NULL operands itself and decides the result for them.
    if (ArithmeticOperator.BitwiseAND == operator) {
      return BitwiseFunctions.bitwiseAnd(ref1, ref2);
    }
    // For every other operator a missing or NULL-typed operand yields a null value, so 5 + NULL is
    // NULL rather than an error.
    if ((ref1 == null) || (ValueType.NULL == ref1.getType())) {
      return AggregateRef.nullValue();
    }
    if ((ref2 == null) || (ValueType.NULL == ref2.getType())) {
      return AggregateRef.nullValue();
    }
    // PLUS concatenates only when both operands are strings: "a" + "b" gives "ab", while "1" + 2
    // continues to the numeric path.
    if ((ArithmeticOperator.CONCAT == operator) || ((ArithmeticOperator.PLUS == operator) && (ref1.getType() == ValueType.STRING) && (ref2.getType() == ValueType.STRING)))
    {
      String leftText = ref1.getString((String)null);
      String rightText = ref2.getString((String)null);
      return new AggregateRef(ValueType.STRING, leftText + rightText);
    }
    AggregateRef typedResult;
    try
    {
      // Overflow and divide-by-zero errors from evaluateExact are checked exceptions; they are
      // rethrown inside a RuntimeException because this method declares none.
      typedResult = evaluateExact(operator, ref1, ref2, sqlType);
    }
    catch (Exception e)
    {
      throw wrap(e);
    }
    // A null from evaluateExact means no exact path applies to this operator and type, not that an
    // error occurred.
    if (typedResult != null) {
      return typedResult;
    }
    // Fall back to floating-point arithmetic on the string forms of both operands
    String leftText = ref1.getString((String)null);
    String rightText = ref2.getString((String)null);
    double leftNumber = 0.0D;
    try
    {
      // Text that cannot be parsed leaves the operand at 0.0, so "abc" * 2 evaluates to 0.0
      // without an error.
      leftNumber = StringUtils.parseDouble(leftText, 0.0D);
    }
    catch (Exception ignored) {}
    double rightNumber = 0.0D;
    try
    {
      rightNumber = StringUtils.parseDouble(rightText, 0.0D);
    }
    catch (Exception ignored) {}
    double result;
    if (ArithmeticOperator.PLUS == operator)
    {
      result = leftNumber + rightNumber;
    }
    else if (ArithmeticOperator.MINUS == operator)
    {
      result = leftNumber - rightNumber;
    }
    else if (ArithmeticOperator.MODULUS == operator)
    {
      // A zero divisor is rejected for both modulus and division; plain double arithmetic would
      // otherwise return NaN or Infinity.
      if (rightNumber == 0.0D) {
        throw wrap(ErrorFactory.create("Divide by zero."));
      }
      result = leftNumber % rightNumber;
    }
    else if (ArithmeticOperator.MULTIPLY == operator)
    {
      result = leftNumber * rightNumber;
    }
    else if (ArithmeticOperator.DIVIDE == operator)
    {
      if (rightNumber == 0.0D) {
        throw wrap(ErrorFactory.create("Divide by zero."));
      }
      result = leftNumber / rightNumber;
    }
    else
    {
      // An operator not matched above gives 0.0 rather than an error.
      result = 0.0D;
    }
    // The fallback result is always a Double tagged with type code 8, whatever sqlType was
    // requested.
    return new AggregateRef(8, Double.valueOf(result), null);
  }
  
  public static boolean isArithmetic(ArithmeticOperator operator)
  {
    // MODULUS is excluded, so modulus on signed types skips the exact paths and takes the double
    // fallback; only the unsigned path accepts it, by its own check.
    return (ArithmeticOperator.PLUS == operator) || (ArithmeticOperator.MINUS == operator) || (ArithmeticOperator.MULTIPLY == operator) || (ArithmeticOperator.DIVIDE == operator);
  }
  
  public static boolean isIntegerType(int sqlType)
  {
    // -5 is deliberately absent; evaluateExact routes that code to evaluateBigint before this test
    // is used.
    return (-6 == sqlType) || (5 == sqlType) || (4 == sqlType);
  }
  
  /**
   * Operands are widened to long before the operation, so an int overflow shows up as an
   * out-of-range long: 2147483647 + 1 gives 2147483648, which fails the int check. Division
   * truncates toward zero, so 7 / 2 is 3 and -7 / 2 is -3.
   */
  public static int computeInt(ArithmeticOperator operator, int leftValue, int rightValue, int sqlType)
    throws Exception
  {
    long result;
    if (ArithmeticOperator.PLUS == operator) {
      result = (long)leftValue + rightValue;
    } else if (ArithmeticOperator.MINUS == operator) {
      result = (long)leftValue - rightValue;
    } else if (ArithmeticOperator.MULTIPLY == operator) {
      result = (long)leftValue * rightValue;
    } else if (ArithmeticOperator.DIVIDE == operator)
    {
      if (rightValue == 0) {
        throw ErrorFactory.create("Divide by zero.");
      }
      result = (long)leftValue / rightValue;
    }
    else
    {
      throw unsupportedOperator(operator);
    }
    // With type -6 the result must fit -128..127, so 100 + 50 = 150 raises a tinyint overflow; any
    // code other than -6 and 5 is checked against the int range.
    if (-6 == sqlType)
    {
      if ((result < -128L) || (result > 127L)) {
        throw overflowError("tinyint");
      }
    }
    else if (5 == sqlType)
    {
      if ((result < -32768L) || (result > 32767L)) {
        throw overflowError("smallint");
      }
    }
    else if ((result < -2147483648L) || (result > 2147483647L)) {
      throw overflowError("int");
    }
    return (int)result;
  }
  
  public static long computeLong(ArithmeticOperator operator, long leftValue, long rightValue)
    throws Exception
  {
    try
    {
      if (ArithmeticOperator.PLUS == operator) {
        // The exact methods throw ArithmeticException on overflow, which the catch below turns
        // into a bigint overflow error; for example Long.MAX_VALUE + 1 fails here.
        return Math.addExact(leftValue, rightValue);
      }
      if (ArithmeticOperator.MINUS == operator) {
        return Math.subtractExact(leftValue, rightValue);
      }
      if (ArithmeticOperator.MULTIPLY == operator) {
        return Math.multiplyExact(leftValue, rightValue);
      }
      if (ArithmeticOperator.DIVIDE == operator)
      {
        if (rightValue == 0L) {
          throw ErrorFactory.create("Divide by zero.");
        }
        // Long.MIN_VALUE / -1 wraps to Long.MIN_VALUE without an ArithmeticException, so this case
        // must be checked explicitly.
        if ((leftValue == Long.MIN_VALUE) && (rightValue == -1L)) {
          throw overflowError("bigint");
        }
        return leftValue / rightValue;
      }
    }
    catch (ArithmeticException e)
    {
      throw overflowError("bigint");
    }
    // MODULUS and the non-arithmetic operators reach this point; evaluateBigint never passes them,
    // because evaluateExact filters on isArithmetic first.
    throw unsupportedOperator(operator);
  }
  
  @Override
  public AggregateRef evaluate()
  {
    // Children are evaluated only when both are constant, and the untyped evaluate is used, so a
    // constant 2 + 3 yields the Double 5.0.
    if (isConstant()) {
      return evaluate(this.operator, this.left.evaluate(), this.right.evaluate());
    }
    return AggregateRef.nullValue();
  }
  
  public Expression getLeft()
  {
    return this.left;
  }
  
  public Expression getRight()
  {
    return this.right;
  }
  
  @Override
  public Object clone()
  {
    // The copy shares the same operator and child expression objects; the children themselves are
    // not cloned.
    return new BinaryExpression(this.operator, this.left, this.right);
  }
  
  @Override
  protected void visitChild(Expression child) {}
  
  /**
   * A value counts as an integer when its type code is -6, 5, 4 or -5, or when it has code 12 and
   * holds a whole number within the long range.
   */
  private static boolean isIntegerValue(AggregateRef ref)
  {
    int type = ref.getSqlType();
    if ((-6 == type) || (5 == type) || (4 == type) || (-5 == type)) {
      return true;
    }
    return isLongRangeDecimal(ref);
  }
  
  private static boolean isLongRangeDecimal(AggregateRef ref)
  {
    if (12 != ref.getSqlType()) {
      return false;
    }
    try
    {
      BigDecimal value = toDecimal(ref);
      // A null decimal also counts as an integer value here; 42 or 42.00 within the long range
      // qualifies, while 4.2 does not.
      return (value == null) || ((isWholeNumber(value)) && (fitsInLong(value)));
    }
    catch (Exception e) {}
    return false;
  }
  
  /**
   * Catches code-12 whole numbers too large for a long, such as 9223372036854775808, so
   * evaluateBigint can report an overflow instead of falling back to doubles.
   */
  private static boolean isOversizedDecimal(AggregateRef ref)
  {
    if (12 != ref.getSqlType()) {
      return false;
    }
    try
    {
      BigDecimal value = toDecimal(ref);
      return (value != null) && (isWholeNumber(value)) && (!fitsInLong(value));
    }
    catch (Exception e) {}
    return false;
  }
  
  private static boolean isWholeNumber(BigDecimal value)
  {
    // The remainder after dividing by one is zero only for whole values: 5.00 gives 0.00 with
    // signum 0, while 5.5 gives 0.5.
    return value.remainder(BigDecimal.ONE).signum() == 0;
  }
  
  private static boolean fitsInLong(BigDecimal value)
  {
    return (value.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0) && (value.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0);
  }
  
  private static AggregateRef evaluateExact(ArithmeticOperator operator, AggregateRef value1, AggregateRef value2, int sqlType)
    throws Exception
  {
    // Unsigned types accept MODULUS as well as the four arithmetic operators; any other operator
    // returns null and falls to the double path.
    if (isUnsignedType(sqlType)) {
      return (isArithmetic(operator)) || (ArithmeticOperator.MODULUS == operator) ? evaluateUnsigned(operator, value1, value2, sqlType) : null;
    }
    if (!isArithmetic(operator)) {
      return null;
    }
    if (-5 == sqlType) {
      return evaluateBigint(operator, value1, value2);
    }
    // An int-family target with a -5 operand is not narrowed to int; it returns null and takes the
    // double fallback.
    if ((!isIntegerType(sqlType)) || (-5 == value1.getSqlType()) || (-5 == value2.getSqlType())) {
      return null;
    }
    // A fractional operand such as 1.5 cannot use integer arithmetic, so evaluation falls back to
    // doubles.
    if ((!isIntegerValue(value1)) || (!isIntegerValue(value2))) {
      return null;
    }
    long leftValue;
    long rightValue;
    try
    {
      leftValue = value1.getLong(0L);
      rightValue = value2.getLong(0L);
    }
    catch (Exception e)
    {
      return null;
    }
    // Operands outside the int range are not treated as an overflow: with type 4 and a left value
    // of 3000000000 this returns null and the double path computes the result. Only computeInt's
    // result is range-checked.
    if ((leftValue < -2147483648L) || (leftValue > 2147483647L) || (rightValue < -2147483648L) || (rightValue > 2147483647L)) {
      return null;
    }
    // The result keeps the requested type code, so it is tagged -6, 5 or 4 as asked.
    return new AggregateRef(sqlType, Integer.valueOf(computeInt(operator, (int)leftValue, (int)rightValue, sqlType)), null);
  }
  
  private static AggregateRef evaluateBigint(ArithmeticOperator operator, AggregateRef value1, AggregateRef value2)
    throws Exception
  {
    // Both operands must be integer values for the long path; if getLong fails, null is returned
    // and evaluation continues in doubles.
    if ((isIntegerValue(value1)) && (isIntegerValue(value2)))
    {
      long leftValue;
      long rightValue;
      try
      {
        leftValue = value1.getLong(0L);
        rightValue = value2.getLong(0L);
      }
      catch (Exception e)
      {
        return null;
      }
      return new AggregateRef(-5, Long.valueOf(computeLong(operator, leftValue, rightValue)), null);
    }
    // A whole-number decimal beyond the long range cannot be a bigint, so it is reported as an
    // overflow; a fractional operand instead returns null and uses doubles.
    if ((isOversizedDecimal(value1)) || (isOversizedDecimal(value2))) {
      throw overflowError("bigint");
    }
    return null;
  }
  
  public static BigDecimal computeDecimal(ArithmeticOperator operator, BigDecimal leftValue, BigDecimal rightValue, boolean forceIntegerDivision)
    throws Exception
  {
    if (ArithmeticOperator.PLUS == operator) {
      return leftValue.add(rightValue);
    }
    if (ArithmeticOperator.MINUS == operator) {
      return leftValue.subtract(rightValue);
    }
    if (ArithmeticOperator.MULTIPLY == operator) {
      return leftValue.multiply(rightValue);
    }
    if (ArithmeticOperator.DIVIDE == operator)
    {
      // The zero check runs before BigDecimal division, which would otherwise throw its own
      // ArithmeticException, so a zero divisor always gives the divide-by-zero message.
      checkDivisor(rightValue);
      if (forceIntegerDivision) {
        return leftValue.divideToIntegralValue(rightValue);
      }
      // A quotient with no exact decimal form, such as 1 / 3, is rounded to 34 digits.
      // Integral division drops the fraction instead, so 7 / 2 gives 3.
      return leftValue.divide(rightValue, java.math.MathContext.DECIMAL128);
    }
    if (ArithmeticOperator.MODULUS == operator)
    {
      checkDivisor(rightValue);
      // BigDecimal.remainder keeps the dividend's sign, so -7 % 3 gives -1 and 7 % -3 gives 1.
      return leftValue.remainder(rightValue);
    }
    throw unsupportedOperator(operator);
  }
  
  private static BigDecimal computeInRange(ArithmeticOperator operator, BigDecimal leftValue, BigDecimal rightValue, BigDecimal minValue, BigDecimal maxValue, String typeName)
    throws Exception
  {
    BigDecimal result;
    try
    {
      // Integral division is forced so unsigned division truncates, e.g. 7 / 2 gives 3 rather than
      // 3.5.
      result = computeDecimal(operator, leftValue, rightValue, true);
    }
    catch (ArithmeticException e)
    {
      // Any ArithmeticException from the BigDecimal operations is reported as an overflow of the
      // target type.
      throw overflowError(typeName);
    }
    // The range is inclusive at both ends: for unsigned tinyint, 3 - 5 = -2 and 200 + 100 = 300
    // both raise an "unsigned tinyint" overflow, while 255 passes.
    if ((result.compareTo(minValue) < 0) || (result.compareTo(maxValue) > 0)) {
      throw overflowError(typeName);
    }
    return result;
  }
  
  private static AggregateRef evaluateUnsigned(ArithmeticOperator operator, AggregateRef value1, AggregateRef value2, int sqlType)
    throws Exception
  {
    BigDecimal leftValue = toDecimal(value1);
    BigDecimal rightValue = toDecimal(value2);
    return new AggregateRef(sqlType, computeDecimalForType(operator, leftValue, rightValue, sqlType), null);
  }
  
  public static boolean isUnsignedType(int sqlType)
  {
    // 5000 to 5003 select unsigned tinyint, smallint, int and bigint in that order, matching
    // unsignedTypeName and unsignedMaxValue.
    return (5000 == sqlType) || (5001 == sqlType) || (5002 == sqlType) || (5003 == sqlType);
  }
  
  public static BigDecimal computeDecimalForType(ArithmeticOperator operator, BigDecimal leftValue, BigDecimal rightValue, int sqlType)
    throws Exception
  {
    // The lower bound is always zero; sqlType values other than 5000, 5001 and 5002 get the bigint
    // maximum and name.
    BigDecimal maxValue = unsignedMaxValue(sqlType);
    String typeName = unsignedTypeName(sqlType);
    return computeInRange(operator, leftValue, rightValue, BigDecimal.ZERO, maxValue, typeName);
  }
  
  private static void checkDivisor(BigDecimal value)
    throws Exception
  {
    if (value.signum() == 0) {
      throw ErrorFactory.create("Divide by zero.");
    }
  }
  
  private static String unsignedTypeName(int sqlType)
  {
    if (5000 == sqlType) {
      return "unsigned tinyint";
    }
    if (5001 == sqlType) {
      return "unsigned smallint";
    }
    if (5002 == sqlType) {
      return "unsigned int";
    }
    // Any code other than 5000 to 5002 is named unsigned bigint, including codes that are not
    // unsigned types at all.
    return "unsigned bigint";
  }
  
  private static BigDecimal unsignedMaxValue(int sqlType)
  {
    if (5000 == sqlType) {
      return UNSIGNED_TINYINT_MAX;
    }
    if (5001 == sqlType) {
      return UNSIGNED_SMALLINT_MAX;
    }
    if (5002 == sqlType) {
      return UNSIGNED_INT_MAX;
    }
    return UNSIGNED_BIGINT_MAX;
  }
  
  private static BigDecimal toDecimal(AggregateRef ref)
    throws Exception
  {
    return ref.getDecimal((BigDecimal)null);
  }
  
  private static Exception overflowError(String typeName)
  {
    // Returned rather than thrown, so callers write throw overflowError(...); {0} is filled with
    // the type name, e.g. "tinyint".
    return ErrorFactory.create("Arithmetic overflow error converting expression to data type {0}.", typeName);
  }
  
  public static Exception unsupportedOperator(ArithmeticOperator operator)
  {
    return ErrorFactory.create("Operator {0} is not supported.", symbolOf(operator));
  }
  
  private static RuntimeException wrap(Exception e)
  {
    // The original exception is kept as the cause, so callers can unwrap it to reach the
    // ErrorFactory message.
    return new RuntimeException(e);
  }
}
