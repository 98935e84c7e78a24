package EldaVan;

/**
 * Marker of the listeners of the library parts.
 */
public interface BaseListener
{
}
