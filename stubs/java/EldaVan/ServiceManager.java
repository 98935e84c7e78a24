package EldaVan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the operating system's service manager, which is a host of the remoting daemon:
 * installing a service records its command line in a file named after it in the folder
 * remoting-services of the temporary folder; uninstalling removes that record.
 */
public class ServiceManager
{
	static File record(String name)
	{
		return new File(new File(System.getProperty("java.io.tmpdir"), "remoting-services"), name + ".service");
	}

	public static void install(String name, String command) throws IOException
	{
		File record = record(name);
		record.getParentFile().mkdirs();
		Files.write(record.toPath(), command.getBytes(StandardCharsets.UTF_8));
		System.out.println("The service " + name + " is installed: " + command);
	}

	public static void uninstall(String name) throws Exception
	{
		if (!record(name).delete())
		{
			throw ErrorFactory.create(new ErrorRecord("The service " + name + " is not installed."));
		}
		System.out.println("The service " + name + " is uninstalled.");
	}
}
