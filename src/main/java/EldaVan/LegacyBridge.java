/*
 * Adds nothing to AbstractBridge; all behavior is inherited unchanged.
 */
package EldaVan;

class LegacyBridge extends AbstractBridge {}
