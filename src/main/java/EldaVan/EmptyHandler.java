package EldaVan;

// content stream without data and of unknown length
final class EmptyHandler
	extends ContentStream
{

	public EmptyHandler()
	{
		super(null);
	}

	/**
	 * Nothing to free, since this stream never holds data.
	 */
	@Override
	public void release()
		throws RuntimeException
	{
	}

	@Override
	public long getLength()
	{
		// -1 marks the length as unknown.
		return -1;
	}

}
