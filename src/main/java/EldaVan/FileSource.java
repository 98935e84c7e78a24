/*
 * Resolves a script location into a ScriptSource delegate and runs it inside a child HttpContext,
 * while also acting as the row handler for rows the script emits. The constructor picks the
 * delegate from the location's prefix (resource, jar, compiled, database, template) or, for plain
 * paths, from cached source, the file system or a class the context's loader can find. run must
 * come before handleRow, because run sets the parent source and the stores that handleRow uses.
 * handleRow forwards each row to the parent source and, for unfinished batched jobs, collects
 * copies that run then submits to the job.
 */
package EldaVan;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * file source. Runs a script read from a file, a resource, a jar, a compiled class, a database or a template.
 */
public class FileSource implements ContextRunner, RowHandler
{

    /**
     * Receives each row forwarded by handleRow; taken from the caller's context in run.
     */
    private RowHandler parentSource;
    /**
     * The loaded script, chosen once in the constructor and executed on every run.
     */
    protected ScriptSource delegate;

    /**
     * file name
     */
    private String fileName = null;
    /**
     * http context
     */
    private HttpContext context = null;
    /**
     * input store.
     */
    private ResultRow inputStore = null;
    /**
     * parameter store.
     */
    private ResultRow paramStore = null;
    /**
     * output store
     */
    private ResultRow outputStore = null;
    /**
     * store
     */
    protected ResultRow store = new ResultRow();
    /**
     * is executed
     */
    private boolean executed = false;
    /**
     * results
     */
    protected Vector results = new Vector();

    private String location = "";

    /**
     * Constructs a new <code>FileSource</code> instance.
     */
    public FileSource(HttpContext context, String location, String contextRoot) throws ConfigException
    {
        // At most one prefix flag is set below; isWls can also be set later from the file
        // extension.
        boolean isResource = false;
        boolean isFromJar = false;
        boolean isCompiled = false;
        boolean isFromDB = false;
        boolean isWls = false;
        if (location.startsWith("resource://"))
        {
            this.location = location.substring("resource://".length());
            isResource = true;
        }
        else if (location.startsWith("jar://"))
        {
            this.location = location.substring("jar://".length());
            isFromJar = true;
        }
        else if (location.startsWith("compiled://"))
        {
            this.location = location.substring("compiled://".length());
            isCompiled = true;
        }
        else if (location.startsWith("database://"))
        {
            this.location = location.substring("database://".length());
            isFromDB = true;
        }
        else if (location.startsWith("template://"))
        {
            this.location = location.substring("template://".length());
            isWls = true;
        }
        else
        {
            this.location = location;
        }
        // All later branches work on this resolved name, except the database branch, which also
        // reads the stripped location.
        fileName = StringUtils2.resolveName(this.location, store);

        if (!isWls && fileName != null && (fileName.endsWith(".xlsx") || fileName.endsWith(".xltx")))
        {
            isWls = true;
        }

        if (isCompiled)
        {
            delegate = new CompiledSource(fileName, contextRoot);
        }
        else if (isFromDB)
        {
            // Database text is fetched with the stripped location, while the resolved fileName
            // only names the source.
            delegate = new TextSource(null);
            ((TextSource) delegate).loadSource(null, fileName, StringUtils2.loadFromDatabase(context, this.location), null, null);
        }
        else if (isWls)
        {
            // A stream cached in the context is preferred; its base directory then comes from the
            // file's parent instead of contextRoot.
            InputStream in = (context == null) ? null : context.getCachedStream(fileName);
            if (in != null)
            {
                delegate = new TemplateSource(fileName, new File(fileName).getParent());
                ((TemplateSource) delegate).loadStream(in);
            }
            else
            {
                delegate = new TemplateSource(fileName, contextRoot);
                ((TemplateSource) delegate).loadFile();
            }
        }
        else if (isFromJar)
        {
            // Jar sources turn off checkChanges, then load their text from the jar by name.
            delegate = new TextSource(null);
            ((TextSource) delegate).checkChanges = false;
            ((TextSource) delegate).loadSource(null, fileName, StringUtils2.loadFromJar(fileName), null, null);
        }
        else if (!isResource)
        {
            // Plain paths are tried in order: source text cached in the context, an existing file,
            // a class found by the context's loader, and finally a TextSource load of the name.
            String source = (context == null) ? null : context.getCachedSource(fileName);
            if (source != null)
            {
                String dName = new File(fileName).getParent();
                delegate = new TextSource(null);
                ((TextSource) delegate).loadSource(dName, fileName, source, null, null);
            }
            else
            {
                // An empty name skips the existence check and goes on to the class lookup.
                if (fileName.length() > 0 && new File(fileName).exists())
                {
                    delegate = StringUtils2.isEmpty(contextRoot) ? new TextSource(fileName) : new TextSource(fileName, contextRoot);
                    ((TextSource) delegate).loadFile();
                }
                else
                {
                    // The name is turned into a class name, and the loader is asked for its
                    // package plus simple name; a hit runs the script as a CompiledSource.
                    String type = StringUtils2.toClassName(fileName);
                    if (context != null && context.getLoader().find(NameUtil.packageOf(type) + "." + NameUtil.simpleNameOf(type), 5) != null)
                    {
                        delegate = new CompiledSource(type, contextRoot);
                    }
                    else
                    {
                        delegate = StringUtils2.isEmpty(contextRoot) ? new TextSource(fileName) : new TextSource(fileName, contextRoot);
                        ((TextSource) delegate).loadFile();
                    }
                }
            }
        }
        else
        {
            delegate = new TextSource(null);
            ((TextSource) delegate).loadSource(null, fileName, StringUtils2.loadResource(fileName), null, null);
        }
    }

    /**
     * Constructs a new <code>FileSource</code> instance.
     */
    public FileSource(HttpContext context, String location) throws ConfigException
    {
        // Delegates with a null context root.
        this(context, location, null);
    }

    /**
     * execute the run for files.
     */
    @Override
    public void run(HttpContext context, boolean discardOutput) throws ConfigException
    {
        // A CompiledSource delegate is compiled first if it is not compiled yet.
        prepare(context);
        OutputStream outputStream = null;
        OutputStream errorStream = null;
        // These stores and the parent source are kept for handleRow, which is called while the
        // delegate executes.
        paramStore = context.getParamStore();
        inputStore = context.getInputStore();
        parentSource = context.getParentSource();
        outputStore = context.getOutputStore();
        this.context = context;
        // The document is pushed on the shared source stack and popped in the finally block, so
        // the stack stays balanced even when execution throws.
        this.context.state.sources.push(delegate.getDocument());
        // Unless discardOutput is set, the caller's streams go to the child and the child's
        // streams are copied back afterwards; a discarded run gives the child null streams.
        if (!discardOutput)
        {
            outputStream = context.outputStream;
            errorStream = context.getErrorStream();
        }
        // The child shares this context's state object, so the source stack and parameter names
        // are the same for both.
        HttpContext newContext = this.context.createChild(this, outputStream, errorStream);
        newContext.state = this.context.state;
        // Each parameter name in the shared state whose variable is non-null in the caller is
        // copied into the child's variables; names with null values are left out.
        for (int i = 0; i < newContext.state.paramNames.size(); i++)
        {
            String paramName = (String) this.context.state.paramNames.get(i);
            if (this.context.variables.get(paramName) != null)
            {
                newContext.variables.put(paramName, this.context.variables.get(paramName));
            }
        }
        // The child's _input store receives this source's own store first, then the caller's input
        // store.
        ResultRow requestParam = newContext.getStore("_input");
        requestParam.addAll(store);
        requestParam.addAll(inputStore);
        newContext.init();
        newContext.environment = context.environment;
        // Reset on every run so rows collected in an earlier run are not submitted again.
        results = new Vector();
        try
        {
            delegate.execute(newContext);
            // Collected rows go to the document's job only when handleRow collected at least one.
            if (results != null && results.size() > 0)
            {
                delegate.getDocument().getJob().submit(context, results);
            }
        }
        finally
        {
            // executed is never reset, so after any run that handled a row, this and every later
            // run flush the caller's context.
            if (executed)
            {
                this.context.flush();
            }
            this.context.state.sources.pop();
            // Streams the child may have replaced are copied back to the caller, unless output was
            // discarded.
            if (!discardOutput)
            {
                context.outputStream = newContext.outputStream;
                context.setErrorStream(newContext.getErrorStream());
            }
        }
    }

    /**
     * event response functions.
     */
    @Override
    public void handleRow(HttpContext httpcontext, ResultRow row) throws ConfigException
    {
        // The incoming row is merged into the caller's param store, which is what the parent
        // receives; its name is cleared before the merge and again after the parent is done.
        paramStore.setName((String) null);
        paramStore.merge(row, false);
        // When the context's current row is not its output store, the output values are added to
        // it before it becomes the caller's current row.
        ResultRow rw = httpcontext.getRow();
        ResultRow hrw = httpcontext.getOutputStore();
        if (rw != hrw)
        {
            rw.addAll(hrw);
        }
        context.setRow(rw);
        // Records that a row was handled, which makes run flush the caller's context.
        executed = true;
        parentSource.handleRow(context, paramStore);
        paramStore.setName((String) null);
        if (delegate.getDocument() != null && delegate.getDocument().getJob() != null)
        {
            JobInfo jobInfo = delegate.getDocument().getJob();
            // Only unfinished batched jobs collect rows, and the first entry is a copy of the
            // output store, so a batch of two rows holds three entries: output store, row 1, row
            // 2.
            if (!jobInfo.isFinished() && (jobInfo.batched))
            {
                if (results.size() == 0)
                {
                    results.add(ResultRow.copyOf(this.outputStore, false));
                }
                results.add(ResultRow.copyOf(row, false));
            }
        }
    }

    /**
     * prepare the run for files.
     * If the file is a compiled file, then check it.
     * @param context the http context.
     * @throws ConfigException
     */
    private void prepare(HttpContext context) throws ConfigException
    {
        // Compilation happens on the first run and is skipped once isCompiled reports true.
        if (delegate instanceof CompiledSource)
        {
            CompiledSource compiled = (CompiledSource) delegate;
            if (!compiled.isCompiled())
            {
                compiled.compile(context);
            }
        }
    }

}
