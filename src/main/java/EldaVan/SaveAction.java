/*
 * Callback that saves a SaveRequest and records the outcome on it.
 */
package EldaVan;

/**
 * Saves the profile the ProfileDialog's user edited.
 */
public interface SaveAction
{
	void save(SaveRequest request);
}
