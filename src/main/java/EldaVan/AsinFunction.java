/*
 * Scalar function that parses its single argument as a number and returns Math.asin of it as text,
 * rejecting any other argument count.
 */
package EldaVan;

/**
 * This class defines the arcsine function.
 */
public class AsinFunction extends FunctionBase
    implements ScalarFunction
{
    @Override
    public String evaluate(String[] args) throws ConfigException
    {
        if (args.length != 1)
        {
            throw ErrorFactory.create("ASIN", "You must set one parameter.", new Object[0]);
        }
        double[] d = new double[1];
        if (!NumberParser.parseNumber(args[0], d))
        {
            NumberParser.invalidNumber("ASIN", args[0]);
        }
        // Inputs outside -1..1 give NaN, which comes back as the text NaN.
        return "" + Math.asin(d[0]);
    }
}
