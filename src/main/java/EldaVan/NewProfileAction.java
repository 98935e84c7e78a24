/*
 * A one-method callback that the dialog calls with the request; the action marks the request with
 * success or with an error.
 */
package EldaVan;

/**
 * Creates the profile the NewProfileDialog's user named.
 */
public interface NewProfileAction
{
	void create(NewProfileRequest request);
}
