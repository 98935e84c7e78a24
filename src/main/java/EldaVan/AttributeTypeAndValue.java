package EldaVan;

/**
 * An {@code AttributeTypeAndValue} object specifies the attribute type and
 * value.
 */
class AttributeTypeAndValue
{

	/** ASN.1 tag of the value. */
	private int tag = 0;

	/** Attribute type. */
	public String type = "";

	/** Attribute value. */
	public String v = "";

	/** The encoded structure. */
	public byte[] encoded = null;

	/**
	 * Decode this {@code AttributeTypeAndValue}.
	 * 
	 * @param sr structure reader
	 */
	public void decode(StructReader sr)
	{
		// nesting level in
		sr.beginSequence();

		this.type = sr.readObjectId();

		{
			// The tag is kept so that encode writes the same string type back.
			sr.readHeader();
			this.tag = sr.getTag(); // tag
			switch (this.tag)
			{
				case 19: // PrintableString
					this.v = sr.readString();
					break;
				case 22: // IA5String
					this.v = sr.readIA5String();
					break;
				case 20: // TeletexString (T61String)
					this.v = sr.readTeletexString();
					break;
				// Tag 4 is read as a string here and written back as an octet string.
				case 4:
					this.v = sr.readString();
					break;

				case 12: // UTF8String
					this.v = sr.readUtf8String();
					break;
				case 30: // BMPstring
					this.v = sr.readBmpString();
					break;
				// Unrecognised tags are read as plain strings, but encode rejects them later.
				default:
					this.v = sr.readString();
			}
		}

		this.encoded = sr.getEncoded();

		// After decoding, v holds the escaped form. encode unescapes it before writing.
		this.v = AttributeTypeAndValue.escapeValue(this.v);

		// nesting level out
		sr.endSequence();
	}

	/**
	 * Encodes this structure.
	 * 
	 * @param sw structure writer
	 */
	public void encode(StructWriter sw)
	{
		// detect tag type
		if (this.tag == 0)
		{
			// A tag of 0 means none was decoded or set, so one is chosen from the type and value.
			this.tag =
				AttributeTypeAndValue.tagFor(
					AttributeTypeAndValue.objectIdFor(this.type), this.v);
		}

		String v =
			AttributeTypeAndValue.unescapeValue(this.v);

		sw.beginSequence();
		sw.writeObjectId(AttributeTypeAndValue.objectIdFor(this.type));
		if (tag == 12) // UTF8String
		{
			sw.writeUtf8String(v);
		}
		else if (tag == 19) // PrintableString
		{
			sw.writePrintableString(v);
		}
		else if (tag == 4)
		{
			sw.writeOctetString(v);
		}
		else if (tag == 22) // IA5String
		{
			sw.writeIa5String(v);
		}
		else if (tag == 20) // TeletexString
		{
			sw.writeTeletexString(v);
		}
		else if (tag == 30) // BMPString
		{
			sw.writeBmpString(v);
		}
		else
		{
			// A value decoded with any tag other than these six cannot be encoded again.
			throw new ApiException(445, "CAsnAttributeTypeAndValue: unsupported tag value '" + this.tag + "'");
		}
		sw.endSequence();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof AttributeTypeAndValue == false)
		{
			return false;
		}

		if (this == other)
		{
			return true;
		}

		AttributeTypeAndValue that = (AttributeTypeAndValue) other;

		// Tag, type and escaped value must all match. The same text under a different tag is not
		// equal, and encoded is not compared.
		if (this.tag == that.tag
			&& this.type.equals(that.type))
		{
			if (this.v.equals(that.v))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Chooses the string tag for a value of the given attribute type.
	 */
	public static int tagFor(String type, String value)
	{
		// These four types always get IA5String. Other values get PrintableString when printable,
		// else UTF8String.
		if (type.equals("1.2.840.113549.1.9.1")
			|| type.equals("0.9.2342.19200300.100.1.25")
			|| type.equals("0.9.2342.19200300.100.1.3")
			|| type.equals("1.2.840.113549.1.9.2"))
		{
			// IA5String
			return 22;
		}
		else if (StructWriter.isPrintable(value))
		{
			// PrintableString
			return 19;
		}
		else
		{
			// UTF8String
			return 12;
		}
	}

	/**
	 * For example, a,b becomes "a,b" and say "hi" becomes "say \"hi\"". Values without a special
	 * character or edge blank are returned unchanged.
	 */
	public static String escapeValue(String value)
	{
		String ret = value;

		// if the string contains one of the special characters ,+=#<>"
		// or starts or ends with a blank, then escape it by quoting the whole string
		if (ret.contains(",")
			|| ret.contains("+")
			|| ret.contains("=")
			|| ret.contains("#")
			|| ret.contains("<")
			|| ret.contains(">")
			|| ret.contains("\"")
			|| ret.startsWith(" ")
			|| ret.endsWith(" "))
		{
			if (ret.contains("\""))
			{
				// also escape quotes with a backslash
				ret = ret.replace("\"", "\\\"");
			}

			ret = "\"" + ret + "\"";
		}

		return ret;
	}

	public static String unescapeValue(String value)
	{
		String ret = value;

		// unquote
		if (ret.startsWith("\"")
			&& ret.endsWith("\""))
		{
			// Quotes are stripped only when the value both starts and ends with one.
			ret = ByteUtil.substring(ret, 1, ret.length() - 1);

			// also replace escaped quotes
			if (ret.contains("\\\""))
			{
				ret = ret.replace("\\\"", "\"");
			}
		}

		return ret;
	}

	/**
	 * Returns the object identifier registered for an attribute name, or the
	 * argument itself if none matches.
	 * 
	 * @param verboseName attribute name or object identifier
	 * @return object identifier
	 */
	public static String objectIdFor(String verboseName)
	{
		// Reverse lookup by the mapped name. Input matching no name is returned unchanged.
		java.util.Iterator<?> iter = OidNames.NAMES_BY_OID.keySet().iterator();
		while (iter.hasNext())
		{
			String shortName = (String) iter.next();

			if (ByteUtil.stringEquals(verboseName,
				OidNames.NAMES_BY_OID.get(shortName)))
			{
				return shortName;
			}
		}
		return verboseName;
	}
}
