/*
 * Parses an optionally dotted name from the tokenizer: parseName collects up to three identifiers
 * separated by dots, reads each one with parseIdentifier, and maps them onto catalog, schema and
 * name.
 */
package EldaVan;

/**
 * Reads names from the token stream.
 */
public class NameParser
{
	/**
	 * Reads a name of up to three dotted parts, catalog.schema.name, into a ColumnRef; at the end
	 * of the statement the ColumnRef has no name, for the caller to report.
	 */
	public static ColumnRef parseName(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		// At the end of input or at a semicolon nothing is consumed, and an unnamed ColumnRef
		// comes back.
		if (tokens.peek().isEnd() || tokens.peek().is(";"))
		{
			return ColumnRef.named(null).build();
		}
		String[] parts = new String[3];
		int count = 0;
		do
		{
			// The check runs before each part is read, so after a.b.c. the fourth part fails
			// before it is read.
			if (count == 3)
			{
				throw tokens.error("The name has more than three parts.");
			}
			parts[count++] = parseIdentifier(tokens);
		}
		while (tokens.accept("."));
		// Parts fill from the right: a.b gives schema a and name b, a.b.c gives catalog a, schema
		// b and name c, and a lone x gives only the name x.
		return ColumnRef.of(count == 3 ? parts[0] : null, count >= 2 ? parts[count - 2] : null, parts[count - 1]).build();
	}

	/**
	 * Reads one name: a word that is no reserved word, or a quoted identifier.
	 */
	static String parseIdentifier(SqlTokenizer tokens) throws XPathException
	{
		Token t = tokens.peek();
		// A quoted identifier passes even when its text is a reserved word, but a bare word must
		// not be reserved.
		if (t.getKind() == Token.Kind.QUOTED || (t.getKind() == Token.Kind.WORD && !ClauseParser.isReserved(t.getText())))
		{
			return tokens.next().getText();
		}
		// peek has not consumed the token, so the error describes the token that was found.
		throw tokens.error("Expected a name but found " + t.describe() + ".");
	}
}
