package EldaVan;

/**
 * A statement whose query was checked already, so the session does not plan it again.
 */
public interface ValidatedSource
{
}
