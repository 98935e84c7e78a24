package EldaVan;

/**
 * Marker of the visitors of row batches.
 */
public interface BatchVisitor
{
}
