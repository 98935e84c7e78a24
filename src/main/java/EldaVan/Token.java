/*
 * Holds one immutable token of SQL text, with its kind, its text and its offset, and answers the
 * checks a parser makes on it: a keyword or symbol match that ignores case, the end of the text,
 * whether it is a name, and a form for error messages.
 */
package EldaVan;

/**
 * A token of SQL text: a word, a quoted identifier, a string, a number, a parameter, a symbol or
 * the end of the text.
 */
public class Token
{
	public enum Kind
	{
		WORD, QUOTED, STRING, NUMBER, PARAMETER, SYMBOL, END
	}

	private final Kind kind;
	private final String text;
	private final int position;

	Token(Kind kind, String text, int position)
	{
		this.kind = kind;
		this.text = text;
		this.position = position;
	}

	public Kind getKind()
	{
		return kind;
	}

	/**
	 * The token's text; quoted identifiers and strings without their quotes.
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * The offset of the token in the SQL text.
	 */
	public int getPosition()
	{
		return position;
	}

	/**
	 * True when the token is the word or symbol text, ignoring case.
	 */
	public boolean is(String text)
	{
		// Quoted identifiers and strings never match, so a quoted select is not taken as the
		// keyword.
		return (kind == Kind.WORD || kind == Kind.SYMBOL) && this.text.equalsIgnoreCase(text);
	}

	public boolean isEnd()
	{
		return kind == Kind.END;
	}

	/**
	 * True for a name: a word or a quoted identifier.
	 */
	boolean isName()
	{
		return kind == Kind.WORD || kind == Kind.QUOTED;
	}

	/**
	 * The token as it stands in messages.
	 */
	String describe()
	{
		// The end token has no useful text, so it is given a phrase instead.
		return kind == Kind.END ? "the end of the statement" : "'" + text + "'";
	}
}
