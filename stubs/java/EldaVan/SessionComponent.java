package EldaVan;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the file-transfer session engine of another of the maker's products, which
 * SessionWrapper drives: an in-process engine with only the members its callers use. It keeps the
 * settings by name (query as in NamedSettings). send needs a RemoteHost (else code 301) and
 * sends nowhere: it reports the upload of the segment's text through the transfer events.
 */
public class SessionComponent
{
	/** Raised by the owner while it applies its defaults. */
	public boolean initializing;

	private final Listener events;
	private final NamedSettings settings = new NamedSettings();

	public SessionComponent(Listener events, Object owner)
	{
		this.events = events;
	}

	public void setSecure(boolean value) { settings.put("Secure", String.valueOf(value)); }
	public void setLocalHost(String value) { settings.put("LocalHost", value); }
	public void setLocalPort(int value) { settings.put("LocalPort", String.valueOf(value)); }
	public void setRemoteHost(String value) { settings.put("RemoteHost", value); }
	public void setPassive(boolean value) { settings.put("Passive", String.valueOf(value)); }
	public void setUser(String value) { settings.put("User", value); }
	public void setPassword(String value) { settings.put("Password", value); }
	public void setRemotePort(int value) { settings.put("RemotePort", String.valueOf(value)); }
	public void setIdleTimeout(int value) { settings.put("IdleTimeout", String.valueOf(value)); }

	public String query(String setting)
	{
		return settings.query(setting);
	}

	public void send(EdiSegment segment)
	{
		if (settings.get("RemoteHost").length() == 0)
		{
			throw new ApiException(301, "No remote host is set.");
		}
		byte[] data = segment.getData().getBytes(StandardCharsets.UTF_8);
		events.onStartTransfer(0);
		events.onTransfer(0, data.length, 100, data);
		events.onEndTransfer(0);
	}
}
