/*
 * Declares an abstract class that adds no members to BaseObject.
 */
package EldaVan;

public abstract class AbstractCommonBase
        extends BaseObject {
}
