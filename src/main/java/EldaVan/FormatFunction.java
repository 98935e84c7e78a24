/*
 * XPath function that formats its one argument through a shared ValueFormatter with no extra
 * format arguments; any other argument count raises an error.
 */
package EldaVan;

public class FormatFunction
  extends FunctionBase
  implements Function
{
  private static final ValueFormatter FORMATTER = new ValueFormatter();
  
  @Override
  public String call(String[] args)
    throws XPathException
  {
    if (args.length != 1) {
      throw ErrorFactory.create(StringUtils.nameOf(this), "You must set one parameter.", new Object[0]);
    }
    return FORMATTER.format(args[0], new String[0]);
  }
}
