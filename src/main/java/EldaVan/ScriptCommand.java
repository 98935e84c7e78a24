/*
 * Holds a command's settings and run state for a remote-exec session. The session sends the
 * request through write and takes the started ExecProcess from read. It then moves the command on
 * through poll, streaming standard input through writeStdIn and closeStdIn. Once the process has
 * exited, collectExitStatus records its code, and finish marks the command done and logs it. reset
 * clears the run state but keeps the command line, credentials and input settings, so the same
 * object can run again.
 */
package EldaVan;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A command run by a remote-exec session: its command line, the credentials it runs under, its
 * standard input (a stream, then a file) and the process it started.
 */
class ScriptCommand
{
    /** Step of the stdin send sequence (see StdInCommand). */
    protected int state;
    /** In async mode each call runs one step and errors are kept, not thrown. */
    protected boolean async;
    /**
     * Error kept from an async step; reset clears it.
     */
    protected ApiException error;
    /**
     * Tag that fireFinished puts at the start of its log line.
     */
    protected String commandId;
    /**
     * Session that receives the log line; when it is null, fireFinished writes nothing.
     */
    protected ExecSession session;
    /** Standard input sent first, or null. */
    protected InputStream stdIn;
    /** File whose content is sent after stdIn, or null. */
    protected String stdInFile;
    /** Name of the std-in file, for the log. */
    protected String stdInName = "";
    protected long bytesSent;
    /** Held open while the command runs; released when it finishes. */
    protected final List<Closeable> resources = new ArrayList<Closeable>();
    protected String userName;
    protected String domain;
    protected String password;
    protected int logonType;
    protected boolean loadProfile;

    private final String commandLine;
    private boolean interactive;
    private boolean finished;
    private ExecProcess process;
    /**
     * Starts at -1 and stays there until collectExitStatus reads a real code.
     */
    private int exitCode = -1;

    public ScriptCommand(String commandLine)
    {
        this.commandLine = commandLine;
    }

    public void setInteractive(boolean interactive)
    {
        this.interactive = interactive;
    }

    /** Makes the command ready to run again. */
    public void reset()
    {
        // Only progress and outcome fields go back to their start values. stdIn, stdInFile, the
        // credentials, interactive and resources are left as they are.
        state = 0;
        error = null;
        bytesSent = 0L;
        finished = false;
        process = null;
        exitCode = -1;
    }

    /** Writes the command's request. */
    public void write(CommandWriter writer)
    {
        // Only the interactive flag is written as an attribute of the request.
        writer.writeAttribute(this, "interactive", StringUtils.fromBoolean(interactive));
    }

    /** Reads the reply to the request: the started process. */
    public void read(CommandReader reader)
    {
        // process stays null until this runs, and hasExited reports true while it is null.
        process = reader.getProcess();
    }

    /** Moves the command forward when the session polls it. */
    public void poll()
    {
    }

    public void finish()
    {
        setFinished(true);
        fireFinished();
    }

    public String getCommandLine()
    {
        return commandLine;
    }

    public void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    public boolean hasCredentials()
    {
        return !StringUtils.isEmpty(userName);
    }

    public String getUserName()
    {
        return userName;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getPassword()
    {
        return password;
    }

    public int getLogonType()
    {
        return logonType;
    }

    public boolean getProfileOption()
    {
        return loadProfile;
    }

    public String getStdInFile()
    {
        return stdInFile;
    }

    public ExecProcess getProcess()
    {
        return process;
    }

    /** Sends bytes to the standard input of the process. */
    protected void writeStdIn(byte[] buffer, int offset, int len) throws IOException
    {
        // Flushes after each write so the bytes reach the process at once instead of waiting in a
        // buffer.
        process.process.getOutputStream().write(buffer, offset, len);
        process.process.getOutputStream().flush();
    }

    /** Closes the standard input of the process, which tells it the input has ended. */
    protected void closeStdIn()
    {
        try
        {
            // Skips a null process and ignores a failure to close, so a call before the process
            // starts, or a second call, does not throw.
            if (process != null)
                process.process.getOutputStream().close();
        }
        catch (IOException ignored) { }
    }

    public boolean hasExited()
    {
        // No process counts as exited; otherwise the answer comes from asking the Process whether
        // it is still alive.
        return process == null || !process.process.isAlive();
    }

    /** Reads the exit code of the exited process. */
    protected void collectExitStatus()
    {
        try
        {
            // Process.exitValue throws IllegalThreadStateException while the process still runs.
            // That case becomes an ApiException with code 1001, and exitCode keeps its previous
            // value.
            exitCode = process.process.exitValue();
        }
        catch (IllegalThreadStateException ex)
        {
            throw new ApiException(1001, "Command execution failed: the process has not exited.");
        }
    }

    /** The exit code of the process, or -1 while it is not known. */
    public int getExitCode()
    {
        return exitCode;
    }

    /** Tells the session the command has finished. */
    protected void fireFinished()
    {
        // With commandId x and exit code 0, this logs "[x] Finished with exit code 0.".
        if (session != null)
            session.log("[" + commandId + "] Finished with exit code " + exitCode + ".");
    }
}
