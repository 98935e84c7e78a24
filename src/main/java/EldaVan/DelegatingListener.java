package EldaVan;

/**
 * A listener that owns a format engine and forwards the engine's events to a delegate.
 */

public class DelegatingListener
        implements X12Listener {
    private FormatEngine engine = null;

    private X12Listener delegate = null;

    /**
     * Constructs a listener without a delegate.
     */
    public DelegatingListener() {
        this(null);
    }

    /**
     * Constructor for the listener.
     *
     * @param poDelegate The listener that will be called by the engine object.
     */
    public DelegatingListener(X12Listener poDelegate) {
        this(poDelegate, null);
    }

    /**
     * Constructor for the listener. The owner object is passed on to the engine; when it is null, this object is
     * used instead.
     *
     * @param poDelegate The listener that will be called by the engine object.
     * @param poOwner    The parent object that owns this object.  NULL implies this object takes the responsibility.
     */
    public DelegatingListener(X12Listener poDelegate,
                              Object poOwner) {
        // A null delegate is allowed. Every callback checks for it and drops the event.
        this.delegate = poDelegate;

        try {
            // When no owner is given, this listener acts as the engine's owner.
            engine = new FormatEngine(this,
                                            (poOwner == null) ? this : poOwner);
            // internalSetup stays true only while the initial empty input, output and format are
            // set.
            engine.internalSetup = true;
            engine.setNotify(false);
            engine.setInput("");
            engine.setOutput("");
            engine.setFormat("");
        } catch (ApiException ste) {
            // nothing to do
        }

        // This sits outside the try, so the flag is cleared even when a setter throws
        // ApiException.
        engine.internalSetup = false;
    }

    /**
     * Formats the given string with the engine using the currently active properties.
     *
     * @param psItem The string item of value.
     *
     * @return The formatted string.
     */
    public String formatString(String psItem) {
        // ApiException is wrapped in an unchecked WrappedApiException, so callers need not declare
        // it.
        try {
            return engine.format(psItem);
        } catch (ApiException ste) {
            throw new WrappedApiException(ste);
        }
    }

    /**
     * This method delegates the call to the delegate listener.
     *
     * @see X12Listener#onFlags(int, boolean[]) onFlags
     */
    @Override
    public void onFlags(int pnType,
                        boolean[] paFlags) {
        // Without a delegate, engine callbacks are silently discarded.
        if (delegate != null) {
            delegate.onFlags(pnType, paFlags);
        }
    }

    /**
     * This method delegates the call to the delegate listener.
     *
     * @see X12Listener#onCount(int) onCount
     */
    @Override
    public void onCount(int pnInstances) {
        if (delegate != null) {
            delegate.onCount(pnInstances);
        }
    }

    /**
     * This method delegates the call to the delegate listener.
     *
     * @see X12Listener#onColumn(String,int,int,String,boolean[]) onColumn
     */
    @Override
    public void onColumn(String psName,
                         int pnHours,
                         int pnAccessType,
                         String psStyle,
                         boolean[] paFlags) {
        if (delegate != null) {
            delegate.onColumn(psName, pnHours,
                                 pnAccessType, psStyle, paFlags);
        }
    }

    /**
     * This method delegates the call to the delegate listener.
     *
     * @see X12Listener#onNames(String[],boolean[]) onNames
     */
    @Override
    public void onNames(String[] paNames,
                        boolean[] paFlags) {
        if (delegate != null) {
            delegate.onNames(paNames, paFlags);
        }
    }

    /**
     * This method delegates the call to the delegate listener.
     *
     * @see X12Listener#onBlob(byte[],String,long,int) onBlob
     */
    @Override
    public void onBlob(byte[] paData,
                       String psMimeType,
                       long pnValue,
                       int pnDataSize) {
        if (delegate != null) {
            delegate.onBlob(paData, psMimeType,
                                 pnValue, pnDataSize);
        }
    }
}
