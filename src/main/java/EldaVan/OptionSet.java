/*
 * Splits one setting at its first equals sign into a trimmed name and value, with helpers to test
 * the name and read the value.
 */
package EldaVan;

/**
 * One configuration setting as given: "Name=Value" sets it, "Name" alone reads it.
 */
class OptionSet
{
	private final String name;
	private final String value;

	public OptionSet(String setting)
	{
		// Only the first '=' splits: "A = b=c" gives name "A" and value "b=c". "A=" gives ""
		// rather than null, so it sets an empty value.
		int eq = setting.indexOf('=');
		this.name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
		this.value = eq < 0 ? null : setting.substring(eq + 1).trim();
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Tells whether the setting names the option, ignoring case.
	 */
	public boolean has(String option)
	{
		return name.equalsIgnoreCase(option);
	}

	/**
	 * Tells whether no value is given, i.e. the option is read.
	 */
	public boolean isUnset()
	{
		return value == null;
	}

	public String getValue()
	{
		return value;
	}

	public boolean getFlag()
	{
		// Only "true", in any case, gives true; a missing value gives false.
		return "true".equalsIgnoreCase(value);
	}
}
