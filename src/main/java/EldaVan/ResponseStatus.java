/*
 * Immutable holder of the warning count and status flags read from an end-of-data packet.
 */
package EldaVan;

/**
 * The warning count and server status flags an end-of-data packet carries.
 */
public class ResponseStatus
{
	private final int warnings;
	private final int status;

	public ResponseStatus(int warnings, int status)
	{
		this.warnings = warnings;
		this.status = status;
	}

	public int getWarnings()
	{
		return warnings;
	}

	public int getStatus()
	{
		return status;
	}
}
