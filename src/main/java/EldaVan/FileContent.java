package EldaVan;

import java.io.OutputStream;

/**
 * A remote file: its URL, the connection whose proxy, firewall and certificate settings it is
 * fetched with (none for a direct request), and the stream its bytes are written to (null to
 * return them).
 */
public class FileContent {
    /**
     * Bundles what a download needs: a fixed URL and connection settings, plus an output stream
     * that can be set later and stays null until then.
     */
    private final String url;
    private final ConnectionSettings connection;
    private OutputStream outputStream;

    public FileContent(String url) {
        // Passes no connection settings, so the file is fetched by a direct request.
        this(url, null);
    }

    public FileContent(String url, ConnectionSettings connection) {
        this.url = url;
        this.connection = connection;
    }

    public ConnectionSettings getConnection() {
        return connection;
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
