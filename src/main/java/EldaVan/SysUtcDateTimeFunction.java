/*
 * Defines SYSUTCDATETIME: each evaluation checks the arguments, then returns the current date
 * value as a UTC timestamp.
 */
package EldaVan;

public class SysUtcDateTimeFunction extends AbstractFunction
{
    public SysUtcDateTimeFunction()
    {
        super("SYSUTCDATETIME", 93, 0, 0);
    }
    
    @Override
    public Object evaluate(ExecutionContext context, Object[] parms) throws Exception
    {
        checkArguments(parms);
        return DateValue.now().toUtcTimestamp();
    }
}
