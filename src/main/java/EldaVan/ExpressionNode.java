package EldaVan;

import java.util.List;

/**
 * An expression node in an abstract syntax tree.
 */
public final class ExpressionNode extends FunctionNode {
    /**
     * Set on the first resolveType call and returned afterwards; it is never reset, so the node's
     * type is fixed once resolved.
     */
    private DataType cachedResult;

    /**
     * Constructs a new expression node.
     * 
     * @param function the function that this node represents
     * @param arguments the arguments of the function
     */
    public ExpressionNode(FunctionItem function, List<Argument> arguments) {
        super(function, "EXPR", arguments);
    }

    /**
     * Resolves the result type of this expression.
     * 
     * @param context context for type resolution
     * @return the expression result type
     * @throws Exception
     *             if an error occurs during type resolution
     */
    @Override
    public DataType getType(ExecutionContext context) throws Exception {
        // Reuse cached result for same expression
        if (cachedResult == null) {
            DbContext db = context.getDbContext();
            // Stays -99 when the function is not a known column and the node has neither one nor
            // three arguments; it then reaches the factory or resolveSizes unchanged.
            int typeCode = -99;
            Integer width = null;
            Integer precision = null;
            Integer scale = null;
            // Only a node planned from a column has column metadata.
            ColumnMeta col = function instanceof ColumnExpr ? context.findColumn((ColumnExpr) function) : null;
            if (col != null) {
                // Reference to column: reuse column metadata
                typeCode = col.getType();
                width = col.getLength();
                precision = col.getPrecision();
                scale = col.getScale();
            }
            else {
                int n = getArgumentCount();
                // With three arguments, argument 0 evaluates to the operator name and arguments 1
                // and 2 are the operands.
                if (n == 3) {
                    // Infix expression: resolve based on operator and left/right argument types
                    ArithmeticOperator operator = OperatorRegistry
                        .lookup((String) getArgument(0).evaluate(context, null));
                    // Concatenation resolves no operand types and falls through to the generic
                    // construction below with null width, precision and scale.
                    if (operator == ArithmeticOperator.CONCAT) {
                        // Concatenation: assume text (type code 12)
                        typeCode = 12;
                    }
                    else {
                        // Other: resolve based on argument and operator types
                        DataType left = getArgument(1).getType(context);
                        DataType right = getArgument(2).getType(context);
                        int resultCode;
                        if (operator == ArithmeticOperator.BitwiseAND) {
                            // Bitwise AND: combine the argument types
                            resultCode = BitwiseOps.commonType(argType(getArgument(1), left, context),
                                argType(getArgument(2), right, context));
                        }
                        else {
                            // Otherwise resolve from the operand type codes
                            resultCode = NumericPromotion.promote(left.sqlType, right.sqlType);
                        }
                        // Binary results take their sizes from resolveBinaryType and skip the
                        // construction below.
                        cachedResult = resolveBinaryType(resultCode, left, right, context);
                        // Type resolved: return early since code below uses type code
                        return cachedResult;
                    }
                }
                else if (n == 1) {
                    // Simple wrapper expression: resolve based on type of single argument
                    typeCode = getArgument(0).getType(context).sqlType;
                }
            }
            // The factory gets the column's width, precision and scale; the other branch passes
            // only the type code.
            if (db instanceof ConnectionSettings) {
                TypeFactory factory = ((ConnectionSettings) db).getTypeFactory();
                cachedResult = factory.create(typeCode, width, precision, scale);
            }
            else {
                // The three entries of the result become the three size arguments of DataType,
                // in order.
                int[] dimensions = NameUtil.resolveSizes(context.getDbContext(), typeCode, null,
                    null, null, false);
                cachedResult = new DataType(typeCode, dimensions[0], dimensions[1], dimensions[2]);
            }
        }
        return cachedResult;
    }

    /**
     * Resolves the result of an binary expression.
     * 
     * @param resultCode the expression result code
     * @param left the expression left operand
     * @param right the expression right operand
     * @param context context for type resolution
     * @return the concrete result type
     * @throws Exception
     *             if an error occurs during type evaluation
     */
    static DataType resolveBinaryType(int resultCode, DataType left, DataType right,
            ExecutionContext context) throws Exception {
        DbContext db = context.getDbContext();
        // Never assigned, so the factory always receives null here.
        Object name = null;
        Integer width = null;
        Integer precision = null;
        // Only sized or scaled result types get computed sizes; other types reach the factory with
        // null width and precision.
        if (NameUtil.isSizedType(resultCode) || NameUtil.isScaledType(resultCode)) {
            // Resolve widths based on width of operands
            boolean leftSized = NameUtil.isSizedType(left.sqlType)
                || NameUtil.isScaledType(left.sqlType);
            boolean rightSized = NameUtil.isSizedType(right.sqlType)
                || NameUtil.isScaledType(right.sqlType);
            if (leftSized && rightSized) {
                // Set width and precision to max of left and right width and precision
                width = left.width > right.width ? left.width : right.width;
                precision = left.precision > right.precision ? left.precision : right.precision;
            }
            else if (leftSized) {
                // Set width and precision to left-operand width and precision
                width = left.width;
                precision = left.precision;
            }
            else if (rightSized) {
                // Set width and precision to right-operand width and precision
                width = right.width;
                precision = right.precision;
            }
            else {
                // Neither left nor right is sized: use zero width and precision
                width = 0;
                precision = 0;
            }
            if (db instanceof ConnectionSettings) {
                TypeFactory factory = ((ConnectionSettings) db).getTypeFactory();
                int maxWidth = factory.getMaxWidth(resultCode);
                int maxPrecision = factory.getMaxPrecision(resultCode);
                // Use at least the factory's width and precision for the result type
                width = width > maxWidth ? width : maxWidth;
                precision = precision > maxPrecision ? precision : maxPrecision;
            }
        }
        if (db instanceof ConnectionSettings) {
            TypeFactory factory = ((ConnectionSettings) db).getTypeFactory();
            return factory.create(resultCode, name, width, precision);
        }
        else {
            // Without ConnectionSettings the width and precision computed above are not used.
            int[] dimensions = NameUtil.resolveSizes(db, resultCode, null, null, null, false);
            return new DataType(resultCode, dimensions[0], dimensions[1], dimensions[2]);
        }
    }

    /**
     * Evaluates this expression.
     * 
     * @param context evaluation context
     * @param row current row
     * @return the result of the evaluation
     * @throws Exception
     *             if an error occurs during evaluation
     */
    @Override
    public Object evaluate(ExecutionContext context, RowContext row) throws Exception {
        // Coerce/promote based on resolved expression type
        Object value = super.evaluate(context, row);
        // The first evaluation also fills the type cache; only the type code and precision reach
        // the converter.
        DataType type = getType(context);
        return context.getConverter().convert(value, type.sqlType, type.precision, null);
    }
}
