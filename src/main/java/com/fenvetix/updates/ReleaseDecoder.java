/*
 * Rebuilds a Release from the XML that ReleaseEncoder writes: the root element gives the spec
 * version, product, path and version, and each file element gives one FilePath. getSpecVersion
 * only reflects the last decode call. Parse errors and bad MD5 hex are turned into IOException.
 */
package com.fenvetix.updates;

import com.fenvetix.updates.data.FilePath;
import com.fenvetix.updates.data.Product;
import com.fenvetix.updates.data.Release;
import com.fenvetix.updates.data.ReleasePath;
import com.fenvetix.updates.data.UpdateFile;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a release written by {@link ReleaseEncoder}.
 */
public class ReleaseDecoder {

	private String specVersion;

	public Release decode(final InputStream in) throws IOException {
		final Element root;
		try {
			// Any parser error, such as malformed XML, is wrapped in an IOException.
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (final Exception e) {
			throw new IOException("Unable to read release.", e);
		}
		this.specVersion = attribute(root, "spec");
		// The path is rebuilt only when a product attribute is present, because the encoder writes
		// both or neither.
		final ReleasePath path = root.hasAttribute("product")
				? new ReleasePath(new Product(root.getAttribute("product")), root.getAttribute("path"))
				: null;
		final String version = attribute(root, "version");
		// The encoder leaves out a null version, so a missing attribute maps back to null.
		final Release release = new Release(path, (version == null) ? null : new GeneralVersion(version));

		// Finds file elements at any depth, in document order, so the files keep the order they
		// were written in.
		final NodeList files = root.getElementsByTagName("file");
		for (int i = 0; i < files.getLength(); i++) {
			final Element element = (Element) files.item(i);
			final String modified = attribute(element, "modified");
			final UpdateFile file;
			try {
				// The length and cert attributes must be present and numeric; parseLong and
				// parseInt throw NumberFormatException otherwise, and that exception is not caught
				// here.
				file = new UpdateFile(element.getAttribute("name"), Long.parseLong(element.getAttribute("length")),
						(modified == null) ? null : Long.valueOf(modified),
						Hex.decodeHex(element.getAttribute("md5").toCharArray()), attribute(element, "manifest"),
						attribute(element, "sf"), attribute(element, "dsa"),
						Integer.parseInt(element.getAttribute("cert")));
			} catch (final DecoderException e) {
				// Hex.decodeHex rejects an odd-length or non-hex MD5 string.
				throw new IOException("Bad MD5 in release.", e);
			}
			release.getFiles().add(new FilePath(element.getAttribute("path"), file,
					Boolean.parseBoolean(element.getAttribute("optional"))));
		}
		return release;
	}

	private static String attribute(final Element element, final String name) {
		// Unlike getAttribute, which returns an empty string for a missing attribute, this returns
		// null, matching what the encoder leaves out.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public String getSpecVersion() {
		return this.specVersion;
	}
}
