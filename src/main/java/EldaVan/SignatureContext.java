/*
 * A mutable holder for the values an XML signature yields, grouped into Text cells and a KeyInfo
 * with a certificate store. The cells are final and are changed in place through setValue, so
 * references handed out stay the same objects across reset. reset empties every Text value, clears
 * the certificates and resets the WS-Trust flag; it does not touch the settings map.
 */
package EldaVan;

import java.util.Map;

/**
 * What an XML signature holds: its id and XML, the key information (its XML, the key name and
 * the signer certificates) and whether it is a WS-Trust signature.
 */
public class SignatureContext {
    final Text signatureId = new Text();
    final Text signatureXml = new Text();
    final KeyInfo keyInfo = new KeyInfo();
    boolean wsTrustXmlSig;
    private Map<String, String> settings;

    /**
     * Empties every value.
     */
    public void reset() {
        signatureId.setValue("");
        signatureXml.setValue("");
        keyInfo.keyInfoXml.setValue("");
        keyInfo.keyName.setValue("");
        keyInfo.signerCerts.clear();
        wsTrustXmlSig = false;
    }

    public void setSettings(Map<String, String> settings) {
        this.settings = settings;
    }

    /** A text value. */
    static class Text {
        /**
         * Starts empty, the same state a value is in after reset.
         */
        private String value = "";

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /** The key information of a signature. */
    static class KeyInfo {
        final Text keyInfoXml = new Text();
        final Text keyName = new Text();
        final CertificateStore signerCerts = new CertificateStore();
    }
}
