/*
 * Checks route lookup by table name and action: a single route, a child table route with its
 * parent id in braces, and a table with list and by-id routes. It also checks that an unsupported
 * action, an unknown table or an empty name gives null.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ApiRouteTableTest {

	@Test
	void routesForATableAndAction() {
		assertArrayEquals(new String[] { "/contacts" }, ApiRouteTable.routesFor("Contacts", CrudAction.SELECT));
		assertArrayEquals(new String[] { "/contacts/{contactid}/integrations" },
			ApiRouteTable.routesFor("Contact_Integrations", CrudAction.SELECT));
		assertArrayEquals(new String[] { "/attributes", "/attributes/{id}" }, ApiRouteTable.routesFor("Attributes", CrudAction.SELECT));
		// Null, not an empty array, marks an action the table does not support.
		assertNull(ApiRouteTable.routesFor("Contacts", CrudAction.UPDATE));
		assertNull(ApiRouteTable.routesFor("NoSuchTable", CrudAction.SELECT));
		assertNull(ApiRouteTable.routesFor("", CrudAction.SELECT));
	}
}
