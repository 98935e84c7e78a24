/*
 * Holds fixed strings about the driver and answers named property lookups for the connection
 * dialog; getProperty never returns null and falls back to an empty string.
 */
package EldaVan;

/**
 * What the connection dialog shows of the product: its names, URL prefix, website and licence file.
 */
public class ProductInfo
{
	/** The name of the product's property JSON, /resources/talkdesk.json. */
	public static final String productId = "talkdesk";
	/** False: the dialog has a Basic tab besides the Advanced one. */
	public static final boolean advancedOnly = false;
	public static final String urlPrefix = "jdbc:talkdesk:";
	/**
	 * Taken from the class at run time, so it follows any rename of the driver class.
	 */
	public static final String driverName = TalkdeskDriver.class.getName();
	public static final String licenseFileName = productId + ".lic";
	public static final String websiteLabel = "Website";
	public static final String websiteUrl = "https://vendor.example";
	public static final String footerText = "Copyright (c) ExampleVendor. All rights reserved.";

	/**
	 * Product, Version, Location (the driver's directory), Environment (the Java version), HelpURL
	 * (the driver's documentation, the README in the jar, copied to a file that a browser opens)
	 * and NodeId (this machine's, from the licence engine stand-in).
	 */
	public static String getProperty(String name)
	{
		// Switching on a String throws NullPointerException for a null name; any unknown name
		// gives an empty string.
		switch (name)
		{
			case "Product":
				return "Talkdesk JDBC Driver";
			case "Version":
				return "26.0";
			case "Location":
				return StringUtils.getJarDirectory();
			case "Environment":
				return System.getProperty("java.version");
			case "HelpURL":
				try (java.io.InputStream in = StringUtils.getResource("/resources/README.md").openStream())
				{
					// The README is copied into the temp directory, replacing an earlier copy, so
					// the returned file URI points at a real file; any failure, such as a missing
					// resource, yields an empty string.
					java.io.File file = new java.io.File(System.getProperty("java.io.tmpdir"), productId + "-jdbc-README.md");
					java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					return file.toURI().toString();
				}
				catch (Exception ex)
				{
					return "";
				}
			case "NodeId":
				try
				{
					// Errors from ValueEncoder are caught and turned into an empty string, as in
					// every other failing case here.
					return ValueEncoder.nodeId();
				}
				catch (Exception ex)
				{
					return "";
				}
			default:
				return "";
		}
	}
}
