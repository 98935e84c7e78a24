/*
 * Loads a named class-path resource through this class's class loader and returns its whole
 * content decoded as UTF-8; a missing resource is a ConfigException. getInstance hands out one
 * shared instance.
 */
package EldaVan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the driver's resources from the class path.
 */
public class ResourceReader
{
	private static final ResourceReader INSTANCE = new ResourceReader();

	public static ResourceReader getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The text of a resource, as UTF-8.
	 */
	public String readText(String name) throws Exception
	{
		InputStream in = ResourceReader.class.getClassLoader().getResourceAsStream(name);
		if (in == null)
		{
			throw new ConfigException("ResourceReader", "The resource '" + name + "' was not found.");
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads in 8 KB chunks until read returns -1; the finally block closes the stream even
			// when reading fails.
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
			{
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		finally
		{
			in.close();
		}
	}
}
