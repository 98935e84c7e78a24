/*
 * Tests how a name=value line is parsed into ConfigEntry and read back. A subscript is cut from
 * the name, a quoted value loses its quotes and has \t-style escapes expanded, and a line without
 * = is a flag. A value that is not a valid boolean or number throws ConfigParseException with code
 * 202.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConfigEntryTest {

	@Test
	void parsesSubscriptedQuotedValue() {
		ConfigEntry entry = new ConfigEntry("item[2] = \"a\\tb\"", true);
		assertEquals("item", entry.getName());
		assertEquals("a\tb", entry.getValue());
		assertFalse(entry.isFlag());
		// The wildcard pattern IT* matches item, so matches ignores case.
		assertTrue(entry.matches("IT*"));
	}

	@Test
	void flagsBooleansAndHexNumbers() {
		assertTrue(new ConfigEntry("verbose").isFlag());
		assertTrue(new ConfigEntry("on=Yes").asBoolean());
		assertFalse(new ConfigEntry("on=0").asBoolean());
		// A 0x prefix reads hex, 0x1F being 31; the space before -7 is trimmed before parsing.
		assertEquals(31, new ConfigEntry("n=0x1F").asInt());
		assertEquals(-7, new ConfigEntry("n= -7").asInt());
	}

	@Test
	void badValuesFailWithCode202() {
		ConfigParseException e = assertThrows(ConfigParseException.class, () -> new ConfigEntry("on=maybe").asBoolean());
		assertEquals(202, e.getCode());
		assertThrows(ConfigParseException.class, () -> new ConfigEntry("n=0xZZ").asInt());
	}
}
