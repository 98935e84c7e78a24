package EldaVan;

final class LoggingAction extends AbstractAction {
    private final Recorder recorder;

    public LoggingAction(ActionClient client, ActionInput input, Recorder recorder) {
        super(client, input);
        this.recorder = recorder;
    }

    @Override
    public ActionResult execute(Request request) throws Exception {
        // Logs the request type and target at level 2, then records the target; the result is
        // always empty.
        logger.log(2, source.getName(), Request.typeName(request.getType()) + " " + request.getTarget());
        this.recorder.record(request.getTarget());
        return new EmptyResult();
    }
}
