/*
 * Implements the query function YEAR: a null argument yields null; otherwise the context's
 * converter turns the value into a date and its year is returned.
 */
package EldaVan;

public class YearFunction extends AbstractFunction {

    public YearFunction() {
        super("YEAR", 4, 1, 1);
    }

    @Override
    public Object evaluate(ExecutionContext context, Object values[])
      throws Exception {
        checkArguments(values);
        if(isNull(values[0])) {
            return null;
        } else {
            DateValue dateValue = context.getConverter().asDate(values[0], new DateValue());
            return dateValue.getYear();
        }
    }
}
