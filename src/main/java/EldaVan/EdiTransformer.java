/*
 * Receives the translator's events in order and turns them into output for one interchange at a
 * time. For XML and JSON, an element tree is built on the open stack. top() creates the
 * Interchange root on first use, and group, transaction and loop events push and pop nodes.
 * Segment, header and trailer elements are attached under whatever is on top, and endInterchange
 * serializes the tree. For EDI output, the same events instead feed a one-segment line buffer that
 * flushLine writes into edi, while the headers and counts kept per envelope level let endLevel
 * build each trailer. Events must nest, and endInterchange ends by resetting all per-interchange
 * state.
 */
package EldaVan;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Writes translated EDI as XML or JSON (the output dialect). Each interchange is gathered as an
 * element tree and written to the output listener when it ends: Interchange, with a Meta element
 * holding the header elements, FunctionalGroup, TransactionSet with the TX-version-code element,
 * one element per segment and loop, and the trailer elements in a closing Meta element. With an
 * EDI output dialect it writes EDI text instead: the headers from the header elements, one
 * segment a line, loops leaving no trace and the trailers counted here.
 */
public class EdiTransformer
{
    private final EdiOutputListener output;
    /**
     * XmlDialect is the default, so the tree path is taken until setInputType picks another
     * dialect; isEdi is true for any dialect that is not an XmlDialect.
     */
    private AbstractDialect dialect = new XmlDialect();
    private TransformOptions options = new TransformOptions();
    private DelimiterSet delimiters;
    /**
     * Keys are stored lower-cased by handleProperty, which is why setting() looks them up by
     * lower-case names.
     */
    private final Map<String, String> settings = new HashMap<String, String>();
    /**
     * Used both for the encoding named in the XML declaration and for turning the finished text
     * into the bytes handed to the output listener.
     */
    private Charset charset = Charset.forName("US-ASCII");
    private boolean trimElements;
    private boolean outputFormatting = true;
    private boolean useInputDelimiters;
    private boolean inputDelimitersApplied;
    private boolean validateCharacters;
    private boolean recognizeSegmentGroups;
    private boolean useSchemaId;
    private boolean flushOutput;
    private boolean expandQualifierValues;
    private int segmentLimit;
    private int namespaceMode;
    private String groupVersion = "";
    private String transactionVersion = "";
    /**
     * Not cleared by reset, so it carries over into the next interchange until it is set again.
     */
    private String transactionCode = "";
    private String messageQualifier = "";

    private XmlNode interchange;
    /**
     * Nodes open for children: the Interchange at the bottom, then a FunctionalGroup, the
     * TransactionSet and its TX node (pushed together and popped together by endTransaction), then
     * any Loop nodes.
     */
    private final Stack<XmlNode> open = new Stack<XmlNode>();
    /**
     * The Meta node that header or trailer elements go into; it is set to null wherever the top of
     * the stack changes or a segment starts, so the next such elements open a fresh Meta under the
     * current top.
     */
    private XmlNode meta;
    /**
     * Node of the data segment being written; it is null between segments and during a trailer,
     * which sends elements to Meta instead.
     */
    private XmlNode segment;
    private boolean trailer;
    /**
     * The TransactionSet node is not made when the version arrives but when the first element with
     * no open segment arrives, so the header's Meta lands inside the new TX node.
     */
    private boolean pendingTransaction;

    /** EDI output: the text of the interchange, the segment being written, the open headers. */
    private final StringBuilder edi = new StringBuilder();
    /**
     * Tag of the segment gathered in line; null means there is nothing to flush, and trailer
     * elements are dropped while it stays null.
     */
    private String lineTag;
    private final List<EdiElement> line = new ArrayList<EdiElement>();
    /**
     * Envelope level whose header the gathered line is (0 to 2), or -1 for a data segment or
     * trailer, which are not kept in headers.
     */
    private int lineLevel;
    /**
     * Last header segment written at each level, holding its element values, so endLevel can hand
     * it to the dialect's trailer builder.
     */
    private final EdiSegment[] headers = new EdiSegment[3];
    /** Groups (or transaction sets without groups) in the interchange, transaction sets in the group, segments in the transaction set. */
    private final int[] counts = new int[3];
    /** Where header elements go: 0 interchange, 1 group, 2 transaction set. */
    private int level;

    public EdiTransformer(EdiOutputListener output, Object owner)
    {
        this.output = output;
    }

    public void reset()
    {
        // Dialect, settings, delimiters and flags survive; only the per-interchange tree, text,
        // headers and counts are cleared.
        interchange = null;
        open.clear();
        meta = null;
        segment = null;
        pendingTransaction = false;
        edi.setLength(0);
        lineTag = null;
        level = 0;
        headers[0] = headers[1] = headers[2] = null;
        counts[0] = counts[1] = counts[2] = 0;
        groupVersion = "";
        transactionVersion = "";
        messageQualifier = "";
    }

    /**
     * Selects the output dialect by input type (2 XML, 6 JSON, ...).
     */
    public void setInputType(int type)
    {
        dialect = EdiProcessor.createDialect(type);
    }

    public AbstractDialect getDialect()
    {
        return dialect;
    }

    public void setTransformOptions(TransformOptions value)
    {
        options = value;
    }

    /**
     * Output properties kept by name (XsdRootElement, IncludeEmptyElements, ...).
     */
    public String handleProperty(PropertyRequest req)
    {
        if (req.isGet())
        {
            // Names are case-insensitive ("IncludeEmptyElements" and "includeemptyelements" share
            // one entry), and an unset name reads as the empty string.
            String value = settings.get(req.getName().toLowerCase());
            return value == null ? "" : value;
        }
        settings.put(req.getName().toLowerCase(), req.getValue());
        return "";
    }

    public void setEncoding(String value)
    {
        // Charset.forName throws for an unknown or illegal name before the assignment, so the
        // previous charset stays in place.
        charset = Charset.forName(value);
    }

    public Charset getOutputCharset()
    {
        return charset;
    }

    public void setDelimiters(DelimiterSet value) { delimiters = value; }
    public void setTrimElements(boolean value) { trimElements = value; }
    public void setOutputFormatting(boolean value) { outputFormatting = value; }
    public boolean isUseInputDelimiters() { return useInputDelimiters; }
    public void setUseInputDelimiters(boolean value) { useInputDelimiters = value; }
    public void setInputDelimitersApplied(boolean value) { inputDelimitersApplied = value; }
    public void setValidateCharacters(boolean value) { validateCharacters = value; }
    public void setRecognizeSegmentGroups(boolean value) { recognizeSegmentGroups = value; }
    public void setUseSchemaId(boolean value) { useSchemaId = value; }
    public void setFlushOutput(boolean value) { flushOutput = value; }
    public void setExpandQualifierValues(boolean value) { expandQualifierValues = value; }
    public void setSegmentLimit(int value) { segmentLimit = value; }
    public void setNamespaceMode(int value) { namespaceMode = value; }
    public void setGroupVersion(String value) { groupVersion = value; }
    public void setMessageQualifier(String value) { messageQualifier = value; }

    /**
     * The code of the transaction set that starts next (X12 ST01, the EDIFACT message type).
     */
    public void setTransactionCode(String value)
    {
        transactionCode = value;
    }

    /**
     * A transaction set starts: the header elements that follow open it.
     */
    public void setTransactionVersion(String value)
    {
        transactionVersion = value;
        pendingTransaction = true;
        // Clearing meta makes the header elements that follow start a new Meta instead of joining
        // the group's.
        meta = null;
        if (isEdi())
            beginLevel(2);
    }

    public void beginGroup()
    {
        if (isEdi())
        {
            // beginLevel writes any gathered segment first, so that segment is counted at the
            // level it belongs to.
            beginLevel(1);
            return;
        }
        XmlNode group = new XmlNode("FunctionalGroup", "");
        top().addChild(group);
        // Pushed so that transaction sets and the group trailer's Meta go under this group.
        open.push(group);
        meta = null;
    }

    public void endGroup()
    {
        if (isEdi())
        {
            endLevel(1);
            return;
        }
        // Pops whatever is on top, so every loop and transaction set inside must already be
        // closed.
        open.pop();
        meta = null;
    }

    /**
     * An implicit functional group opens (true) or closes (false) around transaction sets that
     * have none.
     */
    public void setImplicitGroup(boolean value)
    {
        if (value)
            beginGroup();
        else
            endGroup();
    }

    public void endTransaction()
    {
        if (isEdi())
        {
            endLevel(2);
            return;
        }
        // Regrouping runs on the TX node while it is still on top, after all its segments have
        // arrived.
        if (recognizeSegmentGroups)
            recognizeGroups(open.peek());
        // Two pops: the TX node and its TransactionSet, both pushed by beginTransaction.
        open.pop();
        open.pop();
        meta = null;
    }

    public void pushContext(String loop)
    {
        if (isEdi())
            return;
        // The loop node keeps the loop id as given; unlike segment names, it is not passed through
        // toXmlName.
        XmlNode node = new XmlNode(loop, "");
        node.setAttribute("type", "Loop");
        top().addChild(node);
        open.push(node);
        meta = null;
    }

    public void popContext()
    {
        if (!isEdi())
            open.pop();
    }

    /**
     * A segment element, named by the last part of its qualified name or by its new name; a
     * trailer's elements go into a Meta element instead.
     */
    public void writeSegmentStart(String qualifiedName, String newName, String originalName, boolean isTrailer)
    {
        meta = null;
        trailer = isTrailer;
        // Without a new name, the part after the last '/' is used ("A/B/N1" gives "N1"); a name
        // with no '/' is used whole, since lastIndexOf then gives -1.
        String name = newName != null ? newName : qualifiedName.substring(qualifiedName.lastIndexOf('/') + 1);
        if (isEdi())
        {
            // Trailers are counted and written here, so those of the input are left out.
            flushLine();
            // The dialect may also mark a tag as a trailer, so trailers read from the input are
            // dropped even when the caller did not flag them.
            trailer = isTrailer || dialect.isTrailerSegment(name);
            lineTag = trailer ? null : name;
            // -1 keeps this segment out of headers when flushLine writes it.
            lineLevel = -1;
            return;
        }
        if (isTrailer)
        {
            // No node is made for a trailer: with segment null, writeElement puts its elements
            // into a Meta under the current top.
            segment = null;
            return;
        }
        segment = new XmlNode(EdiUtil.toXmlName(name), "");
        segment.setAttribute("type", "Segment");
        top().addChild(segment);
    }

    public void writeSegmentEnd()
    {
        segment = null;
        // Ending a trailer clears meta, so a later envelope's trailer elements do not join this
        // Meta.
        if (trailer)
            meta = null;
        trailer = false;
    }

    /**
     * An element of the open segment, or of the Meta element of the envelope being written. A
     * composite becomes an element with one child per component (name-1, name-2, ...). With
     * IncludeEmptyElements false, elements and components without a value are left out.
     */
    public void writeElement(EdiElement element, String name)
    {
        if (isEdi())
        {
            // No segment has started since the last flush, so these are header elements: the line
            // takes the header tag of the current level and remembers that level for flushLine.
            if (lineTag == null && !trailer)
            {
                lineTag = level == 0 ? dialect.getInterchangeHeaderTag() : level == 1 ? dialect.getGroupHeaderTag() : dialect.getTransactionHeaderTag();
                lineLevel = level;
            }
            // Trailer elements are not gathered, because endLevel builds the trailer from the
            // counts.
            if (!trailer)
                line.add(element);
            return;
        }
        XmlNode parent = segment;
        if (parent == null)
        {
            // The first header element of a new transaction set creates its TransactionSet and TX
            // nodes before the Meta is made.
            if (pendingTransaction)
                beginTransaction(transactionCode);
            if (meta == null)
            {
                meta = new XmlNode("Meta", "");
                top().addChild(meta);
            }
            parent = meta;
        }
        String elementName = EdiUtil.toXmlName(name != null ? name : element.getName());
        // Defaults to true when the property was never set.
        boolean empties = setting("includeemptyelements", true);
        // A repeated element is written once for each of its repetitions.
        for (int r = 0; r < Math.max(1, element.getRepetitionCount()); r++)
        {
            // Math.max makes a repetition count of 0 still write once; selecting r changes what
            // getValue and getComponentValue return, so the reads below see that repetition.
            element.selectRepetition(r);
            if (element.isComposite())
            {
                // A Composite node is added even when every component is left out, and it then has
                // no children.
                XmlNode composite = new XmlNode(elementName, "");
                composite.setAttribute("type", "Composite");
                for (int i = 0; i < element.getComponentCount(); i++)
                    if (empties || element.getComponentValue(i).length() > 0)
                        composite.addChild(new XmlNode(elementName + "-" + (i + 1), value(element.getComponentValue(i))));
                parent.addChild(composite);
            }
            else if (empties || element.getValue().length() > 0)
            {
                parent.addChild(new XmlNode(elementName, value(element.getValue())));
            }
        }
        // Leaves the element on its first repetition, so later readers of it see the first value.
        element.selectRepetition(0);
    }

    /**
     * Recognises segment groups among the segments of a transaction set: a segment that comes
     * again after other segments starts a group, which takes the segments up to its next
     * occurrence; each repeat takes the segments that follow it while they are of the group.
     * Every occurrence becomes a Loop element named after its first segment.
     */
    private static void recognizeGroups(XmlNode parent)
    {
        // Copies the children and empties the parent, so they can be appended back in their order,
        // regrouped.
        List<XmlNode> in = new ArrayList<XmlNode>(parent.getChildren());
        parent.getChildren().clear();
        for (int i = 0; i < in.size(); )
        {
            String tag = in.get(i).getName();
            int next = i + 1;
            while (next < in.size() && !in.get(next).getName().equals(tag))
                next++;
            // A node is kept as it is when it is a Meta, when its tag does not come again, or when
            // the tag comes again right after it (two equal segments in a row form no group).
            if ("Meta".equals(tag) || next == in.size() || next == i + 1)
            {
                parent.addChild(in.get(i++));
                continue;
            }
            // The member tags are those from this occurrence up to, not including, the next one.
            Set<String> members = new HashSet<String>();
            for (int k = i; k < next; k++)
                members.add(in.get(k).getName());
            // Example: for children Meta, BEG, N1, N3, N1, N3, PO1, the tag N1 comes again two
            // places later and the members are N1 and N3, so two N1Loop nodes take N1 and N3 each,
            // PO1 ends the repeats, and the result is Meta, BEG, N1Loop, N1Loop, PO1.
            while (i < in.size() && in.get(i).getName().equals(tag))
            {
                XmlNode loop = new XmlNode(tag + "Loop", "");
                loop.setAttribute("type", "Loop");
                parent.addChild(loop);
                loop.addChild(in.get(i++));
                // A repeat stops at the next occurrence of its tag or at the first tag outside the
                // members.
                while (i < in.size() && !in.get(i).getName().equals(tag) && members.contains(in.get(i).getName()))
                    loop.addChild(in.get(i++));
            }
        }
    }

    /**
     * Writes the interchange and starts a new one.
     */
    public void endInterchange()
    {
        if (isEdi())
        {
            endLevel(0);
            // UNA is put in front after the trailers are written; this happens only for EDIFACT
            // and when IncludeUNA reads true (false when unset).
            if (dialect instanceof EdifactDialect && setting("includeuna", false))
                edi.insert(0, serviceStringAdvice());
            output.writeBytes(edi.toString().getBytes(charset));
        }
        else if (interchange != null)
        {
            // This branch runs only when the dialect is an XmlDialect, since isEdi is false here;
            // nothing is written when no event created the tree.
            StringBuilder sb = new StringBuilder();
            if (dialect instanceof JsonDialect)
            {
                JsonObject root = new JsonObject();
                // The JSON root holds a single member named after the Interchange node.
                root.add(interchange.getName(), toJson(interchange));
                sb.append(outputFormatting ? new GsonBuilder().setPrettyPrinting().create().toJson(root) : root.toString());
            }
            else
            {
                // The declaration names the output charset in lower case, e.g. "us-ascii" by
                // default.
                sb.append("<?xml version=\"1.0\" encoding=\"").append(charset.name().toLowerCase()).append("\"?>");
                interchange.appendXml("", sb, outputFormatting);
            }
            output.writeBytes(sb.toString().getBytes(charset));
        }
        // Runs after either kind of output, so the next interchange starts empty.
        reset();
    }

    private boolean isEdi()
    {
        return !(dialect instanceof XmlDialect);
    }

    /**
     * EDI output: a group or transaction set starts; its header elements follow.
     */
    private void beginLevel(int value)
    {
        // The gathered segment is written before the level changes, so it is counted at its own
        // level.
        flushLine();
        level = value;
        headers[value] = null;
        counts[value] = 0;
    }

    /**
     * EDI output: an interchange, group or transaction set ends with its trailer, which counts
     * what it holds and repeats the control number of its header; a transaction set of a dialect
     * without transaction trailers (HL7) ends with none, and so does an HL7 file or batch written
     * without its header.
     */
    private void endLevel(int value)
    {
        flushLine();
        // When no header was written at this level, an empty EdiSegment is passed to the trailer
        // builder instead.
        EdiSegment header = headers[value] != null ? headers[value] : new EdiSegment();
        EdiSegment end = new EdiSegment();
        // The count passed is every segment written at level 2, header included, plus one: a
        // header and two data segments give 3 + 1 = 4.
        if (value == 2 && dialect.writesTransactionTrailer())
            dialect.buildTransactionTrailer(null, header, end, counts[2] + 1);
        else if (value == 1)
            dialect.buildGroupTrailer(header, end, counts[1]);
        else if (value == 0)
            dialect.buildInterchangeTrailer(header, end, counts[0]);
        // The trailer's elements become the line and are written through flushLine like any other
        // segment.
        for (int i = 0; i < end.getElementCount(); i++)
            line.add(end.getElement(i));
        // The trailer is left out when it has no elements, or for HL7 when no header was written
        // at this level.
        lineTag = end.getElementCount() > 0 && (headers[value] != null || !(dialect instanceof Hl7Dialect)) ? end.getTag() : null;
        lineLevel = -1;
        flushLine();
        // Closing a level counts it one level up: a transaction set in its group, a group in the
        // interchange.
        if (value > 0)
            counts[value - 1]++;
        // With no group header open, the transaction set is also counted directly in the
        // interchange.
        if (value == 2 && headers[1] == null)
            counts[0]++;
        // Goes back to the group level only when a group header is open, and otherwise to the
        // interchange.
        level = value == 2 && headers[1] != null ? 1 : 0;
        headers[value] = null;
    }

    /**
     * EDI output: writes the segment gathered, its elements padded as the dialect defines them
     * and escaped (HL7 values with escape sequences, unpadded), but the encoding characters that
     * start an HL7 header as they are; a header is kept for its trailer.
     */
    private void flushLine()
    {
        if (lineTag == null)
            return;
        // Delimiters set on the transformer take precedence over the dialect's.
        DelimiterSet d = delimiters != null ? delimiters : dialect.getDelimiters();
        SegmentDef definition = dialect.getSegmentDef(lineTag);
        // Collects the line's values; it is kept as the level's header only when lineLevel is 0 to
        // 2.
        EdiSegment header = new EdiSegment();
        header.setTag(lineTag);
        edi.append(lineTag);
        for (int e = 0; e < line.size(); e++)
        {
            EdiElement element = line.get(e);
            // The value is read before the repetition loop, from whichever repetition is selected
            // at this point.
            header.setValue(e, element.getValue());
            // Every element, the first too, is preceded by the element separator, so tag T with
            // values a and b is written as T, separator, a, separator, b.
            edi.append(d.getElementSeparator());
            for (int r = 0; r < Math.max(1, element.getRepetitionCount()); r++)
            {
                element.selectRepetition(r);
                if (r > 0)
                    edi.append(d.getRepetitionSeparator());
                // Each component is escaped, and the component separator is appended before
                // component c only when c > 0.
                for (int c = 0; element.isComposite() && c < element.getComponentCount(); c++)
                    escape(element.getComponentValue(c), d, c > 0 ? edi.append(d.getComponentSeparator()) : edi);
                if (e == 0 && lineLevel >= 0 && dialect instanceof Hl7Dialect)
                    edi.append(element.getValue());
                else if (!element.isComposite() && dialect instanceof Hl7Dialect)
                    escape(element.getValue(), d, edi);
                else if (!element.isComposite())
                    AbstractDialect.appendPadded(definition != null && e < definition.getItemCount() && definition.getItem(e) instanceof SimpleElementDef
                        ? (SimpleElementDef) definition.getItem(e) : null, element.getValue(), d, edi);
            }
            element.selectRepetition(0);
        }
        edi.append(d.getSegmentTerminator()).append(d.getSuffix());
        if (lineLevel >= 0)
            headers[lineLevel] = header;
        // Every segment flushed at level 2 is counted, the transaction header too, which the
        // trailer count in endLevel relies on.
        if (level == 2)
            counts[2]++;
        line.clear();
        lineTag = null;
    }

    /** Writes a value escaped: HL7 with its escape sequences, else with the release character. */
    private void escape(String value, DelimiterSet d, StringBuilder sb)
    {
        if (dialect instanceof Hl7Dialect)
            Hl7Dialect.escape(value, d, sb);
        else
            d.escape(value, sb);
    }

    private XmlNode top()
    {
        if (interchange == null)
        {
            interchange = new XmlNode("Interchange", "");
            XmlDialect xml = dialect instanceof XmlDialect ? (XmlDialect) dialect : null;
            // The Delimiters attribute is written unless an XmlDialect turns it off.
            if (xml == null || xml.isDelimitersAttr())
                interchange.setAttribute("Delimiters", delimiterText());
            interchange.setAttribute("xmlns", dialect.getNamespace());
            // The root is pushed once at the bottom of the stack and stays there until reset.
            open.push(interchange);
        }
        return open.peek();
    }

    private void beginTransaction(String code)
    {
        pendingTransaction = false;
        XmlNode set = new XmlNode("TransactionSet", "");
        top().addChild(set);
        open.push(set);
        // The TX node is named from version and code: version 00401 and code 850 give
        // "TX-00401-850", which toXmlName leaves as it is.
        XmlNode tx = new XmlNode(EdiUtil.toXmlName("TX-" + transactionVersion + "-" + code), "");
        tx.setAttribute("type", "TransactionSet");
        set.addChild(tx);
        open.push(tx);
        meta = null;
    }

    /**
     * The delimiters written: segment terminator, element, component and repetition separator,
     * then the release character if there is one (an unset separator before it a space, as in UNA).
     */
    private String delimiterText()
    {
        DelimiterSet d = delimiters != null ? delimiters : dialect.getDelimiters();
        StringBuilder sb = new StringBuilder();
        for (char c : new char[] { d.getSegmentTerminator(), d.getElementSeparator(), d.getComponentSeparator(), d.getRepetitionSeparator(), d.getReleaseCharacter() })
            if (c != 0 || d.getReleaseCharacter() != 0)
                sb.append(c == 0 ? ' ' : c);
        return sb.toString();
    }

    /**
     * The EDIFACT UNA service string advice of the delimiters written: component and element
     * separator, decimal mark ('.' unless one is set), release character and repetition separator
     * (a space for none) and the segment terminator.
     */
    private String serviceStringAdvice()
    {
        DelimiterSet d = delimiters != null ? delimiters : dialect.getDelimiters();
        // When the decimal mark equals the element separator, '.' is written instead.
        char decimal = d.getDecimalMark() == d.getElementSeparator() ? '.' : d.getDecimalMark();
        char release = d.getReleaseCharacter() == 0 ? ' ' : d.getReleaseCharacter();
        char repetition = d.getRepetitionSeparator() == 0 ? ' ' : d.getRepetitionSeparator();
        // For ':', '+', '.', '?', no repetition separator and '\'', this gives "UNA:+.? '"
        // followed by the suffix.
        return "UNA" + d.getComponentSeparator() + d.getElementSeparator() + decimal + release + repetition + d.getSegmentTerminator() + d.getSuffix();
    }

    /**
     * An output property kept by name, read as PropertyRequest reads a boolean, or the default
     * when it is not set.
     */
    private boolean setting(String name, boolean unset)
    {
        String value = settings.get(name);
        // Surrounding spaces are ignored and case does not matter: " TRUE " and "1" read true,
        // while "yes" reads false.
        return value == null ? unset : value.trim().equalsIgnoreCase("true") || value.trim().equals("1");
    }

    private String value(String text)
    {
        // Trimming applies only to tree output; EDI text is written from the element values
        // untrimmed.
        return trimElements ? text.trim() : text;
    }

    /**
     * An element with text becomes a string; one with children an object of its attributes
     * (named @name) and children in order, or, when a name comes again, an array of such members
     * each in an object of its own, so that EdiParser reads the same element tree back.
     */
    private static JsonElement toJson(XmlNode node)
    {
        // A node with no children becomes a plain string, so its attributes are lost; a Composite
        // whose components were all left out becomes its (empty) value.
        if (node.getChildren().isEmpty())
            return new JsonPrimitive(node.getValue());
        JsonObject object = new JsonObject();
        JsonArray array = new JsonArray();
        for (XmlAttribute a : node.getAttributes())
            addJson(object, array, "@" + a.getName(), new JsonPrimitive(a.getValue().replace("&#13;", "\r").replace("&#10;", "\n")
                .replace("&lt;", "<").replace("&apos;", "'").replace("&amp;", "&")));
        for (XmlNode child : node.getChildren())
            addJson(object, array, child.getName(), toJson(child));
        // JsonObject.add replaces a member of the same name, so the object is smaller than the
        // array exactly when a name repeats: children N1Loop and N1Loop give an object of one
        // member and an array of two, and the array is returned.
        return object.size() == array.size() ? object : array;
    }

    private static void addJson(JsonObject object, JsonArray array, String name, JsonElement value)
    {
        // Each member goes both into the object and, wrapped in its own one-member object, into
        // the array; toJson keeps only one of the two containers.
        JsonObject member = new JsonObject();
        member.add(name, value);
        array.add(member);
        object.add(name, value);
    }
}
