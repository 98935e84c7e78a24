/*
 * Keeps configuration settings in a map whose keys ignore case. config wraps its text in an
 * OptionSet and hands it to parseOption, which either stores the value or, when isUnset holds,
 * reads the stored one back. describe lists every stored setting after getPrefix in the map's name
 * order. Subclasses can override parseOption, getPrefix and usesTempFile.
 */
package EldaVan;

import java.util.Map;
import java.util.TreeMap;

/**
 * Parses configuration settings ("Name=Value" sets, "Name" reads) and keeps those it is given by
 * name; subclasses take the options they know first.
 */
public class OptionsParserBase
{
	/**
	 * A TreeMap with CASE_INSENSITIVE_ORDER, so "Port" and "port" are one key; a later put
	 * replaces the value but keeps the spelling stored first.
	 */
	private final Map<String, String> settings = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * @param processor the object the options are for
	 * @param setter the object that applies them
	 */
	public OptionsParserBase(Object processor, Object setter)
	{
	}

	/**
	 * Applies or reads one setting; setting gives "", reading gives the value or "" when unset.
	 */
	public String config(String setting) throws ApiException
	{
		return parseOption(new OptionSet(setting));
	}

	protected String parseOption(OptionSet opt) throws ApiException
	{
		if (opt.isUnset())
		{
			String value = settings.get(opt.getName());
			return value == null ? "" : value;
		}
		settings.put(opt.getName(), opt.getValue());
		return "";
	}

	/**
	 * Tells whether the options are worked on through a temporary file.
	 */
	protected boolean usesTempFile()
	{
		return false;
	}

	/**
	 * Returns the prefix followed by the settings given, as Name=Value separated by "; ".
	 */
	public String describe()
	{
		StringBuilder sb = new StringBuilder(getPrefix());
		for (Map.Entry<String, String> e : settings.entrySet())
		{
			// The separator is added only once something follows the prefix, so {a=1, B=2} gives
			// "Options: a=1; B=2".
			sb.append(sb.length() > getPrefix().length() ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	protected String getPrefix()
	{
		return "Options: ";
	}
}
