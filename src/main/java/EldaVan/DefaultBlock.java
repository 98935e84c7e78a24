/*
 * Subclasses AbstractBridge without adding or overriding any members.
 */
package EldaVan;

class DefaultBlock extends AbstractBridge {
}
