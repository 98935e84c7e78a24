/*
 * Tests a streaming CSV parser that reports each field and each row end to a handler. The
 * anonymous handler here adds fields to the current row list and moves that list into rows at each
 * row end, so rows.toString() shows the whole parse. Input can arrive in pieces through
 * parseString and write, and finish ends the input: it closes the last row or fails on an open
 * quote.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class CsvParserTest {

	private final List<List<String>> rows = new ArrayList<>();
	/**
	 * Reassigned at each row end, so each stored row is its own list and later fields never reach
	 * an earlier row.
	 */
	private List<String> row = new ArrayList<>();

	private final CsvHandler handler = new CsvHandler() {
		public void onField(String value) { row.add(value); }
		public void onRowEnd() { rows.add(row); row = new ArrayList<>(); }
	};

	@Test
	void parsesQuotedFieldsAndEveryLineBreak() throws Exception {
		CsvParser parser = new CsvParser(handler);
		// A doubled quote inside a quoted field gives one quote, and both CRLF and LF end a row.
		parser.parseString("a,\"b,c\",\"say \"\"hi\"\"\"\r\n1,2,3\n");
		// A lone CR also ends a row. The trailing ",," gives two empty fields in a row that only
		// finish ends.
		char[] rest = "x,y,z\ry2,,".toCharArray();
		parser.write(rest, 0, rest.length);
		parser.finish();
		assertEquals("[[a, b,c, say \"hi\"], [1, 2, 3], [x, y, z], [y2, , ]]", rows.toString());
	}

	@Test
	void customDelimiter() throws Exception {
		CsvParser parser = new CsvParser(handler, ';');
		parser.parseString("a;b,c\n");
		parser.finish();
		assertEquals("[[a, b,c]]", rows.toString());
		// the row delimiter that finish feeds ends the last row, and no empty row follows
		CsvParser lines = new CsvParser(handler, ";", false, CsvSettings.TrimMode.TRUE, "\n");
		lines.parseString("d;e\nf");
		lines.finish();
		assertEquals("[[a, b,c], [d, e], [f]]", rows.toString());
	}

	@Test
	void unclosedQuoteFailsWithItsCode() throws Exception {
		CsvParser parser = new CsvParser(handler);
		parser.parseString("a,\"open");
		ConfigException e = assertThrows(ConfigException.class, parser::finish);
		assertEquals("327685", e.getErrorCode());
		assertEquals("The format for the csv file is not correct.", e.getMessage());
	}

	@Test
	void delimiterThatPrefixesTheOtherIsRefused() {
		// The conflict is reported on the first parse call, not by the constructor, because
		// assertThrows wraps only parseString.
		CsvParser parser = new CsvParser(handler, ";", false, CsvSettings.TrimMode.TRUE, ";;");
		ConfigException e = assertThrows(ConfigException.class, () -> parser.parseString("a"));
		assertEquals("Field delimiter ';' cannot be a prefix of row delimiter ';;'", e.getMessage());
	}
}
