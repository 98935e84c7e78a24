package EldaVan;

/**
 * Copy of an AggregateRef that carries an alias and a cached flag, both fixed at construction.
 */
class AliasedSource extends AggregateRef {
    private String alias;

    private boolean cached;

    public AliasedSource(AggregateRef source, String alias, boolean cached) {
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
