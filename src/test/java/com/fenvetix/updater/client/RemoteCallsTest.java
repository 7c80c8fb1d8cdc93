/*
 * Exercises RemoteCommunication and Manifest against the fixture's HTTP server and installation
 * folder. The first test lists products and reads the notes page that the fixture writes for each
 * release. The second builds a manifest twice through the private manifest helper, changing and
 * deleting files between the calls, to check which entries carry over and which are scanned again.
 */
package com.fenvetix.updater.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetix.updater.client.app.UpdaterFixture;
import com.fenvetix.updater.client.manifest.Manifest;
import com.fenvetix.updates.data.FilePath;
import com.fenvetix.updates.data.Release;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

/**
 * The calls other code makes, against the update-server stand-in and a folder.
 */
public class RemoteCallsTest {

	@Rule
	public UpdaterFixture fixture = new UpdaterFixture();

	@Test
	public void listsProductsAndFetchesNotes() throws Exception {
		fixture.release("Accuro", "path=stable\nversion=1\n");
		fixture.release("Updater", "path=stable\nversion=1\n");
		final RemoteCommunication comm = new RemoteCommunication(fixture.url, "Accuro", null);

		assertEquals(new HashSet<String>(Arrays.asList("Accuro", "Updater")), comm.getAllProducts());
		assertEquals("<html><body>Notes of Accuro</body></html>", comm.getRemoteNotes());
	}

	/**
	 * Keys each manifest entry by relative path plus file name, so relative path "/dir" and name
	 * "changed.txt" give "/dir/changed.txt"; the assertTrue fails on a duplicate key.
	 */
	private Map<String, FilePath> manifest() {
		final Map<String, FilePath> files = new HashMap<String, FilePath>();
		final Release release = new Manifest(fixture.app).getUpdatedManifest();
		for (final FilePath path : release.getFiles()) {
			assertTrue(files.put(path.getRelativePath() + "/" + path.getFile().getFileName(), path) == null);
		}
		return files;
	}

	@Test
	public void manifestKeepsUnchangedFilesAndRescansTheRest() throws Exception {
		FileUtils.writeStringToFile(new File(fixture.app, "kept.txt"), "kept", "UTF-8");
		FileUtils.writeStringToFile(new File(fixture.app, "dir/changed.txt"), "one", "UTF-8");
		FileUtils.writeStringToFile(new File(fixture.app, "removed.txt"), "gone", "UTF-8");
		// The version file makes the folder look installed, yet neither it nor the manifest file
		// appears among the expected keys.
		FileUtils.writeStringToFile(new File(fixture.app, ".update_version"), "Accuro\tstable\t1", "UTF-8");
		final Map<String, FilePath> first = manifest();
		assertEquals(new HashSet<String>(Arrays.asList("/kept.txt", "/dir/changed.txt", "/removed.txt")), first.keySet());

		// The new content is 4 bytes against 3, so the rescan shows through getFileLength.
		FileUtils.writeStringToFile(new File(fixture.app, "dir/changed.txt"), "two!", "UTF-8");
		new File(fixture.app, "removed.txt").delete();
		final Map<String, FilePath> second = manifest();

		assertEquals(new HashSet<String>(Arrays.asList("/kept.txt", "/dir/changed.txt")), second.keySet());
		// kept.txt was never touched, so its recorded last-modified time must match across both
		// manifests.
		assertEquals(first.get("/kept.txt").getFile().getLastModified(), second.get("/kept.txt").getFile().getLastModified());
		assertEquals(4, second.get("/dir/changed.txt").getFile().getFileLength());
	}
}
