/*
 * Lists option names and looks up an option's value by name.
 */
package EldaVan;

import java.util.List;

/**
 * Something with named options.
 */
public interface PropertySource
{
	List<String> getPropertyNames();

	String getProperty(String name);
}
