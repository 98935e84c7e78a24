/*
 * Holds the Property row type of a property sheet, a record whose fields are final except
 * rawValue, which is rewritten as the user edits.
 */
package EldaVan;

/**
 * The rows of a property sheet (PropertyModel): a Property is one connection property, shown by
 * its label and edited by PropertyCellEditor.
 */
public class PropertySheet
{
	public static class Property
	{
		/** The choices of a true/false property. */
		public static final String[] DEFAULT_CHOICES = { "True", "False" };
		public final String label;
		/** The name the value is committed under: the property's name in a connection string. */
		public final String name;
		public final String type;
		public final String[] choices;
		public final boolean enumerated;
		/** Shown masked and edited in a password field. */
		public final boolean secret;
		/** Edited in the multi-line editor. */
		public final boolean custom;
		/**
		 * Replaced by PropertyModel.setValue with the edited text, or with null.
		 */
		public String rawValue;

		public Property(String label, String name, String type, String rawValue, String[] choices, boolean enumerated, boolean secret, boolean custom)
		{
			this.label = label;
			this.name = name;
			this.type = type;
			this.rawValue = rawValue;
			this.choices = choices;
			this.enumerated = enumerated;
			this.secret = secret;
			this.custom = custom;
		}

		/**
		 * True for a Boolean property: it is edited with DEFAULT_CHOICES.
		 */
		public boolean hasDefaultChoices()
		{
			// Only the type text decides this, matching Boolean or bool in any case; the choices
			// and enumerated fields are not consulted.
			return "Boolean".equalsIgnoreCase(type) || "bool".equalsIgnoreCase(type);
		}
	}
}
