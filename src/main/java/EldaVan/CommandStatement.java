/*
 * Runs a script command whose parameter is either query text, parsed through the dot command, or
 * an already prepared query, and collects the records it produces. Before execution a fresh
 * collector is bound into the script channel's pipeline. getRows then takes the collected records,
 * and close drains them.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CommandStatement extends CommandBase
{
    private RecordCollector results;
    
    public CommandStatement(DotCommand dotCmd, Channel channel, Object param, Hashtable macDict)
    {
        super(dotCmd, channel, param, macDict);
    }
    
    
    /**
     * Each call replaces the stored collector, so getRows and close only see the collector bound
     * by the latest execute.
     */
    protected RecordSource createSource()
    {
        this.results = new RecordCollector();
        
        return results;
    }
    
    @Override
    public void execute() throws Exception
    {        
        Query qry = null;
        
        if ((this.param instanceof String))
        {
            qry = dotCommand.parseQuery((String)param);
        }
        
        // A collector is bound only when there is something to run. The channel is cast to
        // ScriptChannel here, so this path needs that channel type.
        if (qry != null || (this.param instanceof PreparedQuery))
        {
            ((ScriptChannel)this.channel).getPipeline().add(new SourceBinding(createSource()));
        }
        
        if ((this.param instanceof PreparedQuery))
        {
            dotCommand.executePrepared(this.channel, (PreparedQuery)param, this.macros);
            return;
        }
        
        if (qry != null)
        {
            dotCommand.executeQuery(this.channel, qry, this.macros);
        }
        
    }

    @Override
    public List<RecordStore> getRows() throws Exception
    {
        List r = null;
        
        if (this.results != null)
        {
            r = this.results.takeRecords();
        }
        
        // The collector is absent when execute never bound one, for example when the parameter is
        // neither a String nor a PreparedQuery, or when parsing returned null. Callers then get an
        // empty list rather than null.
        if (r == null)
        {
            return new ArrayList();
        }
        
        return r; 
    }
    
    @Override
    public void close()
    {
        if (this.results !=null)
        {
            this.results.takeRecords();
        }
    }
    
    
}
