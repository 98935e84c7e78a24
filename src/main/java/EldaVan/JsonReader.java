/*
 * Turns buffered JSON text either into listener events or into a tree that can be navigated. input
 * appends text; flush streams it through Gson's reader and calls readElement recursively, so each
 * value yields onElementStart, its text or its children, then onElementEnd, and its kind is
 * recorded in tokenType. parse instead builds a Gson tree, which moveTo, find and the getters walk
 * through the current node and its path. Both consume the whole buffer, and validate chooses
 * strict or lenient reading for each.
 */
package EldaVan;

import java.io.StringReader;
import java.util.Hashtable;

import com.google.gson.stream.JsonToken;

/**
 * Reads JSON text and tells a JsonListener what it finds: the root element "json", then for an
 * object each member as an element of its name and for an array each item as an element with the
 * empty name; a value's text comes between the start and the end of its element. Text given to
 * input is read when flush is called. The settings of config are "name=value"; with
 * FireEventsOnBrackets=true every object and array also starts and ends a structure.
 */
public class JsonReader
{
	/** The token types of getTokenType. */
	public static final int STRING = 1, NUMBER = 2, BOOLEAN = 3, STRUCTURE = 4, NULL = 5;

	/**
	 * Text given to input that has not been read yet; flush and parse empty it before reading.
	 */
	private final StringBuilder input = new StringBuilder();
	/**
	 * Keys are stored trimmed and lower-cased, so readElement's lookup of "fireeventsonbrackets"
	 * matches any letter case given to config.
	 */
	private final Hashtable<String, String> settings = new Hashtable<String, String>();
	private JsonListener listener;
	private boolean validate = true;
	/**
	 * Overwritten by every value read. readElement sets STRUCTURE only after the children are
	 * done, so after flush of an object root it holds STRUCTURE, not the type of the last member.
	 */
	private int tokenType;

	/**
	 * When false, text that is not strict JSON (unquoted names, single quotes) is read too.
	 */
	public void setValidate(boolean validate)
	{
		this.validate = validate;
	}

	public void config(String setting)
	{
		int eq = setting.indexOf('=');
		// "FireEventsOnBrackets = true" is stored as key "fireeventsonbrackets" with value "true";
		// a setting without '=' stores an empty value, and a repeated key replaces the earlier
		// one.
		settings.put(setting.substring(0, eq < 0 ? setting.length() : eq).trim().toLowerCase(), eq < 0 ? "" : setting.substring(eq + 1).trim());
	}

	/**
	 * Drops the text not read yet.
	 */
	public void reset()
	{
		input.setLength(0);
		// Settings, the listener and the parsed tree are kept; only the buffer and the last token
		// type are cleared.
		tokenType = 0;
	}

	public void setListener(JsonListener listener)
	{
		this.listener = listener;
	}

	public void input(String text)
	{
		input.append(text);
	}

	/**
	 * The type of the value read last: STRING, NUMBER, BOOLEAN, NULL, or STRUCTURE for an object or
	 * array.
	 */
	public int getTokenType()
	{
		return tokenType;
	}

	/**
	 * Reads the text given so far; a syntax error goes to the listener's onError.
	 */
	public void flush()
	{
		com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new StringReader(input.toString()));
		// Without validation Gson's lenient mode also accepts unquoted names and single-quoted
		// strings.
		reader.setLenient(!validate);
		// The buffer is cleared before reading, so the text is gone even when reading fails.
		input.setLength(0);
		try
		{
			// The listener must be set beforehand: with none, the call throws and the catch block
			// calls the listener again, so the exception escapes flush.
			listener.onStructureStart();
			readElement(reader, "json");
			// After the root value only the end of the document may follow; "{} {}" sends the
			// first object's events and then an error.
			if (reader.peek() != JsonToken.END_DOCUMENT)
			{
				throw new java.io.IOException("Text after the end of the JSON value at " + reader.getPath());
			}
			listener.onStructureEnd();
		}
		catch (Exception e)
		{
			// Every failure, whether Gson's syntax exception or the trailing-text check, reports
			// position 0. onStructureEnd is then not sent, although events already sent stay sent.
			listener.onError(0, StringUtils.exceptionMessage(e));
		}
	}

	private void readElement(com.google.gson.stream.JsonReader reader, String name) throws java.io.IOException
	{
		// The setting is read on every element, so a config call between flushes takes effect; an
		// absent setting gives null and counts as false.
		boolean brackets = "true".equalsIgnoreCase(settings.get("fireeventsonbrackets"));
		listener.onElementStart(name);
		JsonToken token = reader.peek();
		if (token == JsonToken.BEGIN_OBJECT || token == JsonToken.BEGIN_ARRAY)
		{
			boolean object = token == JsonToken.BEGIN_OBJECT;
			if (brackets)
			{
				listener.onStructureStart();
			}
			if (object)
			{
				reader.beginObject();
			}
			else
			{
				reader.beginArray();
			}
			while (reader.hasNext())
			{
				// Array items get the empty name, and only object members produce onKey.
				String member = object ? reader.nextName() : "";
				if (object)
				{
					listener.onKey(member);
				}
				readElement(reader, member);
			}
			if (object)
			{
				reader.endObject();
			}
			else
			{
				reader.endArray();
			}
			if (brackets)
			{
				listener.onStructureEnd();
			}
			// Set after the children are read, so this overrides the types they recorded.
			tokenType = STRUCTURE;
		}
		else if (token == JsonToken.NULL)
		{
			reader.nextNull();
			tokenType = NULL;
			// JSON null arrives as the text "null", the same as the string "null"; only
			// getTokenType tells them apart.
			listener.onText("null");
		}
		else if (token == JsonToken.BOOLEAN)
		{
			tokenType = BOOLEAN;
			listener.onText(String.valueOf(reader.nextBoolean()));
		}
		else
		{
			// nextString returns a number's text as written, so 1.50 stays "1.50"; strings arrive
			// with their escapes resolved.
			tokenType = token == JsonToken.NUMBER ? NUMBER : STRING;
			listener.onText(reader.nextString());
		}
		listener.onElementEnd(name);
	}

	// The tree API (the connection dialog's): parse reads the text given to input into a tree, and
	// paths name its nodes: "/json" is the root, "/json/basic/[1]/name" member "name" of the first
	// item of the array "basic". A trailing '/' is ignored.
	private com.google.gson.JsonElement root;
	/**
	 * The current node and its normalized path; both stay null until parse or a successful moveTo.
	 */
	private com.google.gson.JsonElement node;
	private String nodePath;

	/**
	 * Reads the text given so far into the tree and moves to its root; a syntax error is thrown.
	 */
	public void parse()
	{
		com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new StringReader(input.toString()));
		// Unlike flush, this sets Gson's strictness directly; the buffer is cleared next, so
		// failed text cannot be re-read.
		reader.setStrictness(validate ? com.google.gson.Strictness.STRICT : com.google.gson.Strictness.LENIENT);
		input.setLength(0);
		root = com.google.gson.JsonParser.parseReader(reader);
		// Puts the current node at the root, so the getters work right after parse.
		moveTo("/json");
	}

	public boolean hasNode(String path)
	{
		return find(path) != null;
	}

	/**
	 * Makes the node of the path the current one; nothing changes when there is none.
	 */
	public void moveTo(String path)
	{
		com.google.gson.JsonElement found = find(path);
		if (found != null)
		{
			node = found;
			// The stored path is rebuilt without empty segments, so "json/basic/" is stored as
			// "/json/basic".
			nodePath = "";
			for (String part : path.split("/"))
			{
				nodePath += part.isEmpty() ? "" : "/" + part;
			}
		}
	}

	/**
	 * The path of the current node, without a trailing '/'.
	 */
	public String getPath()
	{
		return nodePath;
	}

	/**
	 * The name of the current node: its member name, or "[n]" for an array item.
	 */
	public String getNodeName()
	{
		// Takes the text after the last '/', e.g. "/json/basic/[1]" gives "[1]".
		return nodePath.substring(nodePath.lastIndexOf('/') + 1);
	}

	/**
	 * The count of the members or items of the current node.
	 */
	public int getCount()
	{
		// A string, number, boolean or null node counts 0.
		return node.isJsonObject() ? node.getAsJsonObject().size() : node.isJsonArray() ? node.getAsJsonArray().size() : 0;
	}

	/**
	 * The name of member i (from 0) of the current node, or "[i+1]" for an array item.
	 */
	public String getName(int i)
	{
		// The member names are copied into a new list on every call, so looping i up to getCount
		// copies them each time; the order is the members' order in the tree. For a non-object
		// node there is no range check: i = 0 always gives "[1]".
		return node.isJsonObject() ? new java.util.ArrayList<String>(node.getAsJsonObject().keySet()).get(i) : "[" + (i + 1) + "]";
	}

	/**
	 * Member or item i (from 0) of the current node as JSON text: a string in quotes with its
	 * escapes, an object or array as its JSON.
	 */
	public String getValue(int i)
	{
		// On a node that is neither an object nor an array, getAsJsonArray throws. A string item
		// comes back quoted and escaped, as "\"a\\nb\"".
		return (node.isJsonObject() ? node.getAsJsonObject().get(getName(i)) : node.getAsJsonArray().get(i)).toString();
	}

	/**
	 * The text of the current node: a string's characters, else its JSON text.
	 */
	public String getText()
	{
		// A JSON null is not a primitive and gives "null"; a string gives its characters without
		// quotes.
		return node.isJsonPrimitive() ? node.getAsString() : node.toString();
	}

	private com.google.gson.JsonElement find(String path)
	{
		com.google.gson.JsonElement found = null;
		for (String part : path.split("/"))
		{
			if (part.isEmpty())
			{
				continue;
			}
			// The first non-empty segment must be "json", and no step may go below a string,
			// number or boolean.
			if (found == null && !part.equals("json") || found != null && found.isJsonPrimitive())
			{
				return null;
			}
			if (found == null)
			{
				found = root;
			}
			else if (found.isJsonArray() && part.matches("\\[\\d+\\]"))
			{
				// Items are numbered from 1: "[1]" gives index 0, while "[0]" gives -1 and finds
				// nothing.
				int index = Integer.parseInt(part.substring(1, part.length() - 1)) - 1;
				found = index >= 0 && index < found.getAsJsonArray().size() ? found.getAsJsonArray().get(index) : null;
			}
			else
			{
				// On an object, "[2]" is looked up as a member literally named "[2]".
				found = found.isJsonObject() ? found.getAsJsonObject().get(part) : null;
			}
			if (found == null)
			{
				return null;
			}
		}
		return found;
	}
}
