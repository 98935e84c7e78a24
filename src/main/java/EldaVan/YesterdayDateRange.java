package EldaVan;

/**
 * This class has the matches function for the date range intervals function YESTERDAY. YESTERDAY is defined as the
 * calendar day before the current date. This returns the appropriate ranges for the operator YESTERDAY.
 */
class YesterdayDateRange
        extends IntervalOperand {
    /**
     * Constructor for the YesterdayDateRange object.
     *
     * @param rDataSourceSettings Settings which provides the access to the source settings properties.
     */
    public YesterdayDateRange(Settings rDataSourceSettings) {
        super(rDataSourceSettings);
    }

    /**
     * Return the name of the operator.
     *
     * @return The operator name.
     */
    @Override
    public String getLabel() {
        return "YESTERDAY";
    }

    /**
     * Return the start of the range: yesterday at midnight.
     *
     * @return The start of the range as a date-time value.
     */
    @Override
    public LiteralExpr getLiteral() {
        DateValue oStart = new DateValue();
        // Steps back one calendar day from now.
        oStart.addDays(-1);
        // Rebuilding with 0, 0, 0 truncates to midnight of that day.
        oStart = new DateValue(oStart.getYear(), oStart.getMonth(),
                               oStart.getDay(), 0, 0, 0);
        return new LiteralExpr(ValueType.DATETIME,
                                       source.getDateFormatter().format(oStart));
    }

    /**
     * Return the end of the range: today at midnight.
     *
     * @return The end of the range as a date-time value.
     */
    @Override
    public LiteralExpr getConstant() {
        DateValue oStart = new DateValue();
        // The end is today at 00:00:00, one day after the start, so the pair covers exactly
        // yesterday.
        oStart = new DateValue(oStart.getYear(), oStart.getMonth(),
                               oStart.getDay(), 0, 0, 0);
        return new LiteralExpr(ValueType.DATETIME,
                                       source.getDateFormatter().format(oStart));
    }
}
