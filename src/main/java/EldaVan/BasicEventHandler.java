/*
 * Concrete EventHandler subclass with no members of its own.
 */
package EldaVan;

/**
 * Everything comes from EventHandler.
 */
class BasicEventHandler extends EventHandler {

}
