package EldaVan;

/**
 * Stand-in for the request client of another of the maker's products, which EventRelay drives:
 * an in-process client with only the members its callers use. convert wraps the text in the
 * prefix and suffix while the client is enabled and gives it unchanged otherwise.
 */
public class RequestClient
{
	/** Raised by the owner while it applies its defaults. */
	public boolean initializing;

	private boolean enabled;
	private String prefix = "";
	private String suffix = "";

	public RequestClient(ClientListener events, Object owner) { }

	public void setEnabled(boolean value) { enabled = value; }

	public void setMode(int value) { }

	public void setPrefix(String value) { prefix = value; }

	public void setSuffix(String value) { suffix = value; }

	public String convert(String text) { return enabled ? prefix + text + suffix : text; }
}
