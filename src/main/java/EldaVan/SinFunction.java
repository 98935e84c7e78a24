package EldaVan;

public class SinFunction extends AbstractFunction {
    public SinFunction() {
        super("SIN", 8, 1, 1);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
        this.checkArguments(args);
        // A null argument yields null; other values convert to double, with 0.0 as the fallback.
        return this.isNull(args[0]) ? null : Math.sin(ValueConverter.toDouble(args[0], 0.0D));
    }
}
