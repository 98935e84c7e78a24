/*
 * Runs the driver's stored procedures end to end against a local HTTP stub server that serves the
 * files under stubs/data. One connection is opened in start and shared by every test, so start
 * must run before the tests, and stop closes that connection before stopping the stub. Procedures
 * are called three ways: as EXEC text with named @ parameters, as CALL text, and through
 * prepareCall with positional parameters. The tests check the returned result sets, the
 * SQLException messages and the files written to disk.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stored procedures of the catalog run through EXEC, CALL and prepareCall against the API stand-in. */
class ProceduresTest {

	private static TalkdeskApiStub stub;
	private static Connection connection;

	@BeforeAll
	static void start() throws Exception {
		// The second argument is the token that the connection string repeats as OAuthAccessToken.
		stub = new TalkdeskApiStub(new File("stubs/data"), "token");
		// Port 0 lets the system choose a free port, and the port returned is put into BaseURL so
		// the driver sends its API requests to the stub.
		int port = stub.start(0);
		connection = DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;OAuthAccessToken=token;Other=\"BaseURL=http://127.0.0.1:"
			+ port + "\"");
	}

	@AfterAll
	static void stop() throws Exception {
		connection.close();
		stub.stop();
	}

	@Test
	void getCallRecordingsReturnsTheRecordingsOfTheCall() throws Exception {
		try (Statement s = connection.createStatement()) {
			// execute returns true because the procedure yields a result set; call-01 has two
			// recordings, so next succeeds twice and then returns false.
			assertTrue(s.execute("EXEC GetCallRecordings @CallId = 'call-01'"));
			ResultSet rs = s.getResultSet();
			assertEquals("Id", rs.getMetaData().getColumnName(1));
			assertTrue(rs.next());
			assertEquals("rec-01", rs.getString("Id"));
			assertEquals(95, rs.getInt("Duration"));
			assertTrue(rs.getString("Agents").contains("Ann Lee"));
			assertTrue(rs.next());
			assertEquals(1, rs.getInt("Index"));
			assertFalse(rs.next());
		}
		// The JDBC escape syntax binds CallId by position, so the single ? is parameter 1.
		try (CallableStatement call = connection.prepareCall("{call GetCallRecordings(?)}")) {
			call.setString(1, "call-02");
			ResultSet rs = call.executeQuery();
			assertTrue(rs.next());
			assertEquals("voicemail", rs.getString("Type"));
			assertFalse(rs.next());
			// the callable statement is the one its result set was run by, and a wrapper of itself and of the statement under it
			assertSame(call, rs.getStatement());
			assertEquals(call, call);
			assertSame(call, call.unwrap(CallableStatement.class));
			assertTrue(call.isWrapperFor(CallableStatement.class) && call.isWrapperFor(DirectStatement.class));
		}
	}

	@Test
	void activateLicenseFailsWithTheLicenceError() throws Exception {
		try (Statement s = connection.createStatement()) {
			// The licence procedure must fail rather than return a row, and its message must carry
			// the licence state.
			SQLException e = assertThrows(SQLException.class,
				() -> s.execute("EXEC SYS_ACTIVATELICENSE @ProductKey = 'ABC', @FileLocation = '/tmp/x.lic'"));
			assertTrue(e.getMessage().contains("NOT LICENSED"), e.getMessage());
		}
	}

	@Test
	void unknownProcedureAndMissingInputFail() throws Exception {
		try (Statement s = connection.createStatement()) {
			// An unknown procedure is reported by its name, and leaving out the required CallId
			// input is reported by the parameter's name.
			assertTrue(assertThrows(SQLException.class, () -> s.execute("CALL NoSuchProc('x')")).getMessage().contains("NoSuchProc"));
			assertTrue(assertThrows(SQLException.class, () -> s.execute("EXEC GetCallRecordings")).getMessage().contains("CallId"));
		}
	}

	@Test
	void downloadPromptAudioFileGivesBase64OrWritesTheFile(@TempDir Path dir) throws Exception {
		// The expected bytes are read from the stub's own data directory, so the comparisons hold
		// whatever the file contains.
		byte[] audio = Files.readAllBytes(Paths.get("stubs/data/prompt-audio/pr-01.wav"));
		try (Statement s = connection.createStatement()) {
			assertTrue(s.execute("EXEC DownloadPromptAudioFile @PromptId = 'pr-01'"));
			ResultSet rs = s.getResultSet();
			assertTrue(rs.next());
			assertTrue(rs.getBoolean("Success"));
			// Without @FileName the audio comes back Base64-encoded in FileData, and decoding it
			// must give the file's bytes exactly.
			assertArrayEquals(audio, Base64.getDecoder().decode(rs.getString("FileData")));
			Path file = dir.resolve("welcome.wav");
			// With @FileName the procedure writes the bytes to that path instead and leaves
			// FileData null.
			assertTrue(s.execute("EXEC DownloadPromptAudioFile @PromptId = 'pr-01', @FileName = '" + file + "'"));
			rs = s.getResultSet();
			assertTrue(rs.next());
			assertTrue(rs.getBoolean("Success"));
			assertNull(rs.getString("FileData"));
			assertArrayEquals(audio, Files.readAllBytes(file));
			// For pr-04 the stub answers 404, and that status appears in the SQLException message.
			assertTrue(assertThrows(SQLException.class, () -> s.execute("EXEC DownloadPromptAudioFile @PromptId = 'pr-04'"))
				.getMessage().contains("404"));
		}
	}

	@Test
	void clearMetadataCacheSucceedsAndTablesStillRead() throws Exception {
		try (Statement s = connection.createStatement()) {
			// The cache procedure returns no result set, so execute gives false, both for one
			// named table and with no arguments.
			assertFalse(s.execute("EXEC SYS_CLEARMETADATACACHE @CacheType = 'Tables', @Name = 'Prompts'"));
			assertFalse(s.execute("EXEC SYS_CLEARMETADATACACHE"));
			// Reading Prompts after the cache is cleared shows that its metadata is loaded again.
			ResultSet rs = s.executeQuery("SELECT Name FROM Prompts WHERE Id = 'pr-02'");
			assertTrue(rs.next());
			assertEquals("Hold Music", rs.getString(1));
		}
	}
}
