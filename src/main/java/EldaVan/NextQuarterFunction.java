package EldaVan;

/**
 * The Next Quarter function.
 */
class NextQuarterFunction extends IntervalOperand {
    public NextQuarterFunction(Settings source) {
        super(source);
    }

    @Override
    public String getLabel() {
        return "NEXT_QUARTER";
    }

    @Override
    public LiteralExpr getLiteral() {
        DateValue dt = new DateValue();
        int month = dt.getMonth();
        // Months to the next quarter start, counting months from 1: May gives 3 - (4 % 3) = 2, so
        // July 1; March gives 1, so April 1.
        int monthsLeft = 3 - ((month - 1) % 3);
        dt.addMonths(monthsLeft);
        DateValue date = new DateValue(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
        return new LiteralExpr(ValueType.DATETIME,
                source.getDateFormatter().format(date));
    }

    @Override
    public LiteralExpr getConstant() {
        DateValue dt = new DateValue();
        int month = dt.getMonth();
        // Three months more than in getLiteral, so May gives 5, which leads to October 1.
        int monthsLeft = 6 - ((month - 1) % 3);
        dt.addMonths(monthsLeft);
        DateValue date = new DateValue(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
        return new LiteralExpr(ValueType.DATETIME,
                source.getDateFormatter().format(date));
    }

}
