/*
 * Checks the ASN.1 types against fixed DER byte strings. Each test either decodes bytes into a
 * type, checks the fields it read and encodes them back for a byte-by-byte comparison, or checks
 * that malformed input raises ApiException with the expected code. hex builds the inputs, and
 * encode turns a decoder's content into bytes through DerWriter.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class Asn1Test {

	static byte[] hex(String s) {
		// BigInteger would drop leading zero bytes, so a 01 byte is prefixed and then cut off:
		// "0500" becomes 01 05 00 and then 05 00. Spaces in the text only group the bytes for
		// reading.
		byte[] b = new BigInteger("01" + s.replace(" ", ""), 16).toByteArray();
		return java.util.Arrays.copyOfRange(b, 1, b.length);
	}

	static byte[] encode(TaggedDecoder d) {
		DerWriter w = new DerWriter();
		d.encode(w);
		return w.toByteArray();
	}

	@Test
	void timeStampContentIsDecodedWithItsTstInfo() {
		byte[] der = hex("3043060B2A864886F70D0109100104A0340432303002010106032A03043012300B0609608648016503040201"
				+ "040301020302012A180F32303234303130313132303030305A");
		AlgorithmIdentifier content = new AlgorithmIdentifier();
		content.readFrom(new StructReader(der));
		assertEquals("1.2.840.113549.1.9.16.1.4", content.oid);
		assertEquals("2.16.840.1.101.3.4.2.1", content.params.hashAlgorithm);
		assertEquals(BigInteger.valueOf(42), content.params.serialNumber);
		assertEquals("20240101120000Z", content.params.genTime);
		// The parameters are also kept as their raw encoded bytes, which must equal the input from
		// offset 19 to the end.
		assertArrayEquals(java.util.Arrays.copyOfRange(der, 19, der.length), content.encodedParams);
	}

	@Test
	void mgf1SignatureIdentifierEncodesWithoutDigestParameters() {
		assertArrayEquals(hex("3014 06092A864886F70D010108 3007 06052B0E03021A"), encode(new SignatureAlgorithmIdentifier()));
	}

	@Test
	void attributeRoundTripsAndPicksItsStringTag() {
		byte[] der = hex("300B 0603550403 1304 54657374");
		AttributeTypeAndValue atv = new AttributeTypeAndValue();
		atv.decode(new StructReader(der));
		assertEquals("2.5.4.3", atv.type);
		assertEquals("Test", atv.v);
		StructWriter w = new StructWriter();
		atv.encode(w);
		// Decoding and then encoding must reproduce the input bytes exactly.
		assertArrayEquals(der, w.toByteArray());

		// an e-mail address by name gets IA5String; a quoted value is unquoted when written
		AttributeTypeAndValue mail = new AttributeTypeAndValue();
		mail.type = "E";
		mail.v = "\"a,b@example.com\"";
		w = new StructWriter();
		mail.encode(w);
		assertArrayEquals(hex("301C 06092A864886F70D010901 160F 612C62406578616D706C652E636F6D"), w.toByteArray());
	}

	@Test
	void generalNamesDecodeEachChoiceAndRejectUnknownTags() {
		Vector<GeneralName> names = new Vector<GeneralName>();
		GeneralName.decodeSequence(new StructReader(hex("3013 820B6578616D706C652E636F6D 8704C0A80001")), names);
		assertEquals("example.com", names.get(0).dNSName);
		assertEquals("192.168.0.1", names.get(1).iPAddress);

		StructWriter w = new StructWriter();
		// Encodes only the first decoded name, so the expected sequence holds a single element.
		GeneralName.encodeSequence(new Vector<GeneralName>(names.subList(0, 1)), w);
		assertArrayEquals(hex("300D 820B6578616D706C652E636F6D"), w.toByteArray());

		GeneralName ip = new GeneralName();
		ip.iPAddress = "10.0.0.1";
		w = new StructWriter();
		ip.encodeTo(w);
		assertArrayEquals(hex("87040A000001"), w.toByteArray());

		// A tag outside the known choices is refused rather than skipped, and the test checks the
		// code it carries.
		ApiException e = assertThrows(ApiException.class, () -> new GeneralName().decodeFrom(new StructReader(hex("890100"))));
		assertEquals(446, e.getCode());
	}

	@Test
	void upnOtherNameDecodesAndEncodesBack() {
		byte[] der = hex("3020060A2B060104018237140203A0120C1075736572406578616D706C652E636F6D");
		ContentTypeDecoder d = new ContentTypeDecoder();
		// decode returns the number of bytes consumed, which here is the whole input.
		assertEquals(der.length, d.decode(der, 0));
		assertTrue(d.valid);
		assertEquals("user@example.com", ((ContentDecoder) d.valueDecoder.item).value);
		assertArrayEquals(der, encode(d));
		// an identifier that is neither of the two is refused, not passed as decoded
		ApiException e = assertThrows(ApiException.class, () -> new ContentTypeDecoder().decode(hex(
			"3020060A2B060104018237140204A0120C1075736572406578616D706C652E636F6D"), 0));
		assertEquals(224, e.getCode());
	}

	@Test
	void malformedNullIsRejected() {
		NullCodec ok = new NullCodec();
		assertEquals(2, ok.decode(hex("0500"), 0));
		assertArrayEquals(hex("0500"), encode(ok));
		ApiException e = assertThrows(ApiException.class, () -> new NullCodec().decode(hex("050100"), 0));
		assertEquals(446, e.getCode());
	}

	@Test
	void choicesFillOnlyTheMemberOfTheTag() {
		OptionalFields f = new OptionalFields();
		// Only the member for the tag that was read gets a value; the other choices stay null.
		f.decode(new StructReader(hex("A2020500")));
		assertNotNull(f.tagged162);
		assertArrayEquals(hex("0500"), f.tagged162.value);
		assertNull(f.sequence);
		assertNull(f.tagged161);

		TaggedElement t = new TaggedElement();
		t.readElement(new StructReader(hex("3003020107")));
		assertArrayEquals(hex("020107"), t.primitive.data);
	}
}
