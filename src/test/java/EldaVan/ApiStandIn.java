/*
 * A JUnit 5 extension that, once per test class, starts the API server over stubs/data. Meanwhile
 * it collects every message logged by the EldaVan.Connection logger into requests, each passed
 * through the given function; afterAll undoes both.
 */
package EldaVan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** The API stand-in running for a test class, with the requests the driver logs (as the function gives them) meanwhile. */
final class ApiStandIn implements BeforeAllCallback, AfterAllCallback {

	/**
	 * The strong static reference keeps the logger, with the level and handler set on it, from
	 * being garbage collected.
	 */
	private static final Logger LOG = Logger.getLogger("EldaVan.Connection");
	final List<String> requests = new ArrayList<>();
	private final Handler capture;
	private TalkdeskApiStub stub;
	/**
	 * Set in beforeAll from what start returns for the requested port 0.
	 */
	int port;

	ApiStandIn(UnaryOperator<String> message) {
		capture = new Handler() {
			@Override public void publish(LogRecord r) { requests.add(message.apply(r.getMessage())); }
			@Override public void flush() { }
			@Override public void close() { }
		};
	}

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		stub = new TalkdeskApiStub(new File("stubs/data"), "token");
		port = stub.start(0);
		// FINE lets fine-level messages reach the handler; the level stays FINE after afterAll.
		LOG.setLevel(Level.FINE);
		LOG.addHandler(capture);
	}

	@Override
	public void afterAll(ExtensionContext context) {
		// The handler is removed first, so capturing stops before the server stops.
		LOG.removeHandler(capture);
		stub.stop();
	}
}
