/*
 * Abstract InputStream base that adds only a no-argument constructor.
 */
package EldaVan;

import java.io.InputStream;

public abstract class BaseInputStream extends InputStream
{

    public BaseInputStream()
    {
    }
}
