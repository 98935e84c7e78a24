/*
 * Base of stream tasks. The host fills inputs and outputs and then calls execute, which reaches
 * them by position through getInput and getOutput.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit of stream work: reads from its numbered inputs and writes to its numbered outputs.
 */
abstract class AbstractTask {

    /** Inputs by number; the host adds them before execute. */
    final List<InputSource> inputs = new ArrayList<>();
    /** Outputs by number; the host adds them before execute. */
    final List<OutputSink> outputs = new ArrayList<>();
    /** Option bits of the task (0 = none). */
    protected final long options;

    protected AbstractTask(long options) {
        this.options = options;
    }

    public abstract void execute() throws ApiException;

    protected InputSource getInput(int index) {
        // An index beyond the added inputs makes the list throw IndexOutOfBoundsException.
        return inputs.get(index);
    }

    protected OutputSink getOutput(int index) {
        return outputs.get(index);
    }
}
