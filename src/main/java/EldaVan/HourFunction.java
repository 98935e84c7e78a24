/*
 * Evaluates HOUR: arguments are checked first, a null first argument yields null, and any other
 * value is converted to a date whose hour is returned.
 */
package EldaVan;

public class HourFunction extends AbstractFunction {
    public HourFunction(){
        super("HOUR", 4, 1, 1);
    }

    @Override
    public Object evaluate(ExecutionContext context, Object[] args) throws Exception{
        checkArguments(args);
        if (isNull(args[0])){
            return null;
        }
        DateValue date = context.getConverter().asDate(args[0],
            new DateValue());
        return date.getHour();   
    }
}
