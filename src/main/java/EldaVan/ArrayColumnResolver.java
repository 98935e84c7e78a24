package EldaVan;

/**
 * A {@link ColumnResolver} implementation that uses array indexes to resolve column 
 * references.  
 */
public class ArrayColumnResolver extends ColumnResolver {

    /**
     * Parallel to keys: the select item at position i resolves to values[i]. columns needs at
     * least as many entries as the select list.
     */
    private ColumnMeta[] values;
    private SyntaxItemList<SelectItem> keys;
    
    /**
     * Creates a new <code>ArrayColumnResolver</code> using items from the select
     * list and a parallel array of column meta-data definitions. 
     * 
     * Column resolution is achieved by finding the position of the provided column
     * selectItem in the select list definition and then looking up the corresponding 
     * position (keys.indexOf(columnRef)) of the array <code>ColumnMeta[]"</code>.
     * 
     * @param selectList the select list into which column references will be resolved.
     * @param columns the set of columns that will be mapped from column references
     */
    public ArrayColumnResolver(SyntaxItemList<SelectItem> selectList, ColumnMeta[] columns) {
        this.keys = selectList;
        this.values = columns;
    }
    
    public ColumnMeta resolve(ColumnRef ref, SelectItem column) throws Exception {
        // The item's position in the select list picks the column.
        int idx = keys.indexOf(column);
        
        if (idx > -1)
            return this.values[idx];
        
        // don't throw if we didn't find it, give the other resolvers a chance
        return null;
    }
    
}
