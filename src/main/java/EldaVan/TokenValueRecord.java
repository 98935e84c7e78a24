package EldaVan;

import java.util.Hashtable;

/**
 * Field 0 holds the value, field 1 the label and field 2 a table.
 */
class TokenValueRecord
      extends DataRecord {
    /**
     * Default constructor used by factories.
     */
    public TokenValueRecord() {
        super();
        // Both constructors must set the same header and flags.
        setHeader(encodeLong(29L));
        setFlags(192);
    }

    /**
     * Convenience constructor.
     *
     * @param psValue The token text.
     * @param psLabel The associated label.
     */
    public TokenValueRecord(String psValue,
                            String psLabel) {
        super();
        setHeader(encodeLong(29L));
        setFlags(192);
        setValue(psValue);
        setLabel(psLabel);
    }

    /**
     * Retrieve the textual value stored in the record.
     *
     * @return The token text or {@code null} if unavailable.
     */
    public String getTextValue() {
        // The value is written with encodeString, so it is read with getString. Its default is
        // null, unlike the "" default for the label.
        return getString(getField(0),
                                     null);
    }

    /**
     * Retrieve the associated label.
     *
     * @return The label or an empty string if not set.
     */
    public String getLabel() {
        // The label is written with encodeText, so it is read with getText.
        return getText(getField(1),
                                     "");
    }

    /**
     * Retrieve the associated metadata map instance.
     *
     * @return The map or {@code null} if not present.
     */
    public Hashtable getMap() {
        return getTable(getField(2));
    }

    /**
     * Convenience helper to determine whether the primary flag is set.
     *
     * @return {@code true} if the flag is present.
     */
    public boolean isPrimaryFlag() {
        return hasFlag(1);
    }

    /**
     * Convenience helper to determine whether the secondary flag is set.
     *
     * @return {@code true} if the flag is present.
     */
    public boolean isSecondaryFlag() {
        return hasFlag(2);
    }

    /**
     * Store a textual value inside the tag record.
     *
     * @param psValue The value to persist.
     */
    public void setValue(String psValue) {
        // The value always goes to field 0, which getTextValue reads.
        setField(encodeString(psValue),
                  0);
    }

    /**
     * Store a label for the value.
     *
     * @param psLabel The label to persist.
     */
    public void setLabel(String psLabel) {
        setField(encodeText(psLabel),
                  1);
    }

    /**
     * Factory helper that safely wraps an arbitrary {@link DataRecord} instance.
     *
     * @param poPayload The payload to wrap.
     *
     * @return A {@link TokenValueRecord} or {@code null} when no data is present.
     */
    public static TokenValueRecord wrap(DataRecord poPayload) {
        // A null or empty payload gives null rather than an empty wrapper.
        if ((poPayload != null)
                                && (!poPayload.isEmpty())) {
            TokenValueRecord oWrapper = new TokenValueRecord();
            // The copy starts from a record that already has this header and flags.
            oWrapper.copyFrom(poPayload);
            return oWrapper;
        }

        return null;
    }
}
