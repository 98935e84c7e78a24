/*
 * A plain data holder that a remoting provider fills in and gives to each session it creates. Its
 * public fields have no defaults beyond Java's own (false and null).
 */
package EldaVan;

import java.util.Hashtable;

/**
 * What a remoting provider gives each session it creates.
 */
public class SessionOptions
{
	/** Whether the client is authenticated by the security context in place of a password. */
	public boolean useSecurityContext;
	public boolean optionalFlag;
	/** The provider's settings for sessions, as text. */
	public Hashtable<String, String> properties;
	public SessionPool sessionPool;
	public Catalog catalog;
}
