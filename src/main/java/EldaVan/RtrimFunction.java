package EldaVan;

/**
 * Implements the function string RTRIM.
 */
public class RtrimFunction
        extends AbstractFunction {
    /**
     * Constructor for a RtrimFunction object.
     */
    public RtrimFunction() {
        super("RTRIM", 12, 1, 1);
    }

    /**
     * Apply this function upon the passed Java instances.
     * 
     * @param rpoContext
     *            The EvaluationContext for the evaluation.
     * @param paParameters
     *            The Java instances for parameters.
     * @return The Java instance for the result:
     * 
     *         A String.
     * @throws Exception
     *             when the execution encounters a problem
     */
    @Override
    public Object evaluate(ExecutionContext rpoContext,
                           Object[] paParameters)
      throws Exception {

        // make sure the parameters are verified
        checkArguments(paParameters);

        // No null check precedes the conversion, and its default is null. A null argument
        // therefore reaches rtrim as null.
        return StringUtils.rtrim(rpoContext.getConverter().asString(
              paParameters[0], (String) null));
    }
}
