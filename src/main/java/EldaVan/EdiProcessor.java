/*
 * Base state for the EDI components. An input type picks the dialect, and named properties either
 * change the transform options or are stored as free text. The schema cache answers transaction
 * lookups. Parsing runs through the parser field, which a parser sets when it registers, so parse,
 * getDelimiters and isIsaRepetitionSeparator need it set first. Errors reach the subclass's own
 * onErrorDetail only when that subclass also implements EdiParserListener.
 */
package EldaVan;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the EDI components: the dialect of the input type, the transform options, the schemas
 * loaded, and properties set and read by name. Input types: 0 X12, 1 EDIFACT, 2 XML, 3 and 4 the
 * two further standards, 5 HL7, 6 JSON, 7 DXS.
 */
public abstract class EdiProcessor
{
    private final Object base;
    private int inputType;
    /**
     * Starts as X12, which matches the initial input type 0, so a processor can work before
     * setInputType is called.
     */
    private AbstractDialect dialect = new X12Dialect();
    private TransformOptions options = new TransformOptions();
    private final SchemaCache schemaCache = new SchemaCache();
    private final Map<String, String> settings = new HashMap<String, String>();

    /** The parser made for this processor; it registers itself here. */
    EdiParser parser;

    public EdiProcessor(Object base)
    {
        this.base = base;
    }

    static AbstractDialect createDialect(int type)
    {
        // Any type outside 1 to 7, including 0, negatives and larger numbers, falls to the default
        // and yields an X12 dialect.
        switch (type)
        {
            case 1: return new EdifactDialect();
            case 2: return new XmlDialect();
            case 3: return new SecondaryEdiDialect();
            case 4: return new TertiaryEdiDialect();
            case 5: return new Hl7Dialect();
            case 6: return new JsonDialect();
            case 7: return new DxsSegmentRules();
            default: return new X12Dialect();
        }
    }

    public void setInputType(int type)
    {
        inputType = type;
        // Builds a fresh dialect on every call, so a version read from an earlier header is lost
        // even if the type is unchanged.
        dialect = createDialect(type);
    }

    /**
     * The input type.
     */
    public int getFormat()
    {
        return inputType;
    }

    public AbstractDialect getDialect()
    {
        return dialect;
    }

    public TransformOptions getOptions()
    {
        return options;
    }

    public void setTransformOptions(TransformOptions value)
    {
        // Replaces the object itself, so every getter below and every later property set reads and
        // writes the new one.
        options = value;
    }

    public int getXmlFormat() { return options.xmlFormat; }
    public boolean getDetectDelimiters() { return options.detectDelimiters; }
    public boolean getUseInputDelimiters() { return options.useInputDelimiters; }
    public boolean getOutputFormatting() { return options.outputFormatting; }
    public boolean getTrimElements() { return options.trimElements; }
    public boolean getRecognizeSegmentGroups() { return options.recognizeSegmentGroups; }

    /**
     * Sets ("Name=Value") or reads ("Name") a property by name.
     */
    public String config(String setting)
    {
        return handleProperty(new PropertyRequest(setting));
    }

    /**
     * The transform options by name; any other name is kept as text (e.g. SchemaPath).
     */
    protected String handleProperty(PropertyRequest req)
    {
        // Each known option name returns its current value as text on a get; on a set, control
        // falls through to the final empty return.
        if (req.hasName("XMLFormat"))
        {
            if (req.isGet())
                return "" + options.xmlFormat;
            options.xmlFormat = req.getInt();
        }
        else if (req.hasName("DetectDelimiters"))
        {
            if (req.isGet())
                return "" + options.detectDelimiters;
            options.detectDelimiters = req.getBoolean();
        }
        else if (req.hasName("UseInputDelimiters"))
        {
            if (req.isGet())
                return "" + options.useInputDelimiters;
            options.useInputDelimiters = req.getBoolean();
        }
        else if (req.hasName("OutputFormatting"))
        {
            if (req.isGet())
                return "" + options.outputFormatting;
            options.outputFormatting = req.getBoolean();
        }
        else if (req.hasName("TrimElements"))
        {
            if (req.isGet())
                return "" + options.trimElements;
            options.trimElements = req.getBoolean();
        }
        else if (req.hasName("RecognizeSegmentGroups"))
        {
            if (req.isGet())
                return "" + options.recognizeSegmentGroups;
            options.recognizeSegmentGroups = req.getBoolean();
        }
        else if (req.isGet())
        {
            // Free-text settings are keyed in lower case. A value set as "SchemaPath" is therefore
            // found by getSchemaPath under "schemapath". A get for a name never set returns "".
            String value = settings.get(req.getName().toLowerCase());
            return value == null ? "" : value;
        }
        else
        {
            settings.put(req.getName().toLowerCase(), req.getValue());
        }
        return "";
    }

    /**
     * Output flags of a conversion; none are defined, so 0 is the only value and it changes
     * nothing.
     */
    public void setOutputFlags(int flags)
    {
    }

    /**
     * Parses EDI text with this processor's parser, firing its events.
     */
    public void parse(String data)
    {
        // Characters go in one at a time between beginParse and endParse, which bracket each
        // parse.
        parser.beginParse();
        for (int i = 0; i < data.length(); i++)
            parser.parseChar(data.charAt(i));
        parser.endParse();
    }

    /**
     * The delimiters the parser uses now.
     */
    public DelimiterSet getDelimiters()
    {
        return parser.getDelimiters();
    }

    /**
     * A delimiter property value must be one character (error 1008 otherwise).
     */
    protected char parseSingleDelimiter(PropertyRequest req)
    {
        String value = req.getValue();
        // Exactly one character is accepted: null, "" and "~~" all fail with 1008.
        if (value == null || value.length() != 1)
            throw new EdiException(1008, "Invalid delimiter: a single character is expected.");
        return value.charAt(0);
    }

    /**
     * A delimiter property value: its first character, or none for an empty value where that is
     * allowed.
     */
    protected char parseDelimiter(PropertyRequest req, boolean allowEmpty)
    {
        String value = req.getValue();
        // Unlike parseSingleDelimiter, a longer value keeps only its first character, so "*+"
        // gives '*'. An empty value gives '\0' when allowed, meaning no delimiter.
        if (EdiUtil.isEmpty(value))
        {
            if (!allowEmpty)
                throw new EdiException(1008, "Invalid delimiter: a single character is expected.");
            return '\0';
        }
        return value.charAt(0);
    }

    protected int textLength(String s)
    {
        return s == null ? 0 : s.length();
    }

    protected int compareText(String a, String b)
    {
        // Null sorts before any string and two nulls compare equal; otherwise the order is
        // String.compareTo.
        if (a == null || b == null)
            return a == b ? 0 : (a == null ? -1 : 1);
        return a.compareTo(b);
    }

    /**
     * Whether the input declares a repetition separator (for XML input, its Delimiters attribute).
     */
    protected boolean isIsaRepetitionSeparator()
    {
        // A repetition separator of '\0' counts as not declared.
        return parser.getDetectedDelimiters().getRepetitionSeparator() != 0;
    }

    /**
     * Reports a detailed error to this processor's own error event.
     */
    protected void fireError(int errorCode, String errorDescription, int lineNumber, String segmentId,
        String elementId, String elementName, String elementValue, int position, int elementStart, int elementEnd)
    {
        // If the subclass does not implement EdiParserListener, the error is dropped without any
        // report.
        if (this instanceof EdiParserListener)
            ((EdiParserListener) this).onErrorDetail(errorCode, errorDescription, lineNumber, segmentId,
                elementId, elementName, elementValue, position, elementStart, elementEnd);
    }

    /**
     * Events are delivered as they happen, so there is nothing left to process.
     */
    protected void processEvents(int timeout)
    {
    }

    /**
     * The version of the standard that the last interchange header declared.
     */
    public String getEdiStandardVersion()
    {
        return dialect.getVersion();
    }

    public SchemaCache getSchemaCache()
    {
        return schemaCache;
    }

    /**
     * Loads the transaction set schemas of a schema file (see SchemaCache.load); a listener may
     * call it when asked for a missing schema.
     */
    public void loadSchema(String fileName)
    {
        schemaCache.load(fileName);
    }

    /**
     * The schema of a transaction set by its code, or null when none is loaded.
     */
    public TransactionSetDef getTransaction(String code)
    {
        // A linear, case-sensitive search over the loaded sets; if two sets share a code, the
        // first one wins.
        for (TransactionSetDef t : schemaCache.getTransactionSets())
            if (t.getCode().equals(code))
                return t;
        return null;
    }

    public String getSchemaPath()
    {
        // Reads the free-text setting that handleProperty stores under the lower-case key.
        String path = settings.get("schemapath");
        return path == null ? "" : path;
    }
}
