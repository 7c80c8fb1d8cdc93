/*
 * Writes a Release as an indented XML file that ReleaseDecoder reads back. The root element gets
 * the spec version, plus the product and path when the release has a path, and the version when
 * there is one. Each FilePath becomes one file element, in list order, carrying its path, name,
 * length, hex MD5, certificate version and optional flag. Null values are left out rather than
 * written. A failure is logged, and the caller is not told.
 */
package com.fenvetix.updates;

import com.fenvetix.updates.data.FilePath;
import com.fenvetix.updates.data.Release;
import com.fenvetix.updates.data.UpdateFile;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a release as XML: a release element with the spec version, product, path and version,
 * holding one file element per file.
 */
public class ReleaseEncoder {

	private static final Log log = LogFactory.getLog(ReleaseEncoder.class);

	private Release release;

	private String specVersion;

	public ReleaseEncoder(final Release release, final String specVersion) {
		this.release = release;
		this.specVersion = specVersion;
	}

	/**
	 * A failure to write is logged.
	 */
	public void encodeTo(final File file) {
		try {
			final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			final Element root = doc.createElement("release");
			doc.appendChild(root);
			// The spec version is always written, even when null is passed to the constructor.
			root.setAttribute("spec", this.specVersion);
			// The product and path are written together, since the decoder rebuilds the path only
			// when product is present.
			if (this.release.getPath() != null) {
				root.setAttribute("product", this.release.getPath().getProduct().getProductName());
				root.setAttribute("path", this.release.getPath().getPathName());
			}
			if (this.release.getVersion() != null) {
				root.setAttribute("version", this.release.getVersion().toString());
			}
			for (final FilePath path : this.release.getFiles()) {
				final UpdateFile updateFile = path.getFile();
				final Element element = doc.createElement("file");
				element.setAttribute("path", path.getRelativePath());
				element.setAttribute("name", updateFile.getFileName());
				element.setAttribute("length", String.valueOf(updateFile.getFileLength()));
				// A null modified time, manifest, sf or dsa digest is left out, and the decoder
				// reads it back as null.
				setOptionalAttribute(element, "modified", updateFile.getLastModified());
				// Hex-encoded here and decoded with Hex.decodeHex on reading; a 16-byte MD5
				// becomes 32 hex characters.
				element.setAttribute("md5", new String(Hex.encodeHex(updateFile.getMd5Sum())));
				setOptionalAttribute(element, "manifest", updateFile.getManifestFile());
				setOptionalAttribute(element, "sf", updateFile.getSfFile());
				setOptionalAttribute(element, "dsa", updateFile.getDsaFile());
				// Written even when zero, because the decoder parses the cert attribute with no
				// fallback.
				element.setAttribute("cert", String.valueOf(updateFile.getCertVersion()));
				// Written as "true" or "false", which Boolean.parseBoolean reads back.
				element.setAttribute("optional", String.valueOf(path.isOptional()));
				root.appendChild(element);
			}
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// StreamResult writes to the file, creating or overwriting it; the folder must already
			// exist.
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		} catch (final Exception e) {
			// A partly written file may remain when the transform fails midway.
			log.error("Unable to write release to " + file, e);
		}
	}

	private static void setOptionalAttribute(final Element element, final String name, final Object value) {
		// Attributes are only ever set to non-null text, so a missing value means the attribute is
		// left out.
		if (value != null) {
			element.setAttribute(name, value.toString());
		}
	}
}
