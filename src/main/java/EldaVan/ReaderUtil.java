/*
 * Wraps a byte stream in a buffered character reader that decodes with the named charset.
 */
package EldaVan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Readers over streams.
 */
public class ReaderUtil
{
    /**
     * An unknown charset name makes InputStreamReader throw UnsupportedEncodingException, which is
     * an IOException.
     */
    public static BufferedReader newBufferedReader(InputStream in, String encoding) throws IOException
    {
        return new BufferedReader(new InputStreamReader(in, encoding));
    }
}
