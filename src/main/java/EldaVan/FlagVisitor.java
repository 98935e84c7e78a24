package EldaVan;

/**
 * <p>Description: <br>
 * implemented by producers of row flags
 * </p>
 */

public interface FlagVisitor extends BatchVisitor
{
    /**
     * called to assign flags to rows in a row batch
     * @param from first row index
     * @param to last row index
     * @param flags the flags to assign
     */
    public void markRows(int from, int to, boolean[] flags);
}
