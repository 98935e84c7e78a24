/*
 * Forwards error, locale, log, message and warning events to an optional LogSink, and wraps a
 * LoggingEngine that receives this adapter as its callback. The constructor resets every engine
 * setting to an empty or zero default with the engine disabled; resolve passes text to the
 * engine's config method and rethrows its checked ApiException unchecked.
 */
package EldaVan;

public class LoggerAdapter implements LogSink {

    private LoggingEngine engine = null;
    private LogSink listener = null;

    public LoggerAdapter() {
        this(null);
    }

    public LoggerAdapter(LogSink listener) {
        this(listener, null);
    }

    /**
     * The engine's owner falls back to this adapter when none is given. initializing is raised
     * only while the defaults are applied and is cleared even when a setter throws ApiException,
     * which is ignored.
     */
    public LoggerAdapter(LogSink listener, Object owner) {
        this.listener = listener;
        try {
            this.engine = new LoggingEngine(this, owner == null ? this : owner);
            this.engine.initializing = true;
            this.engine.setEnabled(false);
            this.engine.setSource("");
            this.engine.setCategory("");
            this.engine.setModule("");
            this.engine.setLabel("");
            this.engine.setMessage("");
            this.engine.setDetail("");
            this.engine.setArgument("");
            this.engine.setErrorCode(0);
            this.engine.setUser("");
            this.engine.setLevel(0);
            this.engine.setData(new byte[0]);
            this.engine.setFormat("");
            this.engine.setLogFile("");
            this.engine.setLocaleId(0);
        } catch(ApiException ignored) { }
        this.engine.initializing = false;
    }

    public String resolve(String message) {
        try {
            return this.engine.config(message);
        } catch(ApiException ex) {
            throw new WrappedApiException(ex);
        }
    }

    /**
     * Each callback does nothing when no listener was supplied.
     */
    @Override
    public void onError(String message, String arg, int errno) {
        if(listener != null) {
            listener.onError(message, arg, errno);
        }
    }

    @Override
    public void onLocale(int lcid, String moduleName) {
        if(listener != null) {
            listener.onLocale(lcid, moduleName);
        }
    }

    @Override
    public void onLog(String label, String message, int clazz) {
        if(listener != null) {
            listener.onLog(label, message, clazz);
        }
    }

    @Override
    public void onMessage(String message, String module) {
        if(listener != null) {
            listener.onMessage(message, module);
        }
    }

    @Override
    public void onWarning(String message, String module) {
        if(listener != null) {
            listener.onWarning(message, module);
        }
    }
}
