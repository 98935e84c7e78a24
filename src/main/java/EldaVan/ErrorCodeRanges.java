package EldaVan;

/**
 * Error codes are grouped in ranges of 0x10000; the range number is the code's high half
 * (1 TCP, 2 TLS, 3 OAuth, 4 HTTP, 6 SQL, 8 storage).
 */
public class ErrorCodeRanges
{
	public static int rangeOf(int code)
	{
		return code >>> 16;
	}
}
