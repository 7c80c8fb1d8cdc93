/*
 * Checks how the registration id, database and locked flag reach the Manifest request from four
 * sources: the -registration option, registration.properties in the installation folder, a file
 * fetched from a URL, and the installation database reached through MedProperties.txt. Each test
 * runs the packaged updater and then reads the recorded requests through assertAsked. Because that
 * read drains the fixture's buffer, each call sees only the requests made since the previous one.
 */
package com.fenvetix.updater.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import standin.SqlServer;

/**
 * The registration from each source goes to the update server.
 */
public class RegistrationIT {

	@Rule
	public UpdaterFixture fixture = new UpdaterFixture();

	@Before
	public void release() throws Exception {
		fixture.release("Accuro", "path=stable\nversion=5.5.1\n", "/a.txt", "a");
	}

	private void write(final File file, final String text) throws Exception {
		FileUtils.writeStringToFile(file, text, "UTF-8");
	}

	/**
	 * The trailing newline stops a query from matching as the prefix of a longer one.
	 */
	private void assertAsked(final String query) {
		final String requests = fixture.requests();
		assertTrue(requests, requests.contains("GET /Manifest/Accuro?" + query + "\n"));
	}

	@Test
	public void fromTheCommandLine() throws Exception {
		assertEquals(0, fixture.run("-hide", "-registration", "12|-5|3|:ClinicDb").exit);
		// Each '|' in the id arrives URL-encoded as %7C.
		assertAsked("id=12%7C-5%7C3%7C&database=ClinicDb&version=5.5.1&locked=false");

		// An unparsable registration is logged but not fatal, and the request then goes out with
		// an empty id and MedAdmin as the database.
		final UpdaterFixture.Result run = fixture.run("-check", "-registration", "bogus");
		assertTrue(run.output, run.output.contains("Unable to parse registration: bogus"));
		assertEquals(0, run.exit);
		assertAsked("id=&database=MedAdmin&version=5.5.1&locked=false");
	}

	@Test
	public void fromTheRegistrationFile() throws Exception {
		write(new File(fixture.app, "registration.properties"), "registration=7|8|\ndatabase=FileDb\n");

		// As in UpdateRunIT, -check exits with 1 while the release is not yet installed.
		assertEquals(1, fixture.run("-check", "-regfile").exit);
		assertAsked("id=7%7C8%7C&database=FileDb&version=5.5.1&locked=false");

		// Without a registration line the file still lets a full windowed update run to the end.
		write(new File(fixture.app, "registration.properties"), "database=FileDb\n");
		final UpdaterFixture.Result run = fixture.window(false, "-regfile");
		assertEquals(run.output, 0, run.exit);
		assertTrue(new File(fixture.app, "a.txt").isFile());
	}

	@Test
	public void fromAUrl() throws Exception {
		// The file sits among the releases, so the fixture's server serves it, and with its
		// version line the request is expected to carry locked=true.
		write(new File(fixture.releases, "registration.properties"), "registration=5|6|\ndatabase=WebDb\nversion=5.5.1\n");

		assertEquals(0, fixture.run("-hide", "-regurl", fixture.url).exit);
		final String requests = fixture.requests();
		assertTrue(requests, requests.contains("GET /AccuroRegistrationInfo\n"));
		assertTrue(requests, requests.contains("GET /Manifest/Accuro?id=5%7C6%7C&database=WebDb&version=5.5.1&locked=true\n"));
		assertTrue(new File(fixture.app, "a.txt").isFile());
	}

	@Test
	public void fromTheInstallationDatabase() throws Exception {
		final File row = new File(fixture.tmp.getRoot(), "row.properties");
		// lockdown_version limits updates to 5.5.1, which the window reports and the request marks
		// with locked=true.
		write(row, "system_verification=12|-5|3|\naccuro_version=0\nlockdown_version=5.5.1\n");
		final int port = SqlServer.start(0, row).getLocalPort();
		final File medProperties = new File(fixture.app, "MedProperties.txt");
		write(medProperties, "DATABASESERVER=localhost\nDBPORT=" + port + "\nDATABASE=ClinicDb\nDBUSER=115|97|0\nDBPASSWORD=120|0\n");

		final UpdaterFixture.Result run = fixture.window(false);
		assertEquals(0, run.exit);
		assertTrue(run.output, run.output.contains("LABEL Updates have been restricted to 5.5.1\n"));
		assertAsked("id=12%7C-5%7C3%7C&database=ClinicDb&version=5.5.1&locked=true");
		assertTrue(new File(fixture.app, "a.txt").isFile());

		// With lockdown_version and the credentials removed, the same query is sent with
		// locked=false.
		write(row, "system_verification=12|-5|3|\naccuro_version=0\n");
		write(medProperties, "DATABASESERVER=localhost\nDBPORT=" + port + "\nDATABASE=ClinicDb\n");
		assertEquals(0, fixture.run("-check").exit);
		assertAsked("id=12%7C-5%7C3%7C&database=ClinicDb&version=5.5.1&locked=false");
	}
}
