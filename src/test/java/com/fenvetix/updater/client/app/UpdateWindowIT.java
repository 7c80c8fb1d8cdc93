/*
 * Runs one full windowed update under WindowDriver and matches the sequence of window events in
 * its output against the expected steps, then checks the installed files. A second test drives
 * UpdateProgressPanel directly, setting steps of one and two lines to check that the label's
 * preferred height follows the current text rather than the tallest one seen.
 */
package com.fenvetix.updater.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetix.updater.client.UpdateProgressPanel;

import java.awt.Component;
import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

/**
 * An update with the window, from the notes page to Close, and the height of its steps.
 */
public class UpdateWindowIT {

	@Rule
	public UpdaterFixture fixture = new UpdaterFixture();

	@Test
	public void updatesThroughTheWindow() throws Exception {
		fixture.release("Accuro", "path=stable\nversion=5.5.1\n", "/readme.txt", "new text", "/lib/data.bin", "0123456789");
		FileUtils.writeStringToFile(new File(fixture.app, "readme.txt"), "old text", "UTF-8");

		final UpdaterFixture.Result run = fixture.window(false, "-registration", "12|-5|3|:ClinicDb");

		// Keeps only lines that start with a window event keyword, so the pattern below matches
		// the step sequence without log noise.
		final String steps = run.output.replaceAll("(?m)^(?!(LABEL|RED|BARS|NOTES|DIALOG|CLOSE)).*\n", "");
		// The steps must appear in this order, and BARS expects two sizes such as "  4.0 B /  14.0
		// B".
		assertTrue(steps, steps.matches("(?s).*LABEL Loading Identification from Database\n.*LABEL Loading Release Notes\n"
				+ ".*NOTES Notes of Accuro\n.*LABEL Downloading .*BARS +\\d+\\.\\d B / +\\d+\\.\\d B\n"
				+ ".*LABEL Applying Update\n.*LABEL Finished Downloading Update\n.*CLOSE\n"));
		assertEquals(0, run.exit);
		assertEquals("new text", FileUtils.readFileToString(new File(fixture.app, "readme.txt"), "UTF-8"));
		assertEquals("0123456789", FileUtils.readFileToString(new File(fixture.app, "lib/data.bin"), "UTF-8"));
		assertEquals("Accuro\tstable\t5.5.1", FileUtils.readFileToString(new File(fixture.app, ".update_version"), "UTF-8").trim());
		assertTrue(FileUtils.readFileToString(new File(fixture.app, ".UpdateManifest.xml"), "UTF-8").contains("name=\"readme.txt\""));
	}

	@Test
	public void sizesEachStepToItsOwnText() {
		final UpdateProgressPanel panel = new UpdateProgressPanel();
		// Component 0 is taken as the step label whose preferred height is measured.
		final Component label = panel.getComponent(0);
		panel.newStep("Applying Update", false, -1, 1, 1, 1);
		final int plain = label.getPreferredSize().height;
		final String html = "<html>A new version of the Updater has been applied.<br>Please re-run the updater.";
		panel.newStep(html, false, 1, 1, 1, 1);
		final int twoLines = label.getPreferredSize().height;
		// The two-line text is set again to show that repeating a step does not grow the height;
		// the single line that follows must bring it back to the plain height.
		panel.newStep(html, false, 1, 1, 1, 1);

		assertEquals(twoLines, label.getPreferredSize().height);
		panel.newStep("Finished Downloading Update", false, 1, 1, 1, 1);
		assertEquals(plain, label.getPreferredSize().height);
	}
}
