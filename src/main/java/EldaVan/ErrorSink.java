package EldaVan;

/**
 * Takes the errors a statement passes over instead of failing, such as a schema whose metadata
 * could not be listed.
 */
public interface ErrorSink
{
	void report(int code, QueryContext context, String text);
}
