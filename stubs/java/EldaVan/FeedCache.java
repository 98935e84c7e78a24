package EldaVan;

import java.io.File;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the disk feed cache of the rsb feed engine, which can't be had here: it reads a
 * feed saved as an RSS or Atom file, named by cacheName under the path. The channel's (or feed's)
 * own text elements make the first row, the summary; each item (or entry) makes one more row, its
 * text elements by name. Without the file getRows gives null.
 */
public class FeedCache
{
	public static final int UTF8 = 1;
	public static final int PERSISTENT = 1;

	public String cacheName;
	public int encoding;
	public int storage;
	private final String path;
	private Vector rows;

	public FeedCache(String path, String name)
	{
		this.path = path;
		this.cacheName = name;
	}

	public void load(HttpContext context) throws ConfigException
	{
		File file = new File(path, cacheName);
		if (!file.isFile())
		{
			return;
		}
		try
		{
			Element feed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			Node channel = feed.getElementsByTagName("channel").item(0);
			rows = new Vector();
			rows.add(new ResultRow());
			readItems(channel == null ? feed : channel, (ResultRow) rows.get(0));
		}
		catch (Exception e)
		{
			throw new ConfigException("rsb:saved_feed", "The saved feed '" + file + "' can't be read: " + e.getMessage());
		}
	}

	/** Text elements go into the row; items and entries each become a row of their own. */
	private void readItems(Node parent, ResultRow row)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}
			if (n.getNodeName().equals("item") || n.getNodeName().equals("entry"))
			{
				ResultRow item = new ResultRow();
				rows.add(item);
				readItems(n, item);
			}
			else if (((Element) n).getElementsByTagName("*").getLength() == 0)
			{
				// An Atom link gives its address in href.
				String href = ((Element) n).getAttribute("href");
				row.set(n.getNodeName(), n.getTextContent().length() == 0 && href.length() > 0 ? href : n.getTextContent());
			}
		}
	}

	public Vector getRows()
	{
		return rows;
	}
}
