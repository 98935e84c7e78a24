package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the session of the maker's remote-exec engine, which ScriptCommand and StdInCommand
 * drive: an in-process session with only the members its callers use. It has no server: start
 * runs the command's "exec" line as a process on this machine, as the current user (credentials
 * are not used). What the session is told (logs, errors, completions) goes to events.
 */
public class ExecSession
{
    /** Logged lines, errors and completions, in order. */
    public final List<String> events = new ArrayList<String>();
    private int lastId;
    private int lastPid = 1000;
    private boolean connected = true;

    /**
     * Sends the command's request and starts it: the command writes itself, the process is
     * started, and the command reads the reply that carries the process.
     */
    public void start(ScriptCommand command) throws java.io.IOException
    {
        command.session = this;
        CommandWriter writer = new CommandWriter();
        command.write(writer);
        Process process = new ProcessBuilder(writer.attributes.get("exec").trim().split("\\s+"))
            .redirectErrorStream(true).start();
        command.read(new CommandReader(new ExecProcess(process, ++lastPid)));
    }

    public synchronized String nextCommandId()
    {
        return "cmd" + (++lastId);
    }

    public synchronized void log(String message)
    {
        events.add(message);
    }

    public synchronized void reportError(String commandId, int code, String message)
    {
        events.add("error " + commandId + " " + code + ": " + message);
    }

    public synchronized void reportCompleted(String commandId, int code, String message, int exitCode)
    {
        events.add("completed " + commandId + " " + code + " exit " + exitCode + (message.length() > 0 ? ": " + message : ""));
    }

    /** Waits a moment for events from the processes. */
    public void processEvents()
    {
        try
        {
            Thread.sleep(10);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            connected = false;
        }
    }

    public boolean isConnected()
    {
        return connected;
    }

    /** Ends the session. */
    public void close()
    {
        connected = false;
    }
}
