/*
 * Declares two row callbacks: one takes a single buffer, the other a list of records.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * Receives result rows.
 */
public interface ResultSink {
    void accept(ResultBuffer poRow)
            throws ConfigException;

    void acceptAll(ArrayList<RecordStore> paRows)
            throws ConfigException;
}
