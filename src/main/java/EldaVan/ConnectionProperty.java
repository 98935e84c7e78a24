/*
 * Holds one property's definition and user value as plain public fields. The user value alone is
 * private, so that reading it falls back to the default and isModified can tell a given value from
 * the default.
 */
package EldaVan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection property as the connection dialog reads it from the product's property JSON: its
 * definition, its place in the hierarchy of basic properties (level, and the id and value of the
 * parent it shows under), and the value the user gave it.
 */
public class ConnectionProperty
{
	/**
	 * Static and atomic, so ids stay distinct across all instances and threads; the first property
	 * made gets "1".
	 */
	private static final AtomicInteger ids = new AtomicInteger();

	/** Unique per property, so that child properties can name their parent. */
	public String id = Integer.toString(ids.incrementAndGet());
	public String name;
	public String propertyName;
	public String display;
	public String type;
	public String alias;
	public String description;
	public String placeholder;
	public String defaultValue;
	public String[] enumValues;
	public String etc;
	public String category;
	public String parentId;
	public String parentValue;
	public int level;
	public boolean hasEnum;
	public boolean hasChildren;
	public boolean inheritsValue;
	public boolean sensitive;
	public boolean sessionProperty;
	public boolean visible;
	public boolean userCredential;
	private String value;

	/**
	 * The value the user gave, else the default.
	 */
	public String getValue()
	{
		// A property given no value, or reset with setValue(null), reads as its default.
		return value != null ? value : defaultValue;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * True when the user gave a value other than the default.
	 */
	public boolean isModified()
	{
		// Setting the value equal to the default counts as unmodified: with default "5",
		// setValue("5") gives false and setValue("6") gives true.
		return value != null && !value.equals(defaultValue);
	}

	/**
	 * The name the property has in a connection string.
	 */
	public String getKey()
	{
		return propertyName;
	}

	/**
	 * The values the property may take, or null when any value goes.
	 */
	public String[] getOptions()
	{
		return enumValues;
	}
}
