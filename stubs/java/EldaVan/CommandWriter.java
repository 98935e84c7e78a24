package EldaVan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the request writer of the maker's remote-exec engine: gathers what a command
 * writes into a request that ExecSession carries out.
 */
public class CommandWriter
{
    /** The attributes of the request by name. */
    final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public void writeAttribute(ScriptCommand command, String name, String value)
    {
        attributes.put(name, value);
    }

    public void writeCredentials(ScriptCommand command, String user, String domain, String password, int logonType, String profile)
    {
        attributes.put("user", user);
        attributes.put("domain", domain);
        attributes.put("password", password);
        attributes.put("logonType", String.valueOf(logonType));
        attributes.put("profile", profile);
    }
}
