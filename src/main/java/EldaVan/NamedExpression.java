/*
 * Two read-only accessors; each implementer decides what getValue returns for an expression that
 * is not constant.
 */
package EldaVan;

/**
 * An expression known by a name (a select item, a parameter or variable such as @@version), with
 * its value when it is a constant.
 */
public interface NamedExpression
{
	String getName();

	Object getValue();
}
