package EldaVan;

/**
 * Supplies ConnectionOption values one setting at a time. release ends its use.
 */
public interface ValueProvider
{
  // ValueProvider provides values for ConnectionOptions when they're requested
  public Object getValue(ConnectionOption settingName);

  public void release();
}
