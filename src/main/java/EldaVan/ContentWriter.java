/*
 * Downloads a file in one request and copies it into the output stream of its FileContent. A
 * fetcher can be attached beforehand; otherwise write makes one and keeps it, so close disposes it
 * either way. The whole body is held in memory before it is written.
 */
package EldaVan;

import java.io.IOException;

/**
 * Writes a remote file's bytes to the content's output stream.
 */
public class ContentWriter {
    private final FileContent content;
    private HttpFetcher fetcher;

    public ContentWriter(FileContent content) {
        this.content = content;
    }

    public FileContent getContent() {
        return content;
    }

    /** Uses the given fetcher for the download. */
    public void attach(HttpFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /** Downloads the file and writes it to the content's output stream. */
    public void write() throws ConfigException {
        if (fetcher == null)
            fetcher = new HttpFetcher();
        byte[] data = fetcher.request(this, "GET");
        try {
            content.getOutputStream().write(data);
            content.getOutputStream().flush();
        } catch (IOException e) {
            // I/O failures are rethrown as what ErrorFactory.create makes of them.
            throw ErrorFactory.create(e);
        }
    }

    /** Closes the output stream and the fetcher. */
    public void close() {
        if (fetcher != null)
            fetcher.dispose();
        // A failure closing the stream is ignored, so close does not throw for it.
        try {
            if (content.getOutputStream() != null)
                content.getOutputStream().close();
        } catch (IOException ignored) {
        }
    }
}
