package EldaVan;

/**
 * Root type of the nodes of a parsed document tree.
 */
abstract class NodeBase
{
}
