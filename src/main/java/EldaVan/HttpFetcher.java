/*
 * Downloads the file that a content writer points at and returns the whole response body as bytes.
 * The connection is kept in a field after request so that dispose can disconnect it later. I/O
 * failures are turned into ConfigException through ErrorFactory.
 */
package EldaVan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the file of a content writer over HTTP (JDK HttpURLConnection), through the settings of
 * its connection when it has one (RestClient.open), waiting as long as its Timeout.
 */
public class HttpFetcher {
    /**
     * Set by request and left open; only dispose releases it and sets it back to null.
     */
    private HttpURLConnection connection;

    /**
     * Sends the request and returns the body. A status of 400 or more fails.
     */
    public byte[] request(ContentWriter writer, String method) throws ConfigException {
        try {
            FileContent content = writer.getContent();
            // With no connection settings, the URL is opened directly; a non-HTTP URL then fails
            // this cast with the ClassCastException caught below.
            connection = content.getConnection() != null ? RestClient.open(content.getConnection(), content.getUrl())
                : (HttpURLConnection) new URL(content.getUrl()).openConnection();
            if (content.getConnection() != null) {
                // Timeout is in seconds and is turned into milliseconds, so 30 gives 30000;
                // Math.max turns a negative value into 0, which URLConnection treats as no
                // timeout.
                connection.setConnectTimeout(Math.max(content.getConnection().getInt("Timeout", 60) * 1000, 0));
                connection.setReadTimeout(Math.max(content.getConnection().getInt("Timeout", 60) * 1000, 0));
            }
            connection.setRequestMethod(method);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // HttpURLConnection throws IOException here when the status is 400 or higher, and that
            // is how such replies fail.
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop; the buffer is
                // never empty, so it does not return 0.
                while ((n = in.read(buf)) > 0)
                    body.write(buf, 0, n);
            }
            return body.toByteArray();
        } catch (IOException | ClassCastException e) {
            throw ErrorFactory.create(e);
        }
    }

    /** Lets go of the connection. */
    public void dispose() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
