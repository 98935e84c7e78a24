/*
 * Indexed view over a fixed ColumnInfo array; get accepts 0 to size()-1 and throws ItemException
 * code 3 for anything else, negatives included.
 */
package EldaVan;

class ItemList extends ItemListBase {

    private ColumnInfo[] items;

    public ItemList(ColumnInfo[] items) {
        this.items = items;
    }

    public int size() {
        return items.length;
    }

    public ColumnInfo get(int index) throws ItemException {
        if(index > -1 && index < this.size()) {
            return items[index];
        }
        throw new ItemException(3, MessageFormatter.format(null, "The index '{0}' is out of range.", index));
    }
}
