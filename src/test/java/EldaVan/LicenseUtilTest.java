/*
 * Checks LicenseUtil's out-parameter API, where results come back through one-element arrays that
 * the caller allocates. In this environment the check must fail with "NOT LICENSED", no expiry
 * warning and an empty key. Machine keys must be formatted into fixed-length dashed groups.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LicenseUtilTest {

	@Test
	void reportsNotLicensed() throws Exception {
		String[] text = new String[1];
		boolean[] valid = new boolean[1];
		boolean[] expiring = new boolean[1];
		int[] editCount = new int[1];
		String[] key = new String[1];
		assertFalse(LicenseUtil.checkLicenseDetailed(text, valid, expiring, editCount, key));
		assertEquals("NOT LICENSED", text[0]);
		assertFalse(expiring[0]);
		assertEquals("", key[0]);
		assertFalse(LicenseUtil.checkLicense(text, valid, expiring, editCount));
	}

	@Test
	void formatsMachineKeys() throws Exception {
		// The result is an X followed by upper-case characters in dash-separated groups of five,
		// padded with * to a fixed length. The input "ab-cd" is rejected with ConfigException.
		assertEquals("XABCD-EFGHJ-K****-**", LicenseUtil.formatMachineKey("abcdefghjk"));
		assertEquals("XSU01-23456-7****-**", LicenseUtil.formatMachineKey("ABCDEFSUOI-234567"));
		assertThrows(ConfigException.class, () -> LicenseUtil.formatMachineKey("ab-cd"));
	}
}
