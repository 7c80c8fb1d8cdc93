/*
 * Runs the packaged updater for hidden updates, -check, -close and -wait, and checks how a server
 * error, an unreachable server and bad command lines are reported. Every test starts from the same
 * 5.5.1 release written in the @Before method. Tests assert on exit status, on the captured
 * output, and on files left in the installation folder.
 */
package com.fenvetix.updater.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Hidden updates, check only, the errors shown and the command line.
 */
public class UpdateRunIT {

	@Rule
	public UpdaterFixture fixture = new UpdaterFixture();

	@Before
	public void release() throws Exception {
		// Two files, one of them in a subfolder, are served as version 5.5.1.
		fixture.release("Accuro", "path=stable\nversion=5.5.1\n", "/readme.txt", "text", "/lib/data.bin", "0123");
	}

	private String read(final String name) throws Exception {
		return FileUtils.readFileToString(new File(fixture.app, name), "UTF-8");
	}

	@Test
	public void updatesHidden() throws Exception {
		final UpdaterFixture.Result run = fixture.run("-hide");

		assertEquals(run.output, 0, run.exit);
		assertEquals("text", read("readme.txt"));
		assertEquals("0123", read("lib/data.bin"));
		// The version file records product, path and version separated by tabs.
		assertEquals("Accuro\tstable\t5.5.1", read(".update_version").trim());
	}

	@Test
	public void closesTheWindowWhenDone() throws Exception {
		final UpdaterFixture.Result run = fixture.window(false, "-close", "-hideinfo");

		assertEquals(run.output, 0, run.exit);
		assertTrue(run.output, run.output.contains("LABEL Finished Downloading Update"));
		// With -close the run ends without the CLOSE step that other windowed runs show.
		assertFalse(run.output, run.output.contains("CLOSE"));
		assertEquals("text", read("readme.txt"));
	}

	@Test
	public void checksAgainstTheRecordedVersion() throws Exception {
		// -check exits 1 while the installed version differs from the served one and 0 once they
		// match. After 5.5.2 is released it is 1 again, and since -check installs nothing, the
		// file still says 5.5.1.
		assertEquals(1, fixture.run("-check").exit);
		assertEquals(0, fixture.run("-hide").exit);
		assertEquals(0, fixture.run("-check").exit);

		fixture.release("Accuro", "path=stable\nversion=5.5.2\n", "/readme.txt", "text");
		assertEquals(1, fixture.run("-check").exit);
		assertEquals("Accuro\tstable\t5.5.1", read(".update_version").trim());
	}

	@Test
	public void showsServerErrorsInRed() throws Exception {
		final UpdaterFixture.Result run = fixture.window(false, "-product", "Nope", "-hideinfo");

		assertTrue(run.output, run.output.contains("RED Unknown product Nope\n"));
		assertTrue(run.output, run.output.contains("CLOSE"));
		assertEquals(0, run.exit);
	}

	@Test
	public void logsAnUnreachableServer() throws Exception {
		// Port 1 is expected to refuse the connection, so the failure is logged and nothing is
		// installed.
		final UpdaterFixture.Result run = fixture.run("-hide", "-url", "http://localhost:1/");

		assertTrue(run.output, run.output.contains("NoOperationMonitor - Unable to connect to update server."));
		assertFalse(new File(fixture.app, "readme.txt").exists());
	}

	@Test
	public void refusesBadCommandLines() throws Exception {
		// runPlain leaves out the fixture's -url, -basedir and -workingdir, so the required url
		// option is missing and the usage text is printed.
		final UpdaterFixture.Result noUrl = fixture.runPlain();
		assertEquals(255, noUrl.exit);
		assertTrue(noUrl.output, noUrl.output.contains("Missing required option: url") && noUrl.output.contains("usage: Update"));

		// Options given here come before the fixture's defaults, which is how these runs replace
		// -basedir, -applydir and -workingdir.
		UpdaterFixture.Result run = fixture.run("-basedir", new File(fixture.app, "missing").getPath());
		assertEquals(254, run.exit);
		assertTrue(run.output, run.output.contains("missing isn't a directory."));
		// The message also reaches updater.log in the process directory, which is the fixture's
		// temporary root.
		assertTrue(FileUtils.readFileToString(new File(fixture.tmp.getRoot(), "updater.log"), "UTF-8").contains("missing isn't a directory."));

		assertEquals(254, fixture.run("-applydir", "missing").exit);

		// A relative working directory is refused with 254, as is an absolute one that does not
		// exist.
		run = fixture.run("-workingdir", "work");
		assertEquals(254, run.exit);
		assertTrue(run.output, run.output.contains("Only absolute paths can be used for a custom working directory."));

		run = fixture.run("-workingdir", new File(fixture.work, "missing").getPath());
		assertEquals(254, run.exit);
		assertTrue(run.output, run.output.contains("Custom working directory does not exist"));
	}

	@Test
	public void waitsFirst() throws Exception {
		final long start = System.currentTimeMillis();
		// -wait 2 delays the run by at least two seconds before the check.
		assertEquals(1, fixture.run("-check", "-wait", "2").exit);
		assertTrue(System.currentTimeMillis() - start >= 2000);
	}
}
