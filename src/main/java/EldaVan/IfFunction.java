package EldaVan;

/**
 * Returns the first argument if the value evaluates to true, otherwise the second.
 */
public class IfFunction extends FunctionBase implements ValueFunction  {

	@Override
	public String apply(String value, String[] stringList) throws ConfigException {
		// Without arguments the results default to "true" and "false".
		final String trueValue  = stringList != null && stringList.length > 0 ? stringList[0] : "true";
		final String falseValue = stringList != null && stringList.length > 1 ? stringList[1] : "false";
		// Null or empty input takes the false branch before resolving.
		if(StringUtils.isNullOrEmpty(value)) return falseValue;

		value = StringUtils.resolve(value,1);
		return StringUtils.toBoolean(value, false) ? trueValue : falseValue;
	}
}
