/*
 * Lists the comparison operators with their SQL text; toString gives that text, so NOT_IN prints
 * as NOT IN and CUSTOM prints as nothing.
 */
package EldaVan;

/**
 * Comparison operator of a BinaryCondition; the text is how SQL writes it.
 */
public enum Operator
{
	EQUAL("="), NOT_EQUAL("<>"), BIGGER(">"), BIGGER_EQUAL(">="), SMALLER("<"), SMALLER_EQUAL("<="),
	LIKE("LIKE"), IN("IN"), NOT_IN("NOT IN"), IS("IS"), IS_NOT("IS NOT"),
	CONTAINS("CONTAINS"), CUSTOM(""), DISTINCT_FROM("IS DISTINCT FROM"), NOT_DISTINCT_FROM("IS NOT DISTINCT FROM");

	private final String text;

	Operator(String text)
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
