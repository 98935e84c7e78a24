/*
 * Reads an algorithm identifier from a StructReader: a sequence holding an OID and, optionally, a
 * parameters element wrapped in tag 0xA0.
 */
package EldaVan;

class AlgorithmIdentifier {

    public String oid = "";
    public byte[] encodedParams = null;
    public AlgorithmParams params = null;

    public void readFrom(StructReader r) {
        r.beginSequence();
        oid = r.readObjectId();
        if(r.hasMore()) {
            r.beginConstructed(0xA0);
            // 1.2.840.113549.1.9.16.1.4 is the TSTInfo content type
            if(oid.equals("1.2.840.113549.1.9.16.1.4")) {
                r.beginConstructed(4);
                // For this OID the parameters are parsed into params, and markPosition with
                // getMarkedBytes also keeps their raw encoding.
                r.markPosition();
                params = new AlgorithmParams();
                params.readFrom(r);
                encodedParams = r.getMarkedBytes();
                r.endConstructed();
            } else {
                encodedParams = r.readElement();
            }
            r.endConstructed();
        }
        r.endSequence();
    }
}
