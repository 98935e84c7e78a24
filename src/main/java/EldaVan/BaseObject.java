package EldaVan;

/**
 * Common base of the library's objects; it declares no members.
 */
public abstract class BaseObject
{
}
