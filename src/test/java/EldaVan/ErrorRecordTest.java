/*
 * Tests ErrorRecord and MessageTranslator. ErrorRecord takes its category from the code's range,
 * and its builder formats {n} placeholders and carries named attributes that describe can list.
 * MessageTranslator replaces messages only when the default locale selects a translation.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;
import org.junit.jupiter.api.Test;

class ErrorRecordTest {

	@Test
	void categoryFollowsTheCodeRange() {
		// 393217 is 0x00060001, with the same 0x0006 high part as 393220 below, which describe
		// writes as 0x00060004.
		assertEquals(ErrorCategory.SQL, new ErrorRecord(393217, "bad").getCategory());
		assertEquals(ErrorCategory.HTTP, new ErrorRecord(262149, "down").getCategory());
		assertEquals(ErrorCategory.RSB, new ErrorRecord(327685, "x").getCategory());
		// A record built from a message alone, with no code, falls in DATA_SOURCE.
		assertEquals(ErrorCategory.DATA_SOURCE, new ErrorRecord("plain").getCategory());
	}

	@Test
	void builderFormatsAndDescribes() {
		ErrorRecord record = new ErrorRecord.Builder().setCode(393220).formatMessage("Column {0} in {1}", "Id", "Users")
			.setAttribute("exception.vendor_code", "42").setAttribute("text", "a\nb").build();
		assertEquals(ErrorCategory.SQL, record.getCategory());
		// The vendor code is read from the exception.vendor_code attribute, "42".
		assertEquals(42, record.getVendorCode());
		assertEquals("SQL [0x00060004] Column Id in Users", record.describe(false));
		// With attributes included, a value holding a newline is shown Base64-encoded: "a\nb"
		// becomes YQpi.
		assertTrue(record.describe(true).contains("text: (encoded) YQpi"));
	}

	@Test
	void builderForAConfigException() {
		ErrorRecord record = ErrorRecord.builderFor(new ConfigException("E1", "broken")).build();
		assertEquals("broken", record.getMessage());
		assertEquals("E1", record.getAttribute("exception.code"));
		assertEquals(ErrorCategory.DATA_SOURCE, record.getCategory());
	}

	@Test
	void messagesAreTranslatedOnlyForTheTranslatedLanguage() {
		// The default locale is global, so it is saved and restored in finally to keep other tests
		// unaffected.
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.ENGLISH);
			assertEquals("Connection test successful.", MessageTranslator.format("Connection test successful."));
			assertEquals("Error: boom", MessageTranslator.format("Error: {0}", "boom"));
			Locale.setDefault(Locale.JAPANESE);
			// Under the Japanese default a known source message is replaced by its mapped text,
			// even though both are English.
			assertEquals("Test connection successful.", MessageTranslator.format("Connection test successful."));
			assertEquals("The query fails, the reason is 'x'.", MessageTranslator.formatBuilder("The query failed: '{0}'.", "x").build().getMessage());
			ConfigException e = MessageTranslator.formatException("C1", "The DSN '{0}' does not exist.", "d");
			assertEquals("C1", e.getErrorCode());
			// A message with no mapping stays as formatted, and the given error code is kept.
			assertEquals("The DSN 'd' does not exist.", e.getMessage());
		} finally {
			Locale.setDefault(saved);
		}
	}
}
