/*
 * Drives the connection dialog on the Swing event thread as a user would. open shows the dialog
 * and finds its frame by title, set feeds in property values, find searches the component tree,
 * and click presses a button, then reads and closes the message box that answers it. The tests
 * depend on state shared across the JVM: open frames, Settings.current, the message prefix and the
 * system clipboard. For that reason, frames are disposed after each test, and the display setting
 * and the prefix are reset in finally blocks. Without a display every test is skipped.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.function.Predicate;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The connection dialog as a user drives it; it needs a display (.ci/run runs the tests under
 * xvfb-run) and skips itself without one.
 */
class ConnectionDialogTest {

	@BeforeEach
	void display() {
		// An assumption aborts the test instead of failing it when no display is available.
		org.junit.jupiter.api.Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
	}

	@AfterEach
	void close() {
		// open searches all frames by title, so windows left over from one test would be found by
		// the next.
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}

	/** Opens the dialog as ConnectionDialogMain does and returns its window. */
	private static Frame open(ConnectionDialog[] dialog) throws Exception {
		// The dialog is built and shown on the event thread; the one-element array carries it out
		// of the lambda, which cannot assign a local variable.
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new ConnectionDialog("");
			dialog[0].showDialog();
		});
		// Returns the first showing frame with the dialog's title.
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && "Talkdesk JDBC Driver".equals(f.getTitle())) {
				return f;
			}
		}
		// fail always throws; returning its result only satisfies the compiler.
		return fail("the dialog did not open");
	}

	private static void set(ConnectionDialog dialog, String name, String value) throws Exception {
		SwingUtilities.invokeAndWait(() -> dialog.propertyChanged(name, value));
	}

	/**
	 * Depth-first search in component order that returns the first match, or null when nothing
	 * matches.
	 */
	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the button and returns the text of the message box the dialog answers with, closing it. */
	private static String click(JButton button) throws Exception {
		// invokeLater keeps the test thread free, because a modal message box opened by the click
		// would block until closed.
		SwingUtilities.invokeLater(button::doClick);
		// Polls every 100 ms for up to 30 seconds for any showing dialog that contains a
		// JOptionPane.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w.isShowing() && w instanceof JDialog ? find(((JDialog) w).getContentPane(), JOptionPane.class, p -> true) : null;
				if (pane != null) {
					// Answering OK on the event thread closes the box, so the dialog can go on.
					SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
					return String.valueOf(pane.getMessage());
				}
			}
		}
		return fail("no message box");
	}

	@Test
	void connectionStringShownFromPropertyValues() throws Exception {
		ConnectionDialog[] dialog = new ConnectionDialog[1];
		Frame frame = open(dialog);
		set(dialog[0], "AccountName", "acme");
		set(dialog[0], "OAuthAccessToken", "secret");
		set(dialog[0], "Other", "BaseURL=http://127.0.0.1:1;Verbosity=3");
		// Finds the text area whose text begins with the driver's URL prefix, which shows the
		// current connection string.
		String shown = find(frame, JTextArea.class, a -> a.getText().startsWith("jdbc:talkdesk:")).getText();
		assertTrue(shown.contains("AccountName=acme;"), shown);
		// Region was never set, so the value shown comes from its default.
		assertTrue(shown.contains("Region=US;"), shown);
		// secrets are masked; a value holding ';' is quoted; advanced properties left at their default stay out
		assertTrue(shown.contains("OAuthAccessToken=******;"), shown);
		assertTrue(shown.contains("Other=\"BaseURL=http://127.0.0.1:1;Verbosity=3\";"), shown);
		assertFalse(shown.contains("secret") || shown.contains("Timeout"), shown);
		// with a URL pattern shown, the properties it names fill its ${...} places
		Settings.current.set("DisplayJdbcDbUrlPattern", "true");
		Settings.current.set("JdbcDbUrlPattern", "${AccountName}/${Region}");
		try {
			frame.dispose();
			frame = open(dialog);
			set(dialog[0], "AccountName", "acme");
			shown = find(frame, JTextArea.class, a -> a.getText().startsWith("jdbc:talkdesk:")).getText();
			// The pattern's two placeholders are filled from AccountName and the default Region,
			// giving the text that starts the URL.
			assertTrue(shown.startsWith("jdbc:talkdesk://acme/US;"), shown);
		} finally {
			Settings.current.set("DisplayJdbcDbUrlPattern", "");
		}
	}

	@Test
	void licenceShownAndActivationRefused() throws Exception {
		Frame frame = open(new ConnectionDialog[1]);
		assertNotNull(find(frame, JTextField.class, f -> f.getText().equals("NOT LICENSED")));
		JLabel activation = find(frame, JLabel.class, l -> "Activation:".equals(l.getText()));
		((JTextField) activation.getLabelFor()).setText("ABCDE-12345");
		JButton activate = find(frame, JButton.class, b -> "Activate".equals(b.getText()));
		assertEquals("The license could not be installed: NOT LICENSED.", click(activate));
		assertNotNull(find(frame, JTextField.class, f -> f.getText().equals("NOT LICENSED")));
		// the prefix the dialog is given starts its messages
		try {
			// Creating a dialog with a prefix changes the shared message prefix, which is why it
			// is reset in finally.
			SwingUtilities.invokeAndWait(() -> new ConnectionDialog("Talkdesk: "));
			assertEquals("Talkdesk: Error", ConnectionDialog.Localizer.format("Error"));
		} finally {
			MessageFormatter.setPrefix("");
		}
	}

	@Test
	void testConnectionAgainstTheApi() throws Exception {
		TalkdeskApiStub stub = new TalkdeskApiStub(new File("stubs/data"), "token");
		// Port 0 lets the system choose a free port, and start returns the port chosen.
		int port = stub.start(0);
		try {
			ConnectionDialog[] dialog = new ConnectionDialog[1];
			open(dialog);
			set(dialog[0], "AccountName", "acme");
			set(dialog[0], "OAuthAccessToken", "token");
			set(dialog[0], "Other", "BaseURL=http://127.0.0.1:" + port);
			assertTrue(click(dialog[0].testButton).contains("Connection successful."));
			// the URL copied on success holds the secret itself
			String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			assertTrue(copied.startsWith("jdbc:talkdesk:") && copied.contains("OAuthAccessToken=token;"), copied);
			set(dialog[0], "OAuthAccessToken", "wrong");
			String failed = click(dialog[0].testButton);
			// A wrong token makes the stub reject the request, and the failure message carries the
			// HTTP status.
			assertTrue(failed.contains("Test connection failed.") && failed.contains("401"), failed);
		} finally {
			stub.stop();
		}
	}

	@Test
	void helpShowsTheDocumentationAndTheFrameCarriesTheIcon() throws Exception {
		ConnectionDialog[] dialog = new ConnectionDialog[1];
		Frame frame = open(dialog);
		assertFalse(frame.getIconImages().isEmpty());
		String url = ProductInfo.getProperty("HelpURL");
		// The help address is a file URI, so the test can read the page from disk.
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(new java.net.URI(url)).toPath()), "UTF-8")
				.contains("Talkdesk JDBC driver"), url);
		// no desktop browser under Xvfb: the message gives the address to open by hand
		org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.Desktop.isDesktopSupported()
				&& java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE));
		assertTrue(click(dialog[0].helpButton).contains(url));
	}
}
