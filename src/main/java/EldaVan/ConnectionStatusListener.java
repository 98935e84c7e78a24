/*
 * Lets status text reach whoever shows it, through one callback.
 */
package EldaVan;

/**
 * Shows a status: plain text, or (plain false) the name of the property whose description is shown.
 */
public interface ConnectionStatusListener
{
	void setStatus(boolean plain, String text);
}
