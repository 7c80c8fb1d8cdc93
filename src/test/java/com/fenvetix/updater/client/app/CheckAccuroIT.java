/*
 * Runs the packaged updater with -checkaccuro while a MessageEngine in this JVM announces a
 * running instance for one site, and a SqlServer serves a row read from a properties file. The
 * first run must stop at a dialog and install nothing. After the row's verification value is
 * changed to another site, the second run must finish without a dialog and install the file.
 */
package com.fenvetix.updater.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetix.communication.MessageEngine;
import com.fenvetix.communication.MulticastCommunication;
import com.fenvetix.communication.SiteIdentification;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

import standin.RunningInstance;
import standin.SqlServer;

/**
 * The updater stops while the main application of the same site runs here.
 */
public class CheckAccuroIT {

	@Rule
	public UpdaterFixture fixture = new UpdaterFixture();

	@Test
	public void stopsWhileTheApplicationRuns() throws Exception {
		fixture.release("Accuro", "path=stable\nversion=5.5.1\n", "/a.txt", "a");
		final File row = new File(fixture.tmp.getRoot(), "row.properties");
		// The row's system_verification equals the id given to SiteIdentification below, which
		// ties the database to the announced instance.
		FileUtils.writeStringToFile(row, "system_verification=12|-5|3|\naccuro_version=0\n", "UTF-8");
		final int port = SqlServer.start(0, row).getLocalPort();
		FileUtils.writeStringToFile(new File(fixture.app, "MedProperties.txt"),
				"DATABASESERVER=localhost\nDBPORT=" + port + "\nDATABASE=ClinicDb\n", "UTF-8");
		// The engine announces the site id and database name through the local
		// MulticastCommunication instance.
		new MessageEngine(new SiteIdentification("12|-5|3|", "ClinicDb"), new RunningInstance(fixture.app.getPath()),
				MulticastCommunication.getLocalInstance()).start();

		UpdaterFixture.Result run = fixture.window(false, "-checkaccuro", "-hideinfo");
		assertEquals(0, run.exit);
		assertTrue(run.output, run.output.contains("DIALOG Message: Please close Accuro before continuing this update."));
		assertFalse(new File(fixture.app, "a.txt").exists());

		// With another id in the row the match fails, so no running instance is found for this
		// database.
		FileUtils.writeStringToFile(row, "system_verification=99|\naccuro_version=0\n", "UTF-8");
		run = fixture.window(false, "-checkaccuro", "-hideinfo");
		assertEquals(0, run.exit);
		assertFalse(run.output, run.output.contains("DIALOG"));
		assertTrue(new File(fixture.app, "a.txt").isFile());
	}
}
