/*
 * Turns the updater's command line into static fields that the rest of the updater reads through
 * static getters and setters. loadSettings builds the option table, parses the arguments
 * GNU-style, and checks each directory as it goes: a parse failure prints usage and exits with -1,
 * and an invalid directory exits with -2. The order matters, because the base directory is
 * resolved first, then the apply directory from it, then the forced-file arguments are rebased
 * onto the apply directory. Until loadSettings runs, forced files and passed arguments are empty
 * collections, the other references are null, and the flags are false.
 */
package com.fenvetix.updater.client.app;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Storage for static configuration values for the updater.
 */
public class UpdateSettings {
	
	private static Log log = LogFactory.getLog(UpdateSettings.class);
	
	private static File baseDir;
	private static File applyDir;
	private static boolean waitForLock;
	private static boolean checkOnly;
	private static boolean checkUpdater;
	private static String product;
	private static String url;
	private static boolean showInfo;
	private static boolean hidden;
	private static boolean closeWhenDone;
	private static boolean checkAccuro;
	/**
	 * Holds paths relative to applyDir that start with "/", or empty strings for names outside it.
	 */
	private static Collection<String> forcedFiles = Collections.emptySet();
	/**
	 * Replaced by loadSettings only when at least one -pass value is given; otherwise it stays
	 * empty.
	 */
	private static List<String> passedArguments = Collections.emptyList();
	/**
	 * Seconds from -wait; stays 0 when the option is absent.
	 */
	private static int waitTime;
	private static String finishLaunchProgram;
	private static String finishLaunchService;
	private static String registration;
	private static boolean sync;
	private static boolean registrationPropertyFile;
	private static String accuroWebUrl;
	private static String customWorkingDirectory;

	/**
	 * Builds a new table on each call; loadSettings calls it a second time to print help.
	 * OptionBuilder keeps static state between its calls until create, so each group of builder
	 * calls must end with create before the next group begins.
	 */
	private static Options loadOptions() {
		Options options = new Options();
		options.addOption("waitdone", false, "Wait for the update lock to be released, rather then quitting.");
		options.addOption("check", false, "Only check for avaliable updates.  A exit code of 1 means an update is avaliable.");
		options.addOption("checkupdater", false, "Check for updates to the updater before starting downloads.");
		options.addOption("hideinfo", false, "Don't show the release notes info before starting the update.");
		options.addOption("hide", false, "Don't show the download GUI at all.");
		options.addOption("close", false, "Close the Update when done if there are no errors.");
		options.addOption("checkaccuro", false, "Check for Running Accuro Processes.");
		options.addOption("registration", true, "Over-ride registration lookup and use this one instead.");
		options.addOption("sync", false, "Delete any unknown/removed files.");
		options.addOption("regfile", false, "Check for a registration.properties file in the base folder. This is a Java properties file with two properties (registration, database).");
		
		OptionBuilder.withArgName("directory");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("The base directory that contains the MedProperties.txt file. (Default: Working directory)");
		options.addOption(OptionBuilder.create("basedir"));

		OptionBuilder.withArgName("directory");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("The directory to apply to update to. Relative paths are calculated relative to the basedir. (Default: The basedir)");
		options.addOption(OptionBuilder.create("applydir"));
				
		OptionBuilder.withArgName("product");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("The product to find updates for. (Default: 'Accuro')");
		options.addOption(OptionBuilder.create("product"));

		OptionBuilder.withArgName("url");
		OptionBuilder.hasArg();
		// A missing -url makes parse throw, which leads to the help text and exit code -1.
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("The URL to download the updates from. (Required)");
		options.addOption(OptionBuilder.create("url"));
		
		OptionBuilder.withArgName("file/dir");
		// hasArgs lets -force be repeated; getOptionValues then returns every value given.
		OptionBuilder.hasArgs();
		OptionBuilder.withDescription("Ignore optional flag for file or directory.  Repeat for each file or directory.");
		options.addOption(OptionBuilder.create("force"));
		
		OptionBuilder.withArgName("argument");
		OptionBuilder.hasArgs();
		OptionBuilder.withDescription("Internal argument used when bootstrapping the updater.");
		options.addOption(OptionBuilder.create("pass"));
				
		OptionBuilder.withArgName("seconds");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Wait the specified number of seconds before starting the update.");
		options.addOption(OptionBuilder.create("wait"));
				
		OptionBuilder.withArgName("service_name");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Start the passed service when finished.");
		options.addOption(OptionBuilder.create("finishservice"));
				
		OptionBuilder.withArgName("program");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Start the passed program when finished.");
		options.addOption(OptionBuilder.create("finishlaunch"));
								
		OptionBuilder.withArgName("url");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Load the registration information from the requested Web Accuro URL.");
		options.addOption(OptionBuilder.create("regurl"));

		OptionBuilder.withArgName("dir");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Use the provided folder as a temporary working folder rather then the user's profile folder.");
		options.addOption(OptionBuilder.create("workingdir"));
		
		return options;
	}

	/**
	 * load the commands based on the passed in command line values.
	 * 
	 * @param args The array of arguments.
	 */
	public static void loadSettings(String[] args) {
		Options option = loadOptions();
		GnuParser parser = new GnuParser();
		CommandLine cmds = null;
		
		try {
			// Throws ParseException for unknown options or a missing -url.
			cmds = parser.parse(option, args);
		} catch (ParseException ex) {
			// error processing the command line, so print help
			System.err.println(ex.getMessage());
			
			HelpFormatter formatter = new HelpFormatter();
			System.err.println();
			PrintWriter writer = new PrintWriter(System.err);
			formatter.printHelp(writer, 74, "Update", "\nOptions:", loadOptions(), 1, 3, "", true);
			writer.flush();
			// Exiting here is what keeps cmds from being null in the lines below.
			System.exit(-1);
		}
		
		waitForLock = cmds.hasOption("waitdone");
		checkOnly = cmds.hasOption("check");
		// Release notes are shown by default and turned off only by -hideinfo.
		setShowInfo(!cmds.hasOption("hideinfo"));
		setCheckUpdater(cmds.hasOption("checkupdater"));
		setCloseWhenDone(cmds.hasOption("close"));
		setCheckAccuro(cmds.hasOption("checkaccuro"));
		setHidden(cmds.hasOption("hide"));
		setSync(cmds.hasOption("sync"));
		setRegistrationPropertyFile(cmds.hasOption("regfile"));
		// Defaults to the JVM's working directory when -basedir is absent.
		baseDir = new File(cmds.getOptionValue("basedir", System.getProperty("user.dir")));
		if (!baseDir.isDirectory()) {
			error(baseDir.getAbsolutePath() + " isn't a directory.");
		} else {
			// Made absolute so that the apply directory and rebased paths built from it are
			// absolute too.
			baseDir = baseDir.getAbsoluteFile();
		}

		// The empty default makes new File(baseDir, "") resolve to baseDir itself, so with no
		// -applydir both directories are the same. With basedir /opt/app, "-applydir lib" gives
		// /opt/app/lib.
		String applyDirStr = cmds.getOptionValue("applydir", "");
		applyDir = new File(applyDirStr);
		if (!applyDir.isAbsolute()) {
			applyDir = new File(baseDir, applyDirStr);
		}
		if (!applyDir.isDirectory()) {
			error(applyDir.getAbsolutePath() + " isn't a directory.");
		}
		
		// Used as the product name unless -product overrides it.
		product = cmds.getOptionValue("product", "Accuro");
		url = cmds.getOptionValue("url");
		registration = cmds.getOptionValue("registration", null);
		accuroWebUrl = cmds.getOptionValue("regurl", null);
		customWorkingDirectory = cmds.getOptionValue("workingdir", null);
		
		// A value made only of spaces counts as absent.
		if(customWorkingDirectory != null && customWorkingDirectory.trim().equals("")) {
			// treat a blank value as not set
			customWorkingDirectory = null;
		}
		
		if(customWorkingDirectory != null) {
			File customWorkingDir = new File(customWorkingDirectory);
			// Both error branches end the process with exit code -2.
			if(!customWorkingDir.isAbsolute()) {
				error("Only absolute paths can be used for a custom working directory.");
			} else if(!customWorkingDir.isDirectory()) {
				error("Custom working directory does not exist: " + customWorkingDirectory);
			}
		}
		
		// Must run after applyDir is set, because rebaseFile resolves names against it.
		setForcedFiles(wrapFileArgs(cmds.getOptionValues("force")));
		
		String[] passArgs = cmds.getOptionValues("pass");
		if ((passArgs != null) && (passArgs.length > 0)) {
			ArrayList<String> argsList = new ArrayList<String>(passArgs.length);
			for (String arg : passArgs) {
				// A leading "P" is dropped from each value, so "P-hide" is stored as "-hide" while
				// "x" stays "x".
				if (arg.startsWith("P")) {
					argsList.add(arg.substring(1));
				} else {
					argsList.add(arg);
				}
			}
			setPassedArguments(argsList);
		}
		
		String waitTime = cmds.getOptionValue("wait");
		if (waitTime != null) {
			// A value that is not a number makes parseInt throw NumberFormatException out of
			// loadSettings.
			setWaitTime(Integer.parseInt(waitTime));
		}
		
		// Both stay null when their options are absent.
		setFinishLaunchProgram(cmds.getOptionValue("finishlaunch"));
		setFinishLaunchService(cmds.getOptionValue("finishservice"));
	}

	/**
	 * Matches one or more "/name" segments, such as "/lib/a.jar". It does not match "a.jar",
	 * "lib/a.jar", "/lib/" or any backslash path. An absolute Unix path such as "/opt/app/x" also
	 * matches and is kept as given.
	 */
	private static final Pattern relativeCorrectPattern = Pattern.compile("(?:/[^/]+)+");

	/**
	 * Take the list of arguments and rebase them off of the applyDir.
	 */
	private static Set<String> wrapFileArgs(String[] args) {
		// getOptionValues returns null when -force was never given.
		if (args == null) {
			return Collections.emptySet();
		}
		// A set, so names that rebase to the same path are merged: "lib/a.jar" and "/lib/a.jar"
		// both end up as "/lib/a.jar".
		HashSet<String> res = new HashSet<String>();
		for (String filename : args) {
			Matcher m = relativeCorrectPattern.matcher(filename);
			if (m.matches()) {
				res.add(filename);
				continue;
			}
			res.add(rebaseFile(filename));
		}
		return res;
	}

	/**
	 * Take the passed filename and rebase it off of the applyDir.
	 * 
	 * @param filename Name of the file to convert.
	 * @return The passed name converted to appropriate path.
	 */
	private static String rebaseFile(String filename) {
		// Turns either slash style into the platform separator so that File splits the name into
		// the right parts.
		if (File.separator.equals("/")) {
			filename = filename.replace('\\', '/');
		} else {
			filename = filename.replace('/', '\\');
		}
		File f = new File(filename);
		if (!f.isAbsolute()) {
			// Relative names are resolved under applyDir.
			f = new File(applyDir, filename);
		}
		
		// This local shadows the field but holds the same value.
		File applyDir = getApplyDir();
		StringBuffer result = new StringBuffer();
		// Example: with applyDir /opt/app on Unix, "lib\\a.jar" becomes /opt/app/lib/a.jar, and
		// the result is "/lib/a.jar".
		if (rebase(f, applyDir, result)) {
			return result.toString();
		}
		// Names outside applyDir, for example /tmp/x, give an empty string, and that empty string
		// is still added to the set.
		return "";
	}
	
	/**
	 * Create a path relative to base. 
	 * 
	 * @param file File to calculate the path of.
	 * @param base File to make the new file relative to.
	 * @param buffer Writes the path of file relative to base into this string.
	 * @return <code>true</code> if file is relative to base, <code>false</code> otherwise.
	 */
	private static boolean rebase(File file, File base, StringBuffer buffer) {
		// Climbing past the root without meeting base means file is not under base.
		if (file == null) {
			return false;
		}
		
		// File.equals compares abstract paths, not canonical ones, so a path that reaches base
		// through ".." segments does not match. The buffer is still empty when base is found.
		if (file.equals(base)) {
			return true;
		}
		if (rebase(file.getParentFile(), base, buffer))	{
			// Names are appended while the recursion unwinds, outermost first, so the result
			// always begins with "/" and uses forward slashes on every platform.
			buffer.append("/");
			buffer.append(file.getName());
			return true;
		}
		return false;
	}

	/**
	 * Helper method to report an error.
	 * 
	 * @param message Error message to report.
	 */
	private static void error(String message) {
		System.err.println(message);
		// Exit code -2 marks an invalid directory, while -1 marks a command-line parse failure.
		// The exit also stops the caller's following code from running.
		System.exit(-2);
	}
	
	public static File getBaseDir() {
		return baseDir;
	}

	/**
	 * Unlike loadSettings, this setter neither checks the directory nor makes it absolute.
	 */
	public static void setBaseDir(File baseDir) {
		UpdateSettings.baseDir = baseDir;
	}

	public static File getApplyDir() {
		return applyDir;
	}

	/**
	 * rebaseFile uses whatever value is set here at the time it runs.
	 */
	public static void setApplyDir(File applyDir) {
		UpdateSettings.applyDir = applyDir;
	}

	public static boolean isWaitForLock() {
		return waitForLock;
	}

	public static void setWaitForLock(boolean waitForLock) {
		UpdateSettings.waitForLock = waitForLock;
	}

	public static boolean isCheckOnly() {
		return checkOnly;
	}

	public static void setCheckOnly(boolean checkOnly) {
		UpdateSettings.checkOnly = checkOnly;
	}

	public static String getProduct() {
		return product;
	}

	public static void setProduct(String product) {
		UpdateSettings.product = product;
	}

	public static String getUrl() {
		return url;
	}

	public static void setUrl(String aUrl) {
		url = aUrl;
	}

	public static boolean isCheckUpdater() {
		return checkUpdater;
	}

	public static void setCheckUpdater(boolean aCheckUpdater) {
		checkUpdater = aCheckUpdater;
	}

	public static boolean isShowInfo() {
		return showInfo;
	}

	public static void setShowInfo(boolean aShowInfo) {
		showInfo = aShowInfo;
	}

	public static boolean isCloseWhenDone() {
		return closeWhenDone;
	}

	public static void setCloseWhenDone(boolean aCloseWhenDone) {
		closeWhenDone = aCloseWhenDone;
	}

	public static boolean isCheckAccuro() {
		return checkAccuro;
	}

	public static void setCheckAccuro(boolean aCheckAccuro) {
		checkAccuro = aCheckAccuro;
	}

	public static Collection<String> getForcedFiles() {
		return forcedFiles;
	}

	/**
	 * Stores the collection it is given, with no copy.
	 */
	public static void setForcedFiles(Collection<String> aForcedFiles) {
		forcedFiles = aForcedFiles;
	}

	public static boolean isHidden() {
		return hidden;
	}

	public static void setHidden(boolean aHidden) {
		hidden = aHidden;
	}

	public static int getWaitTime() {
		return waitTime;
	}

	/**
	 * No range check is made here; a negative value is stored as given.
	 */
	public static void setWaitTime(int aWaitTime) {
		waitTime = aWaitTime;
	}

	public static List<String> getPassedArguments() {
		return passedArguments;
	}

	/**
	 * Stores the list as given; its values are not stripped of a leading "P" here.
	 */
	public static void setPassedArguments(List<String> aPassedArguments) {
		passedArguments = aPassedArguments;
	}

	public static String getFinishLaunchProgram() {
		return finishLaunchProgram;
	}

	public static void setFinishLaunchProgram(String aFinishLaunchProgram) {
		finishLaunchProgram = aFinishLaunchProgram;
	}

	public static String getFinishLaunchService() {
		return finishLaunchService;
	}

	public static void setFinishLaunchService(String aFinishLaunchService) {
		finishLaunchService = aFinishLaunchService;
	}

	public static String getRegistration() {
		return registration;
	}

	public static void setRegistration(String aRegistration) {
		registration = aRegistration;
	}

	
	public static boolean isSync() {
		return sync;
	}

	
	public static void setSync(boolean sync) {
		UpdateSettings.sync = sync;
	}

	public static boolean isRegistrationPropertyFile() {
		return registrationPropertyFile;
	}


	public static void setRegistrationPropertyFile(boolean registrationPropertyFile) {
		UpdateSettings.registrationPropertyFile = registrationPropertyFile;
	}

	public static String getAccuroWebUrl() {
		return accuroWebUrl;
	}

	public static void setAccuroWebUrl(String accuroWebUrl) {
		UpdateSettings.accuroWebUrl = accuroWebUrl;
	}

	public static String getCustomWorkingDirectory() {
		return customWorkingDirectory;
	}

	/**
	 * Skips the checks that loadSettings makes: a blank value is not turned into null, and the
	 * path is not checked for being absolute or existing.
	 */
	public static void setCustomWorkingDirectory(String customWorkingDirectory) {
		UpdateSettings.customWorkingDirectory = customWorkingDirectory;
	}
}
