/*
 * Per-folder record of a 7-Zip archive header; the three final lists are filled in place by the
 * caller, and encrypted is set alongside them.
 */
package EldaVan;

/**
 * One folder of a 7-Zip archive: its coders, the size of each coder output, and the packed
 * streams that feed its source coders.
 */
class FolderInfo {
    public final CoderList coders = new CoderList();
    public final LongList unpackSizes = new LongList();
    public final IntList packStreamIndices = new IntList();
    /** Set when the folder has an encryption coder. */
    public boolean encrypted;

    public boolean isEncrypted() {
        return encrypted;
    }
}
