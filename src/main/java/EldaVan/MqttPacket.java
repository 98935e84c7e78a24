package EldaVan;

/**
 * MQTT control packet kept in a ByteStream. Byte 0 is the fixed header: the type is in the high
 * nibble and the flags in the low nibble.
 */
public class MqttPacket extends ProtocolPacket {

	
	/**
	 * Indexed by packet type. Index 0 is unused.
	 */
	private static final String[] PACKET_NAMES = {
		"", "CONNECT", "CONNACK", "PUBLISH", "PUBACK", "PUBREC", "PUBREL", "PUBCOMP", "SUBSCRIBE", "SUBACK", "UNSUBSCRIBE", "UNSUBACK", "PINGREQ", "PINGRESP", "DISCONNECT"
	};
	
	private ByteStream buffer = null;
	private int type = 0;
	private int flags = 0;
	/**
	 * -1 means the length bytes are not yet encoded. toBytes encodes only in that case.
	 */
	private int remainingLength = -1;
	private int headerLength = 0;
	private int packetId = -1;
	
	/**
	 * Creates a new packet for parsing.
	 */
	public MqttPacket(byte[] data) {
		this.buffer = new ByteStream(data);
		// Example: first byte 0x32 gives type 3 (PUBLISH) and flags 2 (QoS 1).
		this.type = (data[0] & 0xf0) >> 4;
		this.flags = data[0] & 0x0f;
		int[] tmp = { 0 };
		this.remainingLength = decodeRemainingLength(data, tmp);
		// Counts only the remaining-length bytes, not byte 0.
		this.headerLength = tmp[0];
		
		reserveFixedHeader();
		
		// PUBACK, PUBREC, PUBREL, PUBCOMP, SUBACK and UNSUBACK carry a packet ID
		if (this.type == 4 || this.type == 5 || this.type == 6 || this.type == 7
			|| this.type == 9 || this.type == 11) {
			// After the ID is read, the position is set back to the start of the variable header,
			// so later reads see the ID again.
			this.packetId = readUnsignedShort();
			reserveFixedHeader();
		}
	}
	
	/**
	 * Creates a new packet for building to send.
	 */
	public MqttPacket(int type) {
		this.type = type;
		this.flags = 0;
		this.remainingLength = -1;
		this.headerLength = 0;
		this.buffer = new ByteStream();
		// Only byte 0 is written here. The remaining-length bytes are inserted by
		// encodeRemainingLength when toBytes is called.
		this.buffer.writeByte((this.type << 4 | this.flags) & 0xff); //always a 1 byte header
	}
	
	/**
	 * Returns the message type.
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Returns whether this is re-delivery of an earlier attempt.
	 */
	public boolean isDup() {
		return (flags & 0x08) != 0;
	}
	
	/**
	 * Returns whether the Server should retain this message. When a new subscription is made, the last retained message on a matching topic name will be re-published.
	 */
	public boolean isRetain() {
		return (flags & 0x01) != 0;
	}
	
	/**
	 * Returns the quality of service level (0, 1, 2)
	 */
	public int getQos() {
		return (flags & 0x06) >> 1;
	}
	
	/**
	 * Returns the remaining length from the fixed header.
	 */
	public int getRemainingLength() {
		return this.remainingLength;
	}
	
	/**
	 * Returns the packet ID
	 */
	public int getPacketId() {
		return this.packetId;
	}
	
	/**
	 * Sets the flag indicating re-delivery.
	 */
	public void setDup(boolean dup) {
		if (dup) {
			this.flags |= 0x08;
		} else {
			this.flags &= ~0x08;
		}
		// The header lives in the buffer, so every flag change rewrites byte 0.
		this.buffer.setByte(0, (byte)((this.type << 4 | this.flags) & 0xff)); //always a 1 byte header
	}

	public void setRetain(boolean retain) {
		if (retain) {
			this.flags |= 0x01;
		} else {
			this.flags &= ~0x01;
		}
		this.buffer.setByte(0, (byte)((this.type << 4 | this.flags) & 0xff)); //always a 1 byte header
	}

	/**
	 * Sets the quality of service flag.
	 */
	public void setQos(int qos) {
		this.flags &= ~0x06;
		if (qos > 0) {
			// QoS occupies bits 1–2, so only 0–3 fit. Example: qos 2 gives 0x04.
			this.flags |= (qos << 1);
		}
		this.buffer.setByte(0, (byte)((this.type << 4 | this.flags) & 0xff)); //always a 1 byte header
	}
	
	/**
	 * Sets the packet ID.
	 */
	public void setPacketId(int id) {
		// Only the field changes; the buffer is not touched.
		this.packetId = id;
	}
	
	/**
	 * Writes the given payload to the packet.
	 */
	public void writePayload(byte[] value) {
		this.buffer.write(value);
	}
	
	public void writeString(String value) {
		byte[] b = ByteUtil.toBytes(value);
		// The prefix is the UTF-8 byte count as two bytes, not the character count.
		this.buffer.writeShort(b.length);
		this.buffer.write(b);
	}

	public void writeByte(int value) {
		this.buffer.writeByte(value);
	}

	public void writeShort(int value) {
		this.buffer.writeShort(value);
	}
	
	/**
	 * Returns Byte[] this packet can be sent over the MQTT protocol.
	 */
	public byte[] toBytes() {
		// Length bytes are inserted once. Data written after the first toBytes is not reflected in
		// the length. Parsed packets already have a length, so their raw bytes are returned.
		if (this.remainingLength < 0) {
			encodeRemainingLength();
		}
		return buffer.toByteArray();
	}
	
	/**
	 * Skips the fixed header and the remaining length bytes.
	 */
	public void reserveFixedHeader() {
		this.buffer.setPosition(this.headerLength + 1);
	}
	
		
	public byte readByte() {
		return this.buffer.readByte();
	}
	
	/**
	 * Reads and drains an MQTT encoded string (UTF-8). Byte[0-1] = number of bytes.
	 */
	public String readString() {
		int len = this.readUnsignedShort();
		return ByteUtil.fromUtf8Bytes(this.buffer.readBytes(len));
	}
	
	/**
	 * Returns an unsigned short.
	 */
	public int readUnsignedShort() {
		short v = this.buffer.readShort();
	    // Masks to the range 0..65535.
	    return v & 0xffff;
	}
	
	/**
	 * Returns the next number of bytes from the packet.
	 */
	public byte[] readBytes(int count) {
		return this.buffer.readBytes(count);
	}
	
	public int getLength() {
		// Includes the fixed header and length bytes.
		return this.buffer.length;
	}
	
	/**
	 * Variable Byte Integer: The representation is least significant byte first. The most significant bit of each byte is used to indicate whether there are bytes following in the representation.
	 * 0 = no more bytes; 1 = next byte. The seven lower bits are used to provide the value (like an unsigned integer)
	 */
	public int readRemainingLength() {
		return readVarInt(this.buffer, null);
	}
	
	/**
	 * Least significant 7-bit group comes first. Example: 0xC1 0x02 gives 65 + 2*128 = 321, and
	 * length[0] is set to 2.
	 */
	public static int readVarInt(ByteStream buffer, int[] length) {
		int i = 0;
		int retVal = 0;
		int multiplier = 1;
		byte digit = 0;
		do {
			i++;
			digit = buffer.readByte();
			retVal += (digit & 127) * multiplier;
			multiplier *= 0x80;
		} while ((digit & 0x80) != 0);
		if (length != null) {
			length[0] = i;
		}
		return retVal;
	}
	
	public static String typeName(int type) {
		// Only types 1–14 have names. Zero, 15 and negative values give "UNKNOWN".
		if (type < 1 || type > 14) {
			return "UNKNOWN";
		}
		return PACKET_NAMES[type];
	}

	/** 
	 * Attempts to parse a new MQTTPacket from data in the given buffer. If there is no complete packet yet, returns null.
	 * If a packet is parsed, this method drains bytes from the buffer.
	 */
	public static MqttPacket parse(final DataBuffer buffer) {
		// At least the type byte and one length byte are needed.
		if (buffer.size() < 2) {
			return null;
		}

		// Takes at most 5 bytes: the type byte plus up to 4 length bytes.
		byte[] header = (buffer.size() > 5 ? buffer.copy(0, 5) : buffer.copy(0, buffer.size()));
		int[] tmp = new int[1];
		int remainingLength = decodeRemainingLength(header, tmp);
		// -1 means the length bytes have not all arrived yet.
		if (remainingLength == -1) {
			return null;
		}
		// Example: remaining length 321 uses 2 length bytes, so fullLength is 1 + 2 + 321 = 324.
		final int fullLength = 1 + tmp[0] + remainingLength;
		if (fullLength > buffer.size()) {
			return null;
		}

		// The byte is sign-extended for types 8 and above. Only 3 is tested here, so that makes no
		// difference.
		final int type = (header[0] >> 4);
		MqttPacket packet = null;
		// PUBLISH
		if (type == 3) {
			packet = new MqttPublishPacket(buffer.copy(0, fullLength));
		} else {
			packet = new MqttPacket(buffer.copy(0, fullLength));
		}
		
		// The buffer is drained only after a complete packet has been copied out.
		buffer.remove(0, fullLength);
		return packet;
	}
	
	/**
	 * Reads from index 1. Returns -1 when a continuation bit points past the array. length[0] gets
	 * the number of length bytes.
	 */
	private static int decodeRemainingLength(byte[] buffer, int[] length) {
		int i = 1;
		int retVal = 0;
		int multiplier = 1;
		byte digit = 1;
		do {
			if (i >= buffer.length) {
				return -1;
			}
			digit = buffer[i];
			retVal += (digit & 127) * multiplier;
			multiplier *= 0x80;
			i++;
		} while ((digit & 0x80) != 0);
		if (length != null) {
			length[0] = i - 1;
		}
		return retVal;
	}

	/**
	 * The setup method deals with byte counting and ensures the fixed header is correct.
	 */
	protected void encodeRemainingLength() {
		// update the total length
		this.remainingLength = this.buffer.length - 1;

		byte b = this.buffer.getByte(0); // save the current fixed header
		byte[] rest = this.buffer.copyBytes(1, this.remainingLength); // read out the rest of the bytes from the buffer

		// Remaining Length - Converting an Integer to Remaining Length Format
		this.headerLength = 0;
		int remaining = this.remainingLength;
		byte digit = 0;

		byte[] extra = new byte[4];

		// Example: 200 encodes as 0xC8 0x01 (200 % 128 = 72 with the continuation bit, then 1).
		// Output stops at 4 bytes.
		do {
			digit = (byte)(remaining % 128);
			remaining /= 128;
			if (remaining > 0) {
				digit |= 128;
			}
			extra[this.headerLength++] = digit;
		} while ((remaining > 0) && (this.headerLength < 4));

		// The buffer is rebuilt so the length bytes sit between byte 0 and the body.
		this.buffer.clear(); // clear the buffer -> rest buffer
		this.buffer.writeByte(b); // write the fixed header back to the header
		this.buffer.write(extra, 0, this.headerLength); // append the variable header
		this.buffer.write(rest); // append the remaining bytes
	}

	/**
	 * Splits at the first occurrence only. null gives an empty array; no match gives the whole
	 * string.
	 */
	public static String[] split(String s, String on) {
		if(s == null) return new String[0];
		final int index = s.indexOf(on);
		if(index < 0) return new String[] {s};
		return new String[] {ByteUtil.substring(s, 0, index),ByteUtil.substring(s, index+on.length())};
	}

}
