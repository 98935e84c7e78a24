/*
 * Holds an object, its value and an int kind, all fixed at construction, plus a position that can
 * be changed afterwards through setPosition.
 */
package EldaVan;

/**
 * A pair of an object and its value, with a kind and a position.
 */
public class TypedPair
{
	private final Object object;
	private final Object value;
	private final int kind;
	/**
	 * Not final and not set by the constructor, so it reads 0 until setPosition is called.
	 */
	private int position;

	public TypedPair(Object object, Object value, int kind)
	{
		this.object = object;
		this.value = value;
		this.kind = kind;
	}

	public Object getObject()
	{
		return object;
	}

	public Object getValue()
	{
		return value;
	}

	public int getKind()
	{
		return kind;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}
}
