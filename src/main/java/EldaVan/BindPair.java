/*
 * Holds the four stream indexes of one link between coders: which output of which coder feeds
 * which input of which coder. The fields are final.
 */
package EldaVan;

/**
 * Links an output stream of one coder to an input stream of another.
 */
class BindPair {
    public final int fromCoder;
    public final int fromStream;
    public final int toCoder;
    public final int toStream;

    BindPair(int fromCoder, int fromStream, int toCoder, int toStream) {
        this.fromCoder = fromCoder;
        this.fromStream = fromStream;
        this.toCoder = toCoder;
        this.toStream = toStream;
    }
}
