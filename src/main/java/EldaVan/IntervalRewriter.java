/*
 * Rewrites SQL INTERVAL arithmetic into nested DATEADD calls. rewrite and rewriteExpression catch
 * date plus or minus interval expressions, DATE_ADD/ADDDATE/DATE_SUB/SUBDATE calls and
 * three-argument EXPR calls, and pass them to buildArithmetic or rewriteIntervalCall. Those call
 * buildDateAdd, which asks expandInterval to split the interval into unit and amount parts and
 * then wraps the source once per part. expandInterval handles three shapes: free text such as '1
 * day 2 hours ago', a single unit such as INTERVAL '5' DAY, and a range such as INTERVAL '1 2:30'
 * DAY TO MINUTE. Any shape it cannot split raises the error built by unsupportedError.
 */
package EldaVan;

import java.util.ArrayList;

public final class IntervalRewriter extends SqlRewriter {
    /**
     * Matched case-insensitively against the call name; these names turn the interval amounts into
     * additions.
     */
    private static final String[] addFunctionNames = new String[] { 
            "DATE_ADD", "ADDDATE" };

    /**
     * Same matching as the add names, but the interval amounts are negated.
     */
    private static final String[] subFunctionNames = new String[] { 
            "DATE_SUB", "SUBDATE" };

    /**
     * YEAR TO MONTH ranges split only on a dash, e.g. '2-6'.
     */
    private static final char[] dashSeparator = new char[] { '-' };

    /**
     * Day-time ranges split on a space or a colon, e.g. '1 2:30:15' gives four pieces.
     */
    private static final char[] timeSeparators = new char[] { ' ', ':' };

    public IntervalRewriter() {
    }

    /**
     * Rewrite SELECT items to remove INTERVAL expressions.
     */
    @Override
    protected SelectItem rewrite(SelectItem item) throws Exception {
        // For a negated parameter, the inner source is rewritten in place; a new NegatedExpr
        // keeping the alias is built only when rewriteSource reports a change.
        if (item instanceof NegatedExpr && item.getExpression() instanceof ParameterExpr){
            RowSource source = ((ParameterExpr)item.getExpression()).getSource();
            if (rewriteSource(source)){
                return new NegatedExpr(new ParameterExpr(source), item.getAlias());
            }
            else{
                return item;
            }
        }
        FunctionItem result = null;
        // A negated binary expression is tried as interval arithmetic, while a function item is
        // tried as an interval call; either gives null when it is not one.
        if (item instanceof NegatedExpr && item.getExpression() instanceof BinaryExpression){
            BinaryExpression t = (BinaryExpression)((NegatedExpr)item).getExpression();
            result = buildArithmetic(t.getOperator(), t.getLeft(), t.getRight());
        }
        else if (item instanceof FunctionItem){
            result = rewriteIntervalCall((FunctionItem)item);
        }
        if (result != null){
            // buildDateAdd builds DATEADD items without an alias, so a copy carrying the original
            // alias is made when there is one.
            if (item.hasAlias()) {
                return new FunctionItem(result.getName(), 
                        item.getAlias(), result.getArguments());
            } else{
                return result;
            }
        }
        // Items not rewritten here fall back to the base class rewrite.
        return super.rewrite(item);
    }

    @Override
    protected Expression rewriteExpression(Expression expr)
            throws Exception {
        // buildArithmetic returns null for binary expressions that involve no interval, so those
        // fall through to the base class.
        if (expr instanceof BinaryExpression) {
            BinaryExpression t = (BinaryExpression) expr;
            Expression result = buildArithmetic(t.getOperator(), t.getLeft(), t.getRight());
            if (result != null){
                return result;
            }
        }
        return super.rewriteExpression(expr);
    }

    private FunctionItem rewriteIntervalCall(FunctionItem e) throws Exception{
        String name = e.getName();
        SyntaxItemList args = e.getArguments();
        if (args == null){
            return null;
        }
        // EXPR calls carry a literal sign followed by the two operands; a sign other than "+" or
        // "-" gives null and leaves the call untouched.
        if (StringUtils.equalsIgnoreCase("EXPR", name)){
            if (args.size() == 3 && args.get(0) instanceof LiteralExpr){
                String sign = ((LiteralExpr)args.get(0)).getLiteral().getString(null);
                if (StringUtils.equalsIgnoreCase("+", sign)){
                    return buildArithmetic(ArithmeticOperator.PLUS, (Expression)args.get(1), (Expression)args.get(2));
                }
                else if (StringUtils.equalsIgnoreCase("-", sign)){
                    return buildArithmetic(ArithmeticOperator.MINUS, (Expression)args.get(1), (Expression)args.get(2));
                }
            }                        
        } else if (args.size() == 2 && args.get(1) instanceof IntervalExpr){
            if (StringUtils.contains(addFunctionNames, name, true)){
                return buildDateAdd((Expression)args.get(0), (IntervalExpr)args.get(1), false);
            } else if (StringUtils.contains(subFunctionNames, name, true)){
                return buildDateAdd((Expression)args.get(0), (IntervalExpr)args.get(1), true);
            }
        }        
        return null;
    }


    private FunctionItem buildArithmetic(ArithmeticOperator op, Expression left, Expression right)
            throws Exception {
        // Handles date + interval, date - interval and interval + date. Interval - date and an
        // interval on both sides give null and stay unchanged.
        if (op == ArithmeticOperator.PLUS
                || op == ArithmeticOperator.MINUS) {
            boolean intervalLeft = left instanceof IntervalExpr;
            boolean intervalRight = right instanceof IntervalExpr;

            //Only support DATEADD function
            if (intervalRight && !intervalLeft) {
                boolean isSub = op == ArithmeticOperator.MINUS;
                return buildDateAdd(left, (IntervalExpr) right, isSub);
            }
            if (intervalLeft && !intervalRight && op == ArithmeticOperator.PLUS) {
                return buildDateAdd(right, (IntervalExpr) left, false);
            }
        }
        return null;
    }

    private FunctionItem buildDateAdd(Expression source, IntervalExpr interval,
            boolean isNegationOperation)
            throws Exception {
        // The source is rewritten first so that intervals nested inside it also become DATEADD.
        // Each part then wraps the previous result, so the first part is innermost: parts [day 1,
        // hour 2] on d give DATEADD('hour', 2, DATEADD('day', 1, d)).
        Expression result = rewriteExpression(source);
        ArrayList<DatePart> parts = expandInterval(
                interval, isNegationOperation);
        FunctionItem t = null;
        for (int i = 0; i < parts.size(); i++){
            DatePart part = parts.get(i);
            SyntaxItemList args = new SyntaxItemList();
            args.add(new LiteralExpr(ValueType.STRING, part.unit));
            args.add(part.amount);
            args.add(result);
            t = new FunctionItem("DATEADD", args);
            result = t;
        }
        // expandInterval never returns an empty list, so t is always set here.
        return t;
    }

    private static ArrayList<DatePart> expandInterval(IntervalExpr intervalExpr,
            boolean isNegationOperation)
            throws Exception {
        // The operation's sign and the interval's own sign combine: DATE_SUB with a negative
        // interval gives positive amounts.
        boolean isNegative = isNegationOperation;
        if (!intervalExpr.isPositive()) {
            isNegative = !isNegative;
        }
        Expression firstExpr = intervalExpr.getValue();
        IntervalField firstPart = intervalExpr.getStartField();
        IntervalField secondPart = intervalExpr.getEndField();
        // A value for which isNumericConstant holds is accepted only with a start field and no end
        // field, because the text and range forms need literal text to split.
        if (isNumericConstant(firstExpr) && (firstPart == null || secondPart != null)) {
            throw unsupportedError(intervalExpr);
        }
        String whole = extractLiteral(firstExpr);
        ArrayList<DatePart> result = new ArrayList<DatePart>();
        // No start field means free text; a start field alone means a single unit; both fields
        // mean a range.
        if (firstPart == null){
            addTextInterval(whole, isNegative, result, intervalExpr);
        } else if(secondPart == null){
            addSingleUnit(firstPart.getUnit(), firstExpr, whole,
                    isNegative, result, intervalExpr);
        } else{
            addUnitRange(firstPart.getUnit(), secondPart.getUnit(), whole,
                    isNegative, result, intervalExpr);
        }
        // addComponent skips zero amounts, so an all-zero interval would otherwise give no parts;
        // a zero-second part keeps one DATEADD around the source.
        if (result.size() == 0){
            result.add(new DatePart("second", new LiteralExpr(ValueType.NUMBER, "0")));
        }
        return result;
    }

    private static void addComponent(ArrayList<DatePart> result, String name,
            String text, boolean isNegative) throws Exception {
        long value = StringUtils.toLong(text, 0L);
        // Zero amounts add no step: '1 0:30' DAY TO MINUTE gives only day 1 and minute 30.
        if (value == 0L) {
            return;
        }
        if (isNegative) {
            value = -value;
        }
        result.add(new DatePart(name,
                        new LiteralExpr(ValueType.NUMBER, value + "")));
    }

    /**
     * Extract the literal value from an expression. 
     */
    private static String extractLiteral(Expression expr) {
        // Gives the trimmed text of a non-null literal and null otherwise; null makes the text and
        // range forms fail and makes the single-unit form use the expression itself.
        if (expr instanceof LiteralExpr && expr.isLiteral()) {
            AggregateRef literal = expr.getLiteral();
            if (literal != null && !literal.isNull()) {
                return StringUtil.trim(literal.getString((String)null));
            }
        }
        return null;
    }

    private static boolean isNumericConstant(Expression expr) {
        return expr instanceof LiteralExpr && ((LiteralExpr) expr).isParameter();
    }

    private static void addSingleUnit(IntervalUnit unit, Expression first,
            String whole, boolean isNegative, ArrayList<DatePart> result,
            IntervalExpr limit) throws Exception {
        String name = unitName(unit, limit);
        // Non-literal values and values for which isNumericConstant holds become the DATEADD
        // amount directly, wrapped in NEGATE when the combined sign is negative.
        if (whole == null || isNumericConstant(first)) {
            Expression source = first;
            if (isNegative) {
                SyntaxItemList args = new SyntaxItemList();
                args.add(first);
                source = new FunctionItem("NEGATE", args);
            }
            result.add(new DatePart(name, source));
            return;
        }
        String value = stripPlus(whole);
        // Literal text with an optional sign becomes one part. Decimal text is allowed only for
        // SECOND and is split into seconds and milliseconds; anything else is rejected.
        if (isSignedInteger(value)) {
            addComponent(result, name, value, isNegative);
        } else if (unit == IntervalUnit.SECOND && isDecimal(value)) {
            addSecondsPart(value, isNegative, result, limit);
        } else {
            throw unsupportedError(limit);
        }
    }

    private static void addUnitRange(IntervalUnit firstPart,
            IntervalUnit secondPart, String whole, boolean isNegative,
            ArrayList<DatePart> result, IntervalExpr limit)
            throws Exception {
        // A range is valid only when unitIndex knows both units, both belong to the same family
        // (year-month or day-time), and the start comes before the end. DAY TO SECOND covers
        // indices 0 to 3, so it needs four values.
        boolean yearMonth = isYearOrMonth(firstPart);
        int firstIndex = unitIndex(firstPart);
        int secondIndex = unitIndex(secondPart);
        if (whole == null || firstIndex < 0 || secondIndex < 0
                || yearMonth != isYearOrMonth(secondPart) || firstIndex >= secondIndex) {
            throw unsupportedError(limit);
        }
        String value = stripPlus(whole);
        // A leading minus on the whole text flips the sign of every component: '-1 2' DAY TO HOUR
        // gives day -1 and hour -2.
        if (StringUtils.startsWith(value, "-")) {
            isNegative = !isNegative;
            value = value.substring(1);
        }
        String[] values = StringUtils.splitAny(value, false, 
                yearMonth ? dashSeparator : timeSeparators);
        // The piece count must equal the number of units covered: HOUR TO SECOND (indices 1 to 3)
        // needs three pieces, e.g. '2:30:15'.
        if (values.length != secondIndex - firstIndex + 1) {
            throw unsupportedError(limit);
        }
        for (int i = 0; i < values.length; i++) {
            int unitIndex = firstIndex + i;
            String name;
            if (yearMonth) {
                // In year-month ranges index 0 is year and index 1 is month; day-time indices map
                // through unitNameAt.
                name = unitIndex == 0 ? "year" : "month";
            } else {
                name = unitNameAt(unitIndex);
            }
            String item = values[i];
            // Each piece must be unsigned digits; only the seconds piece may be an unsigned
            // decimal, e.g. '2:30:15.5'.
            if (isDigits(item)) {
                addComponent(result, name, item, isNegative);
            } else if (StringUtils.equalsIgnoreCase("second", name) && isDecimal(item)
                    && !StringUtils.startsWith(item, "-")) {
                addSecondsPart(item, isNegative, result, limit);
            } else {
                throw unsupportedError(limit);
            }
        }
    }

    private static void addTextInterval(String whole, boolean isNegative,
            ArrayList<DatePart> result, IntervalExpr limit) throws Exception {
        if (whole == null) {
            throw unsupportedError(limit);
        }
        // A case-insensitive " ago" suffix flips the sign and is cut off: '2 days ago' gives day
        // -2.
        if (StringUtils.endsWith(whole, " ago", true)) {
            isNegative = !isNegative;
            whole = StringUtil.trim(whole.substring(0, whole.length() - 4));
        }
        // Tokens are read in value-unit pairs. A token containing a colon is a time of day and
        // uses one token: '1 day 02:30' gives day 1, hour 2 and minute 30.
        String[] parts = StringUtils.split(whole, true, ' ');
        boolean found = false;
        for (int i = 0; i < parts.length;){
            found = true;
            String item = parts[i];
            if (item.indexOf(':') != -1) {
                addTimeOfDay(item, isNegative, result, limit);
                i++;
                continue;
            }
            // A value with no unit word after it is rejected.
            if (i + 1 >= parts.length) {
                throw unsupportedError(limit);
            }
            String unit = normalizeUnit(parts[i + 1]);
            if (unit == null) {
                throw unsupportedError(limit);
            }
            String value = stripPlus(item);
            if (isSignedInteger(value)) {
                addComponent(result, unit, value, isNegative);
            } else if (StringUtils.equalsIgnoreCase("second", unit) && isDecimal(value)) {
                addSecondsPart(value, isNegative, result, limit);
            } else {
                throw unsupportedError(limit);
            }
            i += 2;
        }
        // found stays false only when the text produced no tokens.
        if (!found) {
            throw unsupportedError(limit);
        }
    }

    private static void addTimeOfDay(String item, boolean isNegative,
            ArrayList<DatePart> result, IntervalExpr limit) throws Exception {
        boolean Neg = isNegative;
        String value = stripPlus(item); 
        // A leading minus on the time flips the sign for hour, minute and second alike.
        if (StringUtils.startsWith(value, "-")) {
            Neg = !Neg;
            value = value.substring(1);
        }
        String[] parts = StringUtils.split(value, false, ':');
        // Accepts 'h:m' or 'h:m:s'; hours and minutes must be unsigned digits, while seconds may
        // also be an unsigned decimal.
        if (parts.length < 2 || parts.length > 3 || !isDigits(parts[0]) || !isDigits(parts[1])) {
            throw unsupportedError(limit);
        }
        addComponent(result, "hour", parts[0], Neg);
        addComponent(result, "minute", parts[1], Neg);
        if (parts.length == 3){
            if (isDigits(parts[2])) {
                addComponent(result, "second", parts[2], Neg);
            } 
            else if (isDecimal(parts[2]) && !StringUtils.startsWith(parts[2], "-")) {
                addSecondsPart(parts[2], Neg, result, limit);
            } 
            else{
                throw unsupportedError(limit);
            }
        }
    }

    private static void addSecondsPart(String item,  boolean isNegative,
            ArrayList<DatePart> result, IntervalExpr limit) throws Exception{
        String seconds = item;
        String fraction = "";
        // The text is split at the point: '12.5' gives seconds "12" and fraction "5".
        int pt = item.indexOf('.');
        if (pt != -1) {
            seconds = item.substring(0, pt);
            fraction = item.substring(pt + 1);
        }
        boolean isNeg = isNegative;
        // A minus before the seconds flips the sign for both the second and the millisecond parts.
        if (StringUtils.startsWith(seconds, "-")) {
            isNeg = !isNeg;
            seconds = seconds.substring(1);
        }
        if (seconds.length() == 0) {
            seconds = "0";
        }
        addComponent(result, "second", seconds, isNeg);
        if (fraction.length() > 0) {
            // Only millisecond precision is kept: digits after the third must be zero, so '.1230'
            // is accepted as 123 ms and '.1234' is rejected.
            for (int i = 3; i < fraction.length(); i++) {
                if (fraction.charAt(i) != '0') {
                    throw unsupportedError(limit);
                }
            }
            String millis = fraction.length() > 3 ? fraction.substring(0, 3) : fraction;
            // The fraction is padded on the right to three digits: '.5' gives 500 ms and '.25'
            // gives 250 ms.
            while (millis.length() < 3) {
                millis += "0";
            }
            addComponent(result, "millisecond", millis, isNeg);
        }
    }

    /**
     * Maps a unit to its DATEADD name; any IntervalUnit not listed raises the unsupported-interval
     * error.
     */
    private static String unitName(IntervalUnit unit, IntervalExpr limit) throws Exception {
        if (unit == IntervalUnit.YEAR) {
            return "year";
        }
        if (unit == IntervalUnit.QUARTER) {
            return "quarter";
        }
        if (unit == IntervalUnit.MONTH) {
            return "month";
        }
        if (unit == IntervalUnit.WEEK) {
            return "week";
        }
        if (unit == IntervalUnit.DAY) {
            return "day";
        }
        if (unit == IntervalUnit.HOUR) {
            return "hour";
        }
        if (unit == IntervalUnit.MINUTE) {
            return "minute";
        }
        if (unit == IntervalUnit.SECOND) {
            return "second";
        }
        if (unit == IntervalUnit.MILLISECOND) {
            return "millisecond";
        }
        throw unsupportedError(limit);
    }

    private static boolean isYearOrMonth(IntervalUnit unit) {
        return unit == IntervalUnit.YEAR || unit == IntervalUnit.MONTH;
    }

    /**
     * Position of a unit within its range family: YEAR 0 and MONTH 1 for year-month; DAY 0, HOUR
     * 1, MINUTE 2 and SECOND 3 for day-time. Other units give -1 and cannot form a range.
     * unitNameAt reverses the day-time mapping.
     */
    private static int unitIndex(IntervalUnit unit) {
        if (unit == IntervalUnit.YEAR || unit == IntervalUnit.DAY) {
            return 0;
        }
        if (unit == IntervalUnit.MONTH || unit == IntervalUnit.HOUR) {
            return 1;
        }
        if (unit == IntervalUnit.MINUTE) {
            return 2;
        }
        if (unit == IntervalUnit.SECOND) {
            return 3;
        }

        return -1;
    }

    private static String unitNameAt(int index) {
        if (index == 0) {
            return "day";
        }
        if (index == 1) {
            return "hour";
        }
        if (index == 2) {
            return "minute";
        }
        return "second";
    }

    /**
     * Accepts abbreviations and plurals, ignoring case; "m" means minute and "mon" means month.
     * Unknown words give null, which addTextInterval rejects.
     */
    private static String normalizeUnit(String unit) {
        if (StringUtils.equalsIgnoreCase(unit, "y") 
                || StringUtils.equalsIgnoreCase(unit, "yr") 
                || StringUtils.equalsIgnoreCase(unit, "yrs")|| StringUtils.equalsIgnoreCase(unit, "year")
                || StringUtils.equalsIgnoreCase(unit, "years")) {
            return "year";
        }
        if (StringUtils.equalsIgnoreCase(unit, "quarter")|| StringUtils.equalsIgnoreCase(unit, "quarters")) {
            return "quarter";
        }
        if (StringUtils.equalsIgnoreCase(unit, "mon") 
                || StringUtils.equalsIgnoreCase(unit, "mons") 
                || StringUtils.equalsIgnoreCase(unit, "month")
                || StringUtils.equalsIgnoreCase(unit, "months")) {
            return "month";
        }
        if (StringUtils.equalsIgnoreCase(unit, "w") 
                || StringUtils.equalsIgnoreCase(unit, "week") 
                || StringUtils.equalsIgnoreCase(unit, "weeks")) {
            return "week";
        }
        if (StringUtils.equalsIgnoreCase(unit, "d") || StringUtils.equalsIgnoreCase(unit, "day") || StringUtils.equalsIgnoreCase(unit, "days")) {
            return "day";
        }
        if (StringUtils.equalsIgnoreCase(unit, "h") 
                || StringUtils.equalsIgnoreCase(unit, "hr") 
                || StringUtils.equalsIgnoreCase(unit, "hrs") 
                || StringUtils.equalsIgnoreCase(unit, "hour")
                || StringUtils.equalsIgnoreCase(unit, "hours")) {
            return "hour";
        }
        if (StringUtils.equalsIgnoreCase(unit, "m") 
                || StringUtils.equalsIgnoreCase(unit, "min") 
                || StringUtils.equalsIgnoreCase(unit, "mins") 
                || StringUtils.equalsIgnoreCase(unit, "minute")
                || StringUtils.equalsIgnoreCase(unit, "minutes")) {
            return "minute";
        }
        if (StringUtils.equalsIgnoreCase(unit, "s") 
                || StringUtils.equalsIgnoreCase(unit, "sec") 
                || StringUtils.equalsIgnoreCase(unit, "secs") 
                || StringUtils.equalsIgnoreCase(unit, "second")
                || StringUtils.equalsIgnoreCase(unit, "seconds")) {
            return "second";
        }
        if (StringUtils.equalsIgnoreCase(unit, "ms") 
                || StringUtils.equalsIgnoreCase(unit, "msec")
                || StringUtils.equalsIgnoreCase(unit, "msecs") 
                || StringUtils.equalsIgnoreCase(unit, "millisecond")
                || StringUtils.equalsIgnoreCase(unit, "milliseconds")) {
            return "millisecond";
        }
        return null;
    }

    private static String stripPlus(String item) {
        if (StringUtils.startsWith(item, "+")) {
            return item.substring(1);
        }
        return item;
    }
    
    private static boolean isDigits(String s) {
        // Requires 1 to 18 unsigned digits; 18 digits always fit in a long.
        if (s.length() == 0 || s.length() > 18) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Allows one leading minus before the digits: '-5' passes, while '--5' and '-' do not.
     */
    private static boolean isSignedInteger(String value) {
        if (StringUtils.startsWith(value, "-")) {
            return isDigits(value.substring(1));
        }
        return isDigits(value);
    }

    /**
     * Needs digits on both sides of the point, with an optional minus first: '1.5' and '-1.5'
     * pass, while '.5' and '5.' do not.
     */
    private static boolean isDecimal(String value) {
        int pt = value.indexOf('.');
        if (pt <= 0 || pt == value.length() - 1) {
            return false;
        }
        return isSignedInteger(value.substring(0, pt)) 
                && isDigits(value.substring(pt + 1));
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw unsupportedError(...).
     * If formatting the interval fails, the message uses the text "INTERVAL".
     */
    private static Exception unsupportedError(IntervalExpr limit) {
        String text;
        try{
            text = SqlWriter.instance().format(limit);
        }
        catch(Exception e){
            text = "INTERVAL";
        }
        return ErrorFactory.create(
                "Unsupported INTERVAL expression: {0}.", text);
    }

    /**
     * One DATEADD step: the unit name and the amount.
     */
    private static final class DatePart {
        /**
         * The DATEADD unit name, such as "day" or "millisecond".
         */
        final String unit;
        /**
         * The amount, either a numeric literal or an expression (possibly wrapped in NEGATE).
         */
        final Expression amount;

        DatePart(String unit, Expression amount) {
            this.unit = unit;
            this.amount = amount;
        }
    }
}
