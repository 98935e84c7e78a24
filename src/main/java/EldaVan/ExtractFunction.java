package EldaVan;

import java.util.Hashtable;

/**
 * Function to extract a date part from a date.
 */
public class ExtractFunction extends AbstractFunction {
  /**
   * Keys are lowercase and the part argument is lowercased before lookup, so part names match
   * case-insensitively.
   */
  static private final Hashtable<String, DatePart> DATE_PARTS =
      new Hashtable<>();

  static {
    DATE_PARTS.put("year", DatePart.YEAR);
    DATE_PARTS.put("month", DatePart.MONTH);
    DATE_PARTS.put("day", DatePart.DAY);
    DATE_PARTS.put("hour", DatePart.HOUR);
    DATE_PARTS.put("minute", DatePart.MINUTE);
    DATE_PARTS.put("second", DatePart.SECOND);
  }

  public ExtractFunction() {
    super("EXTRACT", 4, 2, 2);
  }

  @Override
  public Object evaluate(ExecutionContext sqlContext, Object[] args) throws Exception {
    // check whether the number of arguments is valid
    checkArguments(args);

    // The first argument is the part of the date (year, month, ...)
    if (isNull(args[0])
        || sqlContext.getConverter().asString(args[0], (String) null).length() <= 0) {
      // A null or empty part name fails before the date is examined, even when the date is null.
      throw ErrorFactory.create("Function",
          "Function '{0}': The date part cannot be null.",
          new Object[] { getName() });
    }
    String datePart =
        sqlContext.getConverter().asString(args[0], (String) null)
            .toLowerCase();

    // If the date is NULL the return value should also be NULL
    if (isNull(args[1])) {
      // A null date yields NULL, as does a date given as an empty string.
      return null;
    }

    // Second parameter must be a date
    DateValue date = null;
    if (args[1] instanceof DateValue) {
      date = (DateValue) args[1];
    } else {
      String s = sqlContext.getConverter().asString(args[1], (String) null);
      if (StringUtils.isEmpty(s)) {
        return null;
      }
      // Non-date values are converted through their string form.
      date = sqlContext.getConverter().asDate((Object) s, (DateValue) null);
    }

    // Part names outside the map, such as "week", raise an error naming the part.
    if (DATE_PARTS.containsKey(datePart)) {
      switch (DATE_PARTS.get(datePart)) {
      case YEAR:
        return date.getYear();
      case MONTH:
        return date.getMonth();
      case DAY:
        return date.getDay();
      case HOUR:
        return date.getHour();
      case MINUTE:
        return date.getMinute();
      case SECOND:
        return date.getSecond();
      // Every key in DATE_PARTS has a case above, so this branch is reached only if the map gains
      // a new part.
      default:
        throw ErrorFactory
            .create("Function", "Function '{0}': Invalid date-part string.",
                new Object[] { getName() });
      }
    } else {
      throw ErrorFactory.create("Function",
          "Function '{0}': The parameter '{1}' is not supported!",
          new Object[] { getName(), datePart });
    }
  }

}
