/*
 * Copies everything from the task's first input to its first output in chunks of up to 4096 bytes,
 * stopping when a read returns zero or less.
 */
package EldaVan;

class StreamCopyTask extends AbstractTask {

    public StreamCopyTask() {
        super(0L);
    }

    @Override
    public void execute() throws ApiException {
        InputSource inputStream = getInput(0);
        OutputSink outputStream = getOutput(0);
        byte[] buffer = new byte[4096];
        int len;
        while((len = inputStream.read(buffer, 0, buffer.length)) > 0) {
            outputStream.write(buffer, 0, len);
        }
    }
}
