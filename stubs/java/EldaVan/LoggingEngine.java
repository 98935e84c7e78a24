package EldaVan;

/**
 * Stand-in for the logging engine of another of the maker's products, which LoggerAdapter drives:
 * an in-process engine with only the members its callers use. It keeps the settings by name
 * (config as NamedSettings.query).
 */
public class LoggingEngine
{
	/** Raised by the owner while it applies its defaults. */
	public boolean initializing;

	private final NamedSettings settings = new NamedSettings();

	public LoggingEngine(LogSink events, Object owner) { }

	public void setEnabled(boolean value) { settings.put("Enabled", String.valueOf(value)); }
	public void setSource(String value) { settings.put("Source", value); }
	public void setCategory(String value) { settings.put("Category", value); }
	public void setModule(String value) { settings.put("Module", value); }
	public void setLabel(String value) { settings.put("Label", value); }
	public void setMessage(String value) { settings.put("Message", value); }
	public void setDetail(String value) { settings.put("Detail", value); }
	public void setArgument(String value) { settings.put("Argument", value); }
	public void setErrorCode(int value) { settings.put("ErrorCode", String.valueOf(value)); }
	public void setUser(String value) { settings.put("User", value); }
	public void setLevel(int value) { settings.put("Level", String.valueOf(value)); }
	public void setData(byte[] value) { settings.put("Data", new String(value)); }
	public void setFormat(String value) { settings.put("Format", value); }
	public void setLogFile(String value) { settings.put("LogFile", value); }
	public void setLocaleId(int value) { settings.put("LocaleId", String.valueOf(value)); }

	public String config(String setting)
	{
		return settings.query(setting);
	}
}
