/*
 * Extracts simple column comparisons from the condition of a parsed SQL statement and exposes them
 * as three parallel lists, column, operator and value, through getPushedValues. The lists are
 * built on first request: the condition is walked through AND nodes only, and each comparison with
 * a column on the left and a known operator adds entries. Parameter values are looked up in the
 * field source and formatted by the connection, while literals give their own text; any predicate
 * without a usable value is dropped.
 */
package EldaVan;

import java.util.Vector;

/**
 * Exposes the columns, operators and values of a pushed-down WHERE clause.
 */
public class PushedWhereSource implements ParameterSource
{
    /**
     * column source
     */
    private SqlParser columnSource;
    /**
     * field source
     */
    private PropertyList fieldSource;
    /**
     * connection.
     */
    private ConnectionSettings connection;
    /**
     * columns
     */
    private Vector columns;
    /**
     * operators
     */
    private Vector operators;
    /**
     * values
     */
    private Vector values;

    /**
     * constructor.
     */
    public PushedWhereSource(SqlParser columnSource, PropertyList fieldSource, ConnectionSettings connection)
    {
        this.columnSource = columnSource;
        this.fieldSource = fieldSource;
        this.connection = connection;
    }

    /**
     * return the pushed values.
     */
    @Override
    public Vector getPushedValues(String name) throws ConfigException
    {
        // Each call returns a new Vector with the cached elements; an unknown name or an empty
        // list gives null.
        try
        {
            loadPushed();
            Vector vals = null;
            if (StringUtil.equalsIgnoreCase("column", name))
            {
                vals = columns;
            }
            else if (StringUtil.equalsIgnoreCase("operator", name))
            {
                vals = operators;
            }
            else if (StringUtil.equalsIgnoreCase("value", name))
            {
                vals = values;
            }
            if (vals == null || vals.size() == 0)
            {
                return null;
            }
            Vector res = new Vector();
            res.addAll(vals);
            return res;
        }
        catch (Exception ex)
        {
            throw SqlException.wrap(ex, ErrorCategory.RSB);
        }
    }

    /**
     * return the pushed text.
     */
    @Override
    public String getPushedText(String name, String encoding) throws ConfigException
    {
        // No pushed text is offered; every name gets an empty string.
        return "";
    }

    /**
     * return the parameter name.
     */
    @Override
    public String[] getParamNames()
    {
        // These match the names getPushedValues accepts, ignoring case.
        return new String[]
        { "column", "operator", "value" };
    }

    /**
     * return name.
     */
    @Override
    public String getName()
    {
        return "_pushedwhere";
    }

    /**
     * prepare pushed where.
     */
    private void loadPushed() throws Exception
    {
        // columns doubles as the loaded flag: once set, even to empty lists, the statement is
        // never walked again.
        if (columns != null)
        {
            return;
        }

        columns = new Vector();
        operators = new Vector();
        values = new Vector();

        // Without a parser, statement or condition the lists stay empty, so getPushedValues
        // returns null for every name.
        if (columnSource == null)
        {
            return;
        }

        SqlVisitor statement = columnSource.getStatement();
        if (statement == null || statement.getCondition() == null)
        {
            return;
        }

        collectPredicates(statement.getCondition());
    }

    /**
     * Collect predicates.
     */
    private void collectPredicates(Expression expression) throws Exception
    {
        if (expression instanceof BinaryExpr)
        {
            BinaryExpr bin = (BinaryExpr) expression;
            // Only AND nodes are descended, so for a = 1 AND (b = 2 OR c = 3) only a = 1 is
            // collected.
            if (bin.getOperator() == LogicalOperator.And)
            {
                collectPredicates(bin.getLeft());
                collectPredicates(bin.getRight());
            }
        }
        else if (expression instanceof BinaryCondition)
        {
            collectComparison((BinaryCondition) expression);
        }
    }

    /**
     * Collect comparison.
     */
    private void collectComparison(BinaryCondition comp) throws Exception
    {

        // A comparison whose left side is not a column, or whose operator has no SQL text, adds
        // nothing.
        if (!(comp.getLeft() instanceof ColumnExpr))
        {
            return;
        }
        String operator = operatorSql(comp.getOperator());
        if (operator == null)
        {
            return;
        }
        String name = ((ColumnExpr) comp.getLeft()).getName();

        Expression rhs = comp.getRight();
        if (rhs instanceof ArrayExpr)
        {
            // The whole IN list is checked first: if any element has no value, nothing is added,
            // so a list is never pushed in part.
            Expression[] elements = ((ArrayExpr) rhs).getElements();
            for (Expression item : elements)
            {
                String element = valueOf(item);
                if (element == null)
                {
                    return;
                }
            }

            // Example: x IN (1, 2) adds two entries, (x, IN, 1) and (x, IN, 2); each element's
            // value is looked up a second time here.
            elements = ((ArrayExpr) rhs).getElements();
            for (Expression item : elements)
            {
                addEntry(name, operator, valueOf(item));
            }
        }
        else if (comp.getOperator() == Operator.IS || comp.getOperator() == Operator.IS_NOT)
        {
            // IS and IS NOT are kept only for null comparisons, recorded with the value text NULL.
            if (comp.isNullComparison())
            {
                addEntry(name, operator, "NULL");
            }
        }
        else
        {
            // A right side that is not a LiteralExpr, or has no usable value, is dropped.
            String value = valueOf(rhs);
            if (value != null)
            {
                addEntry(name, operator, value);
            }
        }
    }

    /**
     * take the entries for the column, operator and value.
     */
    private void addEntry(String column, String operator, String value)
    {
        // All three lists grow together, so index i in each describes the same predicate.
        columns.add(column);
        operators.add(operator);
        values.add(value);
    }

    /**
     * take the value.
     */
    private String valueOf(Expression expr) throws Exception
    {
        // A bound parameter is looked up by name in the field source; a missing entry, a null
        // value or a binary or large-object type gives null, which drops the predicate.
        if (expr instanceof LiteralExpr && ((LiteralExpr) expr).isParameter())
        {
            PropertyEntry value = ValueEncoder.lookup(fieldSource, ((LiteralExpr) expr).getName());
            if (value != null && value.getValue() != null && !isErrorCode(value.getSqlType()))
            {
                return connection.getValueFormatter().format(value.getValue());
            }
            else
            {
                return null;
            }
        }
        else if (expr instanceof LiteralExpr)
        {
            // A NULL literal gives null and is dropped rather than stored as a value.
            AggregateRef function = expr.getLiteral();
            if (function == null || function.getType() == ValueType.NULL)
            {
                return null;
            }
            return function.getString("");
        }
        else
        {
            return null;
        }
    }

    /**
     * return true if the type is a binary or large object type.
     */
    private static boolean isErrorCode(int valueType)
    {
        switch (valueType)
        {
        case -2:
        case -3:
        case -4:
        case 2004:
        case 2005:
            return true;
        }
        return false;

    }

    /**
     * transfer the operator to the sql statement.
     */
    private static String operatorSql(Operator op)
    {
        // Any operator not listed returns null, which makes collectComparison skip the predicate.
        if (op == Operator.EQUAL)
        {
            return "=";
        }
        if (op == Operator.NOT_EQUAL)
        {
            return "!=";
        }
        if (op == Operator.BIGGER)
        {
            return ">";
        }
        if (op == Operator.BIGGER_EQUAL)
        {
            return ">=";
        }
        if (op == Operator.SMALLER)
        {
            return "<";
        }
        if (op == Operator.SMALLER_EQUAL)
        {
            return "<=";
        }
        if (op == Operator.LIKE)
        {
            return "LIKE";
        }
        if (op == Operator.IN)
        {
            return "IN";
        }
        if (op == Operator.NOT_IN)
        {
            return "NOT IN";
        }
        if (op == Operator.IS)
        {
            return "IS";
        }
        if (op == Operator.IS_NOT)
        {
            return "IS NOT";
        }
        return null;
    }
}
