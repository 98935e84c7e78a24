/*
 * Runs one MySQL client connection over a socket. serve sends the handshake and checks the reply
 * through authenticate, then loops, reading one command per packet until QUIT, an empty packet or
 * a read failure. Each reply is built in a ByteArrayOutputStream and framed by writePacket, whose
 * sequence number continues from the last packet read. writeOk, writeError, writeEof and
 * writeResultSet give the reply forms. Output is buffered, so each exchange ends with a flush.
 */
package EldaVan;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A client connection of the MySQL remoting server: the handshake, mysql_native_password
 * authentication, then one command after the other. Queries go to StatementExecutor, COM_INIT_DB
 * to LoggingAction, every other command through SupportedCommandFilter.
 */
public class MySqlSession extends RemotingSession implements ActionClient, ActionInput
{
	static final String AUTH_PLUGIN = "mysql_native_password";
	/**
	 * LONG_PASSWORD, FOUND_ROWS, LONG_FLAG, CONNECT_WITH_DB, PROTOCOL_41, TRANSACTIONS,
	 * SECURE_CONNECTION, MULTI_STATEMENTS, MULTI_RESULTS, PLUGIN_AUTH, PLUGIN_AUTH_LENENC_CLIENT_DATA.
	 */
	private static final int CAPABILITIES = 0x1 | 0x2 | 0x4 | 0x8 | 0x200 | 0x2000 | 0x8000 | 0x10000 | 0x20000 | 0x80000 | 0x200000;
	/** The SQL takes a quote in a string doubled, not after a backslash: clients are told NO_BACKSLASH_ESCAPES. */
	private static final int STATUS_AUTOCOMMIT = 0x2, STATUS_MORE_RESULTS = 0x8, STATUS_NO_BACKSLASH_ESCAPES = 0x200;
	private final TypeRegistry typeRegistry;
	private final Logger logger;
	private DataInputStream in;
	private OutputStream out;
	/**
	 * Sequence number of the next packet written; readPacket resets it to one past the client's
	 * number.
	 */
	private int sequence;

	public MySqlSession(MySqlProvider provider, String serverName, TypeRegistry typeRegistry, ModuleRegistry registry)
	{
		this.server = provider;
		this.connectionId = serverName;
		this.typeRegistry = typeRegistry;
		this.logger = provider.getLogger();
	}

	@Override
	public String getName()
	{
		return connectionId;
	}

	@Override
	public Logger getLogger()
	{
		return logger;
	}

	@Override
	protected void serve(Socket socket) throws Exception
	{
		in = new DataInputStream(socket.getInputStream());
		// Buffered so that a reply's packets leave together at the flush.
		out = new BufferedOutputStream(socket.getOutputStream(), server.getOutBufferSize());
		String host = socket.getInetAddress().getHostAddress();
		logger.log(2, connectionId, MessageTranslator.format("Incoming connection request from {0}:{1}.", host, socket.getPort()));
		if (!authenticate(socket, host))
		{
			return;
		}
		// Authentication ran under the idle TCP timeout; commands wait up to the session timeout.
		socket.setSoTimeout((int) server.getSessionTimeout());
		while (true)
		{
			byte[] packet = readPacket();
			// An empty packet ends the session; it would also leave no command byte to read.
			if (packet.length == 0)
			{
				return;
			}
			// The first byte is the command code, and the rest is its UTF-8 argument, such as the
			// SQL of a query.
			Command command = new Command(packet[0] & 0xFF, new String(packet, 1, packet.length - 1, StandardCharsets.UTF_8));
			if (command.getCode() == Command.QUIT)
			{
				return;
			}
			StatementResult result;
			try
			{
				result = command.getCode() == Command.QUERY ? new StatementExecutor(this, logger).execute(command)
					: command.getCode() == Command.INIT_DB ? new LoggingAction(this, this, this::useDatabase).execute(command)
					: new SupportedCommandFilter(new CommandContext(this, this, logger), null).dispatchCommand(command);
			}
			catch (Exception e)
			{
				logger.log(0, connectionId, MessageTranslator.format("The query failed: '{0}'.", StringUtils.exceptionMessage(e)));
				// A failed command becomes an error reply and the loop goes on, so one bad query
				// doesn't end the connection.
				result = new ErrorResult(this, SqlErrorCode.of(e));
			}
			result.send(this);
			out.flush();
		}
	}

	/**
	 * Sends the handshake and checks the user and password the client answers with; a wrong one is
	 * refused with error 1045.
	 */
	private boolean authenticate(Socket socket, String host) throws Exception
	{
		// Until authentication succeeds, reads wait only the idle TCP timeout.
		socket.setSoTimeout((int) server.getIdleTcpTimeout());
		byte[] scramble = new byte[20];
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < scramble.length; i++)
		{
			// Each byte is 33 to 126, never 0, so no scramble byte can be confused with the zero
			// bytes written after each of its parts.
			scramble[i] = (byte) (33 + random.nextInt(94));
		}
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(10);
		writeNul(p, server.configVariables.get(SessionVariables.VERSION));
		// connectionId must parse as an int, or NumberFormatException ends authentication.
		writeInt(p, Integer.parseInt(connectionId), 4);
		// The scramble goes out in two parts: 8 bytes here and the other 12 near the end.
		p.write(scramble, 0, 8);
		p.write(0);
		// Capabilities are split into the low 16 bits here and the high 16 after the status.
		writeInt(p, CAPABILITIES & 0xFFFF, 2);
		p.write(33);
		writeInt(p, STATUS_AUTOCOMMIT | STATUS_NO_BACKSLASH_ESCAPES, 2);
		writeInt(p, CAPABILITIES >>> 16, 2);
		p.write(21);
		p.write(new byte[10]);
		p.write(scramble, 8, 12);
		p.write(0);
		writeNul(p, AUTH_PLUGIN);
		writePacket(p.toByteArray());
		out.flush();

		// The client's reply packet follows, and its capability flags decide which of the fields
		// below are present.
		Reader r = new Reader(readPacket());
		int capabilities = r.readInt(4);
		// Skips 28 bytes of fields this session doesn't read.
		r.skip(4 + 1 + 23);
		String user = r.readNul();
		// The token is prefixed by a length-encoded integer under PLUGIN_AUTH_LENENC_CLIENT_DATA
		// and by one length byte under SECURE_CONNECTION; otherwise it is zero-terminated.
		byte[] token = (capabilities & 0x200000) != 0 ? r.readBytes((int) r.readLength())
			: (capabilities & 0x8000) != 0 ? r.readBytes(r.readInt(1)) : r.readNul().getBytes(StandardCharsets.UTF_8);
		// Only a client with CONNECT_WITH_DB sends an initial database.
		String database = (capabilities & 0x8) != 0 ? r.readNul() : null;
		// Without PLUGIN_AUTH, the client is taken to use mysql_native_password.
		String plugin = (capabilities & 0x80000) != 0 ? r.readNul() : AUTH_PLUGIN;
		if (!AUTH_PLUGIN.equals(plugin))
		{
			// A client asking for another plugin gets a switch request naming
			// mysql_native_password with the same scramble, and the whole next packet is taken as
			// the token.
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			s.write(0xFE);
			writeNul(s, AUTH_PLUGIN);
			s.write(scramble);
			s.write(0);
			writePacket(s.toByteArray());
			out.flush();
			token = readPacket();
		}
		String password = server.getPassword(user);
		// A null password from getPassword refuses the user; otherwise the token must equal
		// scramble(password, scramble) byte for byte.
		boolean granted = password != null && Arrays.equals(token, scramble(password, scramble));
		// Every attempt is reported to the server, granted or not, before any reply.
		server.logonResult(host, granted);
		if (!granted)
		{
			// The message says YES when the client sent any token bytes and NO for an empty token.
			String message = MessageTranslator.format("Access denied for user '{0}'@'{1}'. {2}", user, host,
				"(using password: " + (token.length > 0 ? "YES" : "NO") + ")");
			logger.log(0, connectionId, message);
			writeError(SqlErrorCode.ACCESS_DENIED.withMessage(message));
			out.flush();
			return false;
		}
		getState().user = new RemoteUser(user, host);
		logger.log(2, connectionId, MessageTranslator.format("User {0} connected from {1}:{2}.", user, host, socket.getPort()));
		try
		{
			// A database named at login is selected now; if that fails, the client gets the error
			// instead of OK and the session ends.
			if (!StringUtils.isNullOrEmpty(database))
			{
				useDatabase(database);
			}
		}
		catch (ConfigException e)
		{
			writeError(SqlErrorCode.of(e));
			out.flush();
			return false;
		}
		writeOk(new OkPacket(0), false);
		out.flush();
		return true;
	}

	/**
	 * What mysql_native_password makes of a password: SHA1(password) XOR SHA1(scramble +
	 * SHA1(SHA1(password))); nothing for an empty password.
	 */
	static byte[] scramble(String password, byte[] scramble) throws Exception
	{
		// An empty password gives an empty token, so it matches a client that sent none.
		if (password.length() == 0)
		{
			return new byte[0];
		}
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		byte[] stage1 = sha1.digest(password.getBytes(StandardCharsets.UTF_8));
		byte[] stage2 = sha1.digest(stage1);
		// update followed by digest(stage2) hashes the scramble followed by stage2 as one SHA-1
		// input.
		sha1.update(scramble);
		byte[] result = sha1.digest(stage2);
		for (int i = 0; i < result.length; i++)
		{
			// XOR with stage1 gives the 20-byte token to compare with the client's.
			result[i] ^= stage1[i];
		}
		return result;
	}

	/**
	 * Makes a database of the server the current one; NULL (as USE NULL) is accepted without change,
	 * another unknown name fails with error 1049.
	 */
	void useDatabase(String name) throws ConfigException
	{
		// A database actually named NULL is still selected, since hasDatabase is checked first.
		if (!hasDatabase(name) && name.equalsIgnoreCase("NULL"))
		{
			return;
		}
		if (!hasDatabase(name))
		{
			throw new ConfigException(new ErrorRecord(1049, MessageTranslator.format("Unknown database '{0}'.", name)));
		}
		getState().currentDatabase = server.catalog.getDatabase(name);
		logger.log(2, connectionId, MessageTranslator.format("Selected database '{0}'.", name));
	}

	@Override
	public void close()
	{
		super.close();
		// Each catalog's engine is closed after the base session closes.
		for (Database database : getCatalogs().values())
		{
			database.getEngine().close();
		}
	}

	void writeOk(OkPacket ok, boolean more) throws IOException
	{
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(0);
		// Affected rows and insert id are length-encoded.
		writeLength(p, ok.getAffectedRows());
		writeLength(p, ok.getInsertId());
		// more sets STATUS_MORE_RESULTS so the client waits for another result.
		writeInt(p, STATUS_AUTOCOMMIT | STATUS_NO_BACKSLASH_ESCAPES | (more ? STATUS_MORE_RESULTS : 0), 2);
		writeInt(p, ok.getWarnings(), 2);
		if (ok.getMessage() != null)
		{
			// The message is added only when present, as length-prefixed text.
			writeText(p, ok.getMessage());
		}
		writePacket(p.toByteArray());
	}

	void writeError(SqlErrorCode error) throws IOException
	{
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(0xFF);
		writeInt(p, error.getCode(), 2);
		p.write('#');
		// '#' and the SQL state come before the message, which String.valueOf turns into "null"
		// when it is absent.
		p.write(error.getSqlState().getBytes(StandardCharsets.US_ASCII));
		p.write(String.valueOf(error.getMessage()).getBytes(StandardCharsets.UTF_8));
		writePacket(p.toByteArray());
	}

	void writeEof(ResponseStatus status, boolean more) throws IOException
	{
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(0xFE);
		writeInt(p, status.getWarnings(), 2);
		// The caller's status bits are kept alongside autocommit and NO_BACKSLASH_ESCAPES.
		writeInt(p, status.getStatus() | STATUS_AUTOCOMMIT | STATUS_NO_BACKSLASH_ESCAPES | (more ? STATUS_MORE_RESULTS : 0), 2);
		writePacket(p.toByteArray());
	}

	/**
	 * Sends a text result set: the columns, then the rows of the result (at most getMaxRows when
	 * it is set). Returns the count of rows sent.
	 */
	int writeResultSet(String database, ColumnMeta[] columns, Result rows, boolean more) throws Exception
	{
		if (columns.length == 0)
		{
			// A result without columns is no result set in the protocol: it goes as an OK packet.
			writeOk(new OkPacket(0), more);
			return 0;
		}
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		// The first packet carries the column count.
		writeLength(p, columns.length);
		writePacket(p.toByteArray());
		for (ColumnMeta column : columns)
		{
			p.reset();
			int type = typeRegistry.toMySqlType(column.getType());
			boolean text = typeRegistry.isText(type);
			writeText(p, "def");
			writeText(p, database);
			writeText(p, column.getTableName());
			writeText(p, column.getTableName());
			writeText(p, column.getLabel() != null ? column.getLabel() : column.getName());
			writeText(p, column.getName());
			p.write(0x0C);
			writeInt(p, text ? 33 : 63, 2);
			// Text lengths are multiplied by 3, negative lengths count as 0, and the product is
			// capped at 0xFFFFFFFF to fit 4 bytes, so a text length of 10 gives 30.
			writeInt(p, Math.min(0xFFFFFFFFL, Math.max(column.getLength(), 0) * (text ? 3L : 1L)), 4);
			p.write(type);
			// Flags are 1 when getNullability() is 0, 2 for a key, 32 for a column that is neither
			// text nor signed, and 128 for a binary type.
			writeInt(p, (column.getNullability() == 0 ? 1 : 0) | (column.isKey() ? 2 : 0) | (text || column.isSigned() ? 0 : 32)
				| (typeRegistry.isBinary(column.getType()) ? 128 : 0), 2);
			// The scale byte is kept within 0 to 31.
			p.write(Math.max(0, Math.min(column.getScale(), 31)));
			writeInt(p, 0, 2);
			writePacket(p.toByteArray());
		}
		// This EOF ends the column definitions and never sets more; only the final EOF passes it
		// on.
		writeEof(new ResponseStatus(0, 0), false);
		int count = 0;
		try
		{
			// A getMaxRows of 0 or less sends every row, while 5 stops after five.
			while ((getMaxRows() <= 0 || count < getMaxRows()) && rows != null && rows.next())
			{
				p.reset();
				for (int i = 0; i < columns.length; i++)
				{
					byte[] value = typeRegistry.toText(rows.getValue(i, columns[i].getType()));
					if (value == null)
					{
						// A null value is the single byte 0xFB; any other value is a length
						// followed by its bytes.
						p.write(0xFB);
					}
					else
					{
						writeLength(p, value.length);
						p.write(value);
					}
				}
				writePacket(p.toByteArray());
				count++;
			}
		}
		finally
		{
			if (rows != null)
			{
				// The rows are closed even when reading or writing fails.
				rows.close();
			}
		}
		writeEof(new ResponseStatus(0, 0), more);
		return count;
	}

	private byte[] readPacket() throws IOException
	{
		byte[] header = new byte[4];
		in.readFully(header);
		// The first three header bytes hold the little-endian payload length, so a header 05 00 00
		// 00 reads 5 bytes.
		byte[] payload = new byte[(header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16];
		in.readFully(payload);
		// Replies continue the client's numbering, so a command numbered 0 is answered from 1.
		sequence = (header[3] + 1) & 0xFF;
		return payload;
	}

	private void writePacket(byte[] payload) throws IOException
	{
		// Each payload is preceded by the same 3-byte length and a sequence byte.
		out.write(new byte[] { (byte) payload.length, (byte) (payload.length >> 8), (byte) (payload.length >> 16), (byte) sequence++ });
		out.write(payload);
	}

	private static void writeInt(ByteArrayOutputStream p, long value, int bytes)
	{
		for (int i = 0; i < bytes; i++)
		{
			// Little-endian, so writeInt(p, 0x1234, 2) writes 34 12.
			p.write((int) (value >>> (8 * i)));
		}
	}

	private static void writeLength(ByteArrayOutputStream p, long value)
	{
		// Length-encoded: below 251 takes one byte; 300 gives FC 2C 01; larger values take FD with
		// 3 bytes or FE with 8.
		if (value < 251)
		{
			p.write((int) value);
		}
		else if (value < 0x10000)
		{
			p.write(0xFC);
			writeInt(p, value, 2);
		}
		else if (value < 0x1000000)
		{
			p.write(0xFD);
			writeInt(p, value, 3);
		}
		else
		{
			p.write(0xFE);
			writeInt(p, value, 8);
		}
	}

	private static void writeText(ByteArrayOutputStream p, String text)
	{
		// Null is written as empty text, a single 0 length byte.
		byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
		writeLength(p, bytes.length);
		p.write(bytes, 0, bytes.length);
	}

	private static void writeNul(ByteArrayOutputStream p, String text)
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		p.write(bytes, 0, bytes.length);
		p.write(0);
	}

	/**
	 * Reads the fields of a packet the client sent.
	 */
	private static class Reader
	{
		private final byte[] data;
		private int pos;

		Reader(byte[] data)
		{
			this.data = data;
		}

		int readInt(int bytes)
		{
			int value = 0;
			for (int i = 0; i < bytes; i++)
			{
				// Little-endian, as writeInt writes.
				value |= (data[pos++] & 0xFF) << (8 * i);
			}
			return value;
		}

		long readLength()
		{
			int first = readInt(1);
			// Reads back what writeLength writes, including the FC, FD and FE prefixes.
			return first < 251 ? first : first == 0xFC ? readInt(2) : first == 0xFD ? readInt(3) : readInt(4) | (long) readInt(4) << 32;
		}

		byte[] readBytes(int count)
		{
			byte[] bytes = Arrays.copyOfRange(data, pos, pos + count);
			pos += count;
			return bytes;
		}

		String readNul()
		{
			int end = pos;
			while (end < data.length && data[end] != 0)
			{
				end++;
			}
			String text = new String(data, pos, end - pos, StandardCharsets.UTF_8);
			// Without a terminator the text runs to the end, and pos stops at data.length.
			pos = Math.min(end + 1, data.length);
			return text;
		}

		void skip(int count)
		{
			pos += count;
		}
	}
}
