package EldaVan;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the document parser of another of the maker's products, which CallbackForwarder
 * drives: an in-process parser with only the members its callers use. getAttribute gives the
 * setting of that name (Validating, Mode, Version, Strict, Level); an unknown name fails.
 */
public class DocumentParser
{
  /** Raised by the owner while it applies its defaults. */
  public boolean configuring;

  private final Map<String, String> settings = new HashMap<String, String>();

  public DocumentParser(ParserEventListener callback, Object handler) { }

  public void setValidating(boolean value) { settings.put("Validating", String.valueOf(value)); }

  public void setMode(int value) { settings.put("Mode", String.valueOf(value)); }

  public void setVersion(int value) { settings.put("Version", String.valueOf(value)); }

  public void setStrict(boolean value) { settings.put("Strict", String.valueOf(value)); }

  public void setLevel(int value) { settings.put("Level", String.valueOf(value)); }

  public String getAttribute(String name)
  {
    String value = settings.get(name);
    if (value == null)
    {
      throw new ApiException(201, "Unknown attribute: " + name);
    }
    return value;
  }
}
