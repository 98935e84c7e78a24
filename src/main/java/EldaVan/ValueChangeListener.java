/*
 * A callback that receives a connection property's name and its newly committed value as text.
 */
package EldaVan;

/**
 * Told when the user commits a new value of a connection property.
 */
public interface ValueChangeListener
{
	void propertyChanged(String propertyName, String value);
}
