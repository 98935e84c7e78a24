/*
 * Callbacks a format engine makes while it reads: each method receives one kind of event, and the
 * implementer decides what to do with it.
 */
package EldaVan;

/**
 * Events of a format engine: flags, counts, columns, names and binary data.
 */
public interface BaseX12Listener {
    void onFlags(int pnType, boolean[] paFlags);

    void onCount(int pnInstances);

    void onColumn(String psName, int pnHours, int pnAccessType, String psStyle, boolean[] paFlags);

    void onNames(String[] paNames, boolean[] paFlags);

    void onBlob(byte[] paData, String psMimeType, long pnValue, int pnDataSize);
}
