/*
 * Builds an in-memory XML tree and serializes it. Element text is stored raw and escaped by
 * XmlDialect.appendEscaped at write time, while attribute values are escaped when set and then
 * written as they are by XmlAttribute. appendXml walks the tree depth first, passing a deeper
 * indent to each child. dispose and clone work on the same children and attributes lists.
 */
package EldaVan;

import java.util.Vector;

/**
 * An XML element with its text, attributes and child elements, written out by appendXml.
 */
public class XmlNode implements Cloneable {
    private String name = "";
    /**
     * Starts empty, so an element without children is written self-closing until a value is set.
     */
    private String value = "";
    private boolean repeats;
    private Vector<XmlNode> children = new Vector<XmlNode>();
    private Vector<XmlAttribute> attributes = new Vector<XmlAttribute>();

    public XmlNode() {
    }

    public XmlNode(String name, String value) {
        this(name, value, null, null, false);
    }

    /**
     * With an attribute name, the value goes into that attribute (in the namespace uri, when
     * given) and the element text stays empty.
     */
    public XmlNode(String name, String value, String attribute, String uri, boolean repeats) {
        this.name = name;
        this.repeats = repeats;
        // A null or empty attribute name falls through to element text; a null uri becomes an
        // empty namespace.
        if (attribute != null && attribute.length() > 0) {
            attributes.add(new XmlAttribute(attribute, uri == null ? "" : uri, "", escaped(value)));
        } else {
            this.value = value;
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Marks the element as one occurrence of a repeated element.
     */
    public void setRepeats(boolean repeats) {
        this.repeats = repeats;
    }

    /**
     * Returns the live list, so changes through it change the tree.
     */
    public Vector<XmlNode> getChildren() {
        return children;
    }

    public Vector<XmlAttribute> getAttributes() {
        return attributes;
    }

    public XmlNode getChild(int index) {
        return children.get(index);
    }

    public void addChild(XmlNode child) {
        children.add(child);
    }

    /**
     * Sets an attribute, replacing one of the same name; an empty name sets nothing.
     */
    public void setAttribute(String attribute, String value) {
        if (attribute == null || attribute.length() == 0) {
            return;
        }
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i).matchesName(attribute)) {
                // Replacing in place keeps the attribute's position in the output; the new
                // attribute has no namespace, even if the old one had.
                attributes.set(i, new XmlAttribute(attribute, "", "", escaped(value)));
                return;
            }
        }
        attributes.add(new XmlAttribute(attribute, "", "", escaped(value)));
    }

    /**
     * An attribute value with '&' and '<' escaped, and '\'' too when it holds '"': XmlAttribute writes
     * it as is, only picking its quote (' for a value with '"'). Line breaks become character
     * references, which the XML parser keeps, where it would read a space for them.
     */
    private static String escaped(String value) {
        // '&' is replaced first so the '&' of the later entities is not escaped again; e.g. R&D
        // <1> becomes R&amp;D &lt;1>, since '>' needs no escape in an attribute. A null value
        // stays null.
        String v = value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace("\r", "&#13;").replace("\n", "&#10;");
        return v != null && v.indexOf('"') >= 0 ? v.replace("'", "&apos;") : v;
    }

    /**
     * Drops the children, depth first.
     */
    public void dispose() {
        // Children are disposed before the list is cleared; this node keeps its name and value.
        for (XmlNode child : children) {
            child.dispose();
        }
        children.clear();
        attributes.clear();
    }

    /**
     * Writes the element with its text, or with its children when it has any. With pretty, each
     * element starts on a new line with the indent, children two spaces further in.
     */
    public void appendXml(String indent, StringBuilder sb, boolean pretty) {
        // No break before the first thing in the buffer, so the output never starts with an empty
        // line.
        if (pretty && sb.length() > 0) {
            sb.append("\r\n").append(indent);
        }
        sb.append('<').append(name);
        for (XmlAttribute attribute : attributes) {
            sb.append(' ').append(attribute.toString());
        }
        if (children.isEmpty() && value.length() == 0) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        // Text is written only for a leaf; a node with children drops its own value.
        if (children.isEmpty()) {
            XmlDialect.appendEscaped(value, sb);
        }
        for (XmlNode child : children) {
            child.appendXml(indent + "  ", sb, pretty);
        }
        // The closing tag gets its own line only after children, e.g. <root>, then an indented
        // <a>1</a>, then </root>.
        if (pretty && !children.isEmpty()) {
            sb.append("\r\n").append(indent);
        }
        sb.append("</").append(name).append('>');
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        XmlNode copy = (XmlNode) super.clone();
        // The copy gets its own lists, but the child nodes and attribute objects in them are
        // shared. A change to a child through either tree shows in both, and disposing one tree's
        // children empties them in the other too.
        copy.children = new Vector<XmlNode>(children);
        copy.attributes = new Vector<XmlAttribute>(attributes);
        return copy;
    }
}
