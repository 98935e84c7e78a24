package EldaVan;

/**
 * Stand-in for the reply reader of the maker's remote-exec engine: the reply to a started
 * command carries its process.
 */
public class CommandReader
{
    private final ExecProcess process;

    CommandReader(ExecProcess process)
    {
        this.process = process;
    }

    public ExecProcess getProcess()
    {
        return process;
    }
}
