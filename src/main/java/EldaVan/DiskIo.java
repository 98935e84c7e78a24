/*
 * Gives the stored procedures an output stream on a local file, creating its parent folders on
 * request and turning an open failure into the product's error through ErrorFactory.
 */
package EldaVan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens local files for the stored procedures.
 */
public class DiskIo {
    /**
     * Opens the file at path for writing: mode 2 creates it or replaces its content, any other
     * mode appends. Missing folders are created when createFolders is set.
     */
    public static OutputStream openOutput(StoredProcContext context, String path, int mode, boolean createFolders) throws ConfigException {
        File file = new File(path);
        // The absolute file is used so that a bare file name still has a parent folder; the result
        // of mkdirs is not checked, so a failure there shows up when the file is opened.
        if (createFolders && file.getAbsoluteFile().getParentFile() != null)
            file.getAbsoluteFile().getParentFile().mkdirs();
        try {
            return new FileOutputStream(file, mode != 2);
        } catch (IOException e) {
            throw ErrorFactory.create(e);
        }
    }
}
