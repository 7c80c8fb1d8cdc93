package standin;

import com.fenvetix.updates.GeneralVersion;
import com.fenvetix.updates.ReleaseEncoder;
import com.fenvetix.updates.UpdateFileFactory;
import com.fenvetix.updates.data.FilePath;
import com.fenvetix.updates.data.Product;
import com.fenvetix.updates.data.Release;
import com.fenvetix.updates.data.ReleasePath;
import com.fenvetix.updates.data.UpdateFile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.jar.JarFile;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.compress.java.util.jar.Pack200;
import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the update server, for trying and testing the updater. It serves a folder of
 * releases on localhost, computing every answer from that folder:
 * <pre>
 * &lt;folder&gt;/registration.properties     GET AccuroRegistrationInfo
 * &lt;folder&gt;/&lt;product&gt;/release.properties path, version and optional (a comma list of "/dir/name")
 * &lt;folder&gt;/&lt;product&gt;/notes.html         GET ReleaseNotes/&lt;product&gt;
 * &lt;folder&gt;/&lt;product&gt;/files/...          GET Manifest/&lt;product&gt;, HEAD and GET Files/&lt;product&gt;/&lt;path&gt;
 * </pre>
 * GET Products/List lists the product folders. Errors answer 500 with "OSC Update Error: reason".
 * Each request is printed to stdout. Start: {@code standin.UpdateServer <port> <folder>}.
 */
public class UpdateServer implements HttpHandler {

	private File folder;

	public UpdateServer(final File folder) {
		this.folder = folder;
	}

	public static HttpServer start(final int port, final File folder) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new UpdateServer(folder));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void main(final String[] args) throws IOException {
		final HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Update server stand-in listening on " + server.getAddress());
	}

	public void handle(final HttpExchange exchange) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		try {
			final String[] parts = exchange.getRequestURI().getPath().replaceAll("/+", "/").substring(1).split("/", 3);
			final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			if (parts[0].equals("AccuroRegistrationInfo")) {
				this.send(exchange, 200, "text/plain", FileUtils.readFileToByteArray(new File(this.folder,
						"registration.properties")));
			} else if (parts[0].equals("Products")) {
				final StringBuilder list = new StringBuilder();
				for (final File product : this.folder.listFiles()) {
					if (product.isDirectory()) {
						list.append(product.getName()).append('\n');
					}
				}
				this.send(exchange, 200, "text/plain", list.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				final File productDir = new File(this.folder, parts[1]);
				if (!new File(productDir, "release.properties").isFile()) {
					throw new IllegalStateException("Unknown product " + parts[1]);
				}
				if (parts[0].equals("Manifest")) {
					this.sendManifest(exchange, productDir, query);
				} else if (parts[0].equals("ReleaseNotes")) {
					this.send(exchange, 200, "text/html", FileUtils.readFileToByteArray(new File(productDir, "notes.html")));
				} else {
					this.sendFile(exchange, new File(new File(productDir, "files"), parts[2]), query);
				}
			}
		} catch (final Exception e) {
			this.send(exchange, 500, "text/plain", ("OSC Update Error: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void sendManifest(final HttpExchange exchange, final File productDir, final Map<String, String> query)
			throws IOException {
		final Properties props = new Properties();
		final InputStream in = new FileInputStream(new File(productDir, "release.properties"));
		try {
			props.load(in);
		} finally {
			in.close();
		}
		final String version = props.getProperty("version");
		if ("true".equals(query.get("locked")) && !version.equals(query.get("version"))) {
			throw new IllegalStateException("Version " + query.get("version") + " is not available.");
		}
		final Release release = new Release(new ReleasePath(new Product(productDir.getName()), props.getProperty("path")),
				new GeneralVersion(version));
		UpdateFileFactory.addDirectoryContentsToRelease(release, new File(productDir, "files"),
				Collections.<String>emptySet(), true);
		final List<String> optional = Arrays.asList(props.getProperty("optional", "").split(","));
		for (final ListIterator<FilePath> i = release.getFiles().listIterator(); i.hasNext();) {
			final FilePath path = i.next();
			i.set(new FilePath(path.getRelativePath(), path.getFile(),
					optional.contains(path.getRelativePath() + "/" + path.getFile().getFileName())));
		}
		final File xml = File.createTempFile("release", ".xml");
		try {
			new ReleaseEncoder(release, "5.5.1").encodeTo(xml);
			this.send(exchange, 200, "text/xml", FileUtils.readFileToByteArray(xml));
		} finally {
			xml.delete();
		}
	}

	/**
	 * A signed jar goes as Pack200+gzip when the request accepts alternative 1 and the jar can be
	 * packed; its digests survive unpacking, while an unsigned jar is compared as a whole file.
	 */
	private void sendFile(final HttpExchange exchange, final File file, final Map<String, String> query)
			throws IOException {
		final UpdateFile current = UpdateFileFactory.produceFile(file);
		if (!new String(Hex.encodeHex(current.getMd5Sum())).equals(query.get("md5"))
				|| !String.valueOf(current.getFileLength()).equals(query.get("length"))) {
			throw new IllegalStateException("The file " + file.getName() + " has changed.");
		}
		final String accepted = exchange.getRequestHeaders().getFirst("x-optimed-alternative");
		byte[] body = null;
		if ((current.getManifestFile() != null) && (accepted != null) && ((Integer.parseInt(accepted) & 1) != 0)) {
			body = pack(file);
		}
		exchange.getResponseHeaders().set("x-optimed-alternative", (body != null) ? "1" : "0");
		this.send(exchange, 200, "application/octet-stream", (body != null) ? body : FileUtils.readFileToByteArray(file));
	}

	private static byte[] pack(final File jar) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			final JarFile jarFile = new JarFile(jar);
			final GZIPOutputStream out = new GZIPOutputStream(bytes);
			Pack200.newPacker().pack(jarFile, out);
			out.close();
			jarFile.close();
			return bytes.toByteArray();
		} catch (final Exception e) {
			System.out.println("Sending " + jar.getName() + " plain: " + e);
			return null;
		}
	}

	/**
	 * HEAD answers the headers and the Content-Length that GET would send.
	 */
	private void send(final HttpExchange exchange, final int code, final String type, final byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(code, -1);
		} else {
			exchange.sendResponseHeaders(code, body.length);
			final OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}

	private static Map<String, String> parseQuery(final String query) throws IOException {
		final Map<String, String> result = new HashMap<String, String>();
		if (query != null) {
			for (final String pair : query.split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return result;
	}
}
