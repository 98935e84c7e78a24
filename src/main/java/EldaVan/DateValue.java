package EldaVan;

import java.util.Date;

/**
 * A date and time value with its unit: 0 for a timestamp, 1 for a date, 2 for a time of day.
 */
public class DateValue
{
	private final Date value;
	private final int unit;

	public DateValue(Date value, int unit)
	{
		this.value = value;
		this.unit = unit;
	}

	public Date getValue()
	{
		return value;
	}

	public int getUnit()
	{
		return unit;
	}

	@Override
	public String toString()
	{
		return unit == 1 ? new java.sql.Date(value.getTime()).toString()
			: unit == 2 ? new java.sql.Time(value.getTime()).toString() : new java.sql.Timestamp(value.getTime()).toString();
	}
}
