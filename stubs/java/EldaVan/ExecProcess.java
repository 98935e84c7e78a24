package EldaVan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for a process of the maker's remote-exec engine: wraps a local process, numbers it
 * with the session's own process id, and gathers what it prints (stdout and stderr).
 */
public class ExecProcess
{
    final Process process;
    private final int pid;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Thread reader;

    ExecProcess(Process process, int pid)
    {
        this.process = process;
        this.pid = pid;
        reader = new Thread(() -> {
            byte[] buf = new byte[8192];
            try (InputStream in = process.getInputStream())
            {
                int n;
                while ((n = in.read(buf)) > 0)
                {
                    synchronized (output)
                    {
                        output.write(buf, 0, n);
                    }
                }
            }
            catch (IOException ignored)
            {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public int getPid()
    {
        return pid;
    }

    /** What the process has printed so far; all of it once the process has exited. */
    public String getOutput() throws InterruptedException
    {
        if (!process.isAlive())
        {
            reader.join();
        }
        synchronized (output)
        {
            return new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
