/*
 * Provides a tree node with a parent link and two-way sibling links, plus an XPath-like path
 * resolver. The child, name, value, index and attribute methods here return empty defaults (0,
 * null, ""), so select only finds children in subclasses that override them. select reads one step
 * at a time from a PathCursor and recurses into matched children. It handles ".", "..", plain
 * names and bracket forms: a 1-based number, [@attr=value], [attr=value] and [last()-n]. getPath
 * goes the other way, asking each parent through buildPath to render "/name[pos]" segments.
 */
package EldaVan;

class PathNode extends NodeBase
{
    private PathNode parent = null;
    private PathNode nextSibling = null;
    /**
     * previousSibling has no public getter. It is read directly by select's last() walk and kept
     * in step by the two sibling setters.
     */
    private PathNode previousSibling = null;
       
    PathNode()
    {
        super();
    }
    
    public PathNode getParent()
    {
        return parent;
    }
    
    public void setParent(PathNode node)
    {
        this.parent = node;
    }
        
     public int getChildCount()
     {
         return 0;
     }  
     
    public PathNode getFirstChild()
    {
        return null;
    }
    
    public PathNode getLastChild()
    {
        return null;
    }


    public String getName()
    {
        return "";
    }
    
    public String getValue()
    {
        return "";
    }

    public int getIndex()
    {
        return 0;
    }
    
    public PathNode getNextSibling()
    {
        return this.nextSibling;
    }
     
    /**
     * Also sets the back link, so a.setNextSibling(b) leaves b.previousSibling == a. Links held by
     * the old neighbours are not cleared.
     */
    public void setNextSibling(PathNode sibling)
    {
        this.nextSibling=sibling; 
        if (sibling != null)
        {
            sibling.previousSibling=this;
        }
    }
    
    /**
     * The mirror of setNextSibling: a.setPreviousSibling(b) makes b.nextSibling == a.
     */
    public void setPreviousSibling(PathNode sibling)
    {
        this.previousSibling=sibling;
        if (sibling !=null)
        {
            sibling.nextSibling=this;
        }
    }
    
    
    public void attachChild(PathNode child)
    {
        
    }
    
    public void insertChild(PathNode child, int index)
    {
        
    }
    
    
    
    public EdiSegment getAttributes()
    {
        return null;
    }
    
    public EdiSegment getAttributeSet()
    {
        return null;
    }
    
    
    /**
     * Returns false when the node has no attribute set or lacks the named attribute. Otherwise it
     * compares the attribute text with value, ignoring case.
     */
    public boolean matchesAttribute(String name, String value)
    {
        EdiSegment attrs = getAttributeSet();
        if (attrs == null)
        {
            return false;
        }

        EdiElement attr = attrs.getAttribute(name);
        if (attr == null)
        {
            return false;
        }
                
        return value.equalsIgnoreCase(attr.getText());
    }


    /**
     * Like matchesAttribute, except that a null value turns it into a presence test: any text of
     * an existing attribute matches.
     */
    public boolean matchesAttributeOrAny(String name, String value)
    {
        EdiSegment attrs = getAttributeSet();
        if (attrs == null)
        {
            return false;
        }

        EdiElement attr = attrs.getAttribute(name);
        if (attr == null)
        {
            return false;
        }
                
        if (value == null) 
        {
            return true;
        }
        
        return value.equalsIgnoreCase(attr.getText());

    }
    
    public boolean matchesName(String name)
    {

        // A null, empty or "*" step matches every node. Otherwise the step matches the node's name
        // or its value, ignoring case.
        if (name == null || name.length() == 0 || name.equals("*"))
        {
            return true;
        }
        
        if (name.equalsIgnoreCase(getName()))
        {
            return true;
        }
        
        return name.equalsIgnoreCase(getValue());
    }
    
    
    /**
     * With skipFirst, the node itself is tested against the current step, and the result is forced
     * to this. Without it, the step selects among this node's children. After each matched step
     * the cursor advances and the search recurses from the match. A failed step returns null.
     */
    public PathNode select(PathCursor path, boolean skipFirst)
    {
        PathNode result = null;
        String name = path.currentStep();
        if (name.equals("."))
        {
            result = this;
        }
        else if (name.equals(".."))
        {
            result = parent;
        }
        else
        {

            String indexName = "";

            int openBrkt = -1;
            // For "item[2]" this yields name "item" and indexName "2". Non-blank text after the
            // closing bracket, as in "item[2]x", makes the step fail.
            if ((openBrkt = name.indexOf("[")) > -1)
            {
                //
                // we have an index [ ]
                //
                int closeBrkt = name.indexOf("]", openBrkt);
                
                indexName = name.substring(openBrkt+1, closeBrkt).trim();
                
                String nodeName = name;

                name = name.substring(0, openBrkt).trim();
                if (closeBrkt+1 < nodeName.length())
                {
                    //
                    // that's the end of the path, must be no
                    // further nodes
                    //
                    if (nodeName.substring(closeBrkt+1).trim().length() > 0)
                    {
                        return null;
                    }
                }

            }
            
            // The node's own name is checked only for a non-empty step name, so "[2]" alone skips
            // the name test.
            if (name.length() > 0)
            {
                if (skipFirst)
                {
                    if (!matchesName(name))
                    {
                        return null;
                    }
                }
            }
                        
            
            // Bracket handling needs at least one child. A bracketed step on a childless node
            // falls to the plain search below, which finds no child and yields null.
            if (indexName.length() > 0 && getFirstChild() != null)
            {
                //
                // we have an index  
                if (isAllDigits(indexName))
                {
                    // number index 
                    int idx = parseInt(indexName);
                    
                    // The bound is checked against all children, not only those with the step's
                    // name. The walk then counts only matching names. Example: children a, b, a
                    // with "a[2]": idx goes 2 to 1 at the first a, b is skipped, and it reaches 0
                    // at the third child, which is returned. With fewer matches the loop ends with
                    // null.
                    if (idx < 1 || idx > getChildCount())
                    {
                        return null;
                    }
                    
                    if (!skipFirst)
                    {
                        result = getFirstChild();
                        
                        while (result != null)
                        {
                            if (result.matchesName(name))
                            {
                                idx--;
                            }
                            if (idx == 0)
                            {
                                break;
                            }
                            
                            result = result.nextSibling;
                        }
                    }
                    else if (idx != 1)
                    {
                        return null;
                    }
                }
                else if (indexName.startsWith("@"))
                {
                    String attNm = "";
                    String attVl = "";
                    //
                    // attribute name/value
                    //
                    int idxEq = -1;
                    // An '=' must follow at least one name character after '@'. Trace of "@id =
                    // 'y'": attNm is "id". The start skips the space and the opening quote because
                    // the last character is a quote, the closing quote is trimmed, and attVl
                    // becomes "y". Without quotes, "@id = y" also gives "y" after trim.
                    if ((idxEq = indexName.indexOf("=", 1)) > 1)
                    {
                        //
                        // [@id = 'y']
                        // 
                        attNm = indexName.substring(1, idxEq).trim();
                        
                        //
                        // trim excess quotes around value
                        //
                        idxEq++;
                        int l = indexName.length() - 1;
                        char ch = indexName.charAt(l);
                        if (ch == '"' || ch == '\'')
                        {
                            while (idxEq < l && (indexName.charAt(idxEq) == ch || indexName.charAt(idxEq) == ' '))
                            {
                                idxEq++;
                            }
                        }
                        
                        ch = indexName.charAt(l);
                        if (ch == '"' || ch == '\'')
                        {
                            while (l >= idxEq && indexName.charAt(l) == ch)
                            {
                                l--;
                            }
                        }
                        
                        attVl = indexName.substring(idxEq, l+1).trim();
                    }
                    else
                    {
                        //
                        // no value
                        //
                        attNm = indexName.substring(1).trim();
                    }
                    
                    // The first child matching both the name and the attribute wins. For "[@id]"
                    // attVl stays empty, so only an attribute whose text is empty matches.
                    if (!skipFirst)
                    {
                        //
                        // iterate siblings to see if there is a matching one
                        //
                        result = getFirstChild();
                        while (result != null && 
                               (!result.matchesName(name) ||
                               !result.matchesAttribute(attNm,attVl)))
                        {
                            result = result.nextSibling;
                        }
                    }
                    else
                    {
                    
                        if (!matchesAttribute(attNm, attVl))
                        {
                            return null;
                        }
                    }
                } 
                else if (indexName.startsWith("last()"))
                {
                    //
                    // XPath last() child, optionally offset by "- n"
                    //
                    int idx = 0;
                    int li= -1;
                    if ((li = indexName.indexOf("-")) > -1)
                    {
                        String toke = indexName.substring(li+1).trim();
                        if (!isAllDigits(toke))
                        {
                            return null;
                        }
                        
                        idx = parseInt(toke);
                    }
                    
                    //
                    // back iterate
                    //
                    result = getLastChild();
                    while (result != null)
                    {   
                        if (result.matchesName(name))
                        {
                            if (idx ==0)
                            {
                                break;
                            }
                            idx--;
                        }
                        // The walk goes backward over previousSibling links and decrements only on
                        // matching names, so other names between matches do not count.
                        result = result.previousSibling;
                    }
                }
                else
                {
                    String attNm = "";
                    String attVl = "";
                    //
                    // attribute name/value
                    //
                    int idxEq = -1;
                    // This is the same name=value parsing and quote trimming as the @ form,
                    // without the leading '@'. Here an '=' at index 0 counts as no value. Matching
                    // uses matchesAttributeOrAny.
                    if ((idxEq = indexName.indexOf("=")) > 0)
                    {
                        //
                        // [id = 'y']
                        // 
                        attNm = indexName.substring(0, idxEq).trim();
                        
                        //
                        // trim excess quotes around value
                        //
                        idxEq++;
                        int l = indexName.length() - 1;
                        char ch = indexName.charAt(l);
                        if (ch == '"' || ch == '\'')
                        {
                            while (idxEq < l && (indexName.charAt(idxEq) == ch || indexName.charAt(idxEq) == ' '))
                            {
                                idxEq++;
                            }
                        }
                        
                        ch = indexName.charAt(l);
                        if (ch == '"' || ch == '\'')
                        {
                            while (l >= idxEq && indexName.charAt(l) == ch)
                            {
                                l--;
                            }
                        }
                        
                        attVl = indexName.substring(idxEq, l+1).trim();
                    }
                    else
                    {
                        //
                        // no value
                        //
                        attNm = indexName.trim();
                    }

                    
                    if (!skipFirst)
                    {
                        //
                        // iterate siblings to see if there is a matching one
                        //
                        result = getFirstChild();
                        while (result != null &&
                               (!result.matchesName(name) ||
                               !result.matchesAttributeOrAny(attNm, attVl)))
                        {
                            result = result.nextSibling;
                        }
                    }
                    else
                    {
                        if (!matchesAttributeOrAny(attNm, attVl))
                        {
                            return null;
                        }
                    }
                    
                    
                }
            }
            else
            {
                // Without an index, the first child whose name matches is taken. In skipFirst mode
                // the name was already checked above.
                if (!skipFirst)
                {
                    //
                    // iterate siblings to see if there is a matching one
                    //
                    result = getFirstChild();
                    while (result != null && !result.matchesName(name))
                    {
                        result = result.nextSibling;
                    }
                }
                
                
            }
            
        }

        if (skipFirst)
        {
            result = this;
        }
        
        // advance() moving to another step continues the search from the matched node's children.
        // When the path is exhausted, the current match is returned.
        if (path.advance() && result != null)
        {
            return result.select(path, false);
        }
        
       return result;
    }
    
    
    
    
    /**
     * A root node yields "". Each ancestor adds one segment, so the second b under a (itself the
     * first a under the root) gives "/a[1]/b[2]".
     */
    public String getPath()
    {
        if (parent != null)
        {
            return parent.buildPath(this);
        }
    
        return "";
    }
    
    /**
     * The position counts same-name siblings, ignoring case, up to and including the child, so it
     * starts at 1. If the child is not among this node's children, only this node's path is
     * returned.
     */
    protected String buildPath(PathNode child)
    {
        String path = getPath();
        int idx = 0;
        String nm = child.getName();

        //
        // get sibling position amongst nodes with same name
        // 
        PathNode sibling = getFirstChild();
        while (sibling != null)
        {
            if (nm.equalsIgnoreCase(sibling.getName()))
            {
                idx++;
            }
            if (sibling == child)
            {
                return path + "/" + nm + "["+idx+"]";
            }
            
            sibling = sibling.getNextSibling();
        }
        
        return path;        
    }
    
    
    /**
     * An empty string counts as all digits. For "last()-" this makes the offset 0.
     */
    private static boolean isAllDigits(String val)
    {
        int len = val.length();
        for (int i=0;i<len;i++)
        {
            if (!Character.isDigit(val.charAt(i)))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Digits are accumulated left to right: "12" gives 0*10+1 = 1, then 1*10+2 = 12. There is no
     * sign handling, so callers check with isAllDigits first.
     */
    private static int parseInt(String val)
    {
        int result = 0;
        int len = val.length();
        for (int i=0; i<len;i++)
        {
            result = result * 10;
            result += val.charAt(i) - (int)'0';
        }
        
        return result;
    }

}
