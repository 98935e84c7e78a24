/*
 * Holds one MIME part's headers and content as plain fields with setters and getters; text is
 * protected so subclasses fill it. Every string starts as "", so an unset header reads as empty
 * rather than null, while the content stream stays null until set.
 */
package EldaVan;

import java.io.InputStream;

/**
 * One part of a MIME message: its content id, content type, name, file name, disposition, and
 * its content as text or as a stream.
 */
public class MimePart implements Cloneable
{
    /** The content of a text part. */
    protected String text = "";

    private String id = "";
    private String fileType = "";
    private String name = "";
    private String fileName = "";
    private String disposition = "";
    private InputStream contentStream;

    public void setId(String id)
    {
        this.id = id;
    }

    public String getFileType()
    {
        return fileType;
    }

    /**
     * The content type, e.g. "text/plain".
     */
    public void setFileType(String fileType)
    {
        this.fileType = fileType;
    }

    /**
     * The name given with the content type.
     */
    public void setFileName(String name)
    {
        // This stores into name, while storeFileName below stores into fileName.
        this.name = name;
    }

    /**
     * The file name given with the disposition.
     */
    protected void storeFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setDisposition(String disposition)
    {
        this.disposition = disposition;
    }

    public String getText()
    {
        return text;
    }

    public InputStream getContentStream()
    {
        return contentStream;
    }

    public void setContentStream(InputStream contentStream)
    {
        this.contentStream = contentStream;
    }
}
