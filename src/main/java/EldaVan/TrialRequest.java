/*
 * Carries a name and an email from the dialog to the activation code, which reports back through
 * setFailed; failed starts false.
 */
package EldaVan;

/**
 * The name and email a trial licence is asked for with; the activation marks it failed.
 */
public class TrialRequest
{
	private final String name;
	private final String email;
	private boolean failed;

	public TrialRequest(String name, String email)
	{
		this.name = name;
		this.email = email;
	}

	public String getName()
	{
		return name;
	}

	public String getEmail()
	{
		return email;
	}

	public boolean isFailed()
	{
		return failed;
	}

	public void setFailed(boolean failed)
	{
		this.failed = failed;
	}
}
