/*
 * Receives the key and value as text and returns nothing, so a listener cannot refuse a change.
 */
package EldaVan;

/**
 * Hears of each setting set on settings.
 */
public interface SettingsListener
{
	void onEvent(String key, String value);
}
