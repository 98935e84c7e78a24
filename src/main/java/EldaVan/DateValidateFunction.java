/*
 * XPath function that returns "1" when the first argument parses as a date and "0" otherwise.
 */
package EldaVan;

public class DateValidateFunction
  extends FunctionBase
  implements Function
{
  @Override
  public String call(String[] args)
    throws XPathException
  {
    if (args.length < 1) {
      throw ErrorFactory.create(StringUtils.nameOf(this), "At least one parameter is required.", new Object[0]);
    }
    if (args.length > 2) {
      throw ErrorFactory.create(StringUtils.nameOf(this), "You must set two parameters.", new Object[0]);
    }
    String value = args[0];
    String format = "";
    if (args.length > 1) {
      format = args[1];
    }
    String result = null;
    // An empty or null value yields "0" without parsing.
    if ((value == null) || (value.length() <= 0)) {
      return "0";
    }
    try
    {
      // An empty second argument falls back to DateValue.parse, and any parse exception becomes
      // "0".
      if ((format == null) || (format.length() <= 0)) {
        DateValue.parse(value);
      } else {
        DateValue.parseFormatted(value, format);
      }
      result = "1";
    }
    catch (Exception e)
    {
      result = "0";
    }
    return result;
  }
}
