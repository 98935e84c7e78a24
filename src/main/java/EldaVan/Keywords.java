/*
 * String names of the aggregate and window functions, compared as written elsewhere in the
 * planner. Each constant's value is its name except where noted.
 */
package EldaVan;

/**
 * Names of the aggregate and window functions the planner knows.
 */
public class Keywords
{
	public static final String SUM = "SUM";
	public static final String COUNT = "COUNT";
	public static final String COUNT_DISTINCT = "COUNT_DISTINCT";
	public static final String COUNT_BIG = "COUNT_BIG";
	public static final String MIN = "MIN";
	public static final String MAX = "MAX";
	/**
	 * The constant is named MEAN but holds "AVG", and FRAME_MEAN holds "FRAME_AVG".
	 */
	public static final String MEAN = "AVG";
	public static final String FIRST = "FIRST";
	public static final String LAST = "LAST";
	public static final String LAST_VALUE = "LAST_VALUE";
	public static final String FIRST_VALUE = "FIRST_VALUE";
	public static final String ANY_VALUE = "ANY_VALUE";
	public static final String FRAME_MIN = "FRAME_MIN";
	public static final String FRAME_MAX = "FRAME_MAX";
	public static final String FRAME_FIRST = "FRAME_FIRST";
	public static final String FRAME_FIRST_VALUE = "FRAME_FIRST_VALUE";
	public static final String FRAME_SUM = "FRAME_SUM";
	public static final String FRAME_MEAN = "FRAME_AVG";
}
