/*
 * Runs the packaged updater with -checkupdater to check that a newer updater release is installed
 * and relaunched before the main product, and runs it with finish options to check what follows an
 * update. Shell scripts stand in place of the programs that the updater launches. Because these
 * programs may write after the updater exits, the tests poll for their output files with waitFor.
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
 * Updating the updater first, and the finish actions.
 */
public class UpdaterFirstIT {

	@Rule
	public UpdaterFixture fixture = new UpdaterFixture();

	@Before
	public void release() throws Exception {
		fixture.release("Accuro", "path=stable\nversion=5.5.1\n", "/a.txt", "a");
	}

	/**
	 * Writes a shell script and marks it executable, so these tests need /bin/sh.
	 */
	private File script(final File file, final String line) throws Exception {
		FileUtils.writeStringToFile(file, "#!/bin/sh\n" + line + "\n", "UTF-8");
		file.setExecutable(true);
		return file;
	}

	/**
	 * Polls every 100 ms for up to 300 tries, about 30 seconds, and returns either way, leaving
	 * the check to the caller.
	 */
	private static void waitFor(final File file) throws InterruptedException {
		for (int i = 0; (i < 300) && !file.exists(); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void updatesTheUpdaterFirst() throws Exception {
		fixture.release("Updater", "path=stable\nversion=2.0\n", "/updater.txt", "updater 2");
		// The relaunch target writes its arguments to relaunched.txt beside itself.
		script(new File(fixture.app, "UpdateAccuro.exe"), "echo \"$@\" > \"$(dirname \"$0\")/relaunched.txt\"");

		// With a newer updater release, the run installs it under Updater/, relaunches, and exits
		// with 252 before the main release is touched.
		assertEquals(252, fixture.run("-hide", "-checkupdater", "-sync").exit);

		final File relaunched = new File(fixture.app, "relaunched.txt");
		waitFor(relaunched);
		// The relaunch gets -hideinfo and -waitdone ahead of the original options.
		assertEquals("-hideinfo -waitdone -sync -hide", FileUtils.readFileToString(relaunched, "UTF-8").trim());
		assertEquals("updater 2", FileUtils.readFileToString(new File(fixture.app, "Updater/updater.txt"), "UTF-8"));
		assertTrue(FileUtils.readFileToString(new File(fixture.app, ".update_version"), "UTF-8").contains("Updater\tstable\t2.0"));
		assertFalse(new File(fixture.app, "a.txt").exists());

		// The updater is now current, so this run goes on to install a.txt.
		assertEquals(0, fixture.run("-hide", "-checkupdater").exit);
		assertTrue(new File(fixture.app, "a.txt").isFile());
	}

	@Test
	public void endsWhenTheProductIsTheUpdater() throws Exception {
		fixture.release("Updater", "path=stable\nversion=2.0\n", "/updater.txt", "updater 2");
		final File updater = new File(fixture.app, "Updater");
		updater.mkdirs();

		// When the product is the updater itself, the run still exits with 252, and its file is
		// expected in the apply directory.
		assertEquals(252, fixture.run("-hide", "-product", "Updater", "-applydir", "Updater", "-checkupdater").exit);
		waitFor(new File(updater, "updater.txt"));
		assertTrue(new File(updater, "updater.txt").isFile());
	}

	@Test
	public void runsTheFinishActions() throws Exception {
		final File program = script(new File(fixture.tmp.getRoot(), "finish.sh"), "touch finished.txt");

		// The service name cannot be launched here, so only that step fails with a logged message
		// while the update and the script still run.
		final UpdaterFixture.Result run = fixture.run("-hide", "-finishlaunch", program.getPath(), "-finishservice", "AccuroService");

		assertEquals(0, run.exit);
		// The script's file is expected in the temporary root.
		final File finished = new File(fixture.tmp.getRoot(), "finished.txt");
		waitFor(finished);
		assertTrue(finished.isFile());
		assertTrue(run.output, run.output.contains("Unable to launch program: AccuroService"));
		assertTrue(new File(fixture.app, "a.txt").isFile());
	}
}
