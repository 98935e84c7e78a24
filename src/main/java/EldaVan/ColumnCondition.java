/*
 * An immutable pairing of a comparison operator with the column on the other side of the
 * comparison. ColumnConditionMap keeps lists of these for each column.
 */
package EldaVan;

/**
 * A comparison of a column: its operator and what the column is compared with.
 */
class ColumnCondition
{
	private final Operator operator;
	private final SourceColumn other;

	ColumnCondition(Operator operator, SourceColumn other)
	{
		this.operator = operator;
		this.other = other;
	}

	Operator getOperator()
	{
		return operator;
	}

	SourceColumn getOtherColumn()
	{
		return other;
	}
}
