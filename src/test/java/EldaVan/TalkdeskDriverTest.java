/*
 * Checks how the driver registered with DriverManager accepts URLs, validates and merges
 * connection properties, and describes them through getPropertyInfo. Property names are matched
 * after lower-casing and dropping blanks and underscores, and URL values win over separately
 * passed properties. A system property switches on prefix-only mode; it is cleared in finally so
 * that other tests see the default.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class TalkdeskDriverTest {

	@Test
	void acceptsBothPrefixesAndProductNamesUnlessPrefixOnly() throws Exception {
		// The bare prefix is enough for DriverManager to return the registered driver, which is
		// then queried directly.
		Driver driver = DriverManager.getDriver("jdbc:talkdesk:");
		assertTrue(driver.acceptsURL("jdbc:cdata:talkdesk:AccountName=acme"));
		assertTrue(driver.acceptsURL("JDBC:Talkdesk:AccountName=acme"));
		assertTrue(driver.acceptsURL("talkdesk:jdbc:talkdesk:AccountName=acme"));
		// A leading product name before "jdbc:" is accepted, as is a URL with nothing after the
		// prefix; an unknown leading word is not.
		assertTrue(driver.acceptsURL("Talkdesk:jdbc:cdata:talkdesk:"));
		assertFalse(driver.acceptsURL("jdbc:product:jdbc:talkdesk:"));
		assertFalse(driver.acceptsURL("other:jdbc:talkdesk:"));
		assertFalse(driver.acceptsURL(""));
		System.setProperty("cdata.jdbc.useCDataPrefixOnly", "true");
		try {
			// In prefix-only mode the short prefix is refused, so getConnection below finds no
			// driver and throws.
			assertFalse(driver.acceptsURL("jdbc:talkdesk:AccountName=acme"));
			assertTrue(driver.acceptsURL("jdbc:cdata:talkdesk:AccountName=acme"));
			assertTrue(driver.acceptsURL("talkdesk:jdbc:talkdesk:AccountName=acme"));
			assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:talkdesk:AccountName=acme"));
		} finally {
			System.clearProperty("cdata.jdbc.useCDataPrefixOnly");
		}
	}

	@Test
	void connectChecksNamesUnlessNoValidation() throws Exception {
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;Bogus=1"));
		// The error names the property in its normalized, lower-case form.
		assertEquals("The connection property 'bogus' is not recognized.", e.getMessage());
		Properties properties = new Properties();
		properties.setProperty("Page Size", "5");
		e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:talkdesk:AccountName=acme", properties));
		// "Page Size" is normalized to pagesize by dropping the blank and lower-casing.
		assertEquals("The connection property 'pagesize' is not recognized.", e.getMessage());
		// "novalidation:" keeps unknown names. Page_Size from the URL and "Page Size" from
		// properties both become pagesize, and the URL value 7 wins.
		try (Connection connection = DriverManager.getConnection("jdbc:talkdesk:novalidation:Bogus=1;Page_Size=7", properties)) {
			ProviderConnection provider = ((ConnectionBase) connection).getProviderConnection();
			assertEquals("1", provider.getString("bogus"));
			assertEquals("7", provider.getString("pagesize"));
		}
	}

	@Test
	void configFormAndUrlSettingsOverProperties() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("Region", "EU");
		properties.setProperty("OAuth Access_Token", "t1");
		properties.setProperty("DriverConfigOnly", "false");
		// The "config:" form; the blanks around "Region = US" are trimmed, and the quoted Other
		// keeps its inner ';'.
		String url = "jdbc:cdata:talkdesk:config:AccountName=acme;Region = US ;Other=\"BaseURL=http://127.0.0.1:1;X=1\"";
		try (Connection connection = DriverManager.getConnection(url, properties)) {
			ProviderConnection provider = ((ConnectionBase) connection).getProviderConnection();
			// Region is US from the URL, not EU from the properties.
			assertEquals("US", provider.getString("Region"));
			assertEquals("t1", provider.getString("oauthaccesstoken"));
			// InitiateOAuth was never set, so this is its default.
			assertEquals("GETANDREFRESH", provider.getString("initiateoauth"));
			assertEquals("true", provider.getString("DriverConfigOnly"));
			assertEquals("BaseURL=http://127.0.0.1:1;X=1", provider.getString("other"));
			// The metadata URL is the string exactly as given.
			assertEquals(url, connection.getMetaData().getURL());
			// The lower-case pattern "users" still finds the table named Users.
			try (ResultSet tables = connection.getMetaData().getTables(null, null, "users", null)) {
				assertTrue(tables.next());
				assertEquals("Users", tables.getString("TABLE_NAME"));
			}
		}
		// A value whose opening quote is never closed makes the connection fail.
		assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:talkdesk:AccountName=\"acme"));
	}

	@Test
	void propertyInfoGivesTheDefinitions() throws Exception {
		Driver driver = DriverManager.getDriver("jdbc:talkdesk:");
		Map<String, DriverPropertyInfo> info = byName(driver.getPropertyInfo("jdbc:talkdesk:region=EU", null));
		// One entry per defined property: 57 in all, with values from the URL filled in.
		assertEquals(57, info.size());
		assertEquals("EU", info.get("Region").value);
		assertEquals("acme", byName(driver.getPropertyInfo("jdbc:talkdesk:AccountName=acme", null)).get("AccountName").value);
		assertEquals(Arrays.asList("US", "EU", "CA", "AU", "UK", "FedRamp"), Arrays.asList(info.get("Region").choices));
		assertEquals("GETANDREFRESH", info.get("InitiateOAuth").value);
		assertEquals("5", info.get("MaxBatchReportJobs").value);
		// Exactly two definitions are marked required.
		assertEquals(2, info.values().stream().filter(p -> p.required).count());
		assertTrue(info.get("AccountName").required && info.get("OAuthAccessToken").required);
		// A product-qualified URL answers from the shipped definitions, which must agree with the
		// driver's own list.
		Map<String, DriverPropertyInfo> defaults = byName(driver.getPropertyInfo("jdbc:talkdesk:", new Properties()));
		// A product-qualified URL must give the same names, values, required flags, descriptions
		// and choices as the plain defaults.
		Map<String, DriverPropertyInfo> product = byName(driver.getPropertyInfo("talkdesk:jdbc:talkdesk:Region=EU", null));
		assertEquals(defaults.keySet(), product.keySet());
		for (DriverPropertyInfo expected : defaults.values()) {
			DriverPropertyInfo actual = product.get(expected.name);
			assertEquals(expected.value, actual.value, expected.name);
			assertEquals(expected.required, actual.required, expected.name);
			assertEquals(expected.description, actual.description, expected.name);
			assertArrayEquals(expected.choices, actual.choices, expected.name);
		}
	}

	/**
	 * A later entry with the same name replaces an earlier one, so the size checks rely on the
	 * names being distinct.
	 */
	private static Map<String, DriverPropertyInfo> byName(DriverPropertyInfo[] properties) {
		Map<String, DriverPropertyInfo> map = new HashMap<>();
		for (DriverPropertyInfo property : properties) {
			map.put(property.name, property);
		}
		return map;
	}
}
