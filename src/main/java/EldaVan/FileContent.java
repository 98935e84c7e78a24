package EldaVan;

import java.io.OutputStream;

/**
 * A remote file: its URL, and the stream its bytes are written to (null to return them).
 */
public class FileContent {
    private final String url;
    private OutputStream outputStream;

    public FileContent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }
}
