/*
 * Carries a profile name and its properties to a SaveAction and brings back success and an error
 * text. success starts false and error null until the action sets them.
 */
package EldaVan;

import java.util.Map;

/**
 * A profile to save, with the outcome the SaveAction sets.
 */
public class SaveRequest
{
	private final String name;
	private final Map<String, String> properties;
	private boolean success;
	private String error;

	public SaveRequest(String name, Map<String, String> properties)
	{
		this.name = name;
		this.properties = properties;
	}

	public String getName()
	{
		return name;
	}

	public Map<String, String> getProperties()
	{
		return properties;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}
}
