/*
 * Stores option values in a map under lower-case names. The setters and parseOption share the map,
 * so a value set through a setter can be read back by name, and the other way round.
 */
package EldaVan;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps security options by name (case ignored): setting one gives "", reading one gives its value
 * or "" when it was never set.
 */
class OptionsHandler
{
	private final Map<String, String> options = new HashMap<String, String>();

	/**
	 * @param processor the object the options are for
	 * @param setter the object that applies them
	 */
	public OptionsHandler(Object processor, Object setter)
	{
	}

	/**
	 * The setters use lower-case keys so they meet the lowered names of parseOption:
	 * setKeyName("k") is read back through "KeyName". Booleans are stored as "true" or "false".
	 */
	public void setEnabled(boolean enabled) { options.put("enabled", String.valueOf(enabled)); }
	public void setKeyName(String keyName) { options.put("keyname", keyName); }
	public void setCertName(String certName) { options.put("certname", certName); }
	public void setSecondary(boolean secondary) { options.put("secondary", String.valueOf(secondary)); }

	public String parseOption(OptionSet opt)
	{
		// Lowering the name makes "KEYNAME" and "keyname" the same option.
		String key = opt.getName().toLowerCase();
		if (opt.isUnset())
		{
			String value = options.get(key);
			// An option never set, or one stored as null, reads as "".
			return value == null ? "" : value;
		}
		options.put(key, opt.getValue());
		return "";
	}
}
