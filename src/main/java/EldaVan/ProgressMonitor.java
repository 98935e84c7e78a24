package EldaVan;

/**
 * Host-side progress display that the archive facade moves forward.
 */
public interface ProgressMonitor
{
	/** Moves the progress forward by delta percent. */
	void advance(int delta);
}
