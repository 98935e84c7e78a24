/*
 * Values are fetched by parameter name, either as a Vector or as text in a given encoding;
 * getParamNames lists the names available.
 */
package EldaVan;

import java.util.Vector;

/**
 * A named source of values a table's operation reads, such as the pushed-down WHERE clause
 * (_pushedwhere): lists of values by parameter name, or a text.
 */
public interface ParameterSource
{
	Vector getPushedValues(String name) throws ConfigException;

	String getPushedText(String name, String encoding) throws ConfigException;

	String[] getParamNames();

	String getName();
}
