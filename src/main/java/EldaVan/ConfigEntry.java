package EldaVan;

/**
 * An entry in a config file.
 */
public class ConfigEntry {
    
    private String name = "";
    private String value = "";
    private boolean isFlag = false;
    private int index = -1;
    private String subscript = "";
    
    /**
     * Creates a config entry by parsing out name and values.
     */
    public ConfigEntry(String val) {
        this(val, false);
    }

    /**
     * Creates a config entry by parsing out name and values.
     */
    public ConfigEntry(String val, boolean escapeStrings) {
        // Null or empty input keeps the defaults: empty name, empty value, not a flag, empty
        // subscript.
        if (val == null || val.length() == 0)
            return;
        
        int offset = val.indexOf("=");
        
        // Text without '=' is a flag whose whole trimmed text is the name.
        if (offset == -1) {
            isFlag = true;
            name = val.trim();  // may be a number
        }
        else {
            // assume the string is "name=value"
            name = val.substring(0, offset).trim();
            
            // Only the first '=' splits, so later '=' stay in the value. "name=" leaves the value
            // empty.
            if (offset < val.length() - 1)
                value = val.substring(++offset).trim();
            
            // The leading quote is always dropped. The trailing quote is dropped only if present,
            // so "\"abc" gives abc.
            if(value.startsWith("\"")) {
            	int len = value.length();
            	if(value.charAt(len-1) == '"') len--;
            	value = value.substring(1,len);
            	if(escapeStrings) {
	            	StringBuffer buffer = new StringBuffer();
	            	for(int i = 0; i < value.length(); i++) {
	            		// 0x5c is a backslash. \r, \n and \t become control characters; any other
	            		// escaped character is kept, so \" gives ". A trailing backslash stays as
	            		// it is.
	            		if(value.charAt(i) == 0x5c && i+1 < value.length()) {
	            			i++;
	            			if(value.charAt(i) == 'r')
	            				buffer.append('\r');
	            			else if(value.charAt(i) == 'n')
	            				buffer.append('\n');
	            			else if(value.charAt(i) == 't')
	            				buffer.append('\t');
	            			else
	            				buffer.append(value.charAt(i));
	            		} else
	            			buffer.append(value.charAt(i));
	            	}
	            	value = buffer.toString();
            	}
            }
        }
        
        // parse out the index '[' and ']' if any
        offset = name.indexOf("[");
        // "item[2]" gives name "item" and subscript "2". Text after ']' is joined back, so "a[1]b"
        // gives "ab". A missing ']' takes the rest as the subscript.
        if (offset != -1) {
            int end = name.indexOf("]", offset);
            if (end < 0) end = name.length(); // handle no closing ']'
            if (end != offset)
                subscript = name.substring(offset +1, end).trim();
            
            name = name.substring(0, offset) +
                    (end == name.length() ? "" : name.substring(end +1));
        }                                                    
    }    
    
    /**
     * Returns true if this config entry has no value.
     */
    public boolean isFlag() {
        return isFlag;
    }
    
    /**
     * Returns true if the name matches the given filter.
     */
    public boolean matches(String filter) {
        return TextUtil.matches(name, filter);
    }

    /**
     * Returns the name of the config entry.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the subscript of the config entry (sub in name[sub]), or "".
     */
    public String getSubscript() {
        return subscript;
    }

    /**
     * Returns the value of the config entry.
     */
    public String getValue() {
        return value;
    }
    
    public String getRawValue() {
        return value;
    }

    /**
     * Returns the value as a boolean.
     */
    public boolean asBoolean() throws ConfigParseException {
        // Case-insensitive. Only 1/yes/true and 0/no/false are accepted; anything else throws code
        // 202.
        String ret = value.toLowerCase().trim();
        if (ret.equals("1") || ret.equals("yes") || ret.equals("true"))
            return true;
        if (ret.equals("0") || ret.equals("no") || ret.equals("false"))
            return false;
        throw new ConfigParseException(
            202,
            "Error parsing boolean value \"" + name + "\": [" + value + "]");
    }

    /**
     * Returns the value as an int.
     */
    public int asInt() throws ConfigParseException {

        String ret = value.toLowerCase().trim();
        try {
            // A "0x" prefix is parsed as hex and cast to int. Anything unparsable throws code 202.
            if(ret.startsWith("0x"))
                return (int) TextUtil
                .parseHex(ret.substring(2));
            else
                return Integer.parseInt(ret);
        }
        catch (Exception ex) {
            throw new ConfigParseException(
                202,
                "Error parsing integer value \"" + name + "\": [" + value
                + "]");
        }
    }

}
