/*
 * MIME part with attachment disposition whose id, file name, type and stream are set only when
 * given non-empty or non-null. When a stream is present, the file type is also written as the file
 * name through the parent's setter, while this class's own setFileName goes through storeFileName
 * instead. Because the constructor sets the type before the stream, setStream is what copies the
 * type into the name there.
 */
package EldaVan;

import java.io.InputStream;

public class MimeAttachment extends MimePart
{
    public MimeAttachment()
    {
        // With all-empty defaults and a null stream, no field setter runs and only the disposition
        // is set.
        this("", "", null, "");
    }

    public MimeAttachment(String fileName, String fileType, InputStream inputStream, String id)
    {
        if (id.length() > 0)
        {
            setId(id);
        }
        if (fileName.length() > 0)
        {
            setFileName(fileName);
        }
        if (fileType.length() > 0)
        {
            setFileType(fileType);
        }
        if (inputStream != null)
        {
            setStream(inputStream);
        }
        setDisposition("attachment");
    }

    @Override
    public String getText()
    {
        return text;
    }

    public InputStream getStream()
    {
        return getContentStream();
    }

    @Override
    public void setFileType(String fileType)
    {
        super.setFileType(fileType);
        if (getStream() != null)
        {
            super.setFileName(fileType);
        }
    }

    @Override
    public void setFileName(String fileName)
    {
        storeFileName(fileName);
    }

    public void setStream(InputStream inputStream)
    {
        if (inputStream != null)
        {
            super.setFileName(getFileType());
        }
        setContentStream(inputStream);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
