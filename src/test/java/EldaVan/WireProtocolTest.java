/*
 * Round-trips binary protocol structures through their writers and parsers. MQTT packets and
 * frames are parsed from a DataBuffer that may hold partial input. QUIC frames use a QuicBuffer,
 * and a RecordHeader has a variable-length prefix. BinaryPayloadEncoder checks its first byte, and
 * TokenValueRecord.wrap is checked too. A parse returns null while the buffer holds an incomplete
 * item and removes bytes only once a whole item is present.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WireProtocolTest {

	static byte[] hex(String s) {
		return Asn1Test.hex(s);
	}

	@Test
	void mqttPacketsAreFramedFromAReceiveBuffer() {
		assertArrayEquals(hex("C000"), new MqttPacket(12).toBytes());

		MqttPacket publish = new MqttPacket(3);
		publish.setQos(1);
		publish.writeString("a/b");
		publish.writeShort(10);
		publish.writePayload(new byte[200]);
		DataBuffer in = new DataBuffer();
		// Two packets are placed back to back; each parse takes exactly one of them.
		in.append(hex("40020001"));
		in.append(publish.toBytes());

		MqttPacket ack = MqttPacket.parse(in);
		assertEquals("PUBACK", MqttPacket.typeName(ack.getType()));
		assertEquals(1, ack.getPacketId());
		MqttPacket got = MqttPacket.parse(in);
		assertTrue(got instanceof MqttPublishPacket);
		// Remaining length 207 is 2 + 3 for the length-prefixed "a/b", 2 for the short and 200 for
		// the payload.
		assertEquals(207, got.getRemainingLength());
		assertEquals(1, got.getQos());
		assertEquals("a/b", got.readString());
		// Both packets have been consumed, so the buffer is empty.
		assertEquals(0, in.size());

		in.append(hex("30CF01"));
		// These three bytes start a packet whose body has not arrived, so parse returns null and
		// leaves them in place.
		assertNull(MqttPacket.parse(in));
		assertEquals(3, in.size());
	}

	@Test
	void mqttStringsUpTo65535BytesAreRead() {
		// 40000 bytes is more than a signed short holds, so the two-byte length must be read
		// unsigned.
		String topic = new String(new char[40000]).replace('\0', 't');
		MqttPacket publish = new MqttPacket(3);
		publish.writeString(topic);
		DataBuffer in = new DataBuffer();
		in.append(publish.toBytes());
		assertEquals(topic, MqttPacket.parse(in).readString());
	}

	@Test
	void amqpFramesRoundTripWithTheirPerformative() {
		byte[] heartbeat = hex("0000000802000000");
		assertArrayEquals(heartbeat, new Frame(heartbeat).toBytes());

		// open performative (descriptor 0x10) with container-id "A", then two payload bytes
		byte[] open = hex("00000013 02000001 005310C00401A10141 6869");
		DataBuffer in = new DataBuffer();
		in.append(java.util.Arrays.copyOf(open, 10));
		// Ten bytes are less than the whole frame, so parse waits and returns null.
		assertNull(Frame.parse(in));
		in.append(java.util.Arrays.copyOfRange(open, 10, open.length));
		Frame f = Frame.parse(in);
		assertTrue(f.getExtension() instanceof Type16Extension);
		assertEquals(9, f.getExtensionSize());
		assertEquals(1, f.getStreamId());
		assertEquals("hi", new String(f.getPayload()));
		// Writing the parsed frame reproduces the input byte for byte.
		assertArrayEquals(open, f.toBytes());
	}

	@Test
	void quicFramesEncodeVarIntsAndReadBack() {
		QuicBuffer out = new QuicBuffer();
		new ResetStreamFrame(4, 0x10, 1000).write(out);
		// Under QUIC variable-length integer encoding, 1000 needs two bytes, while the smaller
		// values fit in one.
		assertArrayEquals(hex("04041043E8"), out.toByteArray());
		ResetStreamFrame r = new ResetStreamFrame();
		QuicBuffer in = new QuicBuffer(out.toByteArray());
		// The frame type byte is skipped first, because read() begins after it.
		in.readByte();
		r.read(in);
		assertEquals(1000, r.finalSize);

		NewTokenPacket token = new NewTokenPacket();
		token.token = hex("010203");
		out = new QuicBuffer();
		token.write(out);
		assertArrayEquals(hex("0703010203"), out.toByteArray());
		in = new QuicBuffer(out.toByteArray());
		in.readByte();
		NewTokenPacket back = new NewTokenPacket();
		back.read(in);
		assertArrayEquals(token.token, back.token);
		assertEquals("NEW_TOKEN: (TokenLen: 3, Token: 010203)", token.toString());
	}

	@Test
	void sessionTicketRoundTrips() {
		RecordHeader h = new RecordHeader(true);
		h.prefix = hex("0102");
		h.payload = hex("AABBCC");
		// The value written here is read back below as the extras entry with id 42.
		h.writeField(16384);
		byte[] b = h.write();
		RecordHeader back = new RecordHeader(true);
		int[] pos = { 0 };
		back.read(b, pos);
		// pos is an array so read can advance the caller's offset; ending at b.length shows every
		// byte was consumed.
		assertEquals(b.length, pos[0]);
		assertEquals(h.flags, back.flags);
		assertArrayEquals(h.payload, back.payload);
		assertArrayEquals(hex("00004000"), back.extras.getOrCreate(42, false).data);
	}

	@Test
	void sessionTicketNoncesPast127BytesAreRead() {
		RecordHeader h = new RecordHeader(true);
		// A 200-byte prefix is past 127, so its length needs more than one byte.
		h.prefix = new byte[200];
		RecordHeader back = new RecordHeader(true);
		back.read(h.write(), new int[1]);
		assertEquals(200, back.prefix.length);
	}

	@Test
	void binaryPayloadChecksItsFirstByte() {
		BinaryWriter w = new BinaryWriter();
		new BinaryPayloadEncoder(hex("07AA")).encode(w);
		assertArrayEquals(hex("03000207AA"), w.toByteArray());
		// A payload with the wrong first byte fails with code 445, and an empty payload also
		// throws.
		assertEquals(445, assertThrows(ApiException.class, () -> new BinaryPayloadEncoder(hex("08")).encode(w)).getCode());
		assertThrows(ApiException.class, () -> new BinaryPayloadEncoder(new byte[0]).encode(w));
	}

	@Test
	void tokenRecordWrapsOnlyRecordsWithFields() {
		// A record without the token fields cannot be wrapped, so wrap gives null.
		assertNull(TokenValueRecord.wrap(new DataRecord()));
		TokenValueRecord wrapped = TokenValueRecord.wrap(new TokenValueRecord("v", "l"));
		assertEquals("v", wrapped.getTextValue());
		assertEquals("l", wrapped.getLabel());
		assertFalse(wrapped.isPrimaryFlag());
		assertNull(new TokenValueRecord().getTextValue());
	}
}
