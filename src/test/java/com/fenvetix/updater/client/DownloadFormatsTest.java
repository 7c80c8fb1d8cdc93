/*
 * Checks two download formats and the final apply step of the client. The first test builds a jar
 * and a zip of new signature entries by hand, runs the processor that DownloadProcessorFactory
 * returns for format 2, and reads back the entry names it wrote. The second records the format
 * header that a loopback HttpServer receives from RemoteCommunication.doDownloadHead. The third
 * fills a TemporaryStorage, copies one download to a second path and applies both to a target
 * folder.
 */
package com.fenvetix.updater.client;

import static org.junit.Assert.assertEquals;

import com.fenvetix.updater.client.app.UpdateSettings;
import com.fenvetix.updater.client.app.UpdaterFixture;
import com.fenvetix.updates.UpdateFileFactory;
import com.fenvetix.updates.data.FilePath;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A signing patch applied to the old jar on disk, and a download applied to its place.
 */
public class DownloadFormatsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void appliesASigningPatchToTheOldJar() throws Exception {
		final File oldJar = tmp.newFile("tool.jar");
		// The old jar holds one class and an old signature pair, so a correct patch keeps the
		// class and drops both old signature files.
		UpdaterFixture.jar(oldJar, "a/B.class", "code", "META-INF/OLD.SF", "old sf", "META-INF/OLD.RSA", "old rsa");
		final File patch = tmp.newFile("patch.zip");
		final ZipOutputStream patchOut = new ZipOutputStream(new FileOutputStream(patch));
		for (final String name : new String[] {"META-INF/NEW.SF", "META-INF/NEW.RSA"}) {
			patchOut.putNextEntry(new ZipEntry(name));
			patchOut.write(name.getBytes("UTF-8"));
		}
		patchOut.close();
		// Only the disk location is set, with both constructor arguments left null, so the
		// processor has nothing but the old jar on disk to work from.
		final UpdateItemEntry entry = new UpdateItemEntry(null, null);
		entry.setDiskLocation(oldJar);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		// run is called on this thread, so out is complete when it returns.
		DownloadProcessorFactory.generateProcessFor(new FileInputStream(patch), out, entry, 2).run();

		final List<String> names = new ArrayList<String>();
		final ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			names.add(e.getName());
		}
		// Expected order: the old jar's manifest and class in their original order, then the patch
		// entries in the order they were zipped, with OLD.SF and OLD.RSA gone.
		assertEquals("[META-INF/MANIFEST.MF, a/B.class, META-INF/NEW.SF, META-INF/NEW.RSA]", names.toString());
	}

	@Test
	public void asksForASigningPatchOnlyWhenTheSignatureAloneChanged() throws Exception {
		final List<String> asked = new ArrayList<String>();
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(final HttpExchange exchange) throws IOException {
				// Records the header of each request, or null if the client leaves it out.
				asked.add(exchange.getRequestHeaders().getFirst("x-optimed-alternative"));
				exchange.getResponseHeaders().set("Content-Length", "1");
				// Passing -1 sends no body, as a HEAD reply needs, and the Content-Length of 1 is
				// set by hand for the client to read.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		final File oldJar = tmp.newFile("old.jar");
		UpdaterFixture.jar(oldJar, "a/B.class", "code", "META-INF/OLD.SF", "old sf", "META-INF/OLD.RSA", "old rsa");
		final File newJar = tmp.newFile("tool.jar");
		// Same class bytes and same entry names, but different signature contents, so only the
		// signature differs between the two jars.
		UpdaterFixture.jar(newJar, "a/B.class", "code", "META-INF/OLD.SF", "new sf", "META-INF/OLD.RSA", "new rsa");
		final FilePath newPath = new FilePath("/lib", UpdateFileFactory.produceFile(newJar), false);
		final RemoteCommunication comm = new RemoteCommunication("http://localhost:" + server.getAddress().getPort(), "Accuro", null);

		// The first call has no old file and the second pairs the old jar with the new one, so the
		// two header values are checked in that order below.
		comm.doDownloadHead(new UpdateItemEntry(null, newPath));
		comm.doDownloadHead(new UpdateItemEntry(new FilePath("/lib", UpdateFileFactory.produceFile(oldJar), false), newPath));
		server.stop(0);

		// 5 is expected without an old file and 7 when only the signature changed; a request
		// without the header would show as null.
		assertEquals("[5, 7]", asked.toString());
	}

	@Test
	public void applyMovesDownloadsToTheirPaths() throws Exception {
		// The working directory is set through a static call before the storage is created.
		UpdateSettings.setCustomWorkingDirectory(tmp.newFolder("work").getPath());
		final TemporaryStorage storage = new TemporaryStorage("Accuro", tmp.newFolder("app"));
		final File target = tmp.newFolder("target");
		FileUtils.writeStringToFile(new File(target, "lib/a.jar"), "old", "UTF-8");
		// Opening and closing the stream registers the path as a current download, whose file is
		// then filled directly through getCurrentDownloadFiles.
		storage.writeTo("/lib/a.jar").close();
		FileUtils.writeStringToFile(storage.getCurrentDownloadFiles().get("/lib/a.jar"), "new", "UTF-8");
		// copy adds a second destination for the same download, so apply must also write it into a
		// new nested folder.
		storage.copy("/lib/a.jar", "/copy/dir/b.jar");

		storage.apply(target);

		assertEquals("new", FileUtils.readFileToString(new File(target, "lib/a.jar"), "UTF-8"));
		assertEquals("new", FileUtils.readFileToString(new File(target, "copy/dir/b.jar"), "UTF-8"));
		// After apply, no current downloads remain.
		assertEquals(0, storage.getCurrentDownloadFiles().size());
		storage.clean();
	}
}
