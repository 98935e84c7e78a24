package EldaVan;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SSH client engine of another of the maker's products, which SshClient drives:
 * an in-process engine with only the members its callers use. It keeps the settings by name. Its
 * callers give it no host to connect to, so runCommand fails with code 301.
 */
public class Ssh
{
	/** Raised by the owner while it applies its defaults. */
	public boolean initializing;

	private final Map<String, String> settings = new HashMap<String, String>();

	public Ssh(SshListener events, Object owner) { }

	public void setDebug(boolean value) { settings.put("Debug", String.valueOf(value)); }
	public void setTimeout(int value) { settings.put("Timeout", String.valueOf(value)); }
	public void setRetryCount(int value) { settings.put("RetryCount", String.valueOf(value)); }
	public void setCompressionAlgorithms(String value) { settings.put("CompressionAlgorithms", value); }
	public void setCipherAlgorithms(String value) { settings.put("CipherAlgorithms", value); }
	public void setMacAlgorithms(String value) { settings.put("MacAlgorithms", value); }
	public void setUsername(String value) { settings.put("Username", value); }
	public void setPort(int value) { settings.put("Port", String.valueOf(value)); }
	public void setPassword(String value) { settings.put("Password", value); }
	public void setAuthType(int value) { settings.put("AuthType", String.valueOf(value)); }

	public String runCommand(String command)
	{
		throw new ApiException(301, "No SSH host is set; the command '" + command + "' was not run.");
	}
}
