/*
 * An immutable half-open time span, with a static split that cuts a span into consecutive pieces
 * of a fixed length.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A span of time, from start (included) to end (left out).
 */
public class TimeRange
{
	public final Date start;
	public final Date end;

	public TimeRange(Date start, Date end)
	{
		this.start = start;
		this.end = end;
	}

	/**
	 * The span from start to end in parts of at most the seconds given, in order; none when end is
	 * not after start.
	 */
	public static List<TimeRange> split(Date start, Date end, long seconds)
	{
		List<TimeRange> parts = new ArrayList<TimeRange>();
		// Each step advances by seconds times 1000 milliseconds; 150 seconds split by 60 give
		// [0,60), [60,120) and [120,150).
		for (long from = start.getTime(); from < end.getTime(); from += seconds * 1000)
		{
			// Math.min clips the last piece to end.
			parts.add(new TimeRange(new Date(from), new Date(Math.min(from + seconds * 1000, end.getTime()))));
		}
		return parts;
	}
}
