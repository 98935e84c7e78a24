/*
 * Names the join kinds and gives the SQL keywords written before the joined table.
 */
package EldaVan;

/**
 * Kind of a join in the FROM clause; the text is how SQL writes it before the joined table.
 */
public enum JoinType
{
	INNER("INNER JOIN"), LEFT("LEFT OUTER JOIN"), RIGHT("RIGHT OUTER JOIN"), FULL("FULL OUTER JOIN"),
	CROSS("CROSS JOIN"), NATURAL("NATURAL JOIN"), CROSS_APPLY("CROSS APPLY");

	private final String text;

	JoinType(String text)
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		// toString gives the keywords, so a JoinType can be appended straight into SQL text.
		return text;
	}
}
