package EldaVan;

/**
 * Names of the aggregate and window functions the planner knows.
 */
public class Keywords
{
	public static final String SUM = "SUM";
	public static final String COUNT = "COUNT";
	public static final String COUNT_ITEMS = "COUNT_DISTINCT";
	public static final String COUNT_BIG = "COUNT_BIG";
	public static final String MIN = "MIN";
	public static final String MAX = "MAX";
	public static final String MEAN = "AVG";
	public static final String FIRST = "FIRST";
	public static final String LINE = "LAST";
	public static final String LINES = "LAST_VALUE";
	public static final String FIRST_ALL = "FIRST_VALUE";
	public static final String FIRST_ITEM = "ANY_VALUE";
	public static final String FRAME_MIN = "FRAME_MIN";
	public static final String FRAME_MAX = "FRAME_MAX";
	public static final String FRAME_FIRST = "FRAME_FIRST";
	public static final String FRAME_FIRST_ALL = "FRAME_FIRST_VALUE";
	public static final String FRAME_SUM = "FRAME_SUM";
	public static final String FRAME_MEAN = "FRAME_AVG";
}
