/*
 * Four placements of a text within its field; DEFAULT comes first, so its ordinal is 0.
 */
package EldaVan;

/**
 * How a text is aligned within its field.
 */
public enum Alignment
{
	DEFAULT, LEFT, RIGHT, CENTER
}
