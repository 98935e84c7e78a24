/*
 * A null argument yields null. Otherwise the argument is converted to double, with 0.0 as the
 * fallback, and its sine in radians is returned.
 */
package EldaVan;

public class SinFunction extends AbstractFunction {
    public SinFunction() {
        super("SIN", 8, 1, 1);
    }

    @Override
    public Object evaluate(ExecutionContext context, Object[] args) throws Exception {
        this.checkArguments(args);
        return this.isNull(args[0]) ? null : Math.sin(context.getConverter().asDouble(args[0], 0.0D));
    }
}
