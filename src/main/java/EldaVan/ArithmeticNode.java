/*
 * Evaluates one binary operator over two child arguments for a row. evaluate gets both operand
 * values, asks getType for the result type and dispatches on its java.sql.Types code to a long,
 * double, BigDecimal, scaled or bitwise helper. Each helper converts the operands through the
 * context's TypeConverter, and evaluate boxes the result to match the type. getType works the type
 * out once from the operand types and keeps it in cachedType, which every later row reuses. The
 * long and double helpers raise "Divide by zero." instead of producing a wrapped or non-finite
 * value.
 */
package EldaVan;

import java.math.BigDecimal;

/**
 * Binary arithmetic, concatenation and bitwise AND. A null operand gives a null result, and the
 * resolved type is cached.
 */
public final class ArithmeticNode extends FunctionNode
{

    public ArithmeticNode(Argument left, ArithmeticOperator operator, Argument right)
    {
        // Null marks the type as not yet worked out, so the first getType call computes it.
        cachedType = null;
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    /**
     * Returns a String for concatenation, a Boolean or integer box for AND, or a box matching the
     * cached output type for the other operators.
     */
    @Override
    public Object evaluate(ExecutionContext executionContext, RowContext rowContext)
        throws Exception
    {
        // For AND the type is resolved before the null checks, so a type error is raised even when
        // an operand is null.
        if(ArithmeticOperator.BitwiseAND == operator)
            getType(executionContext);
        // The left operand is evaluated first, so an error from it is raised before the right
        // operand runs.
        Object leftObj = left.evaluate(executionContext, rowContext);
        // If left is null, right is never evaluated.
        if(leftObj == null)
            return null;
        Object rightObj = right.evaluate(executionContext, rowContext);
        if(rightObj == null)
            return null;
        TypeConverter dataTypes = executionContext.getConverter();
        // CONCAT never resolves a type.
        if(ArithmeticOperator.CONCAT == operator)
            return dataTypes.asString(leftObj, "") + dataTypes.asString(rightObj, "");
        // For operators other than AND, the type is worked out only after both operands proved
        // non-null, so a row with a null operand never triggers type resolution.
        DataType outputType = getType(executionContext);
        int outputJdbcType = outputType.sqlType;
        if(ArithmeticOperator.BitwiseAND == operator)
            return evaluateBitwise(executionContext, leftObj, rightObj, outputType);
        // 12 is VARCHAR in java.sql.Types: PLUS with a string result concatenates.
        if(ArithmeticOperator.PLUS == operator && 12 == outputJdbcType)
            return dataTypes.asString(leftObj, "") + dataTypes.asString(rightObj, "");
        // Codes are java.sql.Types: -5 BIGINT, -6 TINYINT, 5 SMALLINT, 4 INTEGER, 2 NUMERIC, 3
        // DECIMAL, 6 REAL, 8 DOUBLE.
        switch(outputJdbcType)
        {
        // BIGINT keeps the full long result, which evaluateLong computes through computeLong for
        // this code.
        case -5:
            return Long.valueOf(evaluateLong(executionContext, leftObj, rightObj, operator, outputJdbcType));

        case -6:
            // The narrowing cast truncates: 300 as TINYINT gives 44.
            return Byte.valueOf((byte)(int)evaluateLong(executionContext, leftObj, rightObj, operator, outputJdbcType));

        case 5:
            return Short.valueOf((short)(int)evaluateLong(executionContext, leftObj, rightObj, operator, outputJdbcType));

        case 4:
            // INTEGER keeps the low 32 bits of the long result.
            return Integer.valueOf((int)evaluateLong(executionContext, leftObj, rightObj, operator, outputJdbcType));

        // NUMERIC and DECIMAL share the BigDecimal path, and its result is returned unboxed.
        case 2:
        case 3:
            return evaluateBigDecimal(executionContext, leftObj, rightObj, operator);

        // REAL is computed in double and only then rounded to float precision.
        case 6:
            return Float.valueOf((float)evaluateDouble(executionContext, leftObj, rightObj, operator));

        case 8:
            return Double.valueOf(evaluateDouble(executionContext, leftObj, rightObj, operator));

        // The four codes from 5000 to 5003 all go to evaluateScaled, which gets the same code so
        // it can box the result to match.
        case 5000:
            return evaluateScaled(executionContext, leftObj, rightObj, operator, 5000);

        case 5001:
            return evaluateScaled(executionContext, leftObj, rightObj, operator, 5001);

        case 5002:
            return evaluateScaled(executionContext, leftObj, rightObj, operator, 5002);

        case 5003:
            return evaluateScaled(executionContext, leftObj, rightObj, operator, 5003);
        }
        // Any output type code not listed above has no arithmetic here and fails.
        throw ErrorFactory.create(new ErrorRecord(ErrorCategory.SQL, "Unable to evaluate the expression."));
    }

    @Override
    public DataType getType(ExecutionContext executionContext)
        throws Exception
    {
        // Computed once and never reset, so operand types must not change between evaluations.
        if(cachedType == null)
        {
            // Both operand types are read only on the first call, and later calls return the cache
            // without asking the operands again.
            DataType leftType = left.getType(executionContext);
            DataType rightType = right.getType(executionContext);
            // For AND, BitwiseOps.commonType picks a preferred code from both argument types, and
            // resolveBinaryType then builds the full DataType from it and the operand types.
            if(ArithmeticOperator.BitwiseAND == operator)
            {
                int preferredType = BitwiseOps.commonType(argType(left, leftType, executionContext), argType(right, rightType, executionContext));
                cachedType = ExpressionNode.resolveBinaryType(preferredType, leftType, rightType, executionContext);
            } else
            if(isNumericType(leftType.sqlType) && isNumericType(rightType.sqlType) || isStringAndNumeric(leftType.sqlType, rightType.sqlType))
            {
                // Codes 2, 3, 6 and 8 are not in isNumericType, so DOUBLE with INTEGER reaches
                // widerType unless isUnsignedType accepts one of them.
                cachedType = ExpressionNode.resolveBinaryType(NumericPromotion.promote(leftType.sqlType, rightType.sqlType), leftType, rightType, executionContext);
            } else
            {
                // The higher-ranked type wins; on a tie the left type is kept.
                cachedType = widerType(leftType, rightType);
            }
        }
        return cachedType;
    }

    /**
     * Returns one operand's DataType object unchanged, so width, precision and scale come from the
     * winning side.
     */
    private static DataType widerType(DataType leftType, DataType rightType)
    {
        if(TypeOrder.ranksBelow(leftType.sqlType, rightType.sqlType))
            return rightType;
        else
            return leftType;
    }

    /**
     * True only when one side is VARCHAR (12) and the other is a type isUnsignedType accepts, so
     * VARCHAR with a plain INTEGER does not qualify.
     */
    private static boolean isStringAndNumeric(int leftTypeNumber, int rightTypeNumber)
    {
        return 12 == leftTypeNumber && BinaryExpression.isUnsignedType(rightTypeNumber) || 12 == rightTypeNumber && BinaryExpression.isUnsignedType(leftTypeNumber);
    }

    /**
     * Accepts the TINYINT, SMALLINT, INTEGER and BIGINT codes plus whatever isUnsignedType
     * accepts.
     */
    private static boolean isNumericType(int typeNumber)
    {
        return -6 == typeNumber || 5 == typeNumber || 4 == typeNumber || -5 == typeNumber || BinaryExpression.isUnsignedType(typeNumber);
    }

    /**
     * The node is constant only when both operands are, because the operator itself depends on no
     * row.
     */
    @Override
    public boolean isConstant()
        throws Exception
    {
        return left.isConstant() && right.isConstant();
    }

    /**
     * A new exception is built for each failure, so no exception object is shared between throws.
     */
    private static Exception divideByZeroException()
    {
        return ErrorFactory.create("Divide by zero.");
    }

    /**
     * Works in long for every integer output type, and the caller narrows the result. Operators
     * that isArithmetic accepts may use BinaryExpression's helpers, and every other path falls
     * through to the plain long operators below.
     */
    private long evaluateLong(ExecutionContext executionContext, Object leftObj, Object rightObj, ArithmeticOperator operator, int outputType)
        throws Exception
    {
        TypeConverter dataTypes = executionContext.getConverter();
        long leftLong = dataTypes.asLong(leftObj, 0L);
        long rightLong = dataTypes.asLong(rightObj, 0L);
        // A zero divisor is rejected before any arithmetic.
        if(rightLong == 0L && (ArithmeticOperator.DIVIDE == operator || ArithmeticOperator.MODULUS == operator))
            throw divideByZeroException();
        if(BinaryExpression.isArithmetic(operator))
        {
            // For a smaller type, a value outside int skips computeInt. For example, 3000000000 +
            // 1 as INTEGER gives the long sum 3000000001 below, which the caller's int cast turns
            // into -1294967295.
            if(-5 == outputType)
                return BinaryExpression.computeLong(operator, leftLong, rightLong);
            // The bounds are Integer.MIN_VALUE and Integer.MAX_VALUE; both operands must fit an
            // int.
            if(BinaryExpression.isIntegerType(outputType) && leftLong >= 0xffffffff80000000L && leftLong <= 0x7fffffffL && rightLong >= 0xffffffff80000000L && rightLong <= 0x7fffffffL)
                return BinaryExpression.computeInt(operator, (int)leftLong, (int)rightLong, outputType);
        }
        // This plain long arithmetic wraps on overflow: Long.MAX_VALUE + 1 gives Long.MIN_VALUE.
        if(ArithmeticOperator.PLUS == operator)
            return leftLong + rightLong;
        if(ArithmeticOperator.MINUS == operator)
            return leftLong - rightLong;
        // Java's remainder takes the dividend's sign: -7 % 3 is -1.
        if(ArithmeticOperator.MODULUS == operator)
            return leftLong % rightLong;
        if(ArithmeticOperator.MULTIPLY == operator)
            return leftLong * rightLong;
        // Integer division truncates toward zero, so -7 / 2 gives -3. The zero check above keeps
        // this line from throwing ArithmeticException.
        if(ArithmeticOperator.DIVIDE == operator)
            return leftLong / rightLong;
        else
            throw BinaryExpression.unsupportedOperator(operator);
    }

    /**
     * Converts both operands and computes with computeDecimalForType for the output code. Code
     * 5000 is boxed as Short, 5001 as Integer and 5002 as Long, and any other code is returned as
     * the BigDecimal.
     */
    private Object evaluateScaled(ExecutionContext executionContext, Object leftObj, Object rightObj, ArithmeticOperator operator, int outputType)
        throws Exception
    {
        TypeConverter dataTypes = executionContext.getConverter();
        // Both operands are converted to type 5003 before computing.
        BigDecimal rightValue = (BigDecimal)dataTypes.convert(rightObj, 5003, 0, null);
        // The right operand is converted before the left, so a conversion error from it is raised
        // first.
        BigDecimal result = BinaryExpression.computeDecimalForType(operator, (BigDecimal)dataTypes.convert(leftObj, 5003, 0, null), rightValue, outputType);
        // shortValue, intValue and longValue truncate silently instead of failing on overflow.
        switch(outputType)
        {
        case 5000:
            // A result of 40000 keeps only its low 16 bits here and becomes -25536.
            return Short.valueOf(result.shortValue());

        case 5001:
            return Integer.valueOf(result.intValue());

        case 5002:
            return Long.valueOf(result.longValue());
        }
        // Code 5003, and any code other than the three above, returns the BigDecimal unboxed.
        return result;
    }

    /**
     * Serves both REAL and DOUBLE; for REAL, the narrowing to float happens in the caller after
     * this returns.
     */
    private double evaluateDouble(ExecutionContext executionContext, Object leftObj, Object rightObj, ArithmeticOperator operator)
        throws Exception
    {
        TypeConverter dataTypes = executionContext.getConverter();
        double leftDouble = dataTypes.asDouble(leftObj, 0.0D);
        double rightDouble = dataTypes.asDouble(rightObj, 0.0D);
        if(ArithmeticOperator.PLUS == operator)
            return leftDouble + rightDouble;
        if(ArithmeticOperator.MINUS == operator)
            return leftDouble - rightDouble;
        if(ArithmeticOperator.MODULUS == operator)
        {
            // Without this check, double modulus by zero would return NaN instead of failing.
            if(rightDouble == 0.0D)
                throw divideByZeroException();
            else
                return leftDouble % rightDouble;
        }
        if(ArithmeticOperator.MULTIPLY == operator)
            return leftDouble * rightDouble;
        if(ArithmeticOperator.DIVIDE == operator)
        {
            // Without this check, double division by zero would return Infinity or NaN.
            if(rightDouble == 0.0D)
                throw divideByZeroException();
            else
                return leftDouble / rightDouble;
        } else
        {
            throw BinaryExpression.unsupportedOperator(operator);
        }
    }

    /**
     * Both operands become BigDecimal through the converter, and computeDecimal performs the
     * operation, with false as its last argument.
     */
    private BigDecimal evaluateBigDecimal(ExecutionContext executionContext, Object leftObj, Object rightObj, ArithmeticOperator operator)
        throws Exception
    {
        TypeConverter dataTypes = executionContext.getConverter();
        return BinaryExpression.computeDecimal(operator, dataTypes.asDecimal(leftObj, (BigDecimal)null), dataTypes.asDecimal(rightObj, (BigDecimal)null), false);
    }

    private Object evaluateBitwise(ExecutionContext executionContext, Object leftObj, Object rightObj, DataType outputType)
        throws Exception
    {
        // Each operand goes to BitwiseOps.and with its own declared type code; the output type
        // passed in is the one cached by getType.
        long result = BitwiseOps.and(leftObj, left.getType(executionContext).sqlType, rightObj, right.getType(executionContext).sqlType);
        // The long result is narrowed to the output type. 16 is BOOLEAN, which is true when any
        // bit is set.
        switch(outputType.sqlType)
        {
        case -5:
            return Long.valueOf(result);

        case -6:
            // The result keeps only its low byte, so 0x1FF gives 0xFF, which is -1 as a byte.
            return Byte.valueOf((byte)(int)result);

        case 5:
            return Short.valueOf((short)(int)result);

        case 4:
            return Integer.valueOf((int)result);

        case 16:
            // A result of 4 gives true and a result of 0 gives false.
            return Boolean.valueOf(result != 0L);
        }
        // An AND whose resolved type is none of the five codes above fails here.
        throw ErrorFactory.create(new ErrorRecord(ErrorCategory.SQL, "Unable to evaluate the expression."));
    }

    private final Argument left;
    private final Argument right;
    private final ArithmeticOperator operator;
    /**
     * Written only by getType, which evaluate calls on every row.
     */
    private DataType cachedType;
}
