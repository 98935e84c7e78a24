/*
 * The two levels a trace event can carry, read through TraceEvent.getPriority.
 */
package EldaVan;

/**
 * How much a traced event matters.
 */
public enum TracePriority
{
	UNKNOWN, HIGH
}
