/*
 * Adds nothing to DefaultAdapter; a package-private subtype with the same behaviour.
 */
package EldaVan;

class DefaultAdapter2 extends DefaultAdapter {
}
