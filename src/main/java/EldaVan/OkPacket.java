/*
 * Carries the figures of an OK reply, fixed at construction.
 */
package EldaVan;

/**
 * What an OK answer tells: the rows a statement changed, the last id it inserted, its warnings
 * and a message.
 */
public class OkPacket
{
	private final int affectedRows;
	private final int insertId;
	private final int warnings;
	private final String message;

	public OkPacket(int affectedRows)
	{
		// Only the row count is known here: no insert id, no warnings and no message.
		this(affectedRows, 0, 0, null);
	}

	public OkPacket(int affectedRows, int insertId, int warnings, String message)
	{
		this.affectedRows = affectedRows;
		this.insertId = insertId;
		this.warnings = warnings;
		this.message = message;
	}

	public int getAffectedRows()
	{
		// A negative count is reported as 0.
		return Math.max(affectedRows, 0);
	}

	public int getInsertId()
	{
		return insertId;
	}

	public int getWarnings()
	{
		return warnings;
	}

	public String getMessage()
	{
		return message;
	}
}
