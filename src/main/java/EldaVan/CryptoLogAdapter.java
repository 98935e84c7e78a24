/*
 * Offers string encryption through a PgpEncryptor that is set up once in the constructor, and
 * passes every log callback on to an optional inner listener. The adapter hands itself to the
 * encryptor as its listener, and also as its key argument when no key is given. So log output from
 * the encryptor comes back through these methods and reaches the wrapped listener.
 */
package EldaVan;

public class CryptoLogAdapter implements LogListener {

  private PgpEncryptor encoder = null;
  private LogListener listener = null;

  public CryptoLogAdapter() {
    this(null);
  }

  public CryptoLogAdapter(final LogListener listener) {
    this(listener, null);
  }

  public CryptoLogAdapter(final LogListener listener, final Object key) {
    this.listener = listener;
    try {
      // When key is null the adapter itself takes the key argument's place.
      encoder = new PgpEncryptor(this, (key == null) ? this : key);
      // The flag stays on while the setters run. It is cleared after the try block, so it is also
      // cleared when a setter throws and the rest of the setup is skipped.
      encoder.initializing      = true;
      encoder.setCompressionEnabled(false);
      encoder.setSigningEnabled(false);
      encoder.setKeyData(new byte[0]);
      encoder.setAsciiArmor(false);
      encoder.setAlgorithm("3DES");
      encoder.setMode(1);
      encoder.setKeyPassword("");
      encoder.setInitVector(new byte[0]);
      encoder.setKeyId("");
      encoder.setKeyFormat("PEM");
      encoder.setHashAlgorithm("SHA256");
      encoder.setEncoded(false);
      encoder.setStrict(false);
    } catch(final ApiException e) {
      // setup errors are ignored
    }
    encoder.initializing = false;
  }

  public String encrypt(final String content) {
    try {
      return encoder.encrypt(content);
    } catch(final ApiException ae) {
      // encrypt declares no checked exceptions, so the ApiException is rethrown wrapped in
      // WrappedApiException.
      throw new WrappedApiException(ae);
    }
  }

  @Override
  public void logMessage(final int level, final String message) {
    // Each forwarding method drops the call when no inner listener was given.
    if(listener != null) {
      listener.logMessage(level, message);
    }
  }

  @Override
  public void logDetail(final int level, final String message, final String detail) {
    if(listener != null) {
      listener.logDetail(level, message, detail);
    }
  }

  @Override
  public void logEvent(final String grp, final String evt, final String summary, final String detail) {
    if(listener != null) {
      listener.logEvent(grp, evt, summary, detail);
    }
  }

  @Override
  public void logBinaryEvent(final String grp, final String evt, final String type, final byte[] data) {
    if(listener != null) {
      listener.logBinaryEvent(grp, evt, type, data);
    }
  }
}
