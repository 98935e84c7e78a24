package EldaVan;

/**
 * ArchiveEntryWriter gives access to an ArchiveWriter.
 */
public class ArchiveEntryWriter
	implements ProgressListener
{

	/** An instance carries writing methods. */
	private ArchiveWriter archWriter = null;

	private ProgressMonitor progressMonitor = null;

	/**
	 * Constructs an ArchiveEntryWriter with no progress monitor.
	 */
	public ArchiveEntryWriter()
	{
		this(null);
	}

	/**
	 * Constructs an ArchiveEntryWriter.
	 * 
	 * @param monitor progress monitor
	 */
	public ArchiveEntryWriter(ProgressMonitor monitor)
	{
		this(monitor, null);
	}

	/**
	 * Constructs an ArchiveEntryWriter.
	 * 
	 * @param monitor progress monitor
	 * @param parent parent object to pass to the archive writer
	 */
	public ArchiveEntryWriter(ProgressMonitor monitor, Object parent)
	{
		this.progressMonitor = monitor;
		try
		{
			// the parent defaults to this instance
			this.archWriter =
				new ArchiveWriter(this,
					(parent != null) ? parent : this);
			// The configuring flag is raised only while these defaults are applied.
			this.archWriter.configuring = true;
			this.archWriter.setOverwrite(false);
			this.archWriter.setBaseDirectory("");
			this.archWriter.setFileFilter("");
			this.archWriter.setPassword("");
			this.archWriter.setEncryption(0);
			this.archWriter.setDefaultMode("0755");
			this.archWriter.setRecurse(false);
			this.archWriter.setCompressionLevel(1);
		}
		catch (ApiException ignore)
		{
		}
		// Cleared after the catch, so it is reset even when a setter throws. Settings applied
		// before the failure stay in effect.
		this.archWriter.configuring = false;
	}

	/**
	 * Converts a string through the archive writer.
	 * 
	 * @param value string to convert
	 * @return converted string
	 */
	public String translate(String value)
	{
		try
		{
			return this.archWriter.convert(value);
		}
		catch (ApiException ex)
		{
			// Rethrown unchecked, so translate declares no checked exception.
			throw new WrappedApiException(ex);
		}
	}

	/**
	 * Passes progress reported by the archive writer to the monitor.
	 * 
	 * @param delta progress since the last call
	 */
	@Override
	public void reportProgress(int delta)
	{
		// Without a monitor, progress reports are dropped.
		if (progressMonitor != null)
		{
			progressMonitor.advance(delta);
		}
	}
}
