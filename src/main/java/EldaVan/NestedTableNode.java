/*
 * An abstract TableNode that only passes its parent up; subclasses supply the rest.
 */
package EldaVan;

/**
 * A node that stands for a parenthesized join of tables.
 */
public abstract class NestedTableNode extends TableNode
{
	protected NestedTableNode(Node parent)
	{
		super(parent);
	}
}
