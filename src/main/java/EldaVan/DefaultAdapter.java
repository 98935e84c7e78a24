package EldaVan;

/**
 * Adapter that adds nothing to its base class.
 */

class DefaultAdapter extends BaseAdapter {
}
