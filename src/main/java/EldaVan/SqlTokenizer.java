/*
 * Splits the whole text into tokens in the constructor, ending the list with an END token, then
 * serves the tokens through a cursor index. peek, next, expect and accept move that cursor, and
 * mark and reset save and restore it for backtracking. Each token keeps its start offset in the
 * text, which the parser uses to cut out statement text. Lexical errors are thrown from the
 * constructor, and error builds the same kind of exception for the parser to throw.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * Splits SQL text into tokens and hands them out one by one. mark and reset go back to an
 * earlier token. Comments (-- and /* *&#47;) are skipped.
 */
public class SqlTokenizer
{
	/**
	 * Two-character symbols come first, so they are matched before their one-character prefixes;
	 * "a>=1" yields >= and not > followed by =.
	 */
	private static final String[] SYMBOLS = { "<>", "!=", ">=", "<=", "||", "=", "<", ">", "(", ")", ",", ".", ";", "+", "-", "*", "/", "%", "&" };

	private final ArrayList<Token> tokens = new ArrayList<Token>();
	private int index;
	/**
	 * Counter for nextParameter; the constructor does not count the ? tokens it finds.
	 */
	private int parameterCount;

	public SqlTokenizer(String sql) throws XPathException
	{
		int i = 0;
		int n = sql.length();
		while (true)
		{
			while (i < n && Character.isWhitespace(sql.charAt(i)))
			{
				i++;
			}
			// A -- comment runs up to the newline, which the next pass skips as whitespace. The
			// loop restarts so that further whitespace and comments are skipped too.
			if (sql.startsWith("--", i))
			{
				while (i < n && sql.charAt(i) != '\n')
				{
					i++;
				}
				continue;
			}
			if (sql.startsWith("/*", i))
			{
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
				continue;
			}
			if (i >= n)
			{
				break;
			}
			char c = sql.charAt(i);
			int start = i;
			// A word starts with a letter, _ or # and goes on with letters, digits, _, # or $;
			// keywords and names are both WORD tokens.
			if (Character.isLetter(c) || c == '_' || c == '#')
			{
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '#' || sql.charAt(i) == '$'))
				{
					i++;
				}
				tokens.add(new Token(Token.Kind.WORD, sql.substring(start, i), start));
			}
			else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))))
			{
				// Digits and dots are taken together, so "1.2.3" is a single NUMBER token.
				while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.'))
				{
					i++;
				}
				// An exponent is taken only when a digit follows the e and its optional sign.
				// "1e5" is one number, while in "1e" the e starts a new word.
				if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E'))
				{
					int e = i + 1;
					if (e < n && (sql.charAt(e) == '+' || sql.charAt(e) == '-'))
					{
						e++;
					}
					if (e < n && Character.isDigit(sql.charAt(e)))
					{
						i = e;
						while (i < n && Character.isDigit(sql.charAt(i)))
						{
							i++;
						}
					}
				}
				tokens.add(new Token(Token.Kind.NUMBER, sql.substring(start, i), start));
			}
			else if (c == '\'' || c == '"' || c == '`' || c == '[')
			{
				// ' starts a string literal, while ", ` and [ ] quote identifiers and give QUOTED
				// tokens.
				char close = c == '[' ? ']' : c;
				StringBuilder text = new StringBuilder();
				i++;
				while (true)
				{
					if (i >= n)
					{
						throw error(c == '\'' ? "Unclosed quotation mark after the character string '" + text + "'."
							: "Unclosed quotation mark after the identifier '" + text + "'.");
					}
					char d = sql.charAt(i++);
					if (d == close)
					{
						// A doubled closing character stands for one of itself, so 'it''s' gives
						// it's and [a]]b] gives a]b.
						if (i < n && sql.charAt(i) == close)
						{
							i++;
						}
						else
						{
							break;
						}
					}
					text.append(d);
				}
				// The token text is the content without quotes, and the position is that of the
				// opening quote.
				tokens.add(new Token(c == '\'' ? Token.Kind.STRING : Token.Kind.QUOTED, text.toString(), start));
			}
			else if (c == '?')
			{
				i++;
				tokens.add(new Token(Token.Kind.PARAMETER, "?", start));
			}
			else if (c == '@')
			{
				i++;
				// @name and @@name are PARAMETER tokens. Dots are allowed only after @@, so
				// @@session.x is one token, while @a.b stops before the dot.
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '@'
					|| sql.charAt(i) == '.' && sql.startsWith("@@", start)))
				{
					i++;
				}
				tokens.add(new Token(Token.Kind.PARAMETER, sql.substring(start, i), start));
			}
			else
			{
				String symbol = null;
				for (String s : SYMBOLS)
				{
					if (sql.startsWith(s, i))
					{
						symbol = s;
						break;
					}
				}
				if (symbol == null)
				{
					// Any character not in SYMBOLS, such as ^ or a lone !, stops tokenizing with
					// an error.
					throw error("Unexpected character '" + c + "' at position " + i + ".");
				}
				i += symbol.length();
				tokens.add(new Token(Token.Kind.SYMBOL, symbol, start));
			}
		}
		// The END token sits at the text's length, so substring(start, end.getPosition()) reaches
		// the end of the text.
		tokens.add(new Token(Token.Kind.END, "", n));
	}

	/**
	 * The next token, without taking it.
	 */
	public Token peek()
	{
		return tokens.get(index);
	}

	/**
	 * The token after the next one, without taking either.
	 */
	Token peek(int ahead)
	{
		// Clamped to the END token, so looking past the end never goes out of range.
		return tokens.get(Math.min(index + ahead, tokens.size() - 1));
	}

	/**
	 * Takes the next token; at the end it stays on the end token.
	 */
	public Token next()
	{
		Token t = tokens.get(index);
		if (!t.isEnd())
		{
			// The index never moves past END, so repeated next calls at the end keep returning the
			// END token.
			index++;
		}
		return t;
	}

	/**
	 * Takes the next token, which must be the word or symbol text.
	 */
	public Token expect(String text) throws XPathException
	{
		Token t = peek();
		if (!t.is(text))
		{
			throw error("Expected '" + text + "' but found " + t.describe() + ".");
		}
		// A failed expect consumes nothing, because it checks with peek first.
		return next();
	}

	/**
	 * Takes the next token when it is the word or symbol text.
	 */
	boolean accept(String text)
	{
		if (peek().is(text))
		{
			next();
			return true;
		}
		return false;
	}

	/**
	 * The current place, for reset.
	 */
	public int mark()
	{
		// The cursor index itself, so reset replays any tokens taken after the mark.
		return index;
	}

	public void reset(int mark)
	{
		index = mark;
	}

	/**
	 * Counts a ? parameter and returns its position (from 1).
	 */
	int nextParameter()
	{
		// Pre-increment, so the first call returns 1 and the second returns 2.
		return ++parameterCount;
	}

	/**
	 * The syntax error with the message, for the caller to throw.
	 */
	public XPathException error(String message)
	{
		// Every syntax and lexical error gets the same record code; only the message differs.
		return ErrorFactory.create(new ErrorRecord(393217, message));
	}
}
