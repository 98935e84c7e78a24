package EldaVan;

/**
 * Copy of a UnionSource that carries an alias and a cached flag, both fixed at construction.
 */
class AliasedSource extends UnionSource {
    private String alias;

    private boolean cached;

    public AliasedSource(UnionSource source, String alias, boolean cached) {
        super(source.getLeft(), source.getOptions());
        copyFrom((SqlVisitor) source);
        this.alias = alias;
        this.cached = cached;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isCached() {
        return cached;
    }

}
