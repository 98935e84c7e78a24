package EldaVan;

/**
 * A node under which columns name their tables by table name rather than by alias.
 */
public interface RootNode
{
}
