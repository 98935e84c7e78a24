package EldaVan;

import java.util.Vector;

/**
 * The transaction set schemas loaded so far.
 */
public class SchemaCache
{
    private final Vector<TransactionSetDef> transactionSets = new Vector<TransactionSetDef>();

    public Vector<TransactionSetDef> getTransactionSets()
    {
        return transactionSets;
    }
}
