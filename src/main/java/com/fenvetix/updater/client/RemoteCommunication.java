/*
 * Talks to the update server over HTTP. It fetches a product's release manifest, the product list
 * and the release notes, and it downloads single files, passing each body through a progress
 * counter and a DownloadProcessor into TemporaryStorage. The constructor detects a proxy once from
 * the JVM's default ProxySelector and applies it to the shared HttpClient. Manifest and
 * product-list requests carry the registration id and database from DatabaseInformation when both
 * are non-null. Non-200 replies go to handleError and other failures to wrapException, so the
 * public request methods report problems as UpdateException.
 */
package com.fenvetix.updater.client;

import com.fenvetix.updates.ReleaseDecoder;
import com.fenvetix.updates.data.Release;
import com.fenvetix.updates.data.UpdateFile;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteCommunication {

	private static final Log log = LogFactory.getLog(RemoteCommunication.class);

	/**
	 * One HttpClient serves every request made by this instance.
	 */
	private HttpClient client;

	/**
	 * Ends with '/' once construction finishes, so request paths are appended directly.
	 */
	private String url;

	private String product;

	private TemporaryStorage storage;

	/**
	 * Taken from the first detected proxy that has an address. It stays null when no proxy has
	 * one, and installProxy then does nothing.
	 */
	private String proxyHostname;

	private int proxyPort;

	// Bypasses proxies for raw socket connections and delegates everything else to the previous selector
	private class ProxyWrapper extends ProxySelector {
		/**
		 * This initializer runs when the wrapper is created, before setDefault replaces the
		 * default selector, so it captures the earlier one.
		 */
		private ProxySelector selector = ProxySelector.getDefault();

		public void connectFailed(final URI uri, final SocketAddress sa, final IOException ioe) {
			this.selector.connectFailed(uri, sa, ioe);
		}

		public List<Proxy> select(final URI uri) {
			if (uri.getScheme().equals("socket")) {
				return Collections.singletonList(Proxy.NO_PROXY);
			} else {
				return this.selector.select(uri);
			}
		}
	}

	/**
	 * A missing trailing slash is added, so "base" becomes "base/".
	 */
	public RemoteCommunication(String url, final String product, final TemporaryStorage storage) {
		this.client = new HttpClient();
		this.storage = storage;
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		this.url = url;
		this.product = product;

		this.setupProxies();
	}

	/**
	 * The platform's proxy settings are enabled only when neither http.proxyHost nor http.no.proxy
	 * is set, so settings given explicitly to the JVM take priority. The default selector is then
	 * asked which proxies apply to the server URL.
	 */
	public void setupProxies() {
		final String configuredProxyHostname = System.getProperty("http.proxyHost");
		final String skipProxies = System.getProperty("http.no.proxy");

		if (((configuredProxyHostname == null) || configuredProxyHostname.isEmpty()) && (skipProxies == null)) {
			System.setProperty("java.net.useSystemProxies", "true");
		}

		try {

			final List proxies = ProxySelector.getDefault().select(new URI(this.url));

			for (final Iterator iter = proxies.iterator(); iter.hasNext();) {
				final Proxy proxy = (Proxy) iter.next();

				// A DIRECT entry has a null address and is skipped; the loop stops at the first
				// entry that has an address.
				final InetSocketAddress addr = (InetSocketAddress) proxy.address();

				if (addr == null) {
					continue;
				}

				this.proxyHostname = addr.getHostName();
				this.proxyPort = addr.getPort();
				break;
			}
		} catch (final Exception e) {
			RemoteCommunication.log.error("Error detecting proxy settings", e);
		}

		RemoteCommunication.log.info(String.format("Detected Proxy Settings: Hostname: " + this.proxyHostname
				+ "   Port:" + this.proxyPort));

		// Installed after detection, so the lookup above used the earlier selector; from here on,
		// "socket" URIs bypass proxies across the whole JVM.
		ProxySelector.setDefault(new ProxyWrapper());

		this.installProxy(this.client);
	}

	/**
	 * Applies the detected proxy, if there is one, to any HttpClient passed in, not only to this
	 * instance's client.
	 */
	public void installProxy(final HttpClient client) {
		if (this.proxyHostname == null) {
			return;
		}
		client.getHostConfiguration().setProxy(this.proxyHostname, this.proxyPort);
	}

	/**
	 * GETs Manifest/<product> and decodes a 200 body into a Release. With a locked version, the
	 * server receives that version with locked=true; otherwise it receives "5.5.1" with
	 * locked=false.
	 */
	public Release getCurrentRelease() throws UpdateException {
		try {
			final GetMethod get = new GetMethod(this.url + "Manifest/" + this.product);
			if ((DatabaseInformation.getDatabase() != null) && (DatabaseInformation.getSecurityId() != null)) {
				String version, locked;
				if (DatabaseInformation.getLockedVersion() != null) {
					version = DatabaseInformation.getLockedVersion();
					locked = "true";
				} else {
					version = "5.5.1";
					locked = "false";
				}
				get.setQueryString(new NameValuePair[] {
						new NameValuePair("id", DatabaseInformation.getSecurityId()),
						new NameValuePair("database", DatabaseInformation.getDatabase()),
						new NameValuePair("version", version),
						new NameValuePair("locked", locked) });
			}
			final int code = this.client.executeMethod(get);
			if (code == 200) {
				final ReleaseDecoder decoder = new ReleaseDecoder();

				final Release r = decoder.decode(get.getResponseBodyAsStream());
				get.releaseConnection();
				return r;
			}

			// handleError always throws, so the null return below is never reached on this path.
			this.handleError(get, code);

		} catch (final UpdateException e) {
			throw new UpdateException(e);
		} catch (final Exception e) {
			throw this.wrapException(e);
		}

		return null;
	}

	/**
	 * Turns common network exceptions into readable messages: for example, UnknownHostException
	 * becomes "Unable to find update server." Exceptions not listed are wrapped without a message.
	 */
	private UpdateException wrapException(final Exception e) {
		if (e instanceof UpdateException) {
			return new UpdateException(e);
		} else if (e instanceof UnknownHostException) {
			return new UpdateException("Unable to find update server.", e);
		} else if (e instanceof ConnectException) {
			return new UpdateException("Unable to connect to update server.", e);
		} else if (e instanceof FileNotFoundException) {
			return new UpdateException("Unable to save update to disk.", e);
		} else if (e instanceof SocketException) {
			return new UpdateException("Problem communicating with update server.", e);
		} else {
			return new UpdateException(e);
		}
	}

	/**
	 * Always throws, and releases the connection in every case. For a 500 whose body starts with
	 * "OSC Update Error:", the exception is built from the text after that 17-character prefix,
	 * trimmed: "OSC Update Error:  Bad id" gives "Bad id". Every other reply, or a body that
	 * cannot be read, leads to the generic message.
	 */
	private void handleError(final HttpMethodBase method, final int code) throws UpdateException {
		try {
			RemoteCommunication.log.warn("Recieved code: " + code);
			if (code == 500) {
				try {
					final String body = method.getResponseBodyAsString();
					if ((body != null) && body.startsWith("OSC Update Error:")) {
						final String error = body.substring(17).trim();
						throw new UpdateException(error);
					}
				} catch (final IOException ex) {
					RemoteCommunication.log.info("Unable to get error body.", ex);
				}
			}
			throw new UpdateException("Problem communicating with update server.");
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Performs a HEAD request for the entry's file.
	 *
	 * @param entry
	 * @return content length
	 * @throws UpdateException
	 */
	public long doDownloadHead(final UpdateItemEntry entry) throws UpdateException {
		try {
			final HeadMethod head = new HeadMethod();
			this.configureMethodForDownload(entry, head);

			if (RemoteCommunication.log.isTraceEnabled()) {
				RemoteCommunication.log.trace("Attempting head of " + head.getURI());
			}

			final int code = this.client.executeMethod(head);

			head.releaseConnection();

			if (code == 200) {
				// If the header is absent, getResponseHeader returns null, and the resulting
				// exception reaches the caller as a generic UpdateException.
				return Long.parseLong(head.getResponseHeader("Content-Length").getValue());
			}
			this.handleError(head, code);
		} catch (final UpdateException e) {
			throw new UpdateException(e);
		} catch (final Exception e) {
			throw this.wrapException(e);
		}

		return -1;
	}

	/**
	 * Downloads one entry's file and stores it through the processor the server chose.
	 */
	public void doDownload(final UpdateItemEntry entry, final UpdateProcess process) throws UpdateException {
		try {
			final GetMethod get = new GetMethod();
			this.configureMethodForDownload(entry, get);

			final int code = this.client.executeMethod(get);
			if (code == 200) {
				final Header alternativeHeader = get.getResponseHeader("x-optimed-alternative");
				// A missing or non-numeric x-optimed-alternative header means 0, a plain copy; "1"
				// selects the Pack200 path.
				final String alternativeString = alternativeHeader != null ? alternativeHeader.getValue() : "";
				final int alternativeFormat;
				if ((alternativeString != null) && alternativeString.matches("\\d+")) {
					alternativeFormat = Integer.parseInt(alternativeString);
				} else {
					alternativeFormat = 0;
				}

				// The counter wraps the raw body, so progress counts the bytes received, before
				// any unpacking or patching.
				final InputStream is = new CountingProgressInputStream(get.getResponseBodyAsStream(), process);

				// The output goes to the temporary storage slot for the entry's path, and the
				// processor writes into it when run is called.
				final DownloadProcessor processor = DownloadProcessorFactory.generateProcessFor(is,
						this.storage.writeTo(entry.getPath()), entry, alternativeFormat);

				processor.run();

				get.releaseConnection();
			} else {
				this.handleError(get, code);
			}
		} catch (final UpdateException e) {
			throw new UpdateException(e);
		} catch (final Exception e) {
			throw this.wrapException(e);
		}
	}

	/**
	 * Reads one product name per line; blank lines are dropped, and the set merges duplicates.
	 */
	public Set<String> getAllProducts() throws UpdateException {
		try {
			final GetMethod get = new GetMethod(this.url + "Products/List");
			if ((DatabaseInformation.getDatabase() != null) && (DatabaseInformation.getSecurityId() != null)) {
				get.setQueryString(new NameValuePair[] {
						new NameValuePair("id", DatabaseInformation.getSecurityId()),
						new NameValuePair("database", DatabaseInformation.getDatabase()) });
			}
			final int code = this.client.executeMethod(get);
			final HashSet<String> result = new HashSet<String>();
			if (code == 200) {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(get.getResponseBodyAsStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.length() > 0) {
						result.add(line);
					}
				}
				get.releaseConnection();
				return result;
			}
			this.handleError(get, code);
		} catch (final UpdateException e) {
			throw new UpdateException(e);
		} catch (final Exception e) {
			throw this.wrapException(e);
		}
		return null;
	}

	/**
	 * Points the method at the entry's file and sets the accepted download alternatives and file checks.
	 *
	 * @param entry
	 * @param method
	 * @throws URIException
	 */
	private void configureMethodForDownload(final UpdateItemEntry entry, final HttpMethodBase method)
			throws URIException {
		final UpdateFile newFile = entry.getNewFile().getFile();
		final UpdateFile oldFile = entry.getOldFile() == null ? null : entry.getOldFile().getFile();

		// Bit mask of the formats the client accepts. It starts at 5 and becomes 7 when the
		// signing-patch form is also possible: that needs an old file, a new signature file and
		// identical manifest files in the old and new versions.
		int alternatives = 5;
		if ((oldFile != null) && (newFile.getManifestFile() != null) && (oldFile.getManifestFile() != null)
				&& (newFile.getSfFile() != null)
				&& newFile.getManifestFile().equals(oldFile.getManifestFile())) {
			alternatives |= 2;
		}

		// The file is addressed as <url>Files/<product>/<path>.
		method.setURI(new org.apache.commons.httpclient.URI(String.format("%sFiles/%s/%s", this.url, this.product,
				entry.getPath())));
		method.setRequestHeader("x-optimed-alternative", String.valueOf(alternatives));

		// The checksum is sent as lowercase hex, together with the new file's length.
		method.setQueryString(new NameValuePair[] {
				new NameValuePair("md5", new String(Hex.encodeHex(newFile.getMd5Sum()))),
				new NameValuePair("length", String.valueOf(newFile.getFileLength())) });
	}

	public String getRemoteNotes() throws UpdateException {
		try {

			final String url = this.generateRemoteNotesURL();

			final GetMethod get = new GetMethod(url);
			// Redirects are followed, and a 200 body is returned as text.
			get.setFollowRedirects(true);

			final int code = this.client.executeMethod(get);
			if (code == 200) {
				final String result = get.getResponseBodyAsString();
				get.releaseConnection();
				return result;
			}
			this.handleError(get, code);
		} catch (final UpdateException e) {
			throw new UpdateException(e);
		} catch (final Exception e) {
			throw this.wrapException(e);
		}
		return null;
	}

	/**
	 * Builds the notes URL by hand, with the id and database query-encoded, and includes them
	 * whether or not a registration was loaded.
	 */
	public String generateRemoteNotesURL() throws URIException {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(this.url);
		buffer.append("ReleaseNotes/");
		buffer.append(this.product);
		buffer.append("?id=");
		buffer.append(URIUtil.encodeQuery(DatabaseInformation.getSecurityId()));
		buffer.append("&database=");
		buffer.append(URIUtil.encodeQuery(DatabaseInformation.getDatabase()));
		return buffer.toString();
	}
}
