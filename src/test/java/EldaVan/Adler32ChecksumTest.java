/*
 * Checks that feeding the checksum in two chunks gives the expected Adler-32 value and its bytes.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class Adler32ChecksumTest {

	@Test
	void checksumOfAStreamInChunks() {
		byte[] data = "Wikipedia".getBytes(StandardCharsets.US_ASCII);
		Adler32Checksum sum = new Adler32Checksum();
		// The 4 + 5 split must give the same result as one pass over all nine bytes.
		sum.update(data, 0, 4);
		sum.update(data, 4, data.length - 4);
		// The byte sum 919 plus 1 gives A = 920 (0x398), and the running A values sum to B = 4582
		// (0x11E6); B << 16 | A is 0x11E60398.
		assertEquals(0x11E60398L, sum.getValue());
		// The most significant byte comes first.
		assertArrayEquals(new byte[] { 0x11, (byte) 0xE6, 0x03, (byte) 0x98 }, sum.toBytes());
	}
}
