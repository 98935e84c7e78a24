/*
 * Computes LOG10 as an AbstractFunction registered under that name with the constructor's fixed
 * arguments. evaluate validates the parameters through checkArguments and returns null for a null
 * first parameter. Otherwise it converts that parameter to double through the context's converter
 * and passes Math.log10 of it to toNumber. For example, 1000 hands 3.0 to toNumber and 1 hands
 * 0.0.
 */
package EldaVan;

/**
 * Implements the base-10 logarithm function LOG10().
 */
public class Log10Function
        extends AbstractFunction {
    /**
     * Constructor for the Log10Function object.
     */
    public Log10Function() {
        // Math.log10 in evaluate returns NaN for negative input and negative infinity for zero.
        // Neither case raises an exception.
        super("LOG10", 8, 1, 1);
    }

    /**
     * Apply this function upon the passed Java instances.
     * 
     * @param rpoContext
     *            EvaluationContext for the evaluation.
     * @param parrParameters
     *            The Java instances for parameters.
     * @return The Java instance for the result:
     * 
     *         The base-10 logarithm as a number, or null for a null parameter.
     * @throws java.lang.Exception
     *             When the execution encounters a problem
     */
    @Override
    public Object evaluate(ExecutionContext rpoContext,
                           Object[] parrParameters)
      throws Exception {

        // make sure the parameters are verified
        checkArguments(parrParameters);

        // null in, null out.
        if (isNull(parrParameters[0])) {
            return null;
        }

        // get the value from the parameters
        double nValue = rpoContext.getConverter().asDouble(
              parrParameters[0], 1.0);
        
        // log10 of nValue
        return toNumber(Math.log10(nValue));
    }
}
