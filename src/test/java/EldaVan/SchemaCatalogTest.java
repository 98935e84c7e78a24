/*
 * Checks the built-in schema catalog: a schema is found by its file name with the .rsd ending, not
 * by its title. The catalog has 69 names and 60 link entries, each of odd length with the name at
 * index 2, and an unknown provider gives an empty catalog.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class SchemaCatalogTest {

	@Test
	void talkdeskCatalogGivesScriptsNamesAndLinks() throws Exception {
		SchemaCatalog catalog = SchemaCatalog.forTalkdesk();
		assertTrue(catalog.getSchema("users.rsd").contains("title=\"Users\""));
		assertNull(catalog.getSchema("Users"));
		assertEquals(69, catalog.getSchemaNames().length);
		List<String[]> links = catalog.getLinks();
		assertEquals(60, links.size());
		assertEquals("Account", links.get(0)[2]);
		for (String[] view : links) {
			assertEquals(1, view.length % 2, view[2]);
		}
		assertTrue(SchemaCatalog.hasProvider("talkdesk"));
		assertEquals(0, SchemaCatalog.forProvider("Other").getSchemaNames().length);
	}
}
