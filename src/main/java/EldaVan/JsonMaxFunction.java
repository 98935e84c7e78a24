/*
 * Implements the JSON_MAX function: after checkParams passes, it gathers string values through
 * JsonValues.collect, converts each non-empty one to a double and returns the largest.
 */
package EldaVan;

import java.util.Vector;

/**
 * Returns the maximum numeric value of the given JSON values.
 */

public class JsonMaxFunction extends AbstractFunction {
    public JsonMaxFunction() {
        super("JSON_MAX", 8, 2, 2);
    }

    @Override
    public Object evaluate(ExecutionContext context, Object[] params) throws Exception {
        if (!checkParams(params, true))
            return null;

        Vector paths = JsonValues.collect(params, getName());

        // Stays null until a non-empty value converts, so when every collected value is empty the
        // result is null; for "3", "" and "7.5" the result is 7.5.
        Double max = null;
        for (String path : (Vector<String>) paths) {
            if (!CoreUtil.isEmpty(path)) {
                try {
                    double value = context.getConverter().asDouble(path, 0.0D);
                    if (max == null)
                        max = value;
                    else if (value > max)
                        max = value;
                } catch (Exception e) {
                    throw ErrorFactory.create("Function",
                            "Function '{0}': The value {1} is not a numeric.",
                            new Object[]{getName(), path});
                }
            }
        }

        return max;
    }
}
