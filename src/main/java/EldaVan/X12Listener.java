/*
 * Adds no members to BaseX12Listener.
 */
package EldaVan;

public interface X12Listener extends BaseX12Listener {
}
