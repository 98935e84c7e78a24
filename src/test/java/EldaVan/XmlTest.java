/*
 * Builds XML from XPath and value pairs with XPathXmlBuilder and checks the exact text it writes.
 * Indexed steps create missing siblings, '@' sets an attribute, and values are escaped. A rejected
 * path does not move the builder's position for the next path. TreeBuilder is driven by start and
 * end calls and keeps only top-level nodes as roots.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XmlTest {

	@Test
	void buildsDocumentFromXPaths() throws Exception {
		XPathXmlBuilder b = new XPathXmlBuilder();
		// Indices count from 0: Item[1] is the second Item, so an empty first Item is created
		// before it.
		b.addXPath("Order/Item[1]/Sku", "A1");
		b.addXPath("Order/Item[1]@id", "7");
		b.addXPath("Order/Note", "a<b");
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<Order>\r\n  <Item/>\r\n  <Item id=\"7\">\r\n    <Sku>A1</Sku>\r\n"
			+ "  </Item>\r\n  <Note>a&lt;b</Note>\r\n</Order>", b.toString());
	}

	@Test
	void attributeWithLeadingQuoteIsSingleQuoted() throws Exception {
		XPathXmlBuilder b = new XPathXmlBuilder();
		b.setIncludeDeclaration(false);
		b.addXPath("Order@note", "\"rush\"");
		// A value starting with a double quote is written inside single quotes.
		assertEquals("<Order note='\"rush\"'/>", b.toString());
	}

	@Test
	void attributeValuesAreEscapedAndARejectedPathLeavesNoPosition() throws Exception {
		XPathXmlBuilder b = new XPathXmlBuilder();
		b.setIncludeDeclaration(false);
		b.addXPath("Order@note", "a&b<c");
		b.addXPath("Order@say", "it's \"x\"");
		b.addXPath("Order/Item", "x");
		// The rejected path adds nothing, and Order/Note below still lands directly under Order.
		assertThrows(XPathException.class, () -> b.addXPath("Order/Item/Sku[x]", "y"));
		b.addXPath("Order/Note", "z");
		// '&' and '<' are escaped; inside single quotes the apostrophe becomes &apos; and the
		// double quotes stay as they are.
		assertEquals("<Order note=\"a&amp;b&lt;c\" say='it&apos;s \"x\"'>\r\n  <Item>x</Item>\r\n  <Note>z</Note>\r\n</Order>", b.toString());
	}

	@Test
	void predicateMustBeAnIndex() {
		XPathException e = assertThrows(XPathException.class, () -> new XPathXmlBuilder().addXPath("Order/Item[x]", "v"));
		assertEquals("327685", e.getErrorCode());
		assertEquals("Error adding XPath: Illegal XPath, predicate only supports indicies. XPath=Item[x]", e.getMessage());
	}

	@Test
	void onlyTopLevelNodesBecomeRootsAndTheTreeCanBeRead() {
		TreeBuilder t = new TreeBuilder();
		t.startNode("order");
		t.startProperty("id");
		t.endProperty("7");
		t.startProperty("item");
		// A node started with a null name inside a property takes the property's name, "item".
		t.startNode(null);
		t.startProperty("sku");
		t.endProperty("A1");
		t.endNode();
		t.endNode();
		TreeNode order = t.getRoot("order");
		assertEquals("order", order.getName());
		// The nested node is a child of order, not a root.
		assertNull(t.getRoot("item"));
		assertEquals("7", order.getProperty("id"));
		assertEquals("item", order.getChildren().get(0).getName());
		assertEquals("A1", order.getChildren().get(0).getProperty("sku"));
	}
}
