/*
 * Tests HtmlResponseWriter and SavedFeedLoader. HtmlResponseWriter writes the page head on begin
 * and one table row per write call, taking the header columns from the first row. SavedFeedLoader
 * reads a saved feed from memory or disk into the HttpContext's summary row and rows. Both work
 * through shared HttpContext fields: output, items, memoryFeeds and pathStack.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeedsAndHtmlTest {

	/**
	 * Takes alternating names and values; an odd count would index past the end.
	 */
	private static ResultRow row(String... namesAndValues) {
		ResultRow row = new ResultRow();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			row.set(namesAndValues[i], namesAndValues[i + 1]);
		}
		return row;
	}

	private static String html(HtmlResponseWriter writer, HttpContext context, ResultRow... rows) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		context.output = out;
		writer.begin(context);
		for (ResultRow row : rows) {
			writer.write(context, row);
		}
		return out.toString("UTF-8");
	}

	@Test
	void rowsBecomeAnHtmlTableWithTheFirstRowsColumns() throws Exception {
		HttpContext context = new HttpContext();
		// A _httpheaders collection gives the writer somewhere to set Content-Type.
		context.items.put("_httpheaders", new ResultRow());
		HashMap index = new HashMap();
		index.put("tags", 0);
		// One row whose "tags" column holds two values, "a" and "b,c".
		ResultRow multi = new ResultRow("", new RowData(false, index, new Vector(Arrays.asList(new Vector(Arrays.asList("a", "b,c")))), null));
		// The header comes from the first row only, with "rss:title" shown as title. The second
		// row's tags column is dropped, and the multi row fills no shown column.
		String page = html(new HtmlResponseWriter(), context, row("rss:title", "A & <B>", "count", "2"), row("rss:title", "x", "tags", "t"), multi);
		assertTrue(page.startsWith("<html>\n<head>\n") && page.contains("<style>"), page);
		assertTrue(page.endsWith("<body>\n<table><tr><th>title</th><th>count</th></tr>\n<tr><td>A &amp; &lt;B&gt;</td><td>2</td></tr>\n"
			+ "<tr><td>x</td><td></td></tr>\n<tr><td></td><td></td></tr>\n"), page);
		assertEquals("text/html", context.getCollection("_httpheaders").getValue("Content-Type"));
		// As the first row, its two values are joined by a comma, and the comma inside "b,c" is
		// written as "/,".
		assertTrue(html(new HtmlResponseWriter(), new HttpContext(), multi).contains("<tr><td>a,b/,c</td></tr>"));
	}

	@Test
	void filterTitlesFormatsAndProfileStylesheetApply() throws Exception {
		HttpContext context = new HttpContext();
		// A profile stylesheet replaces the inline style block with a link.
		context.items.put("_profile", row("htmlcsssheet", "site.css"));
		HtmlResponseWriter writer = new HtmlResponseWriter();
		// The filter entry limits the table to count. The title and format entries rename its
		// header and wrap its value, so 2 becomes "2 items".
		writer.columnFilter.put("count", "");
		writer.columnTitles.put("count", "Total");
		writer.columnFormats.put("count", "%s items");
		String page = html(writer, context, row("title", "A", "count", "2"));
		assertTrue(page.contains("<link href=\"site.css\"") && !page.contains("<style>"), page);
		assertTrue(page.endsWith("<table><tr><th>Total</th></tr>\n<tr><td>2 items</td></tr>\n"), page);
	}

	@Test
	void aFailedWriteIsAnHtmlResponseError() {
		HttpContext context = new HttpContext();
		// Every byte written fails, so the first write of the row raises an error.
		context.output = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		};
		ConfigException e = assertThrows(ConfigException.class, () -> new HtmlResponseWriter().write(context, row("a", "1")));
		assertEquals("rsb:html_repsonse", e.getErrorCode());
		assertTrue(e.getMessage().endsWith("error.disk full"), e.getMessage());
	}

	@Test
	void aSavedMemoryFeedGivesItsSummaryAndRows() throws Exception {
		HttpContext context = new HttpContext();
		// The first stored row becomes the summary, and the rest are the feed's rows.
		context.memoryFeeds.put("rsbcache://local/mem/feed1",
			new Vector(Arrays.asList(row("title", "Feed"), row("id", "1", "note", "first"), row("id", "2"))));
		new SavedFeedLoader("rsbcache://local/mem/feed1").load(context, false);
		assertEquals("Feed", context.getSummaryRow().getValue("title"));
		assertEquals(2, context.rows.size());
		ResultRow second = (ResultRow) context.rows.get(1);
		assertEquals("2", second.getValue("id"));
		// A row has only its own columns, so note, set only on the first item, is null here.
		assertNull(second.getValue("note"));
	}

	@Test
	void aFeedSavedOnDiskGivesItsSummaryAndItems(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("news.xml"), ("<rss><channel><title>News</title><item><title>A</title><link>http://x/a</link></item>"
			+ "<item><title>B</title></item></channel></rss>").getBytes(StandardCharsets.UTF_8));
		HttpContext context = new HttpContext();
		context.pathStack.push(dir.toString());
		new SavedFeedLoader("rsbcache://local/disk/news.xml").load(context, false);
		assertEquals("News", context.getSummaryRow().getValue("title"));
		assertEquals(2, context.rows.size());
		// Each RSS item's child elements become columns of its row.
		assertEquals("http://x/a", ((ResultRow) context.rows.get(0)).getValue("link"));
		assertEquals("B", ((ResultRow) context.rows.get(1)).getValue("title"));
		// In Atom, the link comes from the href attribute of the entry's link element.
		Files.write(dir.resolve("atom.xml"), "<feed><title>T</title><entry><link href=\"http://x/e\"/></entry></feed>".getBytes(StandardCharsets.UTF_8));
		context = new HttpContext();
		context.pathStack.push(dir.toString());
		new SavedFeedLoader("rsbcache://local/disk/atom.xml").load(context, false);
		assertEquals("http://x/e", ((ResultRow) context.rows.get(0)).getValue("link"));
	}

	@Test
	void unknownOrInvalidFeedsAreSavedFeedErrors() {
		HttpContext context = new HttpContext();
		ConfigException unknown = assertThrows(ConfigException.class, () -> new SavedFeedLoader("rsbcache://local/mem/none").load(context, false));
		assertEquals("rsb:saved_feed", unknown.getErrorCode());
		assertEquals("The feed 'rsbcache://local/mem/none' is not one of the saved feeds.", unknown.getMessage());
		// A URL outside the rsbcache scheme is rejected as not a saved feed URL.
		ConfigException invalid = assertThrows(ConfigException.class, () -> new SavedFeedLoader("http://feeds/x").load(context, false));
		assertTrue(invalid.getMessage().contains("is not a valid FeedStation saved feed URL"));
	}
}
