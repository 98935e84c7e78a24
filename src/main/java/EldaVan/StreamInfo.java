/*
 * Records how many input and output streams a coder has.
 */
package EldaVan;

/**
 * Number of input and output streams of a coder.
 */
class StreamInfo {
    public final int inputCount;
    public final int outputCount;

    StreamInfo(int inputCount, int outputCount) {
        this.inputCount = inputCount;
        this.outputCount = outputCount;
    }
}
