/*
 * Base for one decoding step. A subclass's run reads from the input slots and writes to the output
 * slots, which are filled by index beforehand, and finish is called after run. The number of slots
 * is fixed at construction, and StreamInfo is built with the same counts.
 */
package EldaVan;

/**
 * One decoding step of a folder: reads its input streams and writes its output streams.
 */
abstract class Coder {
    private final StreamInfo streamInfo;
    private final CoderInput[] inputs;
    private final CoderOutput[] outputs;

    /**
     * Every slot starts as null, so getInput and getOutput return null until a slot is set. An
     * index outside the counts throws ArrayIndexOutOfBoundsException.
     */
    protected Coder(int inputCount, int outputCount) {
        streamInfo = new StreamInfo(inputCount, outputCount);
        inputs = new CoderInput[inputCount];
        outputs = new CoderOutput[outputCount];
    }

    /** Decodes all of the inputs into the outputs. */
    public abstract void run();

    /** Called after run; the in-memory coders have nothing left to flush. */
    public void finish() {
    }

    public StreamInfo getStreamInfo() {
        return streamInfo;
    }

    public int getOutputCount() {
        return outputs.length;
    }

    public CoderInput getInput(int index) {
        return inputs[index];
    }

    public void setInput(int index, CoderInput input) {
        inputs[index] = input;
    }

    public CoderOutput getOutput(int index) {
        return outputs[index];
    }

    public void setOutput(int index, CoderOutput output) {
        outputs[index] = output;
    }
}
