/*
 * Names the part of the driver a log message concerns: execution, errors or comments.
 */
package EldaVan;

/**
 * The part of the driver a log message is about.
 */
public enum LogCategory
{
	EXECUTE, ERROR, COMMENTS
}
