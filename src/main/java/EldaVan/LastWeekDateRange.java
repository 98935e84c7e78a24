package EldaVan;

/**
 * This class has the matches function for the date range intervals function LAST_WEEK. LAST_WEEK is defined as the
 * calendar week before the current date. This returns the appropriate ranges for the operator LAST_WEEK.
 */
class LastWeekDateRange
        extends IntervalOperand {
    /**
     * Constructor for the LastWeekDateRange object.
     *
     * @param rDataSourceSettings Settings which provides the access to the source settings properties.
     */
    public LastWeekDateRange(Settings rDataSourceSettings) {
        super(rDataSourceSettings);
    }

    /**
     * Return the name of the operator.
     *
     * @return The operator name.
     */
    @Override
    public String getLabel() {
        return "LAST_WEEK";
    }

    /**
     * Return the start of the range, at midnight.
     *
     * @return The start of the range as a date-time value.
     */
    @Override
    public LiteralExpr getLiteral() {
        // The start steps back by the day-of-week number plus a full week. With a day-of-week
        // value of 3, that is 10 days back.
        DateValue oStart = new DateValue();
        oStart.addDays(-1
                 * (oStart.getDayOfWeek() + 7));
        // Rebuilding the value with 0, 0, 0 drops the time of day, so the bound falls at midnight.
        oStart = new DateValue(oStart.getYear(), oStart.getMonth(),
                               oStart.getDay(), 0, 0, 0);
        return new LiteralExpr(ValueType.DATETIME,
                                       source.getDateFormatter().format(oStart));
    }

    /**
     * Return the end of the range, at midnight.
     *
     * @return The end of the range as a date-time value.
     */
    @Override
    public LiteralExpr getConstant() {
        // The end steps back by the day-of-week number only, so it lies exactly seven days after
        // the start.
        DateValue oStart = new DateValue();
        oStart.addDays(-1
                 * oStart.getDayOfWeek());
        oStart = new DateValue(oStart.getYear(), oStart.getMonth(),
                               oStart.getDay(), 0, 0, 0);
        return new LiteralExpr(ValueType.DATETIME,
                                       source.getDateFormatter().format(oStart));
    }
}
