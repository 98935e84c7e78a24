/*
 * Base of the EDI dialects. Subclasses answer which tokens are trailers and what the interchange
 * version is, while the defaults here say that both interchange and transaction envelopes have
 * headers and write trailers. isTrailerSegment and getTransactionVersion are built on those
 * abstract answers. Two settings, qualifier expansion and the service string, are stored here.
 */
package EldaVan;

/**
 * What every EDI dialect tells about its envelopes, beyond its keywords and delimiters: which
 * header and trailer segments it has, the version of a transaction set and the service string
 * (the EDIFACT UNA advice) it carries.
 */
abstract class DialectBase {

  private boolean expandQualifierValues;
  /**
   * Starts empty, so getServiceString returns "" until a value is set.
   */
  private String serviceString = "";

  public abstract String getVersion();

  public abstract boolean isTransactionTrailer(String token);

  public abstract boolean isGroupTrailer(String token);

  public abstract boolean isInterchangeTrailer(String token);

  public boolean hasInterchangeHeader() { return true; }
  public boolean hasTransactionHeader() { return true; }
  public boolean writesInterchangeTrailer() { return true; }
  public boolean writesTransactionTrailer() { return true; }

  /**
   * Whether the trailer segment must be written even when footers are left out.
   */
  public boolean requiresTrailer(EdiSegment segment) { return false; }

  /**
   * Transaction, group and interchange trailers (the last three keywords).
   */
  public boolean isTrailerSegment(String tag) {
    // A tag counts as a trailer if any one of the three checks accepts it.
    return isTransactionTrailer(tag) || isGroupTrailer(tag) || isInterchangeTrailer(tag);
  }

  /**
   * The version of a transaction set: its third element (X12 ST03) when given, otherwise the
   * version of the interchange.
   */
  public String getTransactionVersion(EdiSegment header) {
    // Index 2 is the third element; a header without it falls back to getVersion, the
    // interchange's version.
    return header.hasValue(2) ? header.getValue(2) : getVersion();
  }

  public void setExpandQualifierValues(boolean value) {
    expandQualifierValues = value;
  }

  public String getServiceString() {
    return serviceString;
  }

  public void setServiceString(String value) {
    serviceString = value;
  }
}
