/*
 * A one-argument SQL test of whether a timestamp lies in a named range; the range is built afresh
 * from the connection's Settings at each call.
 */
package EldaVan;

import java.sql.Timestamp;

/**
 * NEXT_QUARTER(date), LAST_WEEK(date), YESTERDAY(date): whether the date lies in the range the date
 * range operand of that name gives today, from its start (included) to its end (excluded).
 */
class DateRangeFunction extends AbstractFunction
{
	private final java.util.function.Function<Settings, IntervalOperand> operand;

	DateRangeFunction(java.util.function.Function<Settings, IntervalOperand> operand)
	{
		// The factory is applied once with null, only to read the function name from the operand's
		// label.
		super(operand.apply(null).getLabel(), 16, 1, 1);
		this.operand = operand;
	}

	@Override
	public Object evaluate(ExecutionContext context, Object[] args) throws Exception
	{
		checkArguments(args);
		if (isNull(args[0]))
		{
			// A null argument gives null, not false.
			return null;
		}
		IntervalOperand range = operand.apply((Settings) context.getDbContext());
		TypeConverter converter = context.getConverter();
		// 93 is java.sql.Types.TIMESTAMP; the argument and both bounds of the range are converted
		// to it before comparing.
		Timestamp date = (Timestamp) converter.convert(args[0], 93, 0, null);
		// A value equal to the range's constant is outside, so it gives false.
		return Boolean.valueOf(!date.before((Timestamp) converter.convert(range.getLiteral().getValue(), 93, 0, null))
			&& date.before((Timestamp) converter.convert(range.getConstant().getValue(), 93, 0, null)));
	}
}
