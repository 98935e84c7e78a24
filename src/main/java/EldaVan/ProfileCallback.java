/*
 * Receives the outcome of a profile operation: a success flag, an error message and the resulting
 * profile name.
 */
package EldaVan;

/**
 * Receives the outcome of saving or creating a profile of the data model.
 */
public interface ProfileCallback
{
	void setSuccess(boolean success);

	void setError(String message);

	void setProfileName(String name);
}
