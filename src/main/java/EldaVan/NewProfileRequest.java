/*
 * Carries the entered name and description to the action and brings the outcome back; success
 * starts false and error starts null until the action sets them.
 */
package EldaVan;

/**
 * A profile to create, with the outcome the NewProfileAction sets.
 */
public class NewProfileRequest
{
	private final String name;
	private final String description;
	/**
	 * Stays false unless the action sets it, and the dialog reads false as failure.
	 */
	private boolean success;
	private String error;

	public NewProfileRequest(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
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
