/*
 * Runs the packaged updater against releases written by the fixture to check the update rules.
 * Covered are deletion only under -sync, optional files taken only through -force, the
 * single-instance lock and -waitdone, resuming after a cancelled window run, and download
 * counting. The private count helper measures the GET /Files/ lines in the drained request log,
 * which shows how many files each run actually fetched.
 */
package com.fenvetix.updater.client.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetix.updater.client.TemporaryStorage;

import java.io.File;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;

/**
 * Sync, forced files, the lock, cancel, resume and download formats.
 */
public class UpdateRulesIT {

	/**
	 * Id and database joined by ':', the form that -registration takes.
	 */
	private static final String REGISTRATION = "12|-5|3|:ClinicDb";

	@Rule
	public UpdaterFixture fixture = new UpdaterFixture();

	private File app(final String name) {
		return new File(fixture.app, name);
	}

	/**
	 * Splits with limit -1 so trailing empty pieces are kept: "x ab ab" split on "ab" gives three
	 * pieces, hence two matches. part is a regular expression, which the callers' plain text
	 * passes through unchanged.
	 */
	private static int count(final String text, final String part) {
		return text.split(part, -1).length - 1;
	}

	@Test
	public void deletesRemovedFilesOnlyWithSync() throws Exception {
		fixture.release("Accuro", "path=stable\nversion=1\n", "/a.txt", "a", "/old/b.txt", "b");
		// This file is not part of the release, yet it must survive the sync below.
		FileUtils.writeStringToFile(app("MedProperties.txt"), "DATABASE=ClinicDb\n", "UTF-8");
		assertEquals(0, fixture.run("-hide", "-registration", REGISTRATION).exit);
		assertTrue(app("old/b.txt").isFile());

		// Version 2 drops /old/b.txt, and a plain update leaves it in place.
		fixture.release("Accuro", "path=stable\nversion=2\n", "/a.txt", "a");
		assertEquals(0, fixture.run("-hide", "-registration", REGISTRATION).exit);
		assertTrue(app("old/b.txt").isFile());

		assertEquals(0, fixture.run("-hide", "-sync", "-registration", REGISTRATION).exit);
		assertFalse(app("old/b.txt").exists());
		assertTrue(app("a.txt").isFile() && app("MedProperties.txt").isFile() && app(".update_version").isFile());
	}

	@Test
	public void takesOptionalFilesOnlyWhenForced() throws Exception {
		// All three extras are listed as optional, so only the ones named with -force are
		// installed, while main.txt comes anyway.
		fixture.release("Accuro", "path=stable\nversion=1\noptional=/extras/a.txt,/extras/b.txt,/extras/c.txt\n",
				"/extras/a.txt", "a", "/extras/b.txt", "b", "/extras/c.txt", "c", "/main.txt", "main");

		// The second path has no leading slash and still matches /extras/b.txt.
		assertEquals(0, fixture.run("-hide", "-force", "/extras/a.txt", "-force", "extras/b.txt").exit);

		assertTrue(app("main.txt").isFile() && app("extras/a.txt").isFile() && app("extras/b.txt").isFile());
		assertFalse(app("extras/c.txt").exists());
	}

	@Test
	public void runsOneUpdaterAtATime() throws Exception {
		fixture.release("Accuro", "path=stable\nversion=1\n", "/a.txt", "a");
		// The lock is taken in this JVM with the same working directory the updater runs use, so
		// both compete for one lock.
		UpdateSettings.setCustomWorkingDirectory(fixture.work.getPath());
		final TemporaryStorage first = new TemporaryStorage("Accuro", fixture.app);
		assertTrue(first.obtainLock(false));

		// While the lock is held, both hidden and windowed runs end with status 253.
		assertEquals(253, fixture.run("-hide").exit);
		final UpdaterFixture.Result window = fixture.window(false);
		assertEquals(253, window.exit);
		assertTrue(window.output, window.output.contains("DIALOG Updater Already Running: Another instance of the updater"));

		// With -waitdone the run waits instead, is still alive after two seconds, and ends
		// normally once the lock is released.
		final UpdaterFixture.Result waiting = fixture.start("-hide", "-waitdone");
		Thread.sleep(2000);
		assertTrue(waiting.process.isAlive());
		first.releaseLock();
		assertEquals(0, waiting.finish().exit);
		assertTrue(app("a.txt").isFile());
	}

	@Test
	public void resumesACancelledDownload() throws Exception {
		fixture.release("Accuro", "path=stable\nversion=1\n", "/one.txt", "1", "/two.txt", "22", "/three.txt", "333");

		// WindowDriver presses Cancel when asked; by then one file has been fetched, and only
		// .UpdateManifest.xml is left in the installation folder.
		final UpdaterFixture.Result cancelled = fixture.window(true, "-hideinfo");
		assertTrue(cancelled.output, cancelled.output.contains("LABEL Update Cancelled\n"));
		assertTrue(cancelled.output, cancelled.output.contains("CLOSE"));
		assertEquals(1, count(fixture.requests(), "GET /Files/"));
		assertArrayEquals(new String[] {".UpdateManifest.xml"}, fixture.app.list());

		// The next run fetches two of the three files, so the one from the cancelled run is
		// reused.
		assertEquals(0, fixture.run("-hide").exit);
		assertEquals(2, count(fixture.requests(), "GET /Files/"));
		assertEquals("1", FileUtils.readFileToString(app("one.txt"), "UTF-8"));
		assertEquals("22", FileUtils.readFileToString(app("two.txt"), "UTF-8"));
		assertEquals("333", FileUtils.readFileToString(app("three.txt"), "UTF-8"));
	}

	@Test
	public void downloadsPackedJarsAndDuplicatesOnce() throws Exception {
		// Two paths with identical content should lead to a single fetch.
		fixture.release("Accuro", "path=stable\nversion=1\n", "/same.txt", "same", "/copy/same.txt", "same");
		final File jar = new File(fixture.releases, "Accuro/files/lib/tool.jar");
		// The jar with .SF and .DSA entries is signed; its installed copy must differ byte for
		// byte from the source while holding the same entry content.
		UpdaterFixture.jar(jar, "data/a.txt", "payload", "META-INF/TOOL.SF", "sf", "META-INF/TOOL.DSA", "dsa");
		final File unsigned = new File(fixture.releases, "Accuro/files/lib/plain.jar");
		UpdaterFixture.jar(unsigned, "data/a.txt", "first");

		assertEquals(0, fixture.run("-hide").exit);

		// Three GETs for four files, because the duplicate text file is fetched once.
		assertEquals(3, count(fixture.requests(), "GET /Files/"));
		assertTrue(FileUtils.contentEquals(unsigned, app("lib/plain.jar")));
		assertEquals("same", FileUtils.readFileToString(app("copy/same.txt"), "UTF-8"));
		assertEquals("same", FileUtils.readFileToString(app("same.txt"), "UTF-8"));
		assertFalse(FileUtils.contentEquals(jar, app("lib/tool.jar")));
		final JarFile unpacked = new JarFile(app("lib/tool.jar"));
		assertArrayEquals("payload".getBytes("UTF-8"), IOUtils.toByteArray(unpacked.getInputStream(unpacked.getEntry("data/a.txt"))));
		unpacked.close();

		// A second run finds everything current and fetches nothing.
		assertEquals(0, fixture.run("-hide").exit);
		assertEquals(0, count(fixture.requests(), "GET /Files/"));

		// Changing only the unsigned jar makes the next run fetch exactly that one file.
		UpdaterFixture.jar(unsigned, "data/a.txt", "second");
		assertEquals(0, fixture.run("-hide").exit);
		assertEquals(1, count(fixture.requests(), "GET /Files/"));
		assertTrue(FileUtils.contentEquals(unsigned, app("lib/plain.jar")));
	}
}
