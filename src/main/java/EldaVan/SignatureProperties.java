/*
 * Exposes signature settings as named properties and forwards progress events to its owner.
 * getProperty serves both reads and writes: for each known name it returns the current value on a
 * get, or stores the request's value and returns an empty string on a set. Unknown names go to the
 * base class. Most values live in the SignatureContext, while the relationship number is kept in
 * this object. The constructor runs initialize, which recreates any null helpers, clears the
 * stores and resets the context with the current settings.
 */
package EldaVan;

import java.util.Vector;

public class SignatureProperties
        extends BaseComponent {
    /**
     * Names matched by getProperty; the signer certificate count and encoded names are handled
     * there for gets only.
     */
    public static final String KE_PROPERTY_SIGNATURE_ID = "SignatureID";
    public static final String KE_PROPERTY_SIGNATURE_XML = "SignatureXML";
    public static final String KE_PROPERTY_KEYINFO_XML = "KeyInfoXML";
    public static final String KE_PROPERTY_KEY_NAME = "KeyName";
    public static final String KE_PROPERTY_SIGNATURE_RELATIONSHIP = "SignatureRelationship";
    public static final String KE_PROPERTY_SIGNER_CERT_COUNT = "SignerCertCount";
    public static final String KE_PROPERTY_SIGNER_CERT_ENCODED = "SignerCertEncoded";
    public static final String KE_PROPERTY_WS_TRUST_XML_SIG = "WSTrustXMLSig";

    /**
     * Holds the signature id, signature XML, key info, signer certificates and trust flag that
     * getProperty reads and writes.
     */
    private SignatureContext signatureContext = new SignatureContext();
    private TextBuffer xmlStore = new TextBuffer();
    private TextBuffer keyInfoStore = new TextBuffer();
    private PathHolder pathStore = new PathHolder();
    private CertificateStore certificateHolder = new CertificateStore();
    private int mode;
    /**
     * Kept here rather than in the context; initialize resets it to 0, and getProperty returns it
     * as decimal text.
     */
    private int relationship;
    private Vector pendingEntries = new Vector();
    private boolean initialized;
    /**
     * Set only when the owner is a ProgressListener; while null, the three forwarding callbacks do
     * nothing.
     */
    private ProgressListener listener = null;

    public SignatureProperties(Object poOwner,
                               Object poHome) {
        super(poOwner, poHome);
        if (poOwner instanceof ProgressListener) {
            listener = (ProgressListener) poOwner;
        }

        // A failure in initialize is caught and ignored, so construction still completes.
        try {
            initialize();
        } catch (ApiException ste) {
            // nothing to do
        }

        initialized = false;
    }

    @Override
    protected String getProperty(PropertyRequest psData)
            throws ApiException {
        // Each branch returns the value on a get; on a set it stores the request's value and falls
        // through to the final empty-string return.
        if (psData.hasName(KE_PROPERTY_SIGNATURE_ID)) {
            if (psData.isGet()) {
                return getSignatureId();
            }
            setSignatureId(psData.getValue());
        } else if (psData.hasName(KE_PROPERTY_SIGNATURE_XML)) {
            if (psData.isGet()) {
                return getSignatureXml();
            }
            setSignatureXml(psData.getValue());
        } else if (psData.hasName(KE_PROPERTY_KEYINFO_XML)) {
            if (psData.isGet()) {
                return signatureContext.keyInfo.keyInfoXml.getValue();
            }
            signatureContext.keyInfo.keyInfoXml.setValue(psData.getValue());
        } else if (psData.hasName(KE_PROPERTY_KEY_NAME)) {
            if (psData.isGet()) {
                return signatureContext.keyInfo.keyName.getValue();
            }
            signatureContext.keyInfo.keyName.setValue(psData.getValue());
        } else if (psData.hasName(KE_PROPERTY_SIGNATURE_RELATIONSHIP)) {
            if (psData.isGet()) {
                return "" + relationship;
            }
            // A set parses the request as an int; a get returns the number as decimal text.
            relationship = psData.getInt();
        } else if (psData.hasName(KE_PROPERTY_SIGNER_CERT_COUNT)
                                   && psData.isGet()) {
            return "" + signatureContext.keyInfo.signerCerts.size();
        } else if (psData.hasName(KE_PROPERTY_SIGNER_CERT_ENCODED)
                                   && psData.isGet()) {
            int nIndex = psData.getIndex();
            // An index outside 0 to count minus 1 yields an empty string; for example, index 2
            // with two certificates.
            if (nIndex >= 0
                && nIndex < signatureContext.keyInfo.signerCerts.size()) {
                return signatureContext.keyInfo.signerCerts.getEncoded(nIndex);
            }
            return "";
        } else if (psData.hasName(KE_PROPERTY_WS_TRUST_XML_SIG)) {
            if (psData.isGet()) {
                // Concatenating with an empty string renders the flag as text.
                return signatureContext.wsTrustXmlSig + "";
            }
            signatureContext.wsTrustXmlSig = psData.getBoolean();
        } else {
            // Any name not listed above is resolved by the base class.
            return super.getProperty(psData);
        }

        return "";
    }

    /**
     * Forwards the call to the listener, if there is one.
     * @see ProgressListener#onProgress(int, String) onProgress
     */
    @Override
    public void onProgress(int pnCurrent,
                           String psDescription) {
        if (listener != null) {
            listener.onProgress(pnCurrent, psDescription);
        }
    }

    /**
     * Forwards the call to the listener, if there is one.
     * @see ProgressListener#onMessage(String) onMessage
     */
    @Override
    public void onMessage(String psMessage) {
        if (listener != null) {
            listener.onMessage(psMessage);
        }
    }

    /**
     * Forwards the call to the listener, if there is one.
     * @see ProgressListener#onData(long,int,int,boolean[]) onData
     */
    @Override
    public void onData(long pnBytes,
                       int pnRows,
                       int pnColumns,
                       boolean[] paNullFlags) {
        if (listener != null) {
            listener.onData(pnBytes, pnRows, pnColumns,
                                 paNullFlags);
        }
    }

    public String getSignatureId() {
        return signatureContext.signatureId.getValue();
    }

    public String getSignatureXml() {
        return signatureContext.signatureXml.getValue();
    }

    public void setSignatureId(String id) {
        signatureContext.signatureId.setValue(id);
    }

    public void setSignatureXml(String id) {
        signatureContext.signatureXml.setValue(id);
    }

    @Override
    public void initialize()
            throws ApiException {
        // The base state is reset first. Each helper is then recreated only if null and emptied,
        // so repeated calls reuse the same objects.
        super.initialize();
        mode = 1;
        relationship = 0;
        if (signatureContext == null) {
            signatureContext = new SignatureContext();
        }
        if (xmlStore == null) {
            xmlStore = new TextBuffer();
        }
        if (keyInfoStore == null) {
            keyInfoStore = new TextBuffer();
        }
        if (certificateHolder == null) {
            certificateHolder = new CertificateStore();
        }
        if (pathStore == null) {
            pathStore = new PathHolder();
        }
        xmlStore.clear();
        keyInfoStore.clear();
        certificateHolder.clear();
        this.setState(2);
        signatureContext.reset();
        // Settings are applied after the reset, onto the freshly cleared context.
        signatureContext.setSettings(getSettings());
        // The path store restarts at the root "/".
        pathStore.setPath("/");
    }
}
