/*
 * Tests the rules of the release model. They cover encoding a Release to XML and decoding it back,
 * the digests UpdateFileFactory takes from jars, the equality of files, the directory scan and
 * version ordering. Each test builds its files in a fresh temporary folder, and the jars are made
 * with UpdaterFixture.jar.
 */
package com.fenvetix.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvetix.updater.client.app.UpdaterFixture;
import com.fenvetix.updates.data.FilePath;
import com.fenvetix.updates.data.Product;
import com.fenvetix.updates.data.Release;
import com.fenvetix.updates.data.ReleasePath;
import com.fenvetix.updates.data.UpdateFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The release model's rules that an update rests on.
 */
public class ReleaseLibraryTest {

	/**
	 * The folder is new for each test and removed after it, so one test's files never appear in
	 * another test's directory scan.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Encodes with spec version "5.5.1" and then decodes with the caller's decoder, so a test can
	 * check that decoder's state afterwards. The stream is closed even when decoding fails.
	 */
	private Release roundTrip(final Release release, final ReleaseDecoder decoder) throws Exception {
		final File xml = tmp.newFile();
		new ReleaseEncoder(release, "5.5.1").encodeTo(xml);
		final InputStream in = new FileInputStream(xml);
		try {
			return decoder.decode(in);
		} finally {
			in.close();
		}
	}

	@Test
	public void releaseSurvivesEncoderAndDecoder() throws Exception {
		final File jar = tmp.newFile("a.jar");
		// Here the arguments read as entry names followed by their contents: two signature entries
		// under META-INF and one plain file.
		UpdaterFixture.jar(jar, "META-INF/A.SF", "sf", "META-INF/A.RSA", "rsa", "x.txt", "x");
		final Release release = new Release(new ReleasePath(new Product("Accuro"), "stable"), new GeneralVersion("5.5.1"));
		release.getFiles().add(new FilePath("/lib", UpdateFileFactory.produceFile(jar), false));
		// A root-level file flagged true next to a /lib jar flagged false, so both values of the
		// flag pass through the XML.
		release.getFiles().add(new FilePath("", UpdateFileFactory.produceFile(tmp.newFile("b.txt")), true));

		final ReleaseDecoder decoder = new ReleaseDecoder();
		final Release decoded = roundTrip(release, decoder);

		assertEquals("5.5.1", decoder.getSpecVersion());
		assertEquals(release.toString(), decoded.toString());
		// Encoding the decoded release again must give the same text, so decoding keeps everything
		// the encoder writes.
		assertEquals(roundTrip(decoded, new ReleaseDecoder()).toString(), decoded.toString());
		assertEquals(release.getFiles(), decoded.getFiles());
		assertEquals("Accuro", decoded.getPath().getProduct().getProductName());
		// The same decoder is used a second time, here on an empty Release.
		assertEquals(new Release().toString(), roundTrip(new Release(), decoder).toString());
	}

	@Test
	public void jarDigestsTellTheSignatureFromTheContent() throws Exception {
		final File signed = tmp.newFile("signed.jar");
		UpdaterFixture.jar(signed, "META-INF/A.SF", "sf 1", "META-INF/A.RSA", "rsa 1", "x.txt", "x");
		final File resigned = tmp.newFile("resigned.jar");
		// Same content x.txt, but different signature text and a different block name (.RSA
		// against .EC). So the manifest digests must match while the sf and block digests differ.
		UpdaterFixture.jar(resigned, "META-INF/A.SF", "sf 2", "META-INF/A.EC", "ec 2", "x.txt", "x");

		final UpdateFile first = UpdateFileFactory.produceFile(signed);
		final UpdateFile second = UpdateFileFactory.produceFile(resigned);

		assertNotNull(first.getManifestFile());
		assertEquals(first.getManifestFile(), second.getManifestFile());
		assertFalse(first.getSfFile().equals(second.getSfFile()));
		assertFalse(first.getDsaFile().equals(second.getDsaFile()));
		final File unsigned = tmp.newFile("unsigned.jar");
		UpdaterFixture.jar(unsigned, "x.txt", "x");
		final UpdateFile plain = UpdateFileFactory.produceFile(unsigned);
		// A jar with no signature entries gives null digests, not empty ones.
		assertNull(plain.getManifestFile());
		assertNull(plain.getSfFile());
	}

	@Test
	public void fileEqualityIgnoresTheModifiedTime() throws Exception {
		final File file = tmp.newFile("a.txt");
		FileUtils.writeStringToFile(file, "text", "UTF-8");
		final UpdateFile before = UpdateFileFactory.produceFile(file);
		// Only the timestamp changes here, so the two files stay equal. "text" and "next" are both
		// 4 bytes, so the inequality below comes from the content, not the length.
		file.setLastModified(1000000000000L);

		assertEquals(before, UpdateFileFactory.produceFile(file));
		FileUtils.writeStringToFile(file, "next", "UTF-8");
		assertFalse(before.equals(UpdateFileFactory.produceFile(file)));
	}

	@Test
	public void directoryScanSkipsKnownPaths() throws Exception {
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "top.txt"), "t", "UTF-8");
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "known.txt"), "k", "UTF-8");
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "dir/sub/deep.txt"), "d", "UTF-8");
		final Release release = new Release();

		// The skip set holds paths rooted at "/" relative to the scanned folder.
		UpdateFileFactory.addDirectoryContentsToRelease(release, tmp.getRoot(), Collections.singleton("/known.txt"), true);

		final Set<String> paths = new HashSet<String>();
		for (final FilePath path : release.getFiles()) {
			paths.add(path.getRelativePath() + "|" + path.getFile().getFileName());
		}
		// top.txt gets relative path "" and deep.txt gets "/dir/sub". known.txt is skipped, and
		// the directories themselves give no entries.
		assertEquals(new HashSet<String>(Arrays.asList("|top.txt", "/dir/sub|deep.txt")), paths);
	}

	@Test
	public void versionsCompareByNumericParts() {
		// Parts compare as numbers: 10 > 9, even though "10" < "9" as strings. A version that is a
		// prefix of another ranks lower, and non-numeric parts still order ("b" > "a").
		assertTrue(new GeneralVersion("5.10").compareTo("5.9") > 0);
		assertTrue(new GeneralVersion("5.5").compareTo("5.5.1") < 0);
		assertTrue(new GeneralVersion("5.5.b").compareTo("5.5.a") > 0);
		assertEquals(0, new GeneralVersion("5.5.1").compareTo("5.5.1"));
	}
}
