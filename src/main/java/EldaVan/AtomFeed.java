/*
 * Writes Atom feeds through two AtomWriter instances, one for the feed and one for entries, which
 * share the same target. It keeps feed metadata and a MaxEntries parameter. Every event callback
 * is forwarded to the provider when that object also implements FeedListener. reset rebuilds the
 * entry builder and its XmlWriter, clears collected entries, and reconfigures both writers with
 * indenting and the Atom namespace.
 */
package EldaVan;

import java.util.Vector;

public class AtomFeed extends FeedWriterBase
{
  private static final byte[] utf8Bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

  private static String xmlnsPrefix = "xmlns";

  private Vector entries = new Vector();
  private EntryBuilder entryBuilder = new EntryBuilder();
	private XmlWriter writer = null;
  private EntryInfo entryInfo = new EntryInfo();
  private byte[] buffer = defaultBuffer;

  protected AtomWriter atomFeedWriter = null;
  protected AtomWriter atomEntryWriter = null;

  private String title = "";
  private String author = "";
  private String subtitle = "";
  private String rights = "";

  private int maxEntries = -1;

  /**
   * Set only when the provider implements FeedListener. While it is null, the callbacks below do
   * nothing except onEnd's base-class call.
   */
  private FeedListener listener =  null;

  public AtomFeed(Object provider, Object target) {
    super(provider, target);
    if(provider instanceof FeedListener) {
      this.listener =(FeedListener)provider;
    }

    setOffset(0L);

    // Both writers must exist before reset runs, because reset dereferences them.
    atomFeedWriter = new AtomWriter(this, target);
    atomEntryWriter = new AtomWriter(this, target);

    writerOptions.setEncoding("UTF-8");

    // reset declares ApiException; the constructor discards it, so construction never fails on it.
    try
    {
      reset();
    }
    catch (ApiException caughtException) {}
  }

  @Override
  public void close(boolean flushBuffers) {
    if (atomFeedWriter != null) {
      atomFeedWriter.flush();
    }
    if (atomFeedWriter != null) {
      atomEntryWriter.flush();
    }

    super.close(flushBuffers);
  }

  @Override
  public void reset() throws ApiException {
    // The builder and the XmlWriter bound to its output are replaced together, so the writer never
    // points at a discarded builder.
    entryBuilder = new EntryBuilder();
    writer = new XmlWriter(entryBuilder.getOutput());
    entryInfo = new EntryInfo();
    buffer = defaultBuffer;

    entries.clear();

    // Each writer is reset before indenting and the Atom default namespace are applied, so these
    // settings hold after every reset.
    atomFeedWriter.reset();
    atomFeedWriter.setIndenting(true);
    atomEntryWriter.reset();
    atomEntryWriter.setIndenting(true);

    atomFeedWriter.setDefaultNamespace("http://www.w3.org/2005/Atom");
    atomEntryWriter .setDefaultNamespace("http://www.w3.org/2005/Atom");
  }

  @Override
  public void setRights(String oValue) {
    rights = oValue;
  }

  @Override
  public String getRights() {
    return rights;
  }


  /*
   * Returns or sets a human-readable subtitle or description of the Feed.
   */
  @Override
  public void setSubtitle(String oValue) {
    // Unlike rights and author, the subtitle is normalized through ByteUtil before it is stored.
    subtitle = ByteUtil.normalize(oValue);
  }

  @Override
  public String getSubtitle() {
    return this.subtitle;
  }

  public void setAuthor(String oValue) {
    author = oValue;
  }

  public void setTitle(String oValue) {
    this.title = oValue;
  }

  /**
   * For MaxEntries, a query returns the current value as text, which is "-1" until set. Otherwise
   * the value is read as an int, stored, and an empty string is returned. Any other name goes to
   * the base class.
   */
  @Override
  protected String getParam(ParamValue param) throws ApiException {
    if (param.hasName("MaxEntries")) {
      if (param.isQuery())
      {
        return "" + maxEntries;
      }
      else
      {
        this.maxEntries = param.getInt();
        return "";
      }
    } else {
      return super.getParam(param);
    }
  }

  @Override
  public void onText(int text, String data) {
    if (listener != null) {
      listener.onText(text, data);
    }
  }

  @Override
  public void onEntity(String text, int number, String data, String attrName) {
    if (listener != null) {
      listener.onEntity(text, number, data);
    }
  }

  @Override
  public void onEnd(int number, String data) {
    // Unlike the other callbacks, onEnd runs the base-class handling first and forwards
    // afterwards.
    super.onEnd(number, data);

    if (listener != null) {
      listener.onEnd(number, data);
    }
  }

  @Override
  public void onClose(int number) {
    if (listener != null) {
      listener.onClose(number);
    }
  }

  @Override
  public void onBinary(int text, long number, byte[] attrName) {
    if (listener != null) {
        // text also indexes the base class's valueTypes array, whose entry formats number into the
        // string passed to the listener.
        listener.onBinary(text, number,   this.valueTypes[text].format(number),   attrName);
      }
  }

  @Override
  public void onOpen(int number) {
    if (listener != null) {
        listener.onOpen(number);
      }
  }

  @Override
  public void onValue(int number, String data) {
    if (listener != null) {
      listener.onValue(number, data);
    }
  }

  @Override
  public void onProperty(String text, String data) {
    if (listener != null) {
      listener.onProperty(text, data);
    }
  }

  @Override
  public void onFlags(String text, boolean[] data) {
    if (listener != null) {
      listener.onFlags(text, data);
    }
  }

  @Override
  public void onLink(String text, String data, String name, String value, String rel, boolean isEntry) {
    if (listener != null) {
      listener.onLink(text, data, name, value, rel, isEntry);
    }
  }

  @Override
  public void onEntityEnd(String text, int number, String data) {
    if (listener != null) {
      listener.onEntityEnd(text, number, data);
    }
  }

  @Override
  public void onNamedValue(int type, String text, String data) {
    if (listener != null) {
      listener.onNamedValue(type, text, data);
    }
  }
}
