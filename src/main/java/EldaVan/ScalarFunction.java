/*
 * Single-method contract for functions that turn text arguments into a text result.
 */
package EldaVan;

/**
 * A function of text arguments.
 */
public interface ScalarFunction
{
	String evaluate(String[] args) throws ConfigException;
}
