/*
 * Tests for a row splitter that turns multi-valued cells into one forwarded row per combination,
 * optionally typing each part, and for commands that download a URL, feed a child process's stdin,
 * and run queries whose macros become parameters. A row target built over a shared `forwarded`
 * list records a snapshot of every row the splitter forwards, so assertions can compare the exact
 * sequence of rows it emitted. The command tests use an in-process HTTP server, temporary files
 * and the `cat` program as real endpoints.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RowAndCommandTest {

	/**
	 * Each test gets a fresh instance, so this list starts empty every time.
	 */
	private final List<List<Object>> forwarded = new ArrayList<>();

	/** A target whose row has the columns Id, Tags and Colors; forwarded rows are kept. */
	private RowTarget target(Object... values) {
		// Keys are lower case while the tests name columns as "Tags" and "COLORS", so a passing
		// split shows that column lookup ignores case.
		HashMap<String, Integer> index = new HashMap<>();
		index.put("id", 0);
		index.put("tags", 1);
		index.put("colors", 2);
		RowData row = new RowData(false, index, new Vector<>(Arrays.asList(values)), null);
		return new RowTarget() {
			public RowData getRecord() { return row; }
			// forward() takes no arguments, so the splitter must write each combination into this
			// same row object before calling it. Copying the values keeps each emitted combination
			// from being overwritten by the next one.
			public void forward() { forwarded.add(new ArrayList<>(row.getValues())); }
		};
	}

	@Test
	void splitterEmitsEachCombinationAndSkipsRepeats() throws Exception {
		RowTarget target = target("1", "a;b", "x;y");
		// The blank " " entry in the column list produces no extra split and no error.
		MultiValueSplitter splitter = new MultiValueSplitter(target, null, null, new String[] {"Tags", " ", "COLORS"}, ";");
		splitter.initialize();
		splitter.processRow(target);
		target.getRecord().setValues(new Vector<>(Arrays.asList("2", "c;c", "z")));
		splitter.processRow(target);
		// The first row gives the full cross product in order, Tags outer and Colors inner: "a;b"
		// × "x;y" = 4 rows. In the second row "c;c" repeats its part, so only the single row [2,
		// c, z] comes out.
		assertEquals("[[1, a, x], [1, a, y], [1, b, x], [1, b, y], [2, c, z]]", forwarded.toString());
	}

	@Test
	void splitterTypesThePartsAndRejectsOnesNotOfTheColumnType() throws Exception {
		TypeMap table = TableMetadata.parse("<attr name=\"Id\" xs:type=\"int\"/><attr name=\"Tags\" xs:type=\"int\"/>"
			+ "<attr name=\"Colors\"/>", "c", "s").getTypeMap();
		SqlVisitor statement = new SqlVisitor(null) { public Object clone() { return this; } };
		RowTarget target = target("1", "5;6", "x");
		MultiValueSplitter splitter = new MultiValueSplitter(target, table, statement, new String[] {"Tags"}, ";");
		splitter.initialize();
		splitter.processRow(target);
		// Id and Tags are declared int in the metadata and come back as Long values, while the
		// untyped Colors value stays a String.
		assertEquals(Arrays.asList(Arrays.asList(1L, 5L, "x"), Arrays.asList(1L, 6L, "x")), forwarded);
		target.getRecord().setValues(new Vector<>(Arrays.asList("2", "7;seven", "x")));
		// "seven" cannot be read as the Tags column's int type, so the whole row is rejected
		// rather than forwarded as text.
		assertThrows(ConfigException.class, () -> splitter.processRow(target));
	}

	@Test
	void fileIoCommandDownloadsAsBase64OrIntoTheNamedFile(@TempDir Path dir) throws Exception {
		byte[] body = "file body".getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/1", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/1";
			StoredProcContext download = new StoredProcContext();
			FileIoCommand command = new FileIoCommand(download, new FileContent(url), "key");
			command.execute();
			command.close();
			// With no FileName input, the downloaded body comes back in the FileData column,
			// Base64-encoded.
			assertEquals("ZmlsZSBib2R5", download.rows.get(0).get("FileData"));
			assertEquals("true", download.rows.get(0).get("Success"));

			StoredProcContext save = new StoredProcContext();
			// The "sub" directory does not exist yet, so the command must create it to write the
			// file.
			Path file = dir.resolve("sub/out.txt");
			ConnectionSettings settings = new ConnectionSettings(new ProviderConnection("", new java.util.Hashtable<>()));
			save.inputs.put("FileName", file.toString());
			save.objects.put("connection", settings);
			command = new FileIoCommand(save, new FileContent(url), "key");
			command.execute();
			command.close();
			assertArrayEquals(body, Files.readAllBytes(file));
			// Saving to disk records the command's key under "diskio" in the connection settings.
			assertEquals("key", settings.getString("diskio"));
			assertEquals("true", save.rows.get(0).get("Success"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void stdInCommandSendsTheStreamThenTheFileAndWaitsForExit(@TempDir Path dir) throws Exception {
		ExecSession session = new ExecSession();
		StdInCommand command = new StdInCommand("cat");
		command.stdIn = new ByteArrayInputStream("from stream,".getBytes(StandardCharsets.UTF_8));
		command.stdInFile = Files.write(dir.resolve("in.txt"), "from file".getBytes(StandardCharsets.UTF_8)).toString();
		command.stdInName = "in.txt";
		session.start(command);
		command.sendStdIn();
		assertEquals(0, command.getExitCode());
		assertEquals("from stream,from file", command.getProcess().getOutput());
		assertTrue(session.events.contains("[StdInFile] Finish sending \"in.txt\"."), session.events.toString());
	}

	@Test
	void stdInCommandFailsWith305ForAMissingFileAndStillEndsTheProcess(@TempDir Path dir) throws Exception {
		ExecSession session = new ExecSession();
		StdInCommand command = new StdInCommand("cat");
		command.stdInFile = dir.resolve("missing.txt").toString();
		session.start(command);
		// A missing stdin file surfaces as code 305. The following lines check that the process
		// was still ended and the failure was logged.
		ApiException ex = assertThrows(ApiException.class, command::sendStdIn);
		assertEquals(305, ex.getCode());
		assertTrue(command.hasExited());
		assertTrue(session.events.get(0).contains(" 305: An I/O exception has occurred"), session.events.toString());
	}

	@Test
	void scriptQueriesTakeTheMacrosAsParameters() throws Exception {
		try (java.sql.Connection c = JdbcStatementTest.connect()) {
			ScriptChannel channel = new ScriptChannel(c.unwrap(ConnectionBase.class).getSettings());
			java.util.Hashtable<String, Object> macros = new java.util.Hashtable<>();
			macros.put("name", "acme");
			// The same text is run once as a raw string and once as a pre-parsed query, so both
			// paths must bind @name from the macros.
			for (Object query : new Object[] { "SELECT @name AS v", new PreparedQuery(SqlParser.parse("SELECT @name AS v"), new PropertyList(), null, null) }) {
				CommandStatement command = new CommandStatement(new DotCommand(), channel, query, macros);
				command.execute();
				// The query is passed as the assertion message, so a failure shows which of the
				// two forms went wrong.
				assertEquals("acme", command.getRows().get(0).getValue("v"), String.valueOf(query));
			}
		}
	}
}
