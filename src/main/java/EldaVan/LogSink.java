/*
 * Callbacks a logging engine raises for coded errors, locale changes, labelled log lines, messages
 * and warnings.
 */
package EldaVan;

/**
 * The events of a logging engine.
 */
public interface LogSink
{
	void onError(String message, String argument, int errorCode);

	void onLocale(int localeId, String moduleName);

	void onLog(String label, String message, int logClass);

	void onMessage(String message, String module);

	void onWarning(String message, String module);
}
