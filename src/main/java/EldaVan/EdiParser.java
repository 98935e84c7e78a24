/*
 * Turns a stream of characters into envelope and segment events for an EdiParserListener. Until an
 * interchange header is complete, characters only accumulate; readHeader then takes the delimiters
 * and sets openEnvelopes, a bit set (1 interchange, 2 group, 4 transaction set) that decides how
 * later segments are read and reported. readSegment splits each ended segment and keeps that bit
 * set, the schema loop stack and the path counters up to date. For an XML dialect the text is only
 * buffered and read whole by endParse. Callers run beginParse, then parseChar for each character,
 * then endParse.
 */
package EldaVan;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads EDI text character by character. The interchange header is read first and declares the
 * delimiters (through the dialect); then every segment is split and reported to the listener as
 * an envelope start or end, a data segment inside a transaction set, or an unused segment. The
 * XML form of an EDI document, or its JSON form, is read as a whole at the end and reported the
 * same way.
 */
public class EdiParser
{
    private EdiParserListener listener;
    private AbstractDialect dialect = new X12Dialect();
    /**
     * The delimiters in force after the header: the dialect's, overwritten by customDelimiters
     * when those are set. parseChar reads the terminator and release character from here.
     */
    private final DelimiterSet delimiters = new DelimiterSet();
    private DelimiterSet customDelimiters;
    /**
     * The header's own delimiters, kept apart so callers can see what the input declared even when
     * custom ones replace them.
     */
    private final DelimiterSet detected = new DelimiterSet();
    /**
     * Set to true by each header and by a valid XML Delimiters attribute; only reset,
     * setNewDelimiters or XML without that attribute make it false again.
     */
    private boolean newDelimiters;
    private boolean allowShortIsa;
    private boolean allowTrailingSeparator;
    private boolean crossFieldValidation;
    private boolean fieldDatatypeValidation;
    private String isaDelimiter = "";
    private TransactionSetDef transaction;
    /** The transaction set and the loops open in it, each with the index of its current child. */
    private final List<SchemaNode> loops = new ArrayList<SchemaNode>();
    /**
     * places.get(i) is the index of the current child of loops.get(i); the two lists always grow
     * and shrink together.
     */
    private final List<Integer> places = new ArrayList<Integer>();
    private final StringBuilder buffer = new StringBuilder();
    private final SegmentSyntax syntax = new SegmentSyntax();
    private final SegmentLocation location = new SegmentLocation();
    /**
     * 0 before any header, so while bit 1 is clear every character belongs to a header.
     */
    private int openEnvelopes;
    /**
     * True when HL7 input has no file header; the interchange then has no segments of its own, and
     * endParse closes it.
     */
    private boolean impliedInterchange;
    /**
     * Counts element separators while an ISA header is buffered; sixteenthSeparator keeps the
     * buffer index of the sixteenth one.
     */
    private int headerSeparators;
    private int sixteenthSeparator;
    /**
     * 1-based line of the character being read, counted on every newline, including those in
     * headers and XML.
     */
    private int line = 1;
    private String lastIxControlNumber = "";
    private String lastTransactionControlNumber = "";
    private final List<String> path = new ArrayList<String>();
    private final List<String> indexPath = new ArrayList<String>();
    /**
     * One map of tag counts per open level; beginParse seeds the outermost one, enter pushes a map
     * and leave pops it.
     */
    private final List<Map<String, Integer>> counts = new ArrayList<Map<String, Integer>>();
    private String currentXPath = "";
    private String segmentIdxPath = "";

    public EdiParser(EdiProcessor owner)
    {
        // The parser registers itself with its owner while it is being constructed.
        owner.parser = this;
    }

    public void setListener(EdiParserListener listener)
    {
        this.listener = listener;
    }

    public void setDialect(AbstractDialect dialect)
    {
        this.dialect = dialect;
    }

    /**
     * Delimiters that replace those of the input.
     */
    public void setDelimiters(DelimiterSet value)
    {
        customDelimiters = value;
    }

    public DelimiterSet getDelimiters()
    {
        return delimiters;
    }

    /**
     * The delimiters the last interchange header declared.
     */
    public DelimiterSet getDetectedDelimiters()
    {
        return detected;
    }

    public boolean hasNewDelimiters()
    {
        return newDelimiters;
    }

    public void setNewDelimiters(boolean value)
    {
        newDelimiters = value;
    }

    public boolean isAllowShortIsa() { return allowShortIsa; }
    public void setAllowShortIsa(boolean value) { allowShortIsa = value; }
    public String getIsaDelimiter() { return isaDelimiter; }
    public void setIsaDelimiter(String value) { isaDelimiter = value; }
    public boolean isAllowTrailingSeparator() { return allowTrailingSeparator; }
    public void setAllowTrailingSeparator(boolean value) { allowTrailingSeparator = value; }
    public boolean isCrossFieldValidation() { return crossFieldValidation; }
    public void setCrossFieldValidation(boolean value) { crossFieldValidation = value; }
    public boolean isFieldDatatypeValidation() { return fieldDatatypeValidation; }
    public void setFieldDatatypeValidation(boolean value) { fieldDatatypeValidation = value; }

    /**
     * The schema of the transaction set being read; its segment definitions name the segments.
     */
    public void setTransaction(TransactionSetDef value)
    {
        transaction = value;
        // The loop stack is rebuilt with the transaction set as its root at child 0, so
        // placeSegment searches from the root's first child; a null schema leaves the stack empty,
        // and segments are not placed.
        loops.clear();
        places.clear();
        if (value != null)
        {
            loops.add(value);
            places.add(0);
        }
    }

    public String getLastIxControlNumber()
    {
        return lastIxControlNumber;
    }

    public String getLastTransactionControlNumber()
    {
        return lastTransactionControlNumber;
    }

    /**
     * The tags from the interchange down to the current segment, e.g. "ISA/GS/ST/N1".
     */
    public String getCurrentXPath()
    {
        return currentXPath;
    }

    /**
     * The same path with the position of each tag among its siblings, e.g. "ISA[1]/GS[1]/ST[2]/N1[3]".
     */
    public String getSegmentIdxPath()
    {
        return segmentIdxPath;
    }

    /**
     * The text of the segment being reported, or during input the text not yet ended.
     */
    public String getBufferedText()
    {
        return buffer.toString();
    }

    /**
     * Forgets all input and open envelopes, and the ISA options.
     */
    public void reset()
    {
        // Unlike beginParse, it also clears control numbers, paths and options. It leaves counts
        // empty, so beginParse must run before more input, or visit finds no map.
        buffer.setLength(0);
        openEnvelopes = 0;
        headerSeparators = 0;
        line = 1;
        newDelimiters = false;
        setTransaction(null);
        allowShortIsa = false;
        isaDelimiter = "";
        lastIxControlNumber = "";
        lastTransactionControlNumber = "";
        path.clear();
        indexPath.clear();
        counts.clear();
        currentXPath = "";
        segmentIdxPath = "";
    }

    /**
     * Starts reading input.
     */
    public void beginParse()
    {
        buffer.setLength(0);
        openEnvelopes = 0;
        headerSeparators = 0;
        line = 1;
        counts.clear();
        // The outermost map counts the interchange headers and trailers, so the first one is
        // numbered [1].
        counts.add(new HashMap<String, Integer>());
    }

    public void parseChar(char c)
    {
        // Lines are counted before anything else, so a newline used as the terminator, or skipped
        // as white space, still counts.
        if (c == '\n')
            line++;
        if (dialect instanceof XmlDialect)
        {
            buffer.append(c);
            return;
        }
        // White space before a segment starts is skipped, such as the line break after a "~"
        // terminator, unless that white space is itself the terminator.
        if (buffer.length() == 0 && Character.isWhitespace(c) && c != delimiters.getSegmentTerminator())
            return;
        // Until an interchange is open, every character, delimiters included, is header text until
        // isHeaderComplete reports the end.
        if ((openEnvelopes & 1) == 0)
        {
            buffer.append(c);
            if (isHeaderComplete(c))
                readHeader();
            return;
        }
        // A terminator that released reports as preceded by the release character is kept as data;
        // HL7 skips this check, because its escape sequences are handled in readSegment.
        boolean released = !(dialect instanceof Hl7Dialect) && SegmentSyntax.released(buffer, delimiters.getReleaseCharacter());
        if (c == delimiters.getSegmentTerminator() && !released)
            readSegment();
        else
            buffer.append(c);
    }

    /**
     * Text that is only white space is dropped; other text stays as an unended segment.
     */
    public void endParse()
    {
        if (dialect instanceof XmlDialect && buffer.length() > 0)
            readXml();
        if (buffer.toString().trim().length() == 0)
            buffer.setLength(0);
        // With an implied interchange and an open transaction set but no group (value 5), the set
        // is ended first; then the interchange is ended with an empty segment, since the input has
        // no trailers.
        if (impliedInterchange && openEnvelopes == 1 + 4)
            endTransaction();
        if (impliedInterchange && openEnvelopes == 1)
        {
            listener.onSegmentEnd(new EdiSegment());
            openEnvelopes = 0;
        }
    }

    /**
     * An ISA header ends one character after the component separator that follows its sixteenth
     * element separator; any other header ends at the segment terminator set by the caller, else
     * the dialect's, or at the one a UNA service string declares.
     */
    private boolean isHeaderComplete(char c)
    {
        String tag = dialect.getInterchangeHeaderTag();
        // The character at index 3 of ISA text is the element separator, whatever it is. Counting
        // from that one, the header is complete two characters after the sixteenth: if the
        // sixteenth is at index 103, the length reaches 106, with the component separator at 104
        // and the terminator at 105.
        if ("ISA".equals(tag) && buffer.length() > 3)
        {
            if (headerSeparators < 16)
            {
                // When the length first reaches 4, the character just appended is charAt(3), so
                // that separator is itself counted as the first.
                if (c == buffer.charAt(3) && ++headerSeparators == 16)
                    sixteenthSeparator = buffer.length() - 1;
                return false;
            }
            return buffer.length() == sixteenthSeparator + 3;
        }
        // An EDIFACT UNA service string ends at its ninth character; the header that follows ends
        // at the terminator it declares.
        if (buffer.length() >= 9 && buffer.indexOf("UNA") == 0)
            return buffer.length() > 9 && c == buffer.charAt(8);
        // Otherwise a caller's terminator takes precedence over the dialect's, and the terminator
        // stays part of the header text.
        return c == (customDelimiters != null ? customDelimiters : dialect.getDelimiters()).getSegmentTerminator();
    }

    private void readHeader()
    {
        String text = buffer.toString();
        headerSeparators = 0;
        // Unless short ISA headers are allowed, text under 106 characters, terminator included, is
        // rejected before the dialect parses it.
        if ("ISA".equals(dialect.getInterchangeHeaderTag()) && !allowShortIsa && text.length() < 106)
            throw new EdiException(1102, "Invalid segment: Missing elements in ISA or ISA too short.");
        // The header is position 1, and each readSegment adds one before parsing; segmentNumber
        // stays 0 until a transaction set opens.
        location.position = 1;
        location.lineNumber = line;
        location.segmentNumber = 0;
        // An HL7 file without a file header starts with its batch or message header, which gives
        // the encoding characters; the interchange is then implied and has no header or trailer.
        impliedInterchange = isHl7Header(text);
        // For an implied interchange, the dialect's header tag replaces the first three characters
        // before parsing; the segment is then swapped for an empty one, so the listener gets no
        // header data.
        EdiSegment segment = dialect.parseInterchangeHeader(location, impliedInterchange ? dialect.getInterchangeHeaderTag() + text.substring(3) : text);
        if (impliedInterchange)
            segment = new EdiSegment();
        dialect.checkInterchangeHeader(segment);
        // Custom delimiters overwrite the dialect's in the set used for reading, while detected
        // always keeps the dialect's.
        delimiters.copyFrom(dialect.getDelimiters());
        if (customDelimiters != null)
            delimiters.copyFrom(customDelimiters);
        detected.copyFrom(dialect.getDelimiters());
        newDelimiters = true;
        openEnvelopes = 1;
        try
        {
            // A header the dialect cannot take a control number from leaves it empty instead of
            // stopping the parse.
            lastIxControlNumber = dialect.getInterchangeControlNumber(segment);
        }
        catch (ApiException e)
        {
            lastIxControlNumber = "";
        }
        // Only a real header opens a level of the paths; for an implied interchange, the BHS or
        // MSH read next is the first level.
        if (!impliedInterchange)
            enter(segment.getTag());
        listener.onSegmentStart(segment);
        // The BHS or MSH text is still in the buffer, so it is read again as an ordinary segment,
        // opening the group or transaction set it heads.
        if (impliedInterchange)
            readSegment();
        buffer.setLength(0);
    }

    /**
     * Whether the text is an HL7 batch or message header (BHS, MSH).
     */
    private boolean isHl7Header(String text)
    {
        // Only the first three characters are tested, and only for an HL7 dialect; text of three
        // characters or fewer is never a header.
        return dialect instanceof Hl7Dialect && text.length() > 3
            && (dialect.isGroupHeader(text.substring(0, 3)) || dialect.isTransactionHeader(text.substring(0, 3)));
    }

    private void endTransaction()
    {
        // closeLoops(1) leaves only the transaction set on the stack and reports each open loop's
        // end before the transaction end; the trailer reported is empty because none was read.
        closeLoops(1);
        listener.onTransactionEnd(new EdiSegment());
        // Only bit 4 is cleared, so an open group and the interchange stay open.
        openEnvelopes &= ~4;
        setTransaction(null);
        leave();
    }

    private void readSegment()
    {
        // position counts every segment of the interchange, while segmentNumber counts only inside
        // a transaction set, whose header sets it to 1 below.
        location.position++;
        location.lineNumber = line;
        if ((openEnvelopes & 4) != 0)
            location.segmentNumber++;
        syntax.start();
        syntax.setDelimiters(delimiters);
        syntax.setTrimTrailing(allowTrailingSeparator);
        String text = buffer.toString();
        if (dialect instanceof Hl7Dialect)
        {
            // HL7 escape sequences are read as the characters they stand for; a header's first
            // field, the encoding characters, is left as it is.
            int from = isHl7Header(text) ? text.indexOf(delimiters.getElementSeparator(), 4) : 0;
            text = Hl7Dialect.releaseSequences(text, from < 0 ? text.length() : from, delimiters);
        }
        syntax.parse(location, text);
        EdiSegment segment = syntax.getResult();
        String tag = segment.getTag();
        if (transaction != null)
            segment.setDefinition(transaction.findDefinition(tag));
        if (dialect instanceof Hl7Dialect && segment.getElementCount() > 0 && (dialect.isGroupHeader(tag) || dialect.isTransactionHeader(tag)))
        {
            // An HL7 header's first field holds the encoding characters themselves.
            int end = segment.getData().indexOf(delimiters.getElementSeparator(), 4);
            // Element 0 is overwritten with the raw text from index 4 to the next element
            // separator, such as "^~\&", so it holds the encoding characters whole.
            segment.getElement(0).setValue(segment.getData().substring(4, end < 0 ? segment.getData().length() : end));
        }
        if ((openEnvelopes & 4) != 0 && EdiUtil.isEmpty(dialect.getTransactionTrailerTag())
            && (dialect.isTransactionHeader(tag) || dialect.isTrailerSegment(tag)))
        {
            // Without a transaction trailer (HL7), the next header or trailer ends the transaction.
            endTransaction();
        }

        // A header or trailer checked above may already have ended the transaction, so the new
        // header below opens a fresh one.
        if (dialect.isGroupHeader(tag))
        {
            // Setting bit 2 keeps the interchange bit, and enter starts a new path level, so the
            // group's segments are counted among themselves.
            openEnvelopes |= 2;
            enter(tag);
            listener.onGroupStart(segment);
        }
        else if (dialect.isTransactionHeader(tag))
        {
            openEnvelopes |= 4;
            // The transaction header is segment 1 of its set, so the first data segment after it
            // is 2.
            location.segmentNumber = 1;
            enter(tag);
            try
            {
                lastTransactionControlNumber = dialect.getTransactionControlNumber(segment);
            }
            catch (ApiException e)
            {
                lastTransactionControlNumber = "";
            }
            listener.onTransactionStart(segment);
            // The set's identifier goes to the listener through onComponent, or an empty string
            // when the header's first element is empty.
            String code = segment.hasValue(0) ? dialect.getTransactionSetId(segment) : "";
            listener.onComponent(dialect, code);
        }
        else if (dialect.isTransactionTrailer(tag))
        {
            // The trailer is counted at its set's level before leave pops it, so an SE shows as
            // ISA[1]/GS[1]/ST[1]/SE[1].
            visit(tag);
            // Loops are closed before the transaction end is reported, so the listener sees them
            // end inside the set.
            closeLoops(1);
            listener.onTransactionEnd(segment);
            openEnvelopes &= ~4;
            // The schema is dropped at the trailer; segments of a later set are placed only after
            // setTransaction is called again.
            setTransaction(null);
            leave();
        }
        else if (dialect.isGroupTrailer(tag))
        {
            visit(tag);
            listener.onGroupEnd(segment);
            openEnvelopes &= ~2;
            leave();
        }
        else if (dialect.isInterchangeTrailer(tag))
        {
            visit(tag);
            listener.onSegmentEnd(segment);
            // The interchange trailer clears every bit, so the next characters start a new header.
            openEnvelopes = 0;
            leave();
        }
        else
        {
            visit(tag);
            // Loops are followed only inside a transaction set with a schema; outside a set,
            // segments are reported as unused.
            if ((openEnvelopes & 4) != 0 && !loops.isEmpty())
                placeSegment(tag);
            if ((openEnvelopes & 4) != 0)
                listener.onDataSegment(segment);
            else
                listener.onUnusedSegment(segment);
        }
        buffer.setLength(0);
    }

    /**
     * Reads the XML form of an EDI document (as translated, or as GenerateXMLEDI gives it) and
     * reports it as EDI. The first Meta element of an Interchange, FunctionalGroup or transaction
     * set element is its header and a later one its trailer; elements of type Loop are loops and
     * the others segments. A Delimiters attribute of three to five characters gives the
     * delimiters detected: segment terminator, element, component and repetition separator and
     * release character (a space for none).
     */
    private void readXml()
    {
        // JSON is first turned into the same DOM form, so the rest reads both alike.
        Element root = parse(buffer.toString(), dialect instanceof JsonDialect);
        buffer.setLength(0);
        String d = root.getAttribute("Delimiters");
        // Any other length, or a missing attribute (getAttribute gives ""), leaves detected as it
        // was and newDelimiters false.
        newDelimiters = d.length() >= 3 && d.length() <= 5;
        if (newDelimiters)
        {
            detected.setSegmentTerminator(d.charAt(0));
            detected.setElementSeparator(d.charAt(1));
            detected.setComponentSeparator(d.charAt(2));
            // "~*:" gives terminator "~", element separator "*" and component separator ":", with
            // no repetition separator; "~*:^" adds "^" as the repetition separator.
            detected.setRepetitionSeparator(d.length() >= 4 && d.charAt(3) != ' ' ? d.charAt(3) : '\0');
            detected.setReleaseCharacter(d.length() == 5 && d.charAt(4) != ' ' ? d.charAt(4) : '\0');
        }
        readXml(root, 0);
    }

    /**
     * The root element of XML text, or of the JSON form read as that XML.
     */
    private static Element parse(String text, boolean json)
    {
        try
        {
            if (!json)
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // The empty access lists stop the parser from fetching any external DTD or schema.
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
                factory.setXIncludeAware(false);
                return factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(text))).getDocumentElement();
            }
            // Only the first member of the top-level JSON object is read, and it becomes the root
            // element.
            Map.Entry<String, JsonElement> root = JsonParser.parseString(text).getAsJsonObject().entrySet().iterator().next();
            return toXml(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(), root.getKey(), root.getValue());
        }
        catch (Exception e)
        {
            // XML and JSON failures both become the same EdiException, with the cause kept.
            throw new EdiException(e, 303, "Could not parse XML input: " + StringUtils.exceptionMessage(e));
        }
    }

    /**
     * The element of the JSON form (as EdiTransformer writes it): a string is the element's text,
     * an object its attributes (named @name) and children in order, an array such objects.
     */
    private static Element toXml(Document document, String name, JsonElement value)
    {
        Element e = document.createElement(name);
        // {"ISA":{"@Delimiters":"~*:","ISA01":"00"}} gives an ISA element with a Delimiters
        // attribute and an ISA01 child holding 00; an array adds the members of all its objects,
        // in order, to that one element.
        if (value.isJsonPrimitive())
            e.setTextContent(value.getAsString());
        else
            for (JsonElement o : value.isJsonArray() ? value.getAsJsonArray() : Collections.singletonList(value))
                for (Map.Entry<String, JsonElement> m : o.getAsJsonObject().entrySet())
                    if (m.getKey().startsWith("@"))
                        e.setAttribute(m.getKey().substring(1), m.getValue().getAsString());
                    else
                        e.appendChild(toXml(document, m.getKey(), m.getValue()));
        return e;
    }

    /**
     * The children of an envelope (level 0 interchange, 1 group, 2 transaction set), a loop (3)
     * or the TransactionSet element around a transaction set (4).
     */
    private void readXml(Element parent, int level)
    {
        EdiSegment header = null;
        EdiSegment trailer = new EdiSegment();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
                continue;
            Element e = (Element) n;
            String name = e.getTagName();
            // At levels 0 to 2 the first child element decides the header: a Meta element is read
            // as the header and skipped; any other first child makes the header come from
            // readMetaXml and is then read as usual.
            if (level < 3 && header == null)
            {
                header = "Meta".equals(name) ? readXmlSegment(e, "") : readMetaXml(level);
                startXmlLevel(level, header);
                if ("Meta".equals(name))
                    continue;
            }
            // A Meta element after the header is taken as the trailer, and the last one seen is
            // kept.
            if ("Meta".equals(name))
                trailer = readXmlSegment(e, "");
            else if ("FunctionalGroup".equals(name))
                readXml(e, 1);
            else if ("TransactionSet".equals(e.getAttribute("type")))
                readXml(e, 2);
            else if ("TransactionSet".equals(name))
                readXml(e, 4);
            else if ("Loop".equals(e.getAttribute("type")))
            {
                listener.onLoopStart(name);
                readXml(e, 3);
                listener.onLoopEnd();
            }
            else
                listener.onDataSegment(readXmlSegment(e, name));
        }
        // An envelope with no child elements still reports its header, so every start below has a
        // matching end.
        if (level < 3 && header == null)
            startXmlLevel(level, readMetaXml(level));
        // Levels 3 and 4 report no end here; for a loop, the caller reports onLoopEnd.
        if (level == 0)
            listener.onSegmentEnd(trailer);
        else if (level == 1)
            listener.onGroupEnd(trailer);
        else if (level == 2)
            listener.onTransactionEnd(trailer);
    }

    /**
     * The header of an interchange (level 0), group (1) or transaction set (2) without a Meta
     * element: the Meta element set as IXMetaXML, GSMetaXML or TXMetaXML, else an empty one.
     */
    private EdiSegment readMetaXml(int level)
    {
        String xml = ((XmlDialect) dialect).getMetaXml(level);
        // An empty meta string gives an empty segment; otherwise the text is parsed and its root
        // element read as the segment.
        return xml.length() == 0 ? new EdiSegment() : readXmlSegment(parse(xml, false), "");
    }

    private void startXmlLevel(int level, EdiSegment header)
    {
        // Only levels 0 to 2 are passed in, and 2 reports a transaction start.
        if (level == 0)
            listener.onSegmentStart(header);
        else if (level == 1)
            listener.onGroupStart(header);
        else
            listener.onTransactionStart(header);
    }

    /**
     * A segment from its element: one element a child, repeated children its repetitions, a
     * child's children its components. A Meta element's tag comes from its first element name.
     */
    private static EdiSegment readXmlSegment(Element parent, String tag)
    {
        List<String> names = new ArrayList<String>();
        List<List<String>> values = new ArrayList<List<String>>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
                continue;
            StringBuilder value = new StringBuilder();
            Node first = firstElement(n);
            int k = 0;
            for (Node c = first; c != null; c = c.getNextSibling())
                if (c instanceof Element)
                {
                    // a component its name places later (name-3 after name-1) keeps its place
                    String place = n.getNodeName() + "-";
                    int at = c.getNodeName().startsWith(place) ? StringUtils.toInt(c.getNodeName().substring(place.length()), 0) : 0;
                    do value.append(k == 0 ? "" : "\u001f"); while (++k < at);
                    value.append(c.getTextContent());
                }
            // An element with no child elements gives its own text; one with children gives the
            // joined components.
            String text = first == null ? n.getTextContent() : value.toString();
            // Consecutive elements with the same name are repetitions of one element, so two REF02
            // children in a row give one element with two repetitions.
            if (!names.isEmpty() && names.get(names.size() - 1).equals(n.getNodeName()))
                values.get(values.size() - 1).add(text);
            else
            {
                names.add(n.getNodeName());
                values.add(new ArrayList<String>(Collections.singletonList(text)));
            }
        }
        EdiSegment segment = new EdiSegment();
        // Without a given tag, the tag is the first element name minus its last two characters, so
        // ISA01 gives ISA; with no children the tag stays empty.
        segment.setTag(tag.length() > 0 || names.isEmpty() ? tag : names.get(0).substring(0, Math.max(0, names.get(0).length() - 2)));
        for (int i = 0; i < values.size(); i++)
        {
            // an element its name places later (BEG05 after BEG03) keeps its place
            int at = segment.getElementCount();
            // The search starts at the next free position: after BEG01 to BEG03 the count is 3,
            // BEG04 is passed over, and BEG05 is found at 4; a name matching no position below 99
            // stops the search at 99, and no gap is added.
            while (at < 99 && !EdiElement.nameOf(segment.getTag(), at).equals(names.get(i)))
                at++;
            if (at < 99 && at > segment.getElementCount())
                segment.setValue(at - 1, "");
            segment.addElement(values.get(i).get(0), values.get(i).toArray(new String[0]), '\u001f', '\0', '\0');
        }
        return segment;
    }

    private static Node firstElement(Node parent)
    {
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element)
                return c;
        return null;
    }

    /**
     * Follows the loops of the schema: a segment found from the current child of the innermost
     * open loop on stays in it (a loop's first segment starts a new one instead), the first
     * segment of a loop found there opens that loop, and otherwise the loop is left and its
     * parent searched. A segment found nowhere leaves the loops as they are.
     */
    private void placeSegment(String tag)
    {
        for (int depth = loops.size() - 1; depth >= 0; depth--)
        {
            SchemaNode node = loops.get(depth);
            // The root is searched from its current child and a loop from at least child 1, so a
            // loop's first segment never matches inside it; a repeat of that segment falls through
            // to the parent, which closes the loop and opens a new one.
            for (int i = depth > 0 ? Math.max(1, places.get(depth)) : places.get(depth); i < node.getChildCount(); i++)
            {
                SchemaNode child = node.getChild(i);
                boolean loop = child instanceof LoopDef && child.getChildCount() > 0
                    && tag.equals(((TaggedDefinition) child.getChild(0)).getTag());
                if (loop || child instanceof SegmentDef && tag.equals(((SegmentDef) child).getTag()))
                {
                    // Found at depth d: every deeper loop ends first, then d's current child moves
                    // to i, so later segments are not matched against earlier schema children.
                    closeLoops(depth + 1);
                    places.set(depth, i);
                    if (loop)
                    {
                        // A newly opened loop starts at child 0, its first segment, which was just
                        // matched.
                        loops.add(child);
                        places.add(0);
                        listener.onLoopStart(child.getName());
                    }
                    return;
                }
            }
        }
    }

    /**
     * Ends the open loops down to the given depth.
     */
    private void closeLoops(int depth)
    {
        while (loops.size() > depth)
        {
            loops.remove(loops.size() - 1);
            places.remove(places.size() - 1);
            listener.onLoopEnd();
        }
    }

    /**
     * Counts the segment among its siblings and sets the current paths to it.
     */
    private void visit(String tag)
    {
        Map<String, Integer> siblings = counts.get(counts.size() - 1);
        Integer n = siblings.get(tag);
        // The first occurrence of a tag at a level is 1.
        n = n == null ? 1 : n + 1;
        siblings.put(tag, n);
        // With ISA, GS and ST open, a second N1 gives ISA/GS/ST/N1 and ISA[1]/GS[1]/ST[1]/N1[2].
        currentXPath = join(path, tag);
        segmentIdxPath = join(indexPath, tag + "[" + n + "]");
    }

    /**
     * Visits an envelope header and opens its level.
     */
    private void enter(String tag)
    {
        visit(tag);
        path.add(tag);
        // The last part of the index path just set, such as GS[1], becomes this level's part, so
        // children's paths carry the header's own index.
        indexPath.add(segmentIdxPath.substring(segmentIdxPath.lastIndexOf('/') + 1));
        counts.add(new HashMap<String, Integer>());
    }

    private void leave()
    {
        // With no level open nothing is popped, so counts keeps its outermost map when a trailer
        // comes without a header.
        if (!path.isEmpty())
        {
            path.remove(path.size() - 1);
            indexPath.remove(indexPath.size() - 1);
            counts.remove(counts.size() - 1);
        }
    }

    private static String join(List<String> parents, String last)
    {
        StringBuilder sb = new StringBuilder();
        for (String p : parents)
            sb.append(p).append('/');
        return sb.append(last).toString();
    }
}
