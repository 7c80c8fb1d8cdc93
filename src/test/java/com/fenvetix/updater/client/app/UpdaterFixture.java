package com.fenvetix.updater.client.app;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import standin.UpdateServer;

/**
 * A folder of releases served by the update-server stand-in, an installation folder and a
 * working folder, and runs of the packaged updater against them. Requests the stand-in receives
 * are kept for {@link #requests()}.
 */
public class UpdaterFixture extends ExternalResource {

	private static final ByteArrayOutputStream requests = new ByteArrayOutputStream();

	static {
		System.setOut(new PrintStream(new TeeOutputStream(System.out, requests), true));
	}

	public final TemporaryFolder tmp = new TemporaryFolder();

	public File releases;

	public File app;

	public File work;

	public String url;

	private HttpServer server;

	/** One run of the updater: its process, then its exit status and whole output. */
	public static class Result {
		public Process process;

		public int exit;

		public String output;

		private File log;

		public Result finish() throws Exception {
			if (!this.process.waitFor(60, TimeUnit.SECONDS)) {
				this.process.destroyForcibly();
				throw new AssertionError("The updater did not end:\n" + FileUtils.readFileToString(this.log, "UTF-8"));
			}
			this.exit = this.process.exitValue();
			this.output = FileUtils.readFileToString(this.log, "UTF-8");
			return this;
		}
	}

	@Override
	protected void before() throws IOException {
		this.tmp.create();
		this.releases = this.tmp.newFolder("releases");
		this.app = this.tmp.newFolder("app");
		this.work = this.tmp.newFolder("work");
		this.server = UpdateServer.start(0, this.releases);
		this.url = "http://localhost:" + this.server.getAddress().getPort() + "/";
		this.requests();
	}

	@Override
	protected void after() {
		this.server.stop(0);
		this.tmp.delete();
	}

	/**
	 * Writes a release: its release.properties lines, then pairs of "/dir/name" and content.
	 */
	public void release(final String product, final String properties, final String... files) throws IOException {
		final File dir = new File(this.releases, product);
		FileUtils.deleteQuietly(new File(dir, "files"));
		FileUtils.writeStringToFile(new File(dir, "release.properties"), properties, "UTF-8");
		FileUtils.writeStringToFile(new File(dir, "notes.html"), "<html><body>Notes of " + product + "</body></html>", "UTF-8");
		for (int i = 0; i < files.length; i += 2) {
			FileUtils.writeStringToFile(new File(dir, "files" + files[i]), files[i + 1], "UTF-8");
		}
	}

	/**
	 * Writes a jar with a manifest and the given pairs of entry name and content.
	 */
	public static void jar(final File file, final String... entries) throws IOException {
		file.getParentFile().mkdirs();
		final Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		final JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new JarEntry(entries[i]));
			out.write(entries[i + 1].getBytes("UTF-8"));
		}
		out.close();
	}

	/**
	 * @return the requests received since the last call, one a line.
	 */
	public String requests() {
		synchronized (requests) {
			final String text = requests.toString();
			requests.reset();
			return text;
		}
	}

	/**
	 * Starts the updater jar with the arguments, then -url, -basedir and -workingdir of this fixture
	 * (an option given earlier wins).
	 */
	public Result start(final String... args) throws IOException {
		return this.start(Arrays.asList("java", "-jar", new File("target/updater-client.jar").getAbsolutePath()), args);
	}

	public Result run(final String... args) throws Exception {
		return this.start(args).finish();
	}

	/**
	 * Runs the updater with its window under {@link WindowDriver}, which presses Cancel when asked.
	 */
	public Result window(final boolean cancel, final String... args) throws Exception {
		return this.start(Arrays.asList("java", "-Ddriver.cancel=" + cancel, "-cp",
				new File("target/updater-client.jar").getAbsolutePath() + File.pathSeparator
						+ new File("target/test-classes").getAbsolutePath(), WindowDriver.class.getName()), args).finish();
	}

	/**
	 * Runs the updater jar with these arguments alone.
	 */
	public Result runPlain(final String... args) throws Exception {
		return this.start(Arrays.asList("java", "-jar", new File("target/updater-client.jar").getAbsolutePath()), args,
				new String[0]).finish();
	}

	private Result start(final List<String> java, final String[] args) throws IOException {
		return this.start(java, args, new String[] {"-url", this.url, "-basedir", this.app.getPath(), "-workingdir",
				this.work.getPath()});
	}

	private Result start(final List<String> java, final String[] args, final String[] defaults) throws IOException {
		final List<String> command = new ArrayList<String>(java);
		command.addAll(Arrays.asList(args));
		command.addAll(Arrays.asList(defaults));
		final Result result = new Result();
		result.log = File.createTempFile("run", ".out", this.tmp.getRoot());
		result.process = new ProcessBuilder(command).directory(this.tmp.getRoot()).redirectErrorStream(true)
				.redirectOutput(result.log).start();
		return result;
	}
}
