package EldaVan;

/**
 * SupportedCommandFilter lets supported commands through to the SQL command processor and rejects the others.
 */

final class SupportedCommandFilter extends CommandFilter {

    /**
     * Constructor for a SupportedCommandFilter object.
     *
     * @param m_oContext    CommandContext which provides the access to the action facilities.
     * @param m_oNextAction The next action for this action.
     */
    public SupportedCommandFilter(CommandContext m_oContext,
                                  CommandAction m_oNextAction) {
        super(m_oContext, m_oNextAction);
    }

    /**
     * Performs the action for the given command. A close command is answered directly, an unsupported command gets
     * an error response, any other command goes to the SQL command processor.
     *
     * @param pvoCommand The command to send.
     * @return The response.
     * @throws Exception When the dispatch encounters a problem.
     */
    @Override
    public StatementResult dispatchCommand(Command pvoCommand)
            throws Exception {


        // Logged before the support check, so rejected commands are logged too.
        logger.log(
                2, session.getConnectionId(), Command.typeName(pvoCommand.getCode()));

        // Code 27 is answered directly with a CloseResponse and a zero status. It never reaches
        // the SQL processor.
        if (27 == pvoCommand.getCode()) {
            return new CloseResponse(new ResponseStatus(0, 0), session);
        } else if (14 != pvoCommand.getCode() &&
                0 != pvoCommand.getCode() &&
                11 != pvoCommand.getCode() &&
                15 != pvoCommand.getCode() &&
                16 != pvoCommand.getCode() &&
                20 != pvoCommand.getCode() &&
                31 != pvoCommand.getCode()) {
            // Any code other than the seven listed gets NOT_SUPPORTED, with the numeric code in
            // the message.
            SqlErrorCode oError =
                    SqlErrorCode.NOT_SUPPORTED.withMessage(MessageTranslator.format(
                            "The command '{0}' is not supported.", Integer.valueOf(pvoCommand.getCode())));
            return new ErrorResult(session, oError);
        }

        // Send the command to the SqlCommandProcessor
        return new SqlCommandProcessor(session, connection, false);
    }
}
