/*
 * An expression holding fixed text that always evaluates to a string value; because isConstant
 * returns true, constant checks such as the one on table function arguments treat it like a
 * literal.
 */
package EldaVan;

/**
 * A text that stands for a string value, as a name given where a value is expected.
 */
public class TextLiteral extends Expression
{
	private final String text;

	public TextLiteral(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	@Override
	public boolean isConstant()
	{
		return true;
	}

	@Override
	public AggregateRef evaluate()
	{
		return new AggregateRef(ValueType.STRING, text);
	}
}
