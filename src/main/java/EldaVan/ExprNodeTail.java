/*
 * Marks nodes that may take a bare * argument; acceptsStar tells whether this one does.
 */
package EldaVan;

/**
 * A node whose argument may be *, as in COUNT(*).
 */
public interface ExprNodeTail
{
	boolean acceptsStar();
}
