/*
 * Performs one file transfer for a stored-procedure context. execute uses resolveMode to pick one
 * of three paths: download the content over HTTP with HttpFetcher, write the content to a named
 * disk file, or write it to an output stream stored in the context. Each path sets the "Success"
 * output and, unless leaveOpen is set, flushes the row. setEncodeBase64 only affects a download if
 * it is called before execute. close releases the fetcher and writer that execute created.
 */
package EldaVan;

import java.io.OutputStream;

public class FileIoCommand {
    private final StoredProcContext result;
    private final FileContent content;
    private final String diskKey;
    private final boolean leaveOpen;
    /**
     * Downloaded bytes are Base64-encoded by default; when this is false they are decoded as UTF-8
     * text instead.
     */
    private boolean encodeBase64 = true;
    private HttpFetcher httpClient;
    private ContentWriter writer;

    public FileIoCommand(StoredProcContext result, FileContent content, String diskKey) {
        this(result, content, diskKey, false);
    }

    /**
     * With leaveOpen true no path calls flushRow, so the caller can still add outputs to the same
     * row.
     */
    public FileIoCommand(StoredProcContext result, FileContent content, String diskKey, boolean leaveOpen) {
        this.result = result;
        this.content = content;
        this.diskKey = diskKey;
        this.leaveOpen = leaveOpen;
    }

    /**
     * Modes come from resolveMode: 0 downloads, 1 writes to disk, 2 writes to the stream object.
     */
    public void execute() throws ConfigException {
        int mode = resolveMode();
        if (mode == 0) {
            readRemoteFile();
        } else if (mode == 1) {
            writeToDisk();
        } else if (mode == 2) {
            writeToStream();
        }
    }

    private void readRemoteFile() throws ConfigException {
        httpClient = new HttpFetcher();
        ContentWriter hrw = new ContentWriter(content);
        hrw.attach(httpClient);
        byte[] data = httpClient.request(hrw, "GET");
        result.setOutput("Success", "true");
        // The encodeBase64 flag decides how the raw bytes reach the "FileData" output.
        if (this.encodeBase64) {
            result.setOutput("FileData", StringUtils.toBase64(data));
        } else {
            result.setOutput("FileData", StringUtils.newString(data, "utf-8"));
        }
        if (!leaveOpen) {
            result.flushRow();
        }
    }

    private void writeToDisk() throws ConfigException {
        String path = result.getInput("FileName");
        ConnectionSettings currentCs = (ConnectionSettings) result.getObject("connection");
        // diskKey is stored under "diskio" on the connection settings before DiskIo.openOutput is
        // called with the same context.
        currentCs.set("diskio", diskKey);
        OutputStream out = DiskIo.openOutput(result, path, 2, true);
        content.setOutputStream(out);
        writer = new ContentWriter(content);
        writer.write();
        result.setOutput("Success", "true");
        if (!leaveOpen) {
            result.flushRow();
        }
    }

    private void writeToStream() throws ConfigException {
        OutputStream out = (OutputStream) result.getObject("stream:FileStream");
        content.setOutputStream(out);
        writer = new ContentWriter(content);
        writer.write();
        result.setOutput("Success", "true");
        if (!leaveOpen) {
            result.flushRow();
        }

    }

    private int resolveMode() throws ConfigException{
        // A non-empty FileName wins over a stream object, so a context holding both writes to
        // disk; a context with neither downloads.
        if (!StringUtils.isNullOrEmpty(result.getInput("FileName"))){
            //Write to disk
            return 1;
        }
        if (result.getObject("stream:FileStream") != null){
            //For file output
            return 2;
        }
        // for file input
        return 0;
    }

    public void setEncodeBase64(boolean encodeBase64) {
        this.encodeBase64 = encodeBase64;
    }

    public void close() {
        // httpClient is cleared after dispose, so a second close skips it; writer is closed
        // whenever a write path created one.
        if (httpClient != null) {
            httpClient.dispose();
            httpClient = null;
        }
        if (writer != null) {
            writer.close();
        }
    }
}
