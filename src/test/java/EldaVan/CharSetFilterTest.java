/*
 * Tests CharSetFilter, whose pattern is a character class with an optional {n} count. Characters
 * outside the class become _ when the class admits _, and otherwise are dropped; output stops
 * after n characters.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CharSetFilterTest {

	@Test
	void replacesRejectedCharsAndStopsAtTheCount() throws Exception {
		assertEquals("ab_c_", new CharSetFilter("[a-z_]{5}").filterChars("ab-c.defg"));
	}

	@Test
	void excludedCharsAreDroppedWithoutUnderscore() throws Exception {
		assertEquals("abc", new CharSetFilter("[^0-9_]{10}").filterChars("a1b2c3"));
	}

	@Test
	void withoutAMaximumTheWholeInputIsFiltered() throws Exception {
		assertEquals("ab_c", new CharSetFilter("[a-z_]").filterChars("ab-c"));
		// [A-Z] does not admit _, so the digit is dropped rather than replaced, and {2,} sets no
		// maximum.
		assertEquals("ABC", new CharSetFilter("[A-Z]{2,}").filterChars("A1BC"));
	}
}
