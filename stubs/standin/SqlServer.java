package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Microsoft SQL Server, for trying and testing the updater: it speaks
 * just enough TDS 7.1 (SQL Server 2000) over plain TCP for the jTDS 1.3.1 driver to
 * log in and run the updater's queries against a single row of table
 * <code>accuro_modules</code>, which is read from a properties file (one key per
 * column, e.g. <code>system_verification=12|-5|3|</code>, <code>accuro_version=0</code>,
 * <code>lockdown_version=5.5.0</code>) each time a query asks for it.
 * <p>
 * It accepts any user and password, never encrypts, and answers:
 * <ul>
 * <li><code>SELECT a, db_name(), b FROM accuro_modules</code>: one row; db_name() is the
 * database named at login, whole numbers are sent as INT, other values as NVARCHAR,
 * and a column missing from the file gives error 207 "Invalid column name".</li>
 * <li>the syscolumns/sysobjects lookup of one column of accuro_modules: one row with
 * column <code>name</code> if the file has that column, else no rows.</li>
 * <li><code>SELECT @@MAX_PRECISION</code> (sent by jTDS when connecting): 38.</li>
 * <li>anything else (SET, USE, ...): done, no result set.</li>
 * </ul>
 * Start it with <code>java standin.SqlServer &lt;port&gt; &lt;data file&gt;</code> (port 0 = any
 * free port) or, from a test, with {@link #start(int, File)}. It listens on 127.0.0.1 only.
 */
public class SqlServer implements Runnable {

	private static final Pattern MAX_PRECISION = Pattern.compile(
			"\\s*select\\s+@@max_precision\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern SELECT = Pattern.compile(
			"\\s*select\\s+(.+?)\\s+from\\s+accuro_modules\\s*;?\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern COLUMN_LOOKUP = Pattern.compile(
			"\\s*select\\s+syscolumns\\.name\\s+from\\s+syscolumns\\s+inner\\s+join\\s+sysobjects"
			+ "\\s+on\\s+syscolumns\\.id\\s*=\\s*sysobjects\\.id\\s+where\\s*\\(?\\s*syscolumns\\.name"
			+ "\\s*=\\s*'([^']*)'\\s*\\)?\\s*and\\s*\\(?\\s*sysobjects\\.name\\s*=\\s*'([^']*)'\\s*\\)?\\s*;?\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Packet size told to the client and used to split replies. */
	private static final int PACKET_SIZE = 4096;

	private final Socket socket;

	private final File dataFile;

	/** Database named in the client's LOGIN7 packet. */
	private String database = "master";

	/** Tokens of the reply being built. */
	private final ByteArrayOutputStream reply = new ByteArrayOutputStream();

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java standin.SqlServer <port> <data file>");
			System.exit(2);
		}
		ServerSocket server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("SQL Server stand-in listening on 127.0.0.1:" + server.getLocalPort());
		System.out.flush();
		Thread.currentThread().join();
	}

	/**
	 * Binds 127.0.0.1:<code>port</code> (0 = any free port) and serves on a daemon thread,
	 * one daemon thread per connection. Close the returned socket to stop accepting.
	 */
	public static ServerSocket start(int port, final File dataFile) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Thread connection = new Thread(new SqlServer(server.accept(), dataFile),
								"SqlServer stand-in connection");
						connection.setDaemon(true);
						connection.start();
					}
				} catch (IOException e) {
					// server socket closed
				}
			}
		}, "SqlServer stand-in on port " + server.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	private SqlServer(Socket socket, File dataFile) {
		this.socket = socket;
		this.dataFile = dataFile;
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			byte[] header = new byte[4];
			while (true) {
				// one client message: packets up to the one with the end-of-message status bit
				ByteArrayOutputStream message = new ByteArrayOutputStream();
				int type;
				int status;
				do {
					type = in.read();
					if (type < 0) {
						return;
					}
					status = in.readUnsignedByte();
					byte[] data = new byte[in.readUnsignedShort() - 8];
					in.readFully(header); // spid, packet number, window
					in.readFully(data);
					message.write(data, 0, data.length);
				} while ((status & 1) == 0);

				if (type == 0x12) {
					preLogin();
				} else if (type == 0x10) {
					login(message.toByteArray());
				} else if (type == 0x01) {
					batch(new String(message.toByteArray(), "UTF-16LE"));
				} else {
					return; // RPC, attention, ...: not spoken here
				}
				send(out);
			}
		} catch (IOException e) {
			// client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/** Pre-login answer: version 8.0.2039, encryption 2 = not supported. */
	private void preLogin() {
		byte[] answer = {0, 0, 11, 0, 6, 1, 0, 17, 0, 1, (byte) 0xFF,
				8, 0, 0x07, (byte) 0xF7, 0, 0, 2};
		reply.write(answer, 0, answer.length);
	}

	private void login(byte[] login) throws IOException {
		int offset = (login[68] & 0xFF) | (login[69] & 0xFF) << 8;
		int length = (login[70] & 0xFF) | (login[71] & 0xFF) << 8;
		if (length > 0) {
			database = new String(login, offset, length * 2, "UTF-16LE");
		}
		ByteArrayOutputStream t = new ByteArrayOutputStream();

		t.write(1); // ENVCHANGE database
		bVarChar(t, database);
		bVarChar(t, "master");
		token(0xE3, t);

		// ENVCHANGE collation Latin1_General_CI_AS; sort id must be 0, as jTDS
		// finds the charset by LCID (0x0409) and knows no sort ids
		byte[] collation = {5, 0x09, 0x04, (byte) 0xD0, 0, 0, 0};
		t.write(7);
		t.write(collation, 0, collation.length);
		token(0xE3, t);

		byte[] version = {1, 0x71, 0, 0, 1}; // LOGINACK: SQL interface, TDS 7.1
		t.write(version, 0, version.length);
		bVarChar(t, "Microsoft SQL Server");
		byte[] build = {8, 0, 0x07, (byte) 0xF7}; // 8.0.2039
		t.write(build, 0, build.length);
		token(0xAD, t);

		t.write(4); // ENVCHANGE packet size
		bVarChar(t, String.valueOf(PACKET_SIZE));
		bVarChar(t, String.valueOf(PACKET_SIZE));
		token(0xE3, t);

		done(0, 0, 0);
	}

	private void batch(String sql) throws IOException {
		Matcher lookup = COLUMN_LOOKUP.matcher(sql);
		Matcher select = SELECT.matcher(sql);
		if (MAX_PRECISION.matcher(sql).matches()) {
			result(new String[] {""}, new Object[] {Integer.valueOf(38)}, 1);
		} else if (lookup.matches()) {
			boolean found = find(load(), lookup.group(1)) != null
					&& lookup.group(2).equalsIgnoreCase("accuro_modules");
			result(new String[] {"name"}, new Object[] {lookup.group(1)}, found ? 1 : 0);
		} else if (select.matches()) {
			Properties row = load();
			String[] items = select.group(1).split(",");
			String[] names = new String[items.length];
			Object[] values = new Object[items.length];
			for (int i = 0; i < items.length; i++) {
				String item = items[i].trim();
				if (item.replaceAll("\\s+", "").equalsIgnoreCase("db_name()")) {
					names[i] = "";
					values[i] = database;
				} else {
					names[i] = find(row, item);
					if (names[i] == null) {
						error(207, "Invalid column name '" + item + "'.");
						return;
					}
					values[i] = value(row.getProperty(names[i]));
				}
			}
			result(names, values, 1);
		} else {
			done(0, 0, 0);
		}
	}

	private Properties load() throws IOException {
		Properties row = new Properties();
		InputStream in = new FileInputStream(dataFile);
		try {
			row.load(in);
		} finally {
			in.close();
		}
		return row;
	}

	/** The data file's name for <code>column</code> (names are case-insensitive), or null. */
	private static String find(Properties row, String column) {
		for (Iterator<String> names = row.stringPropertyNames().iterator(); names.hasNext();) {
			String name = names.next();
			if (name.equalsIgnoreCase(column)) {
				return name;
			}
		}
		return null;
	}

	/** Whole numbers become Integer (sent as INT), the rest stay String (NVARCHAR). */
	private static Object value(String text) {
		try {
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return text;
		}
	}

	/** COLMETADATA, <code>rows</code> (0 or 1) ROW of <code>values</code>, DONE. */
	private void result(String[] names, Object[] values, int rows) throws IOException {
		ByteArrayOutputStream r = reply;
		r.write(0x81);
		u16(r, names.length);
		for (int i = 0; i < names.length; i++) {
			u16(r, 0); // user type
			u16(r, 1); // flags: nullable
			if (values[i] instanceof Integer) {
				r.write(0x38); // INT
			} else {
				r.write(0xE7); // NVARCHAR(4000) Latin1_General_CI_AS
				u16(r, 8000);
				byte[] collation = {0x09, 0x04, (byte) 0xD0, 0, 0};
				r.write(collation, 0, collation.length);
			}
			bVarChar(r, names[i]);
		}
		if (rows > 0) {
			r.write(0xD1);
			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof Integer) {
					u32(r, ((Integer) values[i]).intValue());
				} else {
					byte[] text = ((String) values[i]).getBytes("UTF-16LE");
					u16(r, text.length);
					r.write(text, 0, text.length);
				}
			}
		}
		done(0x10, 0xC1, rows); // count valid, SELECT
	}

	/** ERROR (severity 16) then DONE with the error bit, so jTDS throws SQLException. */
	private void error(int number, String message) throws IOException {
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		u32(t, number);
		t.write(1); // state
		t.write(16); // severity
		byte[] text = message.getBytes("UTF-16LE");
		u16(t, message.length());
		t.write(text, 0, text.length);
		bVarChar(t, "STANDIN"); // server
		bVarChar(t, ""); // procedure
		u16(t, 1); // line
		token(0xAA, t);
		done(0x02, 0xC1, 0);
	}

	private void done(int status, int command, int rows) {
		reply.write(0xFD);
		u16(reply, status);
		u16(reply, command);
		u32(reply, rows);
	}

	/** Writes a token with a 2 byte length, then empties <code>body</code>. */
	private void token(int type, ByteArrayOutputStream body) {
		reply.write(type);
		u16(reply, body.size());
		byte[] bytes = body.toByteArray();
		reply.write(bytes, 0, bytes.length);
		body.reset();
	}

	/** Sends the reply as TDS response packets (type 4), the last one marked end of message. */
	private void send(OutputStream out) throws IOException {
		byte[] data = reply.toByteArray();
		reply.reset();
		int at = 0;
		int packet = 1;
		do {
			int n = Math.min(data.length - at, PACKET_SIZE - 8);
			boolean last = at + n == data.length;
			byte[] header = {4, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8),
					0, 0, (byte) packet++, 0};
			out.write(header);
			out.write(data, at, n);
			at += n;
		} while (at < data.length);
		out.flush();
	}

	/** Length in characters (1 byte) then UTF-16LE text. */
	private static void bVarChar(ByteArrayOutputStream out, String s) throws IOException {
		byte[] text = s.getBytes("UTF-16LE");
		out.write(s.length());
		out.write(text, 0, text.length);
	}

	private static void u16(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
	}

	private static void u32(ByteArrayOutputStream out, int v) {
		u16(out, v);
		u16(out, v >> 16);
	}
}
