package EldaVan;

import java.util.Vector;

/**
 * <p/>
 * The class <code>XPathXmlBuilder</code> builds an XML document from values
 * addressed by simple XPath expressions. Each call adds one value to the tree;
 * paths that share elements with earlier paths reuse the existing elements.
 */
public class XPathXmlBuilder {
    /**
     * Set to false before toString to leave out the leading XML declaration.
     */
    private boolean includeDeclaration = true;
    private boolean rowMode = false;
    private boolean pretty = true;

    /**
     * Top-level elements in insertion order. Several roots with the same name are allowed and are
     * picked by predicate index.
     */
    private Vector roots;
    /**
     * Node being extended during one addXPath call. It is reset to null at the end of each call so
     * the next path starts again from the roots.
     */
    private XmlNode current;
    /**
     * Reused buffer. toString and clear empty it first, so repeated calls never pile up output.
     */
    StringBuilder output = new StringBuilder();

    public XPathXmlBuilder() {
        this.roots = new Vector();
    }

    /**
     * Adds a data portion of XPath to the XML tree.
     * <p/>
     * The format of the supported XPath, simplified, is
     * <code>[element name] ( "[" [index] "]" )? </code>
     * <p/>
     * example: <code>LOOP[2]/Customer/Address[0]/City</code>
     * <p/>
     * The first element of the xpath becomes a root element of the document.
     * <p/>
     * The API supports a simple <i>predicate</i> which allows the caller to
     * specify the nth occurance of an element. An example of this format is:
     * <code><i>/path/ [predicate] /</i></code>. Missing preceding occurrences
     * are created as empty elements.
     *
     * @param xpath         an str containing the location of where to store the data.
     * @param value the data to store at the location
     * @throws XPathException
     */
    public void addXPath(String xpath, String value)
            throws XPathException {
        // Every occurrence added through this overload is marked as repeating.
        addXPath(xpath, value, true);
    }

    /**
     * Adds a data portion of XPath to the XML tree indicating an explicit
     * repeated element occurence.
     * <p/>
     * The format of the supported XPath, simplified, is
     * <code>[element name] ( "[" [repeat count index] "]" )? </code>
     * <p/>
     * example: <code>LOOP/Customer/Address[1]/City</code>
     * <p/>
     * An element name may be followed by <code>@attribute</code> to store the
     * value in an attribute instead of the element text.
     *
     * @param xpath   an str containing the location of where to store the data.
     * @param value   the data to store at the location
     * @param repeats a boolean marking the occurence as repeating
     * @throws XPathException
     */
    public void addXPath(String xpath, String value, boolean repeats)
            throws XPathException {
        try {
            // Empty segments from a leading, trailing or doubled '/' are skipped below.
            // "/LOOP//City" therefore adds the same nodes as "LOOP/City".
            String[] ids = StringUtils.split(xpath,false, '/');
            int indexedElement, indexedRepeat;

            for (int i = 0; i < ids.length; i++) {
                if (ids[i].equals(""))
                    continue;

                String name = elementName(ids[i]);

                // Zero-based occurrence index; a segment with no predicate means index 0.
                // "Address[2]" selects the third Address among its siblings.
                indexedElement = 0;
                if (ids[i].indexOf('[') > -1)
                    indexedElement = parsePredicateIndex(ids[i]);

                // Text after '@', or "" when there is none. "Address[1]@id" gives element
                // "Address", index 1 and attribute "id".
                String attrName = attributePart(ids[i]);

                // Find the correct "sub"-root where to start adding data.
                if (current == null) {
                    // Counts earlier roots with this name, so "LOOP[1]" selects the second LOOP
                    // root.
                    indexedRepeat = 0;
                    for (int ii = 0; ii < roots.size(); ii++) {
                        XmlNode cur = (XmlNode) roots.get(ii);
                        // In row mode any root whose first child is a "Row" is reused, whatever
                        // its name.
                        if (rowMode
                                && cur.getChildren().size() > 0
                                && cur.getChild(0).getName().equals(
                                "Row")) {
                            current = cur;
                            break;
                        }
                        if (cur.getName().equals(name)) {
                            if (indexedElement == indexedRepeat) {
                                current = cur;
                                break;
                            }
                            indexedRepeat++;
                        }
                    }
                    // Pads with empty roots up to the index. With one LOOP root, "LOOP[2]" adds
                    // one empty LOOP and then a new LOOP that holds the value, as the third root.
                    while (!rowMode && indexedRepeat < indexedElement) {
                        // fill in empty root elements up to the requested index
                        roots.add(new XmlNode(name, "", "", null, repeats));
                        indexedRepeat++;
                    }
                    if (current == null) {
                        // no existing roots to adding data to, create a new one.
                        current = new XmlNode(name, value, attrName, null, repeats);
                        roots.add(current);
                    } else {
                        // An existing root never has its text replaced. It only takes an
                        // attribute, or in row mode a new Row child that becomes current.
                        if (!StringUtils.isNullOrEmpty(attrName)) {
                            current.setAttribute(attrName, value);
                        } else if (rowMode
                                && indexedElement > 0
                                && current.getChildren().size() > 0
                                && current.getChild(0).getName().equals(
                                "Row")) {
                            XmlNode tmp = new XmlNode("Row", value, attrName, null,
                                    repeats);
                            current.addChild(tmp);
                            current = tmp;
                        }
                    }
                } else // Should be nested in a previous xpath (possibly unsuccessfully).
                {
                    boolean elementFound = false;
                    // Starts at -1 so that after the scan it is the zero-based index of the last
                    // matching child seen. The scan stops as soon as it reaches the requested
                    // index, and childIndex is that child's position in the child list.
                    indexedRepeat = -1;
                    int childIndex = -1;

                    // Traverse its child nodes to confirm existence of next element in the tree
                    for (int ii = 0; indexedRepeat < indexedElement
                            && ii < current.getChildren().size(); ii++) {
                        if (current.getChild(ii).getName().equals(name)) {
                            elementFound = true;
                            indexedRepeat++;
                            childIndex = ii;
                        }
                    }
                    if (!elementFound) {
                        // Corner case: creating a table-like XML
                        if (rowMode && roots.size() == indexedElement
                                && name.equals("Row")) {
                            // reinsert all previous root elements as rows into the
                            // first
                            for (int ii = 0; ii < roots.size(); ii++) {
                                // Each root with the current element's name becomes a Row under
                                // the first root. The roots list is then cut down to that first
                                // root alone.
                                XmlNode toCopy = (XmlNode) roots.get(ii);

                                // only copy over rows with the same name
                                if (toCopy.getName().equals(
                                        current.getName())) {
                                    XmlNode copy = new XmlNode("Row",
                                            toCopy.getValue());
                                    ((XmlNode) roots.get(0)).addChild(copy);
                                    indexedRepeat++;
                                }
                            }
                            // clear out the rest of rows
                            roots.setSize(1);
                        }

                        // need to create the element and add a blank element for
                        // non-
                        // repeating elements
                        // existing repeated elements will cause a failure here as
                        // they should be tucked under the proper ancestor
                        while (indexedRepeat < indexedElement - 1) {
                            // Pads with empty siblings before the new element. With no match (-1)
                            // and "Address[2]", two empty Address elements are added, and the new
                            // one becomes the third.
                            XmlNode tmp = new XmlNode(name, "", "", null,
                                    repeats);
                            current.addChild(tmp);
                            indexedRepeat++;
                        }
                        // With an attribute the element text stays empty and the value goes into
                        // the attribute.
                        XmlNode tmp = new XmlNode(name,
                                StringUtils.isNullOrEmpty(attrName) ? value
                                        : "", null, null, repeats);
                        if (!StringUtils.isNullOrEmpty(attrName)) {
                            tmp.setAttribute(attrName, value);
                        } else {
                            tmp.setAttribute(attrName, "");
                        }
                        current.addChild(tmp);
                        // Later segments of the path are nested under the element just created.
                        current = tmp;
                    } else {
                        // updating existing node
                        if (indexedRepeat == indexedElement) {
                            // Only the last segment writes the value, attribute and repeats flag.
                            // Earlier segments just step into the matched child.
                            if (i == ids.length - 1) {
                                // Replace this element with our value, could be
                                // repeated with attributes
                                current = current
                                        .getChild(childIndex);
                                if (!StringUtils.isNullOrEmpty(attrName)) {
                                    current.setAttribute(attrName, value);
                                } else {
                                    current.setValue(value);
                                }
                                current.setRepeats(repeats);
                            } else {
                                // not the last element in the XPath, move into
                                // this element
                                // to continue drilling
                                current = current
                                        .getChild(childIndex);
                            }
                        } else if (indexedRepeat < indexedElement) {
                            // In row mode a "Row" segment always appends a new row. When it is the
                            // last segment, current stays on the parent.
                            if (rowMode
                                    && name.equals("Row")) {
                                // inserting next row in a table-like XML
                                // doesnt already exist, create new node
                                XmlNode tmp = new XmlNode("Row", value,
                                        attrName, null, repeats);
                                current.addChild(tmp);

                                // only update the current if not last element
                                if (i != ids.length - 1) {
                                    current = tmp;
                                }
                            } else if (rowMode
                                    && indexedElement > 0
                                    && current.getChild(0).getChildren()
                                    .size() > 0
                                    && current.getChild(0).getChild(
                                    0).getName()
                                    .equals("Row")) {
                                // Descends into the matched child and appends a new Row under it.
                                current = current
                                        .getChild(childIndex);
                                XmlNode tmp = new XmlNode("Row", value,
                                        attrName, null, repeats);
                                current.addChild(tmp);
                                current = tmp;

                            } else {
                                // indexed repeating element that doesn't exist
                                while (indexedRepeat < indexedElement - 1) {
                                    // add any missing repeating elements
                                    XmlNode tmp = new XmlNode(name, "", "",
                                            null, repeats);
                                    // indexedRepeat is the index of the last existing match. With
                                    // two Address children (1) and "Address[3]", one empty Address
                                    // is added before the new one.
                                    current.addChild(tmp);
                                    indexedRepeat++;
                                }

                                // doesnt already exist, create new node
                                XmlNode tmp = new XmlNode(name, value,
                                        attrName, null, repeats);
                                current.addChild(tmp);
                                current = tmp;
                            }
                        } else {
                            throw ErrorFactory.create(new ErrorRecord(ErrorCategory.DATA_SOURCE, 327685, "XPath index is invalid.  You have skipped a repeated element."));
                        }
                    }
                }
            }
        } catch (XPathException e) {
            // Keeps the same error code and puts the original description after the prefix.
            throw ErrorFactory.wrap(e, new ErrorRecord(ErrorCategory.DATA_SOURCE, 327685, "Error adding XPath: " + e.getDescription()));
        } finally {
            // Each call is independent, a rejected one too: the next path is resolved from the roots again.
            current = null;
        }
    }

    /**
     * Removes all of the items added to the building XML tree.
     *
     * @throws XPathException
     */
    public void clear() throws XPathException {
        // Disposes every root before dropping them, then resets the walk position and the output
        // buffer.
        for (int i = 0; i < roots.size(); i++) {
            ((XmlNode) roots.get(i)).dispose();
        }
        roots.clear();
        current = null;
        output.setLength(0);
    }

    /**
     * Pulls the attribute name portion of the element identifier.
     *
     * @param entity The entity to look into for an attribute name
     * @return the parsed attribute
     */
    private String attributePart(String entity) {
        String att;
        // Uses the first '@'. Everything after it, including any later '@', is the attribute name.
        int index = entity.indexOf('@');
        if (index == -1) {
            att = "";
        } else {
            att = entity.substring(index + 1);
        }
        return att;
    }

    /**
     * Pulls the numerical value specified in the square brackets
     *
     * @param str The string to search for a predicate
     * @return the index from the predicate
     */
    private int parsePredicateIndex(String str) throws XPathException {
        // Uses the first '[' and the first ']'. If either is missing, the text "0" is parsed,
        // giving index 0.
        int open = str.indexOf('['), close = str.indexOf(']');
        String index = "0";
        if (open >= 0 && close >= 0) {
            index = str.substring(open + 1, close);
        }
        try {
            // Non-numeric text such as "Address[last]" is rejected with an XPath error.
            return StringUtils.parseInt(index, 0);
        } catch (Exception ex) {
            throw ErrorFactory.create( new ErrorRecord(ErrorCategory.DATA_SOURCE, 327685, "Illegal XPath, predicate only supports indicies. XPath=" + str));
        }
    }

    /**
     * Name is the text before '[' if present, otherwise before '@', otherwise the whole segment.
     */
    private String elementName(String entity) {
        String elem;
        int index = entity.indexOf('[');
        if (index >= 0) {
            elem = entity.substring(0, index);
        } else {
            if (entity.indexOf('@') >= 0) {
                elem = entity.substring(0, entity.indexOf('@'));
            } else {
                elem = entity;
            }
        }
        return elem;
    }

    public void setIncludeDeclaration(boolean include) {
        this.includeDeclaration = include;
    }

    public void setRowMode(boolean rowMode) {
        // Enables the special handling of elements named "Row" used for table-like output.
        this.rowMode = rowMode;
    }

    /**
     * Returns the final xml as a string.
     */
    public String toString() {
        // The XML is rebuilt from the tree on every call. With more than one root, the elements
        // follow each other without a single enclosing element.
        output.setLength(0);
        if (this.includeDeclaration) {
            output
                    .append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        }
        for (int ii = 0; ii < roots.size(); ii++) {
            ((XmlNode) roots.get(ii)).appendXml("", output, pretty);
        }
        return output.toString();
    }
}
