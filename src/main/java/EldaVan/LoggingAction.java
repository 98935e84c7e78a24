/*
 * Does not run the command. It logs the command's type name and SQL, passes the SQL to the
 * recorder and returns an EmptyResult.
 */
package EldaVan;

final class LoggingAction extends RequestAction {
    private final Recorder recorder;

    public LoggingAction(ActionClient client, ActionInput input, Recorder recorder) {
        super(client, input);
        this.recorder = recorder;
    }

    @Override
    public StatementResult execute(Command request) throws Exception {
        logger.log(2, source.getName(), Command.typeName(request.getCode()) + " " + request.getSql());
        this.recorder.record(request.getSql());
        return new EmptyResult();
    }
}
