/*
 * Returns the current time of day, read once per call from DateValue.now(). The UseRSBTime
 * connection option chooses the form: a java.time.LocalTime, or a DateValue of kind 2 set on year
 * 1, month 1, day 1.
 */
package EldaVan;

/**
 * This function returns the current time.
 */

public class CurrentTimeFunction extends AbstractFunction {

	public CurrentTimeFunction() {
		super("CURRENT_TIME", 92, 0, 0);
	}

	@Override
	public Object evaluate(ExecutionContext sqlContext, Object[] arguments) throws Exception {
		checkArguments(arguments);
		DateValue dateTime = DateValue.now();
		// Counts as false when the option is not set.
		boolean useRSBTime = getBooleanOption(sqlContext.getDbContext(), ConnectionOption.UseRSBTime, false);
		if (useRSBTime) {
			return java.time.LocalTime.of(dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), dateTime.getFraction());
		} else {	
			// Otherwise the time of day is returned on the date 0001-01-01
		    DateValue cetTime = new DateValue(1, 1, 1, dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), dateTime.getFraction());
		    cetTime.setKind(2);
		    return cetTime;
		}	
	}

}
