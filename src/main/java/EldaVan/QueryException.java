/*
 * A plan error that carries an ErrorCode. For JOIN_INVERSION the message names the alias of the
 * table whose ON clause refers ahead and the alias of the later-joined table it names.
 */
package EldaVan;

/**
 * An error in the plan of a query.
 */
public class QueryException extends XPathException
{
	public enum ErrorCode
	{
		/** An ON condition names a table joined later. */
		JOIN_INVERSION
	}

	private final ErrorCode code;

	public QueryException(ErrorCode code, InversionInfo info)
	{
		super(new ErrorRecord(393217, "The ON clause of '" + info.getTable().getAlias() + "' names '"
			+ info.getLaterTable().getAlias() + "', which is joined after it."));
		this.code = code;
	}

	public ErrorCode getCode()
	{
		return code;
	}
}
