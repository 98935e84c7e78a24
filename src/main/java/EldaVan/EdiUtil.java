/*
 * Static, stateless helpers: name and number conversions, lookups of HL7 character set names, and
 * checks that throw EdiException with a numeric code when a tag, header, syntax identifier or
 * character set is unacceptable. isCharAllowed decides per character by component type, using the
 * lookup strings for X12 and EDIFACT and asking Java's charset encoder otherwise.
 */
package EldaVan;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Checks and conversions shared by the EDI parser, translator and dialects.
 */
public class EdiUtil
{
    /**
     * Searched with contains on a one-character string, so only the characters listed here pass.
     */
    private static final String X12_BASIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !\"&'()*+,-./:;?=";
    private static final String X12_EXTENDED = "abcdefghijklmnopqrstuvwxyz%@[]_{}\\|<>~#$";
    private static final String UNOA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .,-()/='+:?!\"%&*;<>";
    /** HL7 character set names (table 0211) with their Java names, but for 8859/n and UNICODE UTF-n. */
    private static final String[] HL7_CHARSETS = { "UNICODE", "UTF-16", "ISO IR14", "JIS_X0201", "ISO IR87", "x-JIS0208",
        "ISO IR159", "JIS_X0212-1990", "GB 18030-2000", "GB18030", "KS X 1001", "EUC-KR", "CNS 11643-1992", "x-EUC-TW", "BIG-5", "Big5" };

    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public static boolean fileExists(String path)
    {
        return new File(path).exists();
    }

    /**
     * Parses a number such as a control number ("000000001" gives 1); text that is not a number
     * gives 0.
     */
    public static int parseInt(String s)
    {
        try
        {
            // RuntimeException is caught, so null, " 12 " and overflowing text such as
            // "99999999999" give 0, 12 and 0.
            return Integer.parseInt(s.trim());
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }

    /**
     * True when a keyword is set and the token is that keyword.
     */
    public static boolean matches(String keyword, String token)
    {
        // An empty or null keyword never matches, not even an empty token.
        return !isEmpty(keyword) && keyword.equals(token);
    }

    public static boolean textEquals(String a, String b)
    {
        // Null equals only null.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean sameTag(String tag, String expected)
    {
        return textEquals(tag, expected);
    }

    /**
     * The error (code 1011) for a required element that a segment lacks.
     */
    public static EdiException missingElement(int position, String what)
    {
        // The exception is returned, not thrown; e.g. position 3 and "Control number" give
        // "Control number is missing (segment 3)."
        return new EdiException(1011, what + " is missing (segment " + position + ").");
    }

    public static int codePointAt(String s, int index)
    {
        // The index counts chars, so a supplementary character takes two indexes.
        return s.codePointAt(index);
    }

    /**
     * Makes a valid XML element name: characters that may not stand in a name become '_', and a
     * name that starts with a digit gets a leading '_' (e.g. "143" gives "_143").
     */
    public static String toXmlName(String name)
    {
        if (isEmpty(name))
            return "";
        StringBuilder sb = new StringBuilder();
        // The first character is still copied after the added '_', so "2000A" gives "_2000A" and
        // "-x" gives "_-x".
        if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_')
            sb.append('_');
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // Character.isLetterOrDigit is Unicode-aware, so accented letters are kept, while a
            // space becomes '_' ("Ref ID" gives "Ref_ID").
            sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
        }
        return sb.toString();
    }

    /**
     * A segment tag has two or three upper-case letters or digits (error 1110 otherwise).
     */
    public static void checkSegmentTag(int componentType, String tag)
    {
        // The pattern must match the whole tag: "N1" and "ISA" pass, while "n1" and "ABCD" fail.
        if (tag == null || !tag.matches("[A-Z0-9]{2,3}"))
            throw new EdiException(1110, "Invalid segment tag '" + tag + "'.");
    }

    /**
     * The EDIFACT interchange header needs at least five elements and a syntax identifier of two
     * components that does not repeat (error 1102 otherwise).
     */
    public static void checkInterchangeHeaderCounts(int elementCount, int repetitionCount, int componentCount)
    {
        if (elementCount < 5 || repetitionCount > 1 || componentCount < 2)
            throw new EdiException(1102, "Invalid segment: Missing elements in UNB or UNB too short.");
    }

    /**
     * The syntax identifier must be set (UNOA to UNOY); version is the syntax version number, or
     * null when a segment other than the interchange header is checked.
     */
    public static void checkSyntaxIdentifier(String identifier, String version)
    {
        // "UNOA" through "UNOY" pass and "UNOZ" fails; a version of "4" passes and "5" fails.
        if (identifier == null || !identifier.matches("UNO[A-Y]"))
            throw new EdiException(1110, "Unknown syntax identifier '" + identifier + "'.");
        if (version != null && !version.matches("[1-4]"))
            throw new EdiException(1110, "Unknown syntax version '" + version + "'.");
    }

    /**
     * The sending application of an HL7 message header may not hold line breaks.
     */
    public static void checkHeaderField(String value)
    {
        if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)
            throw new EdiException(1110, "Invalid sending application.");
    }

    /**
     * The HL7 character set field may repeat but not hold components.
     */
    public static void checkCharsetRepetitions(int repetitionCount, boolean composite)
    {
        if (composite)
            throw new EdiException(1110, "Invalid character set field.");
    }

    /**
     * The Java name of an HL7 character set as MSH-18 names it (table 0211): "8859/1" gives
     * ISO-8859-1, "UNICODE UTF-8" UTF-8, "BIG-5" Big5, ...; other names stay as they are.
     */
    public static String toJavaCharset(String hl7Name)
    {
        for (int i = 0; i < HL7_CHARSETS.length; i += 2)
            if (HL7_CHARSETS[i].equals(hl7Name))
                return HL7_CHARSETS[i + 1];
        // Exact, case-sensitive table match first ("UNICODE" gives UTF-16); otherwise the prefixes
        // are rewritten, so "8859/15" gives "ISO-8859-15" and "UNICODE UTF-8" gives "UTF-8".
        return hl7Name.replaceFirst("^8859/", "ISO-8859-").replaceFirst("^UNICODE ", "");
    }

    /**
     * An HL7 character set must be one that Java knows; a name Java does not take is unknown too.
     */
    public static void checkHl7Charset(String charset, String sendingApp, boolean alternateCharset)
    {
        try
        {
            // Charset.isSupported throws IllegalArgumentException (or its
            // IllegalCharsetNameException) for a null or malformed name; the catch sends that case
            // to the same error as an unknown name.
            if ("ASCII".equals(charset) || Charset.isSupported(charset))
                return;
        }
        catch (IllegalArgumentException e)
        {
        }
        throw new EdiException(1110, "Unknown character set '" + charset + "'.");
    }

    /**
     * Whether a character may stand in a value. X12 (type 1): the Basic set, or with "Extended"
     * also lower case and special characters. EDIFACT (type 0): UNOA is the upper-case set, UNOB
     * adds lower case, later sets are checked with the Latin-1 repertoire and UNOW/UNOY allow any.
     * Otherwise the charset is asked.
     */
    public static boolean isCharAllowed(int codePoint, int componentType, String charset)
    {
        String c = new String(Character.toChars(codePoint));
        if (componentType == 1)
            return X12_BASIC.contains(c) || ("Extended".equals(charset) && (X12_EXTENDED.contains(c) || codePoint > 127));
        if (componentType == 0)
        {
            if ("UNOA".equals(charset))
                return UNOA.contains(c);
            // UNOB allows code points 32 through 127 as well as the UNOA set.
            if ("UNOB".equals(charset))
                return UNOA.contains(c) || (codePoint < 128 && codePoint >= 32);
            if ("UNOW".equals(charset) || "UNOY".equals(charset))
                return true;
            // Any other EDIFACT set allows code points up to 255.
            return codePoint < 256;
        }
        // An unsupported charset name falls back to plain ASCII, code points below 128.
        return Charset.isSupported(charset) ? Charset.forName(charset).newEncoder().canEncode(c) : codePoint < 128;
    }
}
