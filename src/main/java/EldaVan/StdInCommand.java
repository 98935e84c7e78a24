/*
 * Runs a script command and feeds its standard input, first from the stdIn stream and then from
 * the file named by getStdInFile, through a state machine in sendStdIn. State 0 starts a run, 1
 * sends stream input, 2 sends the file, and 3 closes standard input, waits for the process to exit
 * and returns to 0. In async mode each sendStdIn or poll call advances one step and errors go to
 * the session; otherwise sendStdIn loops to the end and throws any error. write sends the command
 * and resets the state; finish reports completion and releases resources.
 */
package EldaVan;

import java.io.FileInputStream;
import java.io.IOException;

class StdInCommand extends ScriptCommand
{

    private FileInputStream stdInStream;

    public StdInCommand(String command)
    {
        super(command);
        stdInStream = null;
        setInteractive(false);
    }

    @Override
    public void reset()
    {
        // Interactive is cleared before the base reset, as in the constructor.
        setInteractive(false);
        super.reset();
    }

    @Override
    public void write(CommandWriter writer)
    {
        super.write(writer);
        if(hasCredentials())
            writer.writeCredentials(this, getUserName(), getDomain(), getPassword(), getLogonType(), StringUtils.fromBoolean(getProfileOption()));
        writer.writeAttribute(this, "exec", getCommandLine());
        setFinished(false);
        // Each write starts a new run, so sendStdIn begins again at state 0.
        state = 0;
    }

    @Override
    public void read(CommandReader reader)
    {
        super.read(reader);
    }

    @Override
    public void poll()
    {
        // Polling never starts a run; only a direct sendStdIn call leaves state 0.
        if(async && state != 0)
            sendStdIn();
    }

    // In async mode every call runs a single step; otherwise it loops until all input is sent
    public String sendStdIn()
    {
        do
        {
step:
            {
                try
                {
                    // A stored error ends the run: it is rethrown into the catch below, which
                    // moves to state 3.
                    if(state != 0 && error != null)
                        throw error;
                    switch(state)
                    {
                    case 0:
                        error = null;
                        if(async)
                            commandId = session.nextCommandId();
                        state = 1;
                        // Leaving the labelled block ends this step; sync mode loops back for the
                        // next one.
                        break step;

                    case 1:
                        if(stdIn != null)
                            try
                            {
                                byte buffer[] = new byte[16384];
                                int read;
                                // One chunk of up to 16384 bytes per step; the state stays 1 while
                                // the stream returns data.
                                if((read = stdIn.read(buffer, 0, buffer.length)) > 0)
                                {
                                    writeStdIn(buffer, 0, read);
                                    break step;
                                }
                            }
                            catch(IOException ex)
                            {
                                throw new ApiException(305, "Could not send std in to executing command: " + ApiException.messageOf(ex));
                            }
                        // Once the stream is null or drained, the named file, if any, is opened
                        // and its byte count reset.
                        if(!StringUtils.isEmpty(getStdInFile()))
                            try
                            {
                                stdInStream = new FileInputStream(getStdInFile());
                                session.log("[StdInFile] Start sending \"" + stdInName + "\".");
                                bytesSent = 0L;
                            }
                            catch(Exception ex)
                            {
                                throw new ApiException(305, "An I/O exception has occurred: " + ApiException.messageOf(ex));
                            }
                        state = 2;
                        // This break leaves only the switch, so the first file chunk is sent in
                        // this same step.
                        break;

                    case 2:
                        break;

                    default:
                        // Other states do no work here; state 3 is handled after the block.
                        break step;
                    }
                    if(stdInStream != null)
                    {
                        try
                        {
                            byte buffer[] = new byte[16384];
                            int read;
                            if((read = stdInStream.read(buffer, 0, buffer.length)) > 0)
                            {
                                writeStdIn(buffer, 0, read);
                                bytesSent += read;
                                session.log("[StdInFile] " + bytesSent + " bytes sent for \"" + stdInName + "\".");
                                // The state stays 2 until the file returns no more data.
                                break step;
                            }
                            session.log("[StdInFile] Finish sending \"" + stdInName + "\".");
                        }
                        catch(IOException ex)
                        {
                            throw new ApiException(305, "An I/O exception has occurred: " + ApiException.messageOf(ex));
                        }
                        try
                        {
                            stdInStream.close();
                        }
                        catch(Exception ignored) { }
                        stdInStream = null;
                    }
                    stdInName = "";
                    state = 3;
                }
                catch(Exception ex)
                {
                    try
                    {
                        // Any exception from closing, including one from a null stream, is
                        // ignored.
                        stdInStream.close();
                    }
                    catch(Exception ignored) { }
                    stdInStream = null;
                    if(ex instanceof ApiException)
                        error = (ApiException)ex;
                    else
                        error = new ApiException(ex);
                    // Every error is reported to the session with the command id, even in sync
                    // mode, where it is also thrown.
                    session.reportError(commandId, error.getCode(), error.getMessage());
                    state = 3;
                }
            }
            if(state == 3)
            {
                closeStdIn();
                // Only a process with a positive pid is waited for.
                if(getProcess() != null && getProcess().getPid() > 0)
                    waitForExit();
                // Back to state 0 so the next run starts clean; this break ends the loop in sync
                // mode as well.
                state = 0;
                break;
            }
        } while(!async);
        if(!async && error != null)
            throw error;
        else
            return commandId;
    }

    public void waitForExit()
    {
        // Keeps pumping session events until the process exits, checking the connection each
        // round.
        while(!hasExited())
        {
            session.processEvents();
            if(hasExited())
                break;
            if(!session.isConnected())
                throw new ApiException(1001, "Command execution failed: server disconnected before the process exited.");
        }
        try
        {
            // Errors while collecting the exit status are reported, not thrown.
            collectExitStatus();
        }
        catch(ApiException ex)
        {
            session.reportError(commandId, ex.getCode(), ex.getMessage());
        }
    }

    @Override
    public void finish()
    {
        setFinished(true);
        if(async)
        {
            // Success is reported as code 0 with an empty message.
            int code = error != null ? error.getCode() : 0;
            String message = error != null ? error.getMessage() : "";
            session.reportCompleted(commandId, code, message, getExitCode());
        }
        // Resources are released before finish listeners are fired.
        ResourceUtil.release(resources);
        fireFinished();
    }

}
