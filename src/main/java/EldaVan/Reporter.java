/*
 * Holds a single reporter created when the class loads, which writes each message as one line of
 * standard error.
 */
package EldaVan;

/**
 * The process-wide reporter of messages; messages go to standard error.
 */
public class Reporter {

	private static final Reporter INSTANCE = new Reporter();

	private Reporter() {
	}

	// The one reporter of the process.
	public static Reporter instance() {
		return INSTANCE;
	}

	// Reports a message on a line of its own.
	public void report(String message) {
		System.err.println(message);
	}
}
