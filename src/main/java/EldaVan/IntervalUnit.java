/*
 * Lists the time units an INTERVAL field can name, from YEAR down to MILLISECOND.
 */
package EldaVan;

/**
 * Unit of an INTERVAL field.
 */
public enum IntervalUnit
{
	YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND, MILLISECOND
}
