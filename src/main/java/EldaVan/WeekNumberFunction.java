/*
 * A null argument yields null. Otherwise it returns the week of the year for the argument's date,
 * using the default calendar and time zone.
 */
package EldaVan;

import java.util.Calendar;

public class WeekNumberFunction extends AbstractFunction {
    public WeekNumberFunction() {
        super("WEEK", 4, 1, 1);
    }

    @Override
    public Object evaluate(ExecutionContext context, Object[] args) throws Exception {
        this.checkArguments(args);
        if (this.isNull(args[0])) {
            return null;
        } else {
            DateValue date = context.getConverter().asDate(args[0], new DateValue());
            Calendar calendar = Calendar.getInstance();
            // 1 is Calendar.SUNDAY and field 3 is Calendar.WEEK_OF_YEAR, so weeks start on Sunday.
            calendar.setFirstDayOfWeek(1);
            calendar.setTime(date.getValue());
            return calendar.get(3);
        }
    }
}
