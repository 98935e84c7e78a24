/*
 * Holds the single level, INFO, that a session log message can carry.
 */
package EldaVan;

/**
 * How much a message of a session log tells.
 */
public enum LogLevel
{
	INFO
}
