/*
 * Drives a translation between EDI and XML or JSON. The parser (ixProcessor) reads characters and
 * calls back this object's on... methods for interchanges, groups, transactions, loops and data
 * segments. Those callbacks keep a bit mask of open envelope levels, a stack of loop names and the
 * current segment, and they hand each segment to the transformer. The transformer writes the
 * output and returns its bytes through writeBytes, to an output stream or an in-memory buffer.
 * translate() checks the format pair, resets both collaborators, wires their dialects by component
 * type and formats, feeds the input, and then rejects input that leaves an envelope open.
 */
package EldaVan;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

// Translate EDI <-> XML
public class EdiTranslator extends EdiProcessor implements EdiOutputListener, EdiParserListener {

    /**
     * When true, setInputFormat maps public format values to internal codes, and translate rejects
     * equal input and output formats; when false, values are stored exactly as given.
     */
    protected boolean strictMode;

    /**
     * Set only in the constructor, and only when the passed object implements
     * EdiTranslatorListener; every event forwarder below checks it for null first.
     */
    private EdiTranslatorListener listener;

    /**
     * Read by openOutputStream; while false, an existing output file makes translate fail with
     * code 304.
     */
    private boolean overwrite;
    /**
     * Internal input code as set by setInputFormat in strict mode: 0 for EDI, 1 for XML, 2 for
     * JSON; beginTranslation and the trailer decisions branch on it.
     */
    private int inputFormat;
    /**
     * Same internal coding as inputFormat, filled through setOutputFormat, which reuses the input
     * mapping.
     */
    private int outputFormat;
    /**
     * Charset for decoding input streams and files, and the transformer's output charset whenever
     * outputEncoding is empty.
     */
    private String encoding = "ASCII";
    private String outputEncoding = "";
    /**
     * One of four conditions in isHeaderValidationActive; on its own it turns nothing on.
     */
    private boolean characterValidationEnabled;
    /**
     * Holds only "Basic" or "Extended" (handleProperty enforces this) and is copied into
     * segmentEncoding for component type 1 during validation.
     */
    private String x12CharacterSet = "Extended";
    private boolean crossFieldValidationEnabled;
    private boolean fieldDatatypeValidationEnabled;
    /**
     * Parsed only when neither inputStream nor inputFilePath is set.
     */
    private String inputText = "";
    private String inputFilePath = "";
    /**
     * Receives decoded output text only while no output stream is set; translate clears it at the
     * start of every run.
     */
    private TextBuffer outputBuffer = new TextBuffer();
    /**
     * When non-empty and no stream is set, translate opens this file as the output stream and
     * closes it afterwards.
     */
    private String outputFileName = "";
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private int errorState;
    /**
     * Raw rule text kept for property reads; the parsed form lives in renameSources and
     * renameTargets.
     */
    private String renamingRulesData = "";
    private boolean closeStreamAfterTranslate;
    /**
     * Null means each side uses its dialect defaults. The delimiter properties fill it, and
     * setComponentType drops it when the type changes, because delimiters for one type do not
     * apply to another.
     */
    private DelimiterSet customDelimiters = null;
    /**
     * Snapshot of the delimiters the parser detected at the latest interchange start, read back by
     * the ParsedDelimiters property; reset on each translation.
     */
    private DelimiterSet defaultDelimiters = null;
    /**
     * Selects the EDI dialect (0 through 5) in beginTranslation, createDefaultDelimiters and the
     * character checks.
     */
    private int componentType;
    private int segmentLimit;
    /**
     * The parser; it receives this object both as constructor argument and as listener, so its
     * events arrive at the on... methods below.
     */
    private EdiParser ixProcessor;
    /**
     * The writer of the output; it calls writeBytes on this object with the encoded data.
     */
    private EdiTransformer transformer;
    /**
     * The segment of the latest parser callback; the GetFieldValue property reads from it.
     */
    private EdiSegment currentSegment;
    /**
     * Parallel to renameTargets: index i of both vectors forms one rule, and the order follows the
     * rule text.
     */
    private Vector renameSources = new Vector();
    private Vector renameTargets = new Vector();
    private Vector bufferedItems = new Vector();
    private Vector pendingItems = new Vector();
    private TextBuffer tempBuffer = new TextBuffer();
    private boolean useSchemaId;
    /**
     * Charset name that validateCharacters checks code points against. beginTranslation clears it,
     * and validateSegment sets it per segment.
     */
    private String segmentEncoding = "";
    /**
     * Default namespace written into XML output and into the document built by generateXmlEdi.
     */
    private String namespace = "http://www.edi-vendor.example";
    /**
     * Bit mask of open envelope levels: 1 interchange, 2 functional group, 4 transaction set.
     * Callbacks set and clear the bits, and checkOpenEnvelopes reads them after parsing.
     */
    private int openLevels;
    /**
     * Names of the currently open loops, outermost first; qualifyName joins them into a path
     * prefix.
     */
    private Vector loopStack = new Vector();
    /**
     * True only while translate runs; checkNotBusy turns a nested call into error 1100.
     */
    private boolean busy;
    private boolean preserveWhitespace;
    private boolean includeFooters;
    private boolean allowShortIsa;
    private String isaDelimiter;
    /**
     * Makes onTransactionStart open a functional group when none is open, and onSegmentEnd close
     * it. It also wraps the generated XML skeleton in a FunctionalGroup element.
     */
    private boolean alwaysOutputFunctionalGroup;
    private boolean outputDelimitersAttrInXml;
    private boolean generateXmlEdiIncludeMeta;
    private boolean generateXmlEdiIncludeNullAttr;
    /**
     * These three meta strings are pushed into the XML dialect by setInputType each time an XML
     * dialect is chosen.
     */
    private String ixMetaXml = "";
    private String gsMetaXml = "";
    private String txMetaXml = "";
    private boolean expandQualifierValues;

    // Constructor: EdiTranslator - Translate EDI <-> XML.
    public EdiTranslator(Object _listener, Object _base)
    {
        // The base constructor must run first; the base provides the dialect, the schema cache and
        // the property plumbing used throughout.
        super(_base);
        if (_listener != null && _listener instanceof EdiTranslatorListener)
            listener = (EdiTranslatorListener) _listener;
        // The parser and transformer are built before resetState, because resetState calls reset
        // on both.
        ixProcessor = new EdiParser(this);
        ixProcessor.setListener(this);
        transformer = new EdiTransformer(this, new Object());
        currentSegment = null;
        closeStreamAfterTranslate = true;
        crossFieldValidationEnabled = false;
        fieldDatatypeValidationEnabled = false;
        includeFooters = true;
        encoding = "ASCII";
        namespace = "http://www.edi-vendor.example";
        strictMode = true;
        outputDelimitersAttrInXml = true;
        generateXmlEdiIncludeMeta = true;
        generateXmlEdiIncludeNullAttr = true;
        expandQualifierValues = false;
        customDelimiters = null;
        // defaultDelimiters must exist before any translation, because resetTranslation and
        // onSegmentStart use it unconditionally.
        defaultDelimiters = new DelimiterSet();
        resetState();
    }

    /**
     * Restores the per-run settings (formats, I/O targets, limits, loop and rename state) and
     * resets both collaborators. Encoding, the validation flags, custom delimiters and the
     * namespace are left as they were.
     */
    private void resetState()
    {
        overwrite = false;
        inputFormat = 0;
        outputFormat = 1;
        inputText = "";
        inputFilePath = "";
        outputBuffer.clear();
        outputFileName = "";
        inputStream = null;
        outputStream = null;

        errorState = -1;
        componentType = 1;
        segmentLimit = 3;
        openLevels = 0;
        useSchemaId = false;
        preserveWhitespace = false;
        allowShortIsa = false;
        isaDelimiter = "";
        alwaysOutputFunctionalGroup = false;

        busy = false;
        currentSegment = null;
        loopStack.clear();
        renameSources.clear();
        renameTargets.clear();
        bufferedItems.clear();
        ixProcessor.reset();
        transformer.reset();
        pendingItems.clear();
        tempBuffer.clear();
    }

    public void setInputFile(String value)
    {
        inputFilePath = value;
    }

    public String getOutputData()
    {
        return outputBuffer.getText();
    }

    /**
     * Encoding used to read the EDI input, and to write the output when no
     * output encoding is set.
     */
    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String value)
    {
        encoding = value;
    }

    /**
     * Character encoding used for the output data. When empty, the input
     * encoding is used.
     */
    public String getOutputEncoding()
    {
        return outputEncoding;
    }

    public void setOutputEncoding(String value)
    {
        outputEncoding = value;
    }

    public int getComponentType()
    {
        return componentType;
    }

    public void setComponentType(int value)
    {
        // Custom delimiters are dropped only on a real change, so setting the same type again
        // keeps them. After a change, getCurrentDelimiters falls back to the new type's defaults.
        if (componentType != value)
        {
            componentType = value;
            customDelimiters = null;
        }
    }

    /**
     * In strict mode, values 2 to 6 select EDI input (internal 0) and set the component type to
     * value minus 2. Value 0 selects XML (internal 1), and any other value selects JSON (internal
     * 2). For example, 4 gives component type 2 and inputFormat 0, while 1 gives inputFormat 2.
     */
    public void setInputFormat(int value)
    {
        if (strictMode)
        {
            // Values 2-6 select EDI input together with a component type
            if (value == 2)
            {
                setComponentType(0);
                inputFormat = 0;
            }
            else if (value == 3)
            {
                setComponentType(1);
                inputFormat = 0;
            }
            else if (value == 4)
            {
                setComponentType(2);
                inputFormat = 0;
            }
            else if (value == 5)
            {
                setComponentType(3);
                inputFormat = 0;
            }
            else if (value == 6)
            {
                setComponentType(4);
                inputFormat = 0;
            }
            else if (value == 0)
                inputFormat = 1;
            else
                inputFormat = 2;
        }
        else
        {
            inputFormat = value;
        }
    }

    /**
     * The output format, by the values of setInputFormat: 0 XML, 2-6 EDI of a component type,
     * any other JSON.
     */
    public void setOutputFormat(int value)
    {
        // Reuses the input mapping by calling setInputFormat and then restoring the saved input
        // code. The component type that mapping sets stays in effect. For example, value 5 leaves
        // outputFormat 0 with component type 3.
        int input = inputFormat;
        setInputFormat(value);
        outputFormat = inputFormat;
        inputFormat = input;
    }

    public void setOverwrite(boolean value)
    {
        overwrite = value;
    }

    public void setUseSchemaId(boolean value)
    {
        useSchemaId = value;
    }

    @Override
    public void setInputType(int value)
    {
        // Starts from the current type, so values outside the switch (2, 6 and 7 in
        // beginTranslation) keep it. The switch inverts the mapping beginTranslation uses, so that
        // method's own calls leave componentType unchanged; for example, type 0 calls
        // setInputType(1), which maps back to 0.
        int newType = componentType;

        switch (value)
        {
            case 0:
                newType = 1;
                break;
            case 1:
                newType = 0;
                break;
            case 3:
                newType = 2;
                break;
            case 4:
                newType = 3;
                break;
            case 5:
                newType = 4;
                break;
            default:
                break;
        }

        setComponentType(newType);
        // The base call selects the dialect for the value; it must come before getDialect so that
        // the configuration below targets the new dialect.
        super.setInputType(value);

        AbstractDialect ediDialect = getDialect();
        // Dialect id 2 is cast to XmlDialect, so only XML input receives the meta strings, the XML
        // format and the whitespace flag.
        if (ediDialect.getDialectId() == 2) {
            XmlDialect dialect = (XmlDialect) ediDialect;
            dialect.setIxMetaXml(ixMetaXml);
            dialect.setGsMetaXml(gsMetaXml);
            dialect.setTxMetaXml(txMetaXml);
            dialect.setXmlFormat(getXmlFormat());
            dialect.setPreserveWhitespace(preserveWhitespace);
        }
        // The parser reads with the same dialect object that was just configured, so both agree on
        // segment and envelope structure.
        ixProcessor.setDialect(ediDialect);
    }

    public boolean isExpandQualifierValues() {
        return expandQualifierValues;
    }

    public void setExpandQualifierValues(boolean value) {
        expandQualifierValues = value;
    }

    // Convert between EDI and XML.
    public void translate() throws EdiException
    {
        // Rejects a nested call before anything is reset, so a running translation keeps its
        // state.
        checkNotBusy();

        // Internal codes 1 and 2 are XML and JSON, so these pairs mean XML to JSON and JSON to
        // XML; every mode checks this.
        if ((inputFormat == 1 && outputFormat == 2)
            || (inputFormat == 2 && outputFormat == 1)) {
            throw new EdiException(1105,
                "Translation between JSON and XML is not supported.");
        }

        // Only strict mode rejects equal formats; in non-strict mode the raw values pass through
        // unchecked.
        if (strictMode && (inputFormat == outputFormat) )
            throw new EdiException(1105,
                "InputFormat and OutputFormat must be different.");

        // The reset comes first so that the settings beginTranslation applies to the parser and
        // transformer are not wiped by their reset afterwards.
        resetTranslation();
        beginTranslation();
        outputBuffer.clear();
        busy = true;

        // Starts from the caller's preference, but a stream opened here from outputFileName is
        // always closed at the end.
        boolean closeOutputStream = closeStreamAfterTranslate;
        try
        {
            if (outputStream == null && !EdiUtil.isEmpty(outputFileName) )
            {
                closeOutputStream = true;
                outputStream = openOutputStream(outputFileName);
            }

            // Input precedence is stream, then file path, then the inputText string; an empty
            // inputText still runs one begin and end parse.
            if (inputStream != null)
                parseStream(inputStream);
            else
            {
                if (!EdiUtil.isEmpty(inputFilePath))
                    parseFile(inputFilePath);
                else
                    parseString(inputText);
            }

            // Reached only when parsing did not throw; it turns leftover text or an open envelope
            // into an exception after the output has been written.
            checkOpenEnvelopes();
        }
        finally
        {
            // busy is cleared even on failure, so the object can be used again. A close error is
            // swallowed and leaves outputStream set, while a caller's stream stays open when
            // closeStreamAfterTranslate is false.
            busy = false;
            if (closeOutputStream && outputStream != null)
            {
                try
                {
                    outputStream.close();
                    outputStream = null;
                } catch (IOException ex)
                {
                }
            }
        }
    }

    @Override
    public void setTransformOptions(TransformOptions value)
    {
        // Both the base and the transformer receive the same options, so that parsing and writing
        // agree.
        super.setTransformOptions(value);
        transformer.setTransformOptions(value);
    }

    // ****************************************************************
    // Protected methods
    // ****************************************************************

    @Override
    protected String handleProperty(PropertyRequest prop) throws EdiException
    {
        // Each branch returns the value on a get, or applies the value on a set and falls to the
        // final return of "". This branch is a separate if, so a set of Encoding continues through
        // the chain, matches nothing further and reaches the base handler as well.
        if (prop.hasName("Encoding")) {
            if (prop.isGet()) {
                return getEncoding();
            }
            setEncoding(prop.getValue());

        }
        if (prop.hasName("OutputEncoding")) {
            if (prop.isGet()) {
                return getOutputEncoding();
            }
            setOutputEncoding(prop.getValue());

        } else if (prop.hasName("CharacterValidationEnabled")) {
            if (prop.isGet()) {
                return String.valueOf(characterValidationEnabled);
            }
            characterValidationEnabled = prop.getBoolean();

        } else if (prop.hasName("X12CharacterSet")) {
            if (prop.isGet()) {
                return x12CharacterSet;
            }
            String value = prop.getValue();
            // Matched case-insensitively and stored in canonical spelling; any other value raises
            // 1111 and leaves the previous setting.
            if ("Basic".equalsIgnoreCase(value)) {
                x12CharacterSet = "Basic";
            } else if ("Extended".equalsIgnoreCase(value)) {
                x12CharacterSet = "Extended";
            } else {
                throw new EdiException(1111,
                    "X12CharacterSet must be Basic or Extended.");
            }

        } else if (prop.hasName("CrossFieldValidationEnabled")) {
            if (prop.isGet()) {
                return String.valueOf(crossFieldValidationEnabled);
            }
            crossFieldValidationEnabled = prop.getBoolean();

        } else if (prop.hasName("FieldDatatypeValidationEnabled")) {
            if (prop.isGet()) {
                return String.valueOf(fieldDatatypeValidationEnabled);
            }
            fieldDatatypeValidationEnabled = prop.getBoolean();

        } else if (prop.hasName("RenamingRulesData")) {
            if (prop.isGet()) {
                return renamingRulesData;
            }
            renamingRulesData = prop.getValue();
            // One rule a line, source=target; an empty target leaves the segment or element out.
            renameSources.clear();
            renameTargets.clear();
            // Splits on runs of CR and LF, so blank lines drop out. indexOf('=') > 0 skips lines
            // with no '=' or with an empty source. For example, "N1=Party" adds source N1 and
            // target Party, and "REF=" adds an empty target. For a duplicate source, the first
            // rule wins in translateName.
            for (String rule : renamingRulesData.split("[\r\n]+")) {
                if (rule.indexOf('=') > 0) {
                    renameSources.add(rule.substring(0, rule.indexOf('=')).trim());
                    renameTargets.add(rule.substring(rule.indexOf('=') + 1).trim());
                }
            }

        } else if (prop.hasName("CloseStreamAfterTranslate")) {
            if (prop.isGet()) {
                return String.valueOf(closeStreamAfterTranslate);
            }
            closeStreamAfterTranslate = prop.getBoolean();

        } else if (prop.hasName("ComponentType")) {
            if (prop.isGet()) {
                return String.valueOf(getComponentType());
            }
            setComponentType(prop.getInt());

        } else if (prop.hasName("IXMetaXML")) {
            if (prop.isGet()) {
                return ixMetaXml;
            }
            ixMetaXml = prop.getValue();

        } else if (prop.hasName("GSMetaXML")) {
            if (prop.isGet()) {
                return gsMetaXml;
            }
            gsMetaXml = prop.getValue();

        } else if (prop.hasName("TXMetaXML")) {
            if (prop.isGet()) {
                return txMetaXml;
            }
            txMetaXml = prop.getValue();

        } else if (prop.hasName("XsdLoopIdentifier")
            || prop.hasName("XsdRootElement")
            || prop.hasName("SchemaDictionaryFile")
            || prop.hasName("UseXMLComments")) {
            // These settings are passed to the transformer and to the base, so both see them; the
            // base's result is returned.
            transformer.handleProperty(prop);
            return super.handleProperty(prop);

        } else if (prop.hasName("IncludeFooters")) {
            if (prop.isGet()) {
                return String.valueOf(includeFooters);
            }
            includeFooters = prop.getBoolean();

        } else if (prop.hasName("AllowShortISA")) {
            if (prop.isGet()) {
                return String.valueOf(allowShortIsa);
            }
            allowShortIsa = prop.getBoolean();

        } else if (prop.hasName("ISADelimiter")) {
            if (prop.isGet()) {
                return String.valueOf(isaDelimiter);
            }
            isaDelimiter = prop.getValue();

        } else if (prop.hasName("AllowTrailingSeparator")) {
            if (prop.isGet()) {
                return String.valueOf(ixProcessor.isAllowTrailingSeparator());
            }
            ixProcessor.setAllowTrailingSeparator(prop.getBoolean());

        } else if (prop.isGet() && prop.hasName("EDIStandardVersion")) {
            return getEdiStandardVersion();

        } else if (prop.hasName("ParsedDelimiters") && prop.isGet()) {
            // Returns seven characters in fixed order: segment, element, component, decimal mark,
            // repetition, release, suffix. They come from the delimiters detected at the latest
            // interchange start, not from the custom set.
            StringBuilder s = new StringBuilder();
            s.append(defaultDelimiters.getSegmentTerminator());
            s.append(defaultDelimiters.getElementSeparator());
            s.append(defaultDelimiters.getComponentSeparator());
            s.append(defaultDelimiters.getDecimalMark());
            s.append(defaultDelimiters.getRepetitionSeparator());
            s.append(defaultDelimiters.getReleaseCharacter());
            s.append(defaultDelimiters.getSuffix());
            return s.toString();

        } else if (prop.hasName("ElementDelimiter")) {
            if (prop.isGet()) {
                return String.valueOf(getCurrentDelimiters().getElementSeparator());
            }
            // When no custom set exists, getCurrentDelimiters returns a fresh copy of the type
            // defaults, so the first delimiter set copies all defaults and overrides one. Later
            // sets edit the same object.
            customDelimiters = getCurrentDelimiters();
            customDelimiters.setElementSeparator(parseSingleDelimiter(prop));

        } else if (prop.hasName("SegmentDelimiter")) {
            if (prop.isGet()) {
                return String.valueOf(getCurrentDelimiters().getSegmentTerminator());
            }
            customDelimiters = getCurrentDelimiters();
            customDelimiters.setSegmentTerminator(parseDelimiter(prop, true));

        } else if (prop.hasName("ComponentDelimiter")) {
            if (prop.isGet()) {
                return String.valueOf(getCurrentDelimiters().getComponentSeparator());
            }
            customDelimiters = getCurrentDelimiters();
            customDelimiters.setComponentSeparator(parseSingleDelimiter(prop));

        } else if (prop.hasName("ReleaseChar")) {
            if (prop.isGet()) {
                return String.valueOf(getCurrentDelimiters().getReleaseCharacter());
            }
            customDelimiters = getCurrentDelimiters();
            customDelimiters.setReleaseCharacter(parseSingleDelimiter(prop));

        } else if (prop.hasName("RepetitionChar")) {
            if (prop.isGet()) {
                return String.valueOf(getCurrentDelimiters().getRepetitionSeparator());
            }
            customDelimiters = getCurrentDelimiters();
            customDelimiters.setRepetitionSeparator(parseDelimiter(prop, true));

        } else if (prop.hasName("ExpandQualifierValues")) {
            if (prop.isGet()) {
                return String.valueOf(isExpandQualifierValues());
            }
            setExpandQualifierValues(prop.getBoolean());
            // The transformer keeps its own copy of the flag, so both must be updated together.
            transformer.setExpandQualifierValues(isExpandQualifierValues());

        } else if (prop.hasName("IncludeUNA") || prop.hasName("IncludeEmptyElements")) {
            // These properties live entirely in the transformer, including their get results.
            return transformer.handleProperty(prop);

        } else if (prop.hasName("Namespace")) {
            if (prop.isGet()) {
                return namespace;
            }
            namespace = prop.getValue();

        } else if (prop.hasName("UseSchemaId")) {
            if (prop.isGet()) {
                return String.valueOf(useSchemaId);
            }
            useSchemaId = prop.getBoolean();

        } else if (prop.hasName("PreserveWhitespace")) {
            if (prop.isGet()) {
                return String.valueOf(preserveWhitespace);
            }
            preserveWhitespace = prop.getBoolean();

        } else if (prop.hasName("GenerateXMLEDI") && prop.isGet()) {
            return generateXmlEdi();

        } else if (prop.hasName("GenerateXMLEDIIncludeMeta")) {
            if (prop.isGet()) {
                return String.valueOf(generateXmlEdiIncludeMeta);
            }
            generateXmlEdiIncludeMeta = prop.getBoolean();

        } else if (prop.hasName("GenerateXMLEDIIncludeNullAttr")) {
            if (prop.isGet()) {
                return String.valueOf(generateXmlEdiIncludeNullAttr);
            }
            generateXmlEdiIncludeNullAttr = prop.getBoolean();

        } else if (prop.hasName("GetFieldValue") && prop.isGet()) {
            return getFieldValue(prop.getArgument());

        } else if (prop.hasName("AlwaysOutputFunctionalGroup")) {
            if (prop.isGet()) {
                return String.valueOf(alwaysOutputFunctionalGroup);
            }
            alwaysOutputFunctionalGroup = prop.getBoolean();

        } else if (prop.hasName("OutputDelimitersAttrInXML")) {
            if (prop.isGet()) {
                return String.valueOf(outputDelimitersAttrInXml);
            }
            outputDelimitersAttrInXml = prop.getBoolean();

        } else if (prop.hasName("LastIXControlNumber")) {
            // A set of either control-number property matches its branch but changes nothing and
            // returns "".
            if (prop.isGet())
                return String.valueOf(ixProcessor.getLastIxControlNumber());

        } else if (prop.hasName("LastTransactionControlNumber")) {
            if (prop.isGet())
                return String.valueOf(ixProcessor.getLastTransactionControlNumber());

        } else {
            return super.handleProperty(prop);
        }

        // The result of every set handled here, and of a get that matched no returning branch.
        return "";
    }

    private DelimiterSet getCurrentDelimiters()
    {
        // A fresh default object on each call, so reading a delimiter never creates or changes
        // customDelimiters.
        if (customDelimiters == null) {
            return createDefaultDelimiters();
        } else {
            return customDelimiters;
        }
    }

    private DelimiterSet createDefaultDelimiters()
    {
        // Component type 5 and unknown types keep the defaults of a new DelimiterSet object.
        DelimiterSet delimiters = new DelimiterSet();
        // Each known type copies its dialect's defaults into the new set; type 5 and any other
        // value keep a new DelimiterSet's own defaults.
        if (componentType == 0) {
            EdifactDialect dialect = new EdifactDialect();
            dialect.applyDefaultDelimiters(delimiters);
        } else if (componentType == 1) {
            X12Dialect dialect = new X12Dialect();
            dialect.applyDefaultDelimiters(delimiters);
        } else if (componentType == 2) {
            SecondaryEdiDialect dialect = new SecondaryEdiDialect();
            dialect.applyDefaultDelimiters(delimiters);
        } else if (componentType == 3) {
            TertiaryEdiDialect dialect = new TertiaryEdiDialect();
            dialect.applyDefaultDelimiters(delimiters);
        } else if (componentType == 4) {
            Hl7Dialect dialect = new Hl7Dialect();
            dialect.applyDefaultDelimiters(delimiters);
        }
        return delimiters;
    }

    // ****************************************************************
    // Private methods
    // ****************************************************************

    private int readControlNumber(EdiSegment doc)
    {
        // Parses the first element as the control number; a segment with no elements gives 0.
        if (doc.getElementCount() <= 0) {
            return 0;
        }
        EdiElement el = doc.getElement(0);
        return EdiUtil.parseInt(el.getValue());
    }

    //////////////////////////
    // Translation
    //////////////////////////

    private void checkNotBusy() throws EdiException
    {
        if (busy)
            throw new EdiException(1100, "Component is busy.");
    }

    private void parseString(String s) throws EdiException
    {
        // Feeds one character at a time between beginParse and endParse; the parser's callbacks
        // fire during these calls.
        ixProcessor.beginParse();
        for (int i = 0; i < s.length(); i++) {
            ixProcessor.parseChar(s.charAt(i));
        }
        ixProcessor.endParse();
    }

    private void parseStream(InputStream s) throws EdiException
    {
        InputStreamReader reader = null;
        try
        {
            // The stream is decoded with the input encoding, read in chunks of 10000 chars, and
            // not closed here; an unknown charset and read errors both become code 303.
            reader = new InputStreamReader(s, encoding);
            int chunkSize = 10000;
            char[] buf = new char[chunkSize];

            int i = 0;
            int len = 0;

            ixProcessor.beginParse();
            while ( (len = reader.read(buf, 0, buf.length)) > 0)
            {
                for (i = 0; i < len; i++) {
                    ixProcessor.parseChar(buf[i]);
                }
                // Lets the base handle pending events after each chunk, so events arrive while
                // large streams are still being read.
                processEvents(0);
            }
            ixProcessor.endParse();
        } catch (UnsupportedEncodingException ex)
        {
            throw new EdiException(ex, 303, StringUtils.exceptionMessage(ex));
        } catch (IOException ex)
        {
            throw new EdiException(ex, 303, StringUtils.exceptionMessage(ex));
        }
    }

    private void parseFile(String s) throws EdiException
    {
        BufferedReader br = null;
        try
        {
            // The file is decoded with the input encoding, and the reader is closed in the finally
            // block whether or not parsing fails. A missing file is an IOException and becomes
            // code 303.
            br = ReaderUtil.newBufferedReader(new FileInputStream(s), encoding);
            int chunkSize = 10000;
            char[] buf = new char[chunkSize];

            int i = 0;
            int len = 0;

            ixProcessor.beginParse();
            while ( (len = br.read(buf, 0, buf.length)) > 0)
            {
                for (i = 0; i < len; i++) {
                    ixProcessor.parseChar(buf[i]);
                }
            }
            ixProcessor.endParse();
        } catch (IOException ex)
        {
            throw new EdiException(ex, 303,
                "Could not parse EDI file: " + StringUtils.exceptionMessage(ex));
        } finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                    br = null;
                } catch (IOException ex1)
                {
                }
            }
        }
    }

    private void checkOpenEnvelopes() throws EdiException
    {
        // Text the parser holds but has not completed as a segment, for example a final segment
        // without its terminator, is reported as incomplete (1014).
        String unparsedText = ixProcessor.getBufferedText().trim();
        if (unparsedText.length() > 0) {
            throw new EdiException(1014, "Invalid input: Document contains incomplete segments.");
        }

        // Checked innermost first, so when a transaction and its group are both open (openLevels
        // 6), the transaction message is the one thrown.
        if ((openLevels & 4) != 0) {
            throw new EdiException(1015, "Invalid input: Document contains an open transaction set.");
        }

        if ((openLevels & 2) != 0) {
            throw new EdiException(1015, "Invalid input: Document contains an open functional group.");
        }

        if ((openLevels & 1) != 0) {
            throw new EdiException(1015, "Invalid input: Document contains an open interchange.");
        }
    }

    private void beginTranslation()
    {
        segmentEncoding = "";
        // Character validation and the output charset are fixed here for the whole run; the output
        // encoding falls back to the input encoding when empty.
        transformer.setValidateCharacters(isHeaderValidationActive());
        transformer.setEncoding((outputEncoding.length() > 0) ? this.getOutputEncoding() : this.getEncoding());
        transformer.setTrimElements(getTrimElements());
        transformer.setRecognizeSegmentGroups(getRecognizeSegmentGroups());

        // For each component type, inputFormat 0 parses EDI with the type's input id and picks a
        // JSON (6) or XML (2) output dialect; formats 1 and 2 parse XML (2) or JSON (6) and write
        // the type's EDI. The EDI type code given to setEdiType equals that input id. An
        // outputFormat other than 1 or 2 leaves the transformer dialect unchanged, and a type
        // outside 0 to 5 switches neither dialect.
        if (componentType == 0)
        {
            if (inputFormat == 0)
            {
                setInputType(1);
                if (outputFormat == 2) {
                    transformer.setInputType(6);
                    // The casts rely on setInputType(6) yielding a JsonDialect and setInputType(2)
                    // an XmlDialect; getDialect is read after the switch so that it returns the
                    // new dialect.
                    JsonDialect dialect = (JsonDialect) transformer.getDialect();
                    dialect.setEdiType(1);
                } else if (outputFormat == 1) {
                    transformer.setInputType(2);
                    XmlDialect dialect = (XmlDialect) transformer.getDialect();
                    dialect.setEdiType(1);
                    dialect.setNamespace(namespace);
                    dialect.setDelimitersAttr(outputDelimitersAttrInXml);
                }
            } else if (inputFormat == 1) {
                setInputType(2);
                transformer.setInputType(1);
            } else if (inputFormat == 2) {
                setInputType(6);
                JsonDialect dialect = (JsonDialect) this.getDialect();
                dialect.setEdiType(1);
                transformer.setInputType(1);
            }
        } else if (componentType == 1) {
            if (inputFormat == 0) {
                setInputType(0);
                if (outputFormat == 2) {
                    transformer.setInputType(6);
                    JsonDialect dialect = (JsonDialect) transformer.getDialect();
                    dialect.setEdiType(0);
                } else if (outputFormat == 1) {
                    transformer.setInputType(2);
                    XmlDialect dialect = (XmlDialect) transformer.getDialect();
                    dialect.setEdiType(0);
                    dialect.setNamespace(namespace);
                    dialect.setDelimitersAttr(outputDelimitersAttrInXml);
                }
            } else if (inputFormat == 1) {
                setInputType(2);
                transformer.setInputType(0);
            } else if (inputFormat == 2) {
                setInputType(6);
                JsonDialect dialect = (JsonDialect) this.getDialect();
                dialect.setEdiType(0);
                transformer.setInputType(0);
            }
        } else if (componentType == 5) {
            if (inputFormat == 0) {
                setInputType(7);
                if (outputFormat == 2) {
                    transformer.setInputType(6);
                    JsonDialect dialect = (JsonDialect) transformer.getDialect();
                    dialect.setEdiType(7);
                } else if (outputFormat == 1) {
                    transformer.setInputType(2);
                    XmlDialect dialect = (XmlDialect) transformer.getDialect();
                    dialect.setEdiType(7);
                    dialect.setNamespace(namespace);
                    dialect.setDelimitersAttr(outputDelimitersAttrInXml);
                }
            } else if (inputFormat == 1) {
                setInputType(2);
                transformer.setInputType(7);
            } else if (inputFormat == 2) {
                setInputType(6);
                JsonDialect dialect = (JsonDialect) this.getDialect();
                dialect.setEdiType(7);
                transformer.setInputType(7);
            }
        } else if (componentType == 2) {
            if (inputFormat == 0) {
                setInputType(3);
                if (outputFormat == 2) {
                    transformer.setInputType(6);
                    JsonDialect dialect = (JsonDialect) transformer.getDialect();
                    dialect.setEdiType(3);
                } else if (outputFormat == 1) {
                    transformer.setInputType(2);
                    XmlDialect dialect = (XmlDialect) transformer.getDialect();
                    dialect.setEdiType(3);
                    dialect.setNamespace(namespace);
                    dialect.setDelimitersAttr(outputDelimitersAttrInXml);
                }
            } else if (inputFormat == 1) {
                setInputType(2);
                transformer.setInputType(3);
            } else if (inputFormat == 2) {
                setInputType(6);
                JsonDialect dialect = (JsonDialect) this.getDialect();
                dialect.setEdiType(3);
                transformer.setInputType(3);
            }
        } else if (componentType == 3) {
            if (inputFormat == 0) {
                setInputType(4);
                if (outputFormat == 2) {
                    transformer.setInputType(6);
                    JsonDialect dialect = (JsonDialect) transformer.getDialect();
                    dialect.setEdiType(4);
                } else if (outputFormat == 1) {
                    transformer.setInputType(2);
                    XmlDialect dialect = (XmlDialect) transformer.getDialect();
                    dialect.setEdiType(4);
                    dialect.setNamespace(namespace);
                    dialect.setDelimitersAttr(outputDelimitersAttrInXml);
                }
            } else if (inputFormat == 1) {
                setInputType(2);
                transformer.setInputType(4);
                // For types 3 and 4, XML input also tells the input dialect which EDI type it
                // describes; the other types do not set this.
                XmlDialect dialect = (XmlDialect) this.getDialect();
                dialect.setEdiType(4);
            } else if (inputFormat == 2) {
                setInputType(6);
                JsonDialect dialect = (JsonDialect) this.getDialect();
                dialect.setEdiType(4);
                transformer.setInputType(4);
            }
        } else if (componentType == 4) {
            if (inputFormat == 0) {
                setInputType(5);
                if (outputFormat == 2) {
                    transformer.setInputType(6);
                    JsonDialect dialect = (JsonDialect) transformer.getDialect();
                    dialect.setEdiType(5);
                } else if (outputFormat == 1) {
                    transformer.setInputType(2);
                    XmlDialect dialect = (XmlDialect) transformer.getDialect();
                    dialect.setEdiType(5);
                    dialect.setNamespace(namespace);
                    dialect.setDelimitersAttr(outputDelimitersAttrInXml);
                }
            } else if (inputFormat == 1) {
                setInputType(2);
                transformer.setInputType(5);
                XmlDialect dialect = (XmlDialect) this.getDialect();
                dialect.setEdiType(5);
            } else if (inputFormat == 2) {
                setInputType(6);
                JsonDialect dialect = (JsonDialect) this.getDialect();
                dialect.setEdiType(5);
                transformer.setInputType(5);
            }
        }

        // Custom delimiters go to both sides so that input parsing and output writing agree;
        // without them each side keeps its dialect defaults.
        if (customDelimiters != null) {
            ixProcessor.setDelimiters(customDelimiters);
            transformer.setDelimiters(customDelimiters);
        }
        transformer.setSegmentLimit(segmentLimit);
        transformer.setUseSchemaId(useSchemaId);
        transformer.setFlushOutput(true);
        transformer.setNamespaceMode(0);

        // The parser's new-delimiters flag starts from the base setting, which beginSegment reads
        // and endSegment clears.
        ixProcessor.setNewDelimiters(getDetectDelimiters());
        ixProcessor.setAllowShortIsa(allowShortIsa);
        ixProcessor.setIsaDelimiter(isaDelimiter);
        ixProcessor.setCrossFieldValidation(crossFieldValidationEnabled);
        ixProcessor.setFieldDatatypeValidation(fieldDatatypeValidationEnabled);
    }

    private void resetTranslation()
    {
        // Parser and transformer state from a previous run is discarded, and the delimiter flag
        // and formatting are re-read, because endSegment turns the flag off after each
        // interchange.
        ixProcessor.reset();
        transformer.reset();
        transformer.setUseInputDelimiters(getUseInputDelimiters());
        transformer.setOutputFormatting(getOutputFormatting());
        busy = false;
        openLevels = 0;
        loopStack.clear();
        defaultDelimiters.reset();
    }

    // Translations
    private String translateName(String value)
    {
        // Rules apply only when the input is EDI; XML and JSON names pass through unchanged. This
        // is a linear search, and the first matching source wins.
        if (inputFormat == 0) {
            int qualCount = renameSources.size();

            for (int i = 0; i < qualCount; i++) {
                if (value.equals(renameSources.get(i))) {
                    return (String) renameTargets.get(i);
                }
            }
        }
        return value;
    }

    private String qualifyName(String value)
    {
        // With loops "L1" and "L2" open, "REF" becomes "L1/L2/REF"; with no open loop the name is
        // returned unchanged.
        int loopCount = loopStack.size();
        if (loopCount == 0) {
            return value;
        }

        String qualifiedValue = "";
        for (int i = 0; i < loopCount; i++) {
            qualifiedValue += (String) loopStack.get(i) + '/';
        }
        qualifiedValue += value;
        return qualifiedValue;
    }

    private OutputStream openOutputStream(String path) throws EdiException
    {
        // An empty path gives 1000, and an existing file without overwrite gives 304. Any failure
        // to create the stream also gives 304, without the underlying exception.
        if (EdiUtil.isEmpty(path)) {
            throw new EdiException(1000, "The file name cannot be empty.");
        }

        if (!overwrite && EdiUtil.fileExists(path)) {
            throw new EdiException(304, "File exists and overwrite is set to false.");
        }

        OutputStream output = null;
        try {
            output = new FileOutputStream(path);
        } catch (Exception ex) {
            throw new EdiException(304, "Failed to create output stream for the file '" + path + "'.");
        }
        return output;
    }

    private void beginSegment(EdiSegment para)
    {
        // Handles an interchange header. Detected delimiters reach the output dialect only when
        // the parser reports new ones, the transformer still uses input delimiters, and no custom
        // set exists.
        validateSegment(para);

        AbstractDialect outputDialect = transformer.getDialect();
        if (ixProcessor.hasNewDelimiters())
        {
            if (transformer.isUseInputDelimiters()) {
                transformer.setInputDelimitersApplied(true);
                if (customDelimiters == null) {
                    outputDialect.setDelimiters(ixProcessor.getDetectedDelimiters());
                }
            }
        }
        // The group version is cleared at each interchange start, so a value from an earlier
        // interchange does not carry over.
        transformer.setGroupVersion("");
        if (outputDialect.hasInterchangeHeader())
        {
            // Header elements are written only when the output dialect has an interchange header.
            writeSegmentElements(para);
        }
    }

    private void endSegment(EdiSegment para)
    {
        validateSegment(para);

        // Clears the parser's new-delimiters flag so that a later interchange's header does not
        // reapply them.
        if (ixProcessor.hasNewDelimiters())
        {
            ixProcessor.setNewDelimiters(false);
        }

        AbstractDialect inputDialect = this.getDialect();
        // Trailer rules come from the parent dialect when one exists, so a wrapping dialect can
        // demand trailers for its base format.
        AbstractDialect c = (inputDialect.getParent() != null) ? inputDialect.getParent() : inputDialect;

        // With EDI input, the trailer is written when includeFooters is set and the dialect writes
        // interchange trailers; in any mode it is written when the dialect requires it for this
        // segment.
        if ((inputDialect.writesInterchangeTrailer() && includeFooters && inputFormat == 0)
            || c.requiresTrailer(para))
        {
            writeSegment(para, true);
        }

        transformer.endInterchange();
        // After the first interchange, the transformer stops taking input delimiters until
        // resetTranslation re-reads the setting for the next run.
        transformer.setUseInputDelimiters(false);
    }

    private void beginLoopSegment(EdiSegment para)
    {
        validateSegment(para);

        // Opens the group in the transformer before writing the header elements; unlike the other
        // headers, no dialect check guards this write.
        transformer.beginGroup();
        writeSegmentElements(para);
    }

    private void endLoopSegment(EdiSegment para)
    {
        validateSegment(para);

        AbstractDialect inputDialect = this.getDialect();
        AbstractDialect c = (inputDialect.getParent() != null) ? inputDialect.getParent() : inputDialect;

        // The group trailer needs only includeFooters with EDI input, or the dialect's own
        // requirement; no writes-trailer check applies here.
        if ((includeFooters && inputFormat == 0) || c.requiresTrailer(para))
            writeSegment(para, true);
        transformer.endGroup();
    }

    private void beginSegmentGroup(EdiSegment para)
    {
        validateSegment(para);

        AbstractDialect inputDialect = this.getDialect();
        AbstractDialect outputDialect = transformer.getDialect();

        String val = inputDialect.getTransactionVersion(para);

        // Version, transaction code and version go to the output side before the header is
        // written, so the header can use them.
        outputDialect.setVersion(inputDialect.getVersion());
        transformer.setTransactionCode(inputDialect.getTransactionSetId(para));
        transformer.setTransactionVersion(val);

        if (outputDialect.hasTransactionHeader())
        {
            writeSegmentElements(para);
        }
    }

    private void endSegmentGroup(EdiSegment para)
    {
        validateSegment(para);

        // The transaction trailer is copied only for EDI input with includeFooters and a dialect
        // that writes transaction trailers; endTransaction runs either way.
        if ((this.getDialect().writesTransactionTrailer()) && includeFooters && inputFormat == 0)
        {
            writeSegment(para, true);
        }

        transformer.endTransaction();
    }

    private void setContext(String context)
    {
        transformer.pushContext(context);
    }

    private void popContext()
    {
        transformer.popContext();
    }

    private void handleSegmentOnly(EdiSegment para)
    {
        // Plain data segments go through the full path, with validation, renaming and
        // loop-qualified names.
        writeSegment(para, false);
    }

    // Internal Functions
    // Writes a segment and its elements through the transformer.
    private void writeSegment(EdiSegment para, boolean x12)
    {
        // Callers passing true (the trailer paths) have already validated the segment, so it is
        // not validated twice.
        if (!x12) validateSegment(para);

        // A segment the schema did not define and that carries a parse error stops the translation
        // with that error.
        if (para.getDefinition() == null && para.getError() != null)
            throw para.getError();

        // Only handle things if the segment has not been renamed to nothing
        String translatedSegmentName = translateName(para.getName());
        // An empty target from the renaming rules drops the segment and all its elements; null or
        // any other name goes on.
        if (translatedSegmentName == null || textLength(translatedSegmentName) != 0)
        {
            // For EDI input the start gets the loop-qualified original name, plus the new and old
            // names when a rule renamed it. For example, rule REF=Reference inside loop L1 gives
            // ("L1/REF", "Reference", "REF"). Other inputs qualify the translated name.
            if (inputFormat == 0)
            {
                String val = qualifyName(para.getName());
                if (compareText(translatedSegmentName, para.getName()) == 0)
                {
                    transformer.writeSegmentStart(val, null, null, x12);
                }
                else
                {
                    transformer.writeSegmentStart(val, translatedSegmentName, para.getName(), x12);
                }
            }
            else
            {
                String val = qualifyName(translatedSegmentName);
                transformer.writeSegmentStart(val, null, null, x12);
            }

            writeSegmentElements(para);
            transformer.writeSegmentEnd();
        }
    }

    private void writeSegmentElements(EdiSegment para)
    {
        try {
            String translatedElementName;
            int elementCount = para.getElementCount();

            // Each element goes through renameing; an element renamed to "" is skipped, while its
            // neighbours are still written.
            for (int i = 0; i < elementCount; i++)
            {
                EdiElement element = para.getElement(i);
                translatedElementName = translateName(element.getName());

                // If Element not renamed to nothing
                if (translatedElementName == null || textLength(translatedElementName) != 0)
                {
                    transformer.writeElement(element, translatedElementName);
                }
            }
        } catch (Exception excp) {
            // EdiException is unchecked (it is thrown below without a throws clause), so it passes
            // through unchanged; only checked exceptions are wrapped in code 1000.
            if (excp instanceof RuntimeException)
                throw (RuntimeException) excp;
            throw new EdiException(excp, 1000, StringUtils.exceptionMessage(excp));
        }
    }

    private boolean isHeaderValidationActive() {
        return characterValidationEnabled
            && (componentType == 0 || componentType == 4 || componentType == 1)
            && inputFormat == 1
            && outputFormat == 0;
    }

    private void validateSegment(EdiSegment para) throws EdiException {
        // Character checks run only for XML to EDI output (inputFormat 1, outputFormat 0) with
        // CharacterValidationEnabled, and only for component types 0, 1 and 4. A segment without tag
        // and elements is none: the end of an HL7 message, which has no trailer.
        if (!isHeaderValidationActive() || (para.getTag().length() == 0 && para.getElementCount() == 0)) {
            return;
        }

        // The tag is checked first, so a bad tag fails before any element is examined.
        EdiUtil.checkSegmentTag(componentType, para.getTag());
        boolean secondElementSenderApp = false;
        if (componentType == 4
                && ("MSH".equals(para.getTag()) || "FHS".equals(para.getTag()) || "BHS".equals(para.getTag()))) {
            secondElementSenderApp = true;
        }
        // segmentEncoding is the character set later checks compare against. For type 0 it comes
        // from the UNB syntax identifier. For type 4 it comes from MSH-18 (element index 16), or is
        // "ASCII" for batch and file headers and trailers or when nothing is set yet. For type 1
        // it comes from X12CharacterSet.
        if (componentType == 0) {
            validateInterchangeHeader(para);
        } else if (componentType == 4) {
            if ("MSH".equals(para.getTag()))
                validateMshHeader(para);
            else if ("FHS".equals(para.getTag()) || "BHS".equals(para.getTag())
                    || "FTS".equals(para.getTag()) || "BTS".equals(para.getTag())
                    || segmentEncoding.length() == 0) {
                segmentEncoding = "ASCII";
            }
        } else if (componentType == 1) {
            segmentEncoding = x12CharacterSet;
        }

        // For MSH, FHS and BHS under type 4, the first element (field 2, the encoding characters)
        // is not checked.
        for (int i = (secondElementSenderApp) ? 1 : 0; i < para.getElementCount(); i++) {
            // In an ISA, element index 15 is always skipped. Index 10 is skipped when
            // isIsaRepetitionSeparator() holds and element 11 parses to 404 or more.
            if (componentType == 1
                && "ISA".equals(para.getTag())
                && (i == 15 || (i == 10 && isIsaRepetitionSeparator() && EdiUtil.parseInt(para.getValue(11)) >= 404))) {
                continue;
            }

            EdiElement element = para.getElement(i);
            int originalRepetition = element.getRepetitionIndex();
            // At least one pass is made even when the element reports no repetitions, so a plain
            // value is still checked.
            int repetitionCount = Math.max(1, element.getRepetitionCount());
            try {
                for (int rep = 0; rep < repetitionCount; rep++) {
                    element.selectRepetition(rep);
                    if (!element.isComposite()) {
                        // Positions passed on are 1-based, with 0 meaning no component or
                        // sub-component. For example, the third component of element index 1 in
                        // its first repetition reports element 2, component 3, sub 0, repetition
                        // 1.
                        validateCharacters(para, element.getText(), element.getDefinition(), i + 1, 0, 0, rep + 1);
                    } else {
                        EdiCompositeValue composite = element.getComposite();
                        for (int j = 0; j < composite.getComponentCount(); j++) {
                            EdiComponentValue component = composite.getComponent(j);
                            if (!component.hasSubComponents()) {
                                validateCharacters(para, component.getValue(), component.getDefinition(), i + 1, j + 1, 0, rep + 1);
                            } else {
                                for (int k = 0; k < component.getSubComponentCount(); k++) {
                                    EdiComponentValue child = component.getSubComponent(k);
                                    validateCharacters(para, child.getValue(), child.getDefinition(), i + 1, j + 1, k + 1, rep + 1);
                                }
                            }
                        }
                    }
                }
            } finally {
                // The selected repetition is restored even when a check throws, so later readers
                // of the element see the same selection as before.
                element.selectRepetition(originalRepetition);
            }
        }
    }

    private void validateInterchangeHeader(EdiSegment para) throws EdiException {
        if (EdiUtil.sameTag(para.getTag(), "UNB")) {
            // For a UNB without elements, the count check runs with all zeros.
            if (para.getElementCount() == 0)
                EdiUtil.checkInterchangeHeaderCounts(0, 0, 0);

            EdiElement element = para.getElement(0);
            int originalRepetition = element.getRepetitionIndex();
            try {
                element.selectRepetition(0);
                // The first element's first component becomes the charset name, and its second
                // component is checked along with it by checkSyntaxIdentifier.
                EdiUtil.checkInterchangeHeaderCounts(para.getElementCount(), element.getRepetitionCount(), element.getComponentCount());
                segmentEncoding = element.getComponentValue(0);
                EdiUtil.checkSyntaxIdentifier(segmentEncoding, element.getComponentValue(1));
            } finally {
                element.selectRepetition(originalRepetition);
            }
        } else {
            // Segments after the UNB are checked against the charset name the UNB set; before any
            // UNB, segmentEncoding is the "" set by beginTranslation.
            EdiUtil.checkSyntaxIdentifier(segmentEncoding, null);
        }
    }

    private void validateMshHeader(EdiSegment para) throws EdiException {
        // The sending application is element index 10, component 0, and "" when the segment has 10
        // or fewer elements.
        String sendingApp = (para.getElementCount() > 10) ? para.getElementValue(10, 0) : "";
        EdiUtil.checkHeaderField(sendingApp);

        // Defaults to ASCII, replaced only when index 16 holds non-empty text, which toJavaCharset
        // converts to a charset name.
        segmentEncoding = "ASCII";
        if (para.getElementCount() > 16) {
            EdiElement element = para.getElement(16);
            int originalRepetition = element.getRepetitionIndex();
            try {
                element.selectRepetition(0);
                EdiUtil.checkCharsetRepetitions(element.getRepetitionCount(), element.isComposite());
                String encoding = element.getText();
                if (encoding != null && encoding.length() > 0) {
                    segmentEncoding = EdiUtil.toJavaCharset(encoding);
                }
            } finally {
                element.selectRepetition(originalRepetition);
            }
        }
        // The flag is true when element index 18 (MSH-20) exists and is not empty.
        boolean hasEmptySendingApp = para.getElementCount() > 18 && !para.getElement(18).isEmpty();
        EdiUtil.checkHl7Charset(segmentEncoding, sendingApp, hasEmptySendingApp);
    }

    private void validateCharacters(EdiSegment para, String value, DataItemDef elementType, int element, int component, int subElement, int repetition) throws EdiException {
        if (value == null)
            return;

        // Elements of data type 8 are not checked
        if (elementType instanceof SimpleElementDef) {
            SimpleElementDef simple = (SimpleElementDef) elementType;
            if (simple.getDataType() == 8)
                return;
        }

        for (int i = 0; i < value.length(); i++) {
            int start = i;
            // Walks by code point. A code point above 0xFFFF spans two chars, so i steps past
            // both, while start keeps the UTF-16 index reported as the character position.
            int codePoint = EdiUtil.codePointAt(value, i);
            if (codePoint > 0xFFFF) {
                i++;
            }
            if (!EdiUtil.isCharAllowed(codePoint, componentType, segmentEncoding)) {
                String desc = "Character code point " + codePoint + " is outside " + segmentEncoding + ".";
                int errorCode = 1110;
                // The listener may set recovery[0] to true to continue with the next character.
                // Otherwise the first disallowed character throws 1110, and with no validation
                // listener nothing sets it.
                boolean[] recovery = new boolean[] { false };
                reportValidationError(errorCode, desc, segmentEncoding, codePoint,
                    para.getPosition(), para.getTag(), element, component, subElement, repetition, start, recovery);
                if (!recovery[0]) {
                    throw new EdiException(errorCode, desc);
                }
            }
        }
    }

    private String getNillableAttribute(SimpleElementDef simpleData) {
        // Non-empty only for nillable elements with a minimum length above 0; appendSimpleElement
        // uses it as a flag only.
        if (simpleData.isNillable() == true && simpleData.getMinLength() > 0) { return "nillable=\"true\""; } else { return ""; }
    }

    private String generateXmlEdi() {
        // Works from the most recently added transaction set in the schema cache; with none loaded
        // it throws 1005.
        Vector<TransactionSetDef> transactions = getSchemaCache().getTransactionSets();
        if (transactions.size() == 0) {
            throw new EdiException(1005, "No schema.");
        }
        TransactionSetDef transaction = transactions.get(transactions.size() - 1);

        AbstractDialect dialect = getDialect();
        dialect.setExpandQualifierValues(expandQualifierValues);
        SegmentDef isa = dialect.getSegmentDef(dialect.getInterchangeHeaderTag());
        SegmentDef gs = dialect.getSegmentDef(dialect.getGroupHeaderTag());

        StringBuilder sb = new StringBuilder();

        final String INDENT1 = "  ";
        final String INDENT2 = INDENT1 + INDENT1;
        String CRLF = "\r\n";
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>"); sb.append(CRLF);
        sb.append("<Interchange Delimiters=\"Delimiters1\" xmlns=\"" + namespace + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"); sb.append(CRLF);
        // The Meta block holds the interchange header's elements, written without a segment
        // wrapper; the optional FunctionalGroup adds a Meta block for the group header.
        if (generateXmlEdiIncludeMeta && dialect.hasInterchangeHeader()) {
            sb.append(INDENT1); sb.append("<Meta>"); sb.append(CRLF);
            appendSegment(sb, INDENT2, INDENT1, CRLF, isa, true);
            sb.append(INDENT1); sb.append("</Meta>"); sb.append(CRLF);
        }
        if (alwaysOutputFunctionalGroup) {
            sb.append(INDENT1); sb.append("<FunctionalGroup>"); sb.append(CRLF);
            if (generateXmlEdiIncludeMeta) {
                sb.append(INDENT2); sb.append("<Meta>"); sb.append(CRLF);
                appendSegment(sb, INDENT2 + INDENT1, INDENT1, CRLF, gs, true);
                sb.append(INDENT2); sb.append("</Meta>"); sb.append(CRLF);
            }
        }
        // TransactionSet sits at the two-step indent whether or not a FunctionalGroup wraps it.
        sb.append(INDENT2); sb.append("<TransactionSet>"); sb.append(CRLF);
        appendTransactionSet(sb, INDENT2 + INDENT1, INDENT1, CRLF, transaction);
        sb.append(INDENT2); sb.append("</TransactionSet>"); sb.append(CRLF);
        if (alwaysOutputFunctionalGroup) {
            sb.append(INDENT1); sb.append("</FunctionalGroup>"); sb.append(CRLF);
        }
        sb.append("</Interchange>");

        // Replace the placeholder values of the envelope fields
        if (sb.indexOf("ST01") > 0) {
            String sTx01 = transaction.getCode();
            String sISA09 = transaction.getVersion();
            String sISA12 = transaction.getVersion();
            replaceAll(sb, "xxx</ST01>", sTx01 + "</ST01>");
            replaceAll(sb, "xxxxXXXXX</ST02>", "0001</ST02>");
            replaceAll(sb, "xxxxXXXXX</SE02>", "0001</SE02>");
            replaceAll(sb, "xxxxx</ISA12>", sISA12 + "</ISA12>");
            replaceAll(sb, "xXXXXXXXXXXX</GS08>", sISA09 + "0</GS08>");
        } else if (sb.indexOf("</_143>") > 0) {
            String sTx143 = transaction.getCode();
            String sISA12 = transaction.getVersion();
            replaceAll(sb, "xxx</_143>", sTx143 + "</_143>");
            replaceAll(sb, "xxxxXXXXX</_329>", "0001</_329>");
            replaceAll(sb, "xxxxx</ISA12>", sISA12 + "</ISA12>");
            replaceAll(sb, "xXXXXXXXXXXX</GS08>", sISA12 + "0</GS08>");
        }
        if (sb.indexOf("UNH") > 0) {
            String sTx0062 = "1";
            String sTx0065 = transaction.getCode();
            // The version is split into its first character and the remainder; for example, "X123"
            // gives "X" and "123". An empty version would fail at charAt(0).
            String sTx0037 = transaction.getVersion().charAt(0) + "";
            String sTx0054 = transaction.getVersion().substring(1);
            replaceAll(sb, "XXXXXXXXXXXXXX</UNH1>", sTx0062 + "</UNH1>");
            replaceAll(sb, "XXXXXXXXXXXXXX</UNT2>", sTx0062 + "</UNT2>");
            replaceAll(sb, "XXXXXX</UNH2.1>", sTx0065 + "</UNH2.1>");
            replaceAll(sb, "XXX</UNH2.2>", sTx0037 + "</UNH2.2>");
            replaceAll(sb, "XXX</UNH2.3>", sTx0054 + "</UNH2.3>");
        } else if (sb.indexOf("</_0062>") > 0) {
            String sTx0062 = "1";
            String sTx0065 = transaction.getCode();
            String sTx0037 = transaction.getVersion().charAt(0) + "";
            String sTx0054 = transaction.getVersion().substring(1);
            replaceAll(sb, "XXXXXXXXXXXXXX</_0062>", sTx0062 + "</_0062>");
            replaceAll(sb, "XXXXXX</_0065>", sTx0065 + "</_0065>");
            replaceAll(sb, "XXX</_0052>", sTx0037 + "</_0052>");
            replaceAll(sb, "XXX</_0054>", sTx0054 + "</_0054>");
        }

        return sb.toString();
    }

    private String getFieldValue(String location) {
        EdiSegment segment = this.currentSegment;
        if (segment == null || segment.getElementCount() <= 0) {
            return null;
        }

        // The location is up to four comma-separated zero-based indexes: element, repetition,
        // component, sub-component. For example, "1,0,2" returns component 2 of repetition 0 of
        // element 1. Too many parts, a non-number or an index out of range gives null.
        String[] parts = StringUtil.split(location, true, ",");
        if (parts.length <= 0 || parts.length > 4)
            return null;

        int i = StringUtils.toInt(parts[0], -1);
        if (i < 0 || i >= segment.getElementCount())
            return null;

        EdiElement elem = segment.getElement(i);
        if (parts.length == 1) {
            return elem.getValue();
        } else {
            i = StringUtils.toInt(parts[1], -1);
            // Repetition 0 is accepted even when the element reports no repetitions; the selection
            // stays on the element afterwards.
            if (i < 0 || (i > 0 && i >= elem.getRepetitionCount())) {
                return null;
            } else {
                elem.selectRepetition(i);
                if (parts.length == 2) {
                    return elem.getValue();
                } else {
                    i = StringUtils.toInt(parts[2], -1);
                    if (i < 0) {
                        return null;
                    } else if (i < elem.getComponentCount()) {
                        EdiComponentValue cmp = elem.getComponent(i);
                        if (parts.length == 3) {
                            return cmp.getValue();
                        } else {
                            i = StringUtils.toInt(parts[3], -1);
                            if (i >= 0 && i < cmp.getSubComponentCount()) {
                                return cmp.getSubComponentValue(i);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private void appendTransactionSet(StringBuilder sb, String indent1, String indentStep, String crlf, TransactionSetDef transaction) {
        sb.append(indent1);
        sb.append("<" + XmlDialect.getElementName(transaction) + " " + typeAttribute("TransactionSet") + ">"); sb.append(crlf);

        // The first child is written as the transaction header inside Meta, and the loop below
        // starts at 1 so it is not written twice.
        SegmentDef st = (SegmentDef) transaction.getChild(0);

        sb.append(indent1 + indentStep);
        sb.append("<Meta>"); sb.append(crlf);
        appendSegment(sb, indent1+indentStep+indentStep, indentStep, crlf, st, true);
        sb.append(indent1 + indentStep);
        sb.append("</Meta>"); sb.append(crlf);

        SchemaNode node;
        for (int i = 1; i < transaction.getChildCount(); i++) {
            node = transaction.getChild(i);
            // A node of type 3 with children is replaced by its first child before dispatch; types
            // other than 1 and 2 after that are skipped.
            if (node.getNodeType() == 3 && node.getChildCount() > 0) {
                node = node.getChild(0);
            }
            if (node.getNodeType() == 2) {
                //got Loop
                appendLoop(sb, indent1 + indentStep, indentStep, crlf, (LoopDef)node);
            } else if (node.getNodeType() == 1) {
                //got Segment
                appendSegment(sb, indent1 + indentStep, indentStep, crlf, (SegmentDef)node, false);
            }
        }

        sb.append(indent1); sb.append("</" + XmlDialect.getElementName(transaction) + ">"); sb.append(crlf);
    }

    private void appendLoop(StringBuilder sb, String indent1, String indentStep, String crlf, LoopDef loop) {
        // An excluded loop is left out together with everything nested in it.
        if (loop.isExcluded()) return;

        sb.append(indent1);
        sb.append("<" + loop.getName() + " " + typeAttribute("Loop") + ">"); sb.append(crlf);

        SchemaNode node;
        for (int i = 0; i < loop.getChildCount(); i++) {
            node = loop.getChild(i);
            if (node.getNodeType() == 3 && node.getChildCount() > 0) {
                node = node.getChild(0);
            }
            if (node.getNodeType() == 2) {
                //got Loop
                appendLoop(sb, indent1 + indentStep, indentStep, crlf, (LoopDef)node);
            } else if (node.getNodeType() == 1) {
                //got Segment
                appendSegment(sb, indent1 + indentStep, indentStep, crlf, (SegmentDef)node, false);
            }
        }

        sb.append(indent1);
        sb.append("</" + loop.getName() + ">"); sb.append(crlf);
    }

    private void appendSegment(StringBuilder sb, String indent1, String indentStep, String crlf, SegmentDef st, boolean forMeta) {
        // Without includeFooters, trailer segments are left out of the skeleton, matching what
        // translation writes.
        if (!includeFooters && this.getDialect().isTrailerSegment(st.getName())) {
            return;
        }

        // For Meta, the elements are written at the given indent with no segment tag; otherwise
        // they sit one step inside the segment element.
        String indentSimpleElement = (forMeta) ? indent1 : indent1+indentStep;
        if (!forMeta) {
            sb.append(indent1);
            sb.append("<" + st.getTag() + " " + typeAttribute("Segment") + ">"); sb.append(crlf);
        }

        DataItemDef dataItem;
        for (int j = 0; j < st.getItemCount(); j++) {
            dataItem = st.getItem(j);
            if (dataItem.getKind() == 1) {
                appendSimpleElement(sb, indentSimpleElement, indentStep, crlf, (SimpleElementDef)dataItem);
            } else if (dataItem.getKind() == 2) {
                appendComposite(sb, indentSimpleElement, indentStep, crlf, (CompositeElementDef)dataItem);
            }
        }

        if (!forMeta) {
            sb.append(indent1);
            sb.append("</" + st.getTag() + ">"); sb.append(crlf);
        }
    }

    private void appendSimpleElement(StringBuilder sb, String indent1, String indentStep, String crlf, SimpleElementDef dataItem) {
        // The schema id replaces the name only when useSchemaId is set and the id is non-empty;
        // renaming rules then apply, which happens only for EDI input.
        String name = translateName((useSchemaId && textLength(dataItem.getId()) > 0) ? dataItem.getId() : dataItem.getName());
        name = EdiUtil.toXmlName(name);
        if (name.length() <= 0) {
            return;
        }

        String dataText = buildElementContent(dataItem);

        // xsi:nil="false" is added only when the null attribute option is on and the element is
        // nillable with a positive minimum; empty content never gets it.
        String nilAttr = (generateXmlEdiIncludeNullAttr && getNillableAttribute(dataItem).length() > 0) ? " xsi:nil=\"false\"" : "";
        if (dataText.length() > 0) {
            // An XML format of 0 adds an empty desc attribute to every element and composite.
            sb.append(indent1); sb.append("<" + name + ((getXmlFormat() == 0) ? " desc=\"\"" : "") + nilAttr + ">");
            sb.append(dataText);
            sb.append("</" + name + ">");
        } else {
            sb.append(indent1); sb.append("<" + name + ((getXmlFormat() == 0) ? " desc=\"\"" : "") + "/>");
        }
        sb.append(crlf);
    }

    private void appendComposite(StringBuilder sb, String indent1, String indentStep, String crlf, CompositeElementDef dataItem) {
        String name = translateName((useSchemaId && textLength(dataItem.getId()) > 0) ? dataItem.getId() : dataItem.getName());
        name = EdiUtil.toXmlName(name);
        if (name.length() <= 0)
            return;

        sb.append(indent1);
        sb.append("<" + name + " " + typeAttribute("Composite") + ((getXmlFormat() == 0) ? " desc=\"\"" : "") + ">"); sb.append(crlf);

        DataItemDef dataItem2;
        // Composites recurse with one more indent step, so nested composites keep their depth in
        // the output.
        for (int k = 0; k < dataItem.getItemCount(); k++) {
            dataItem2 = dataItem.getItem(k);
            if (dataItem2.isComposite()) {
                appendComposite(sb, indent1+indentStep, indentStep, crlf, (CompositeElementDef)dataItem2);
            } else {
                appendSimpleElement(sb, indent1+indentStep, indentStep, crlf, (SimpleElementDef)dataItem2);
            }
        }

        sb.append(indent1);
        sb.append("</" + name + ">"); sb.append(crlf);
    }

    private String typeAttribute(String val) {
        return "type=\"" + val + "\"";
    }

    private String buildElementContent(SimpleElementDef dataItem) {
        StringBuilder prod = new StringBuilder();
        // The minimum length is shown as x and the optional part as X. For example, min 2 and max
        // 5 give "xxXXX", while a spread of 128 or more is abbreviated, as with min 0 and max 200
        // giving "XXXXXXXXXXXXXXXX....(200)".
        for (int i = 0; i < dataItem.getMinLength(); i++)
            prod.append("x");
        if (dataItem.getMaxLength() - dataItem.getMinLength() < 128) {
            for (int k = dataItem.getMinLength(); k < dataItem.getMaxLength(); k++)
                prod.append("X");
        } else {
            prod.append("XXXXXXXXXXXXXXXX....(").append(dataItem.getMaxLength() - dataItem.getMinLength()).append(")");
        }
        // With expanded qualifier values, coded elements wrap the placeholder in a Code element
        // followed by an empty Value element.
        if (expandQualifierValues && dataItem.hasCodes()) {
            return "<" + "Code" + ">" + prod.toString() + "</" + "Code" + "><" + "Value" + "/>";
        }
        return prod.toString();
    }

    private static void replaceAll(StringBuilder sb, String find, String replace) {
        // An empty search string is a no-op (it would otherwise match everywhere), and a null
        // replacement deletes the matches.
        if (find == null || find.length() == 0) {
            return;
        } else if (replace == null) {
            replace = "";
        }

        int index = 0;
        while (index >= 0) {
            index = sb.indexOf(find, index);
            if (index >= 0) {
                sb.replace(index, index + find.length(), replace);
                // The search resumes after the inserted text, so a replacement that contains the
                // search string cannot loop.
                index = index + replace.length();
            }
        }
    }

    //////////////////////////
    // Notification
    //////////////////////////

    @Override
    public void onSegmentStart(EdiSegment para)
    {
        // Interchange start: marks level 1 open and records the segment for GetFieldValue before
        // any output is written.
        currentSegment = para;
        openLevels |= 1;

        AbstractDialect outputDialect = transformer.getDialect();
        AbstractDialect inputDialect = this.getDialect();

        // The dialect with id 1 is cast to EdifactDialect; its service string is copied to an XML
        // (2) or JSON (6) output, or from one of them when the output is that dialect.
        if (inputDialect.getDialectId() == 1)
        {
            EdifactDialect dialect = (EdifactDialect) inputDialect;
            if (outputDialect.getDialectId() == 2)
            {
                XmlDialect outDialect = (XmlDialect) outputDialect;
                outDialect.setServiceString(dialect.getServiceString());
            } else if (outputDialect.getDialectId() == 6)
            {
                JsonDialect outDialect = (JsonDialect) outputDialect;
                outDialect.setServiceString(dialect.getServiceString());
            }
        } else if (outputDialect.getDialectId() == 1)
        {
            EdifactDialect dialect = (EdifactDialect) outputDialect;
            if (inputDialect.getDialectId() == 2)
            {
                XmlDialect inDialect = (XmlDialect) inputDialect;
                dialect.setServiceString(inDialect.getServiceString());
            } else if (inputDialect.getDialectId() == 6)
            {
                JsonDialect inDialect = (JsonDialect) inputDialect;
                dialect.setServiceString(inDialect.getServiceString());
            }
        }

        // Keeps the delimiters detected for this interchange so that ParsedDelimiters can report
        // them.
        defaultDelimiters.copyFrom(ixProcessor.getDetectedDelimiters());

        String s = inputDialect.getInterchangeControlNumber(para);
        // The listener hears the interchange start with its control number and raw buffered text
        // before the header is written.
        onTriple(para.getTag(), s, ixProcessor.getBufferedText());

        beginSegment(para);
    }

    @Override
    public void onSegmentEnd(EdiSegment para)
    {
        AbstractDialect dialect = this.getDialect();

        // Close a functional group that was opened implicitly
        if (alwaysOutputFunctionalGroup && (openLevels & 2) != 0)
        {
            openLevels &= ~2;
            onFieldEventB(dialect.getGroupTrailerTag(), "", 0, "");
            transformer.setImplicitGroup(false);
        }

        currentSegment = para;
        openLevels &= ~1;

        String value = "";
        // A missing trailer control number is reported through fireError, and processing continues
        // with "" as the value.
        try {
            value = dialect.getTrailerControlNumber(para);
        } catch (EdiException ex) {
            fireError(10, "IX End Control Number is missing.", para.getPosition(), para.getTag(),
                "000", "8", "1", para.getElementCount() + 1, para.getElementStart(para.getElementCount() + 1), para.getElementEnd(para.getElementCount() + 1));
        }
        onRecord(para.getTag(), value, ixProcessor.getBufferedText());

        endSegment(para);
    }

    @Override
    public void onGroupStart(EdiSegment para)
    {
        currentSegment = para;

        // Sets the group bit, which onTransactionStart checks to decide whether an implicit group
        // is needed.
        openLevels |= 2;

        String val = this.getDialect().getGroupControlNumber(para);

        onTripleB(para.getTag(), val, ixProcessor.getBufferedText());

        beginLoopSegment(para);
    }

    @Override
    public void onGroupEnd(EdiSegment para)
    {
        currentSegment = para;

        openLevels &= ~2;

        AbstractDialect dialect = this.getDialect();

        String value = "";
        try {
            value = dialect.getTrailerControlNumber(para);
        } catch (EdiException ex) {
            fireError(10, "GS End Control Number is missing.", para.getPosition(), para.getTag(),
                "000", "8", "1", para.getElementCount() + 1, para.getElementStart(para.getElementCount() + 1), para.getElementEnd(para.getElementCount() + 1));
        }
        // The trailer's first element, parsed as an integer, is passed as the count argument of
        // the event.
        onFieldEventB(para.getTag(), value, readControlNumber(para), ixProcessor.getBufferedText());

        endLoopSegment(para);
    }

    @Override
    public void onTransactionStart(EdiSegment para)
    {
        AbstractDialect dialect = this.getDialect();

        // Open a functional group implicitly when none is present
        if (alwaysOutputFunctionalGroup && (openLevels & 2) == 0)
        {
            openLevels |= 2;
            onTripleB(dialect.getGroupHeaderTag(), "", "");
            transformer.setImplicitGroup(true);
        }

        currentSegment = para;

        openLevels |= 4;

        // The message qualifier is reset for each UNH and set from the fourth component of its
        // second element when present; for example, a second element with 3 components leaves it
        // "".
        if ("UNH".equals(para.getTag())) {
            transformer.setMessageQualifier("");
            if (para.getElementCount() >= 2) {
                EdiElement e = para.getElement(1);
                if (e.getComponentCount() >= 4) {
                    EdiComponentValue c = e.getComponent(3);
                    transformer.setMessageQualifier(c.getValue());
                }
            }
        }

        String val1 = dialect.getTransactionSetId(para);
        String val2 = dialect.getTransactionVersion(para);

        onQuad(para.getTag(), val1, val2, ixProcessor.getBufferedText());

        beginSegmentGroup(para);
    }

    @Override
    public void onTransactionEnd(EdiSegment para)
    {
        currentSegment = para;

        // Clears the transaction bit before the trailer is processed, so a failure while writing
        // does not later report an open transaction.
        openLevels &= ~4;

        AbstractDialect dialect = this.getDialect();

        String value = "";
        try {
            value = dialect.getTrailerControlNumber(para);
        } catch (EdiException ex) {
            fireError(10, "TX End Control Number is missing.", para.getPosition(), para.getTag(),
                "000", "8", "1", para.getElementCount() + 1, para.getElementStart(para.getElementCount() + 1), para.getElementEnd(para.getElementCount() + 1));
        }
        onFieldEvent(para.getTag(), value, readControlNumber(para), ixProcessor.getBufferedText());

        endSegmentGroup(para);
    }

    @Override
    public void onLoopStart(String value)
    {
        // Listener notification, transformer context and loopStack are pushed in the same order
        // for every loop, and onLoopEnd pops them; an end without a matching start throws from
        // removeElementAt.
        onLoopName(value);
        setContext(value);
        loopStack.add(value);
    }

    @Override
    public void onLoopEnd()
    {
        onEnd();
        popContext();
        loopStack.removeElementAt(loopStack.size() - 1);
    }

    @Override
    public void onText(String value)
    {
        ;
    }

    @Override
    public void onDataSegment(EdiSegment para)
    {
        currentSegment = para;
        // The segment's name and sequence number go to the listener before the segment is written.
        onFieldEventB(para.getTag(), para.getName(), para.getSegmentNumber(), ixProcessor.getBufferedText());
        handleSegmentOnly(para);
    }

    @Override
    public void onUnusedSegment(EdiSegment para)
    {
        ;
    }

    @Override
    public void onComponent(AbstractDialect dialect, String id)
    {
        // When the schema lacks the transaction, onPair gives the listener a chance to supply it,
        // and the lookup is repeated; the parser receives the result even when it is still null.
        TransactionSetDef t = getTransaction(id);

        if (t == null)
        {
            onPair(id, getEdiStandardVersion());
            t = getTransaction(id);
        }

        ixProcessor.setTransaction(t);
    }

    //////////////////////////
    // Output
    //////////////////////////

    @Override
    public void writeBytes(byte[] b)
    {
        // With a stream, bytes are written unchanged. Without one, they are decoded with the
        // transformer's output charset into outputBuffer, so getOutputData returns text.
        if (outputStream != null)
        {
            try {
                outputStream.write(b);
            } catch (Exception e) {
                // Write failures become unchecked code 1000, without the underlying exception.
                throw new EdiException(1000, "Failed to write output data to output stream.");
            }
        } else {
            outputBuffer.append(new String(b, transformer.getOutputCharset()));
        }
    }

    //////////////////////////
    // Error reporting
    //////////////////////////

    @Override
    public void onError(int errorCode, String errorDesc) {
        if (listener != null)
            listener.onError(errorCode, errorDesc);
    }

    public void reportValidationError(int errorCode, String errorDesc, String charsetName, int codePoint, int loopId, String segmentId, int element, int component, int subElement, int repetition, int charPosition, boolean[] recovered)
    {
        // The listener is tested against three interfaces in order, and only the first match is
        // called; with none, recovered keeps the caller's false, so the error throws.
        if (listener instanceof CharsetValidationListener) {
            ((CharsetValidationListener)listener).onCharacterError(errorCode, errorDesc, charsetName, codePoint, loopId, segmentId, element, component, subElement, repetition, charPosition, recovered);
        } else if (listener instanceof CharsetValidationHandler) {
            ((CharsetValidationHandler)listener).onCharacterError(errorCode, errorDesc, charsetName, codePoint, loopId, segmentId, element, component, subElement, repetition, charPosition, recovered);
        } else if (listener instanceof CharsetValidationSink) {
            ((CharsetValidationSink)listener).onCharacterError(errorCode, errorDesc, charsetName, codePoint, loopId, segmentId, element, component, subElement, repetition, charPosition, recovered);
        }
        return;
    }

    //////////////////////////
    // Event reporting
    //////////////////////////

    public void onPair(String f, String s)
    {
        if (listener != null)
            listener.onPair(f, s);
    }

    @Override
    public void onErrorDetail(int errorCode, String errorLocation, int errorPosition, String errorReference, String errorDescCode, String errorDescription, String errorElementValue, int errorSegmentCount, int errorElementCount, int errorElementDetail)
    {
        // The element count and element detail arguments are not passed on.
        if (listener != null)
            listener.onErrorDetail(errorCode, errorLocation, errorPosition, errorReference, errorDescCode, errorDescription, errorElementValue, errorSegmentCount);
    }

    @Override
    public void onErrorShort(int errorCode, String errorLocation, int errorPosition, String errorReference, String errorDescription, String errorElementValue, int errorSegmentCount)
    {
        // Passes errorDescription in the listener's location position and errorLocation in its
        // description position, with "000" as the description code.
        if (listener != null)
            listener.onErrorDetail(errorCode, errorDescription, errorPosition, errorReference, "000", errorLocation, errorElementValue, errorSegmentCount);
    }


    //////////////////////////
    // Data dump
    //////////////////////////

    public void onTriple(String f, String s, String t)
    {
        // Each forwarder below passes its arguments unchanged to the listener of the same name and
        // does nothing when no listener was given.
        if (listener != null)
            listener.onTriple(f, s, t);
    }

    public void onTripleB(String f, String s, String t)
    {
        if (listener != null)
            listener.onTripleB(f, s, t);
    }

    public void onQuad(String f, String s, String t, String fo)
    {
        if (listener != null)
            listener.onQuad(f, s, t, fo);
    }

    public void onEnd()
    {
        if (listener != null)
            listener.onEnd();
    }

    public void onLoopName(String s)
    {
        if (listener != null)
            listener.onLoopName(s);
    }

    public void onFieldEvent(String f, String s, int t, String fo)
    {
        if (listener != null)
            listener.onFieldEvent(f, s, t, fo);
    }

    public void onFieldEventB(String f, String s, int t, String fo)
    {
        if (listener != null)
            listener.onFieldEventB(f, s, t, fo);
    }

    public void onRecord(String f, String s, String t)
    {
        if (listener != null)
            listener.onRecord(f, s, t);
    }

    public void onRecordB(String f, String s, String t, String fo)
    {
        if (listener != null)
            listener.onRecordB(f, s, t, fo);
    }
}
