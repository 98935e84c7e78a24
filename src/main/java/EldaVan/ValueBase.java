/*
 * A base that stores an owning parent object and a mods flag, both fixed at construction. A value
 * with a null parent reports itself as null.
 */
package EldaVan;

/**
 * Base of the value objects: the object a value belongs to and whether it carries
 * modifications.
 */
public abstract class ValueBase
{
	private final Object parent;
	private final boolean mods;

	protected ValueBase(Object parent, boolean mods)
	{
		this.parent = parent;
		this.mods = mods;
	}

	public Object getParent()
	{
		return parent;
	}

	/**
	 * A value belongs to nothing when it has no parent; such a value counts as null.
	 */
	public boolean isNull()
	{
		return parent == null;
	}
}
