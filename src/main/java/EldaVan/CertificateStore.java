/*
 * A list of certificates held as raw DER bytes. Each one is handed out as standard Base64 text
 * without line breaks.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Certificates in their encoded (DER) form.
 */
public class CertificateStore {
    private final List<byte[]> certificates = new ArrayList<byte[]>();

    public int size() {
        return certificates.size();
    }

    /**
     * A certificate as Base64 text.
     */
    public String getEncoded(int index) {
        // An index outside 0..size()-1 throws IndexOutOfBoundsException.
        return Base64.getEncoder().encodeToString(certificates.get(index));
    }

    public void clear() {
        certificates.clear();
    }
}
