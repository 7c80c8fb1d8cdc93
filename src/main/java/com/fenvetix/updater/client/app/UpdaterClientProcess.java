package com.fenvetix.updater.client.app;

import com.fenvetix.updater.client.DatabaseInformation;
import com.fenvetix.updater.client.UpdateProcess;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the update steps on progress's executor and reports each STEP_* value to the monitor.
 */
public class UpdaterClientProcess {

    private Log log = LogFactory.getLog(getClass());

    /**
     * First step to detect if another process is writing to the directory
     */
    public final static int STEP_ACCURO_CHECK = 1;
    /**
     * Second step of the process is reading the information from Med Properties
     */
    public final static int STEP_DATABASE = 2;
    /**
     * Third step of the process is reading release info from a remote source
     */
    public final static int STEP_INFO_LOAD = 3;
    /**
     * Fourth step of the process is displaying release info from a remote source
     */
    public final static int STEP_INFO = 4;
    /**
     * This step checks if we have an updated Updater
     */
    public final static int STEP_CHECKING_UPDATER = 5;
    /**
     * This step downloads the update files.
     */
    public final static int STEP_DOWNLOADING = 6;
    /**
     * The update is done.
     */
    public final static int STEP_DONE = 7;
    private Monitor monitor;
    private UpdateProcess progress;

    public UpdaterClientProcess(final Monitor monitor, final UpdateProcess progress) {
        this.monitor = monitor;
        this.progress = progress;
    }

    /**
     * Returns at once; all work runs on progress's executor.
     */
    public void start() {
        Runnable runnable = new Runnable() {

            public void run() {
                log.debug("Starting update.");
                loadDatabase();
            }
        };
        progress.getExecutor().submit(runnable);
    }

    /**
     * Find the {@link DatabaseInformation ID} for this client.
     */
    private String loadDatabase() {
    	MedProperties props = null;
        monitor.setStep(STEP_ACCURO_CHECK);
        
        if (UpdateSettings.isCheckAccuro() && (UpdateSettings.getRegistration() == null)) {
        	if(props == null) {
                props = new MedProperties();
                props.load();        		
        	}
            log.debug("Finding other Accuro installations.");
            AccuroDetector detector = new AccuroDetector();
            // When hidden, detectAccuro is never called, so a hidden run is never stopped here.
            if (!UpdateSettings.isHidden() && detector.detectAccuro(props)) {
                log.debug("Accuro detected, cancelling update.");
                monitor.reportError("Please close Accuro before continuing this update. If you do not have Accuro open, \n"
                        + "others are using Accuro on this machine and must close Accuro before proceeding.");
                // Exits with 0 after the monitor shows the message.
                System.exit(0);
                return null;
            }
        }
        
        monitor.setStep(STEP_DATABASE);
        log.debug("Reading Med Properties");
        if (UpdateSettings.getRegistration() != null) {
            DatabaseInformation.load(UpdateSettings.getRegistration());
        } else if(UpdateSettings.isRegistrationPropertyFile()) {
            DatabaseInformation.loadRegistrationPropertiesFile();
        } else if(UpdateSettings.getAccuroWebUrl() != null) {
        	DatabaseInformation.loadRegistrationPropertiesURL(UpdateSettings.getAccuroWebUrl());
        } else {
            if(props == null) {
                props = new MedProperties();
                props.load();
            }
            
            log.debug("Loading ID from Database");
            DatabaseInformation.load(props.createConnection());
        }
        
        // Reported only when the version is non-empty.
        String version = DatabaseInformation.getLockedVersion();
        if ((version != null) && !version.isEmpty()) {
            monitor.reportLockedVersion(version);
        }

        
        // With release notes, startMainProcess runs through the callback given to
        // showReleaseNotes. If building the URL or showing the notes throws, the error is logged
        // and the main process starts without the notes.
        if(UpdateSettings.isShowInfo() && !UpdateSettings.isHidden()) {
            log.debug("Downloading release notes");
            monitor.setStep(STEP_INFO_LOAD);
            
            Runnable runnable = new Runnable() {

                public void run() {
                    startMainProcess();
                }
            };
            try {
                String urlStr = progress.getCommunication().generateRemoteNotesURL();
                monitor.showReleaseNotes(urlStr, runnable);
            } catch (Exception e) {
                log.error("Error loading release notes.", e);
                startMainProcess();
                return null;
            }
           
            monitor.setStep(STEP_INFO);
        } else {
            startMainProcess();
        }
        return null;        
    }

    /**
     * Starts the main process passed the release notes if required.
     */
    public void startMainProcess() {
        Runnable runnable = new Runnable() {

            public void run() {
                if (UpdateSettings.isCheckUpdater()) {
                    checkUpdater();
                } else {
                    doUpdate();
                }
            }
        };

        progress.getExecutor().submit(runnable);
    }

    /**
     * Check for updates to the updater.
     */
    private void checkUpdater() {
        // The updater's own product name depends on the OS.
        String updaterProduct = (System.getProperty("os.name").startsWith("Mac OS X") ? "UpdaterMac" : "Updater");
        monitor.setStep(STEP_CHECKING_UPDATER);
        // The updater updates itself under baseDir/Updater, not applyDir.
        File applyDir = new File(UpdateSettings.getBaseDir(), "Updater");
        UpdateProcess p = new UpdateProcess(updaterProduct, progress.getUrl());
        p.setUpdateDirectory(applyDir);
        boolean updated = p.updateCheck(true);

        if (updated) {
            try {
                SecondaryLauncher launcher = new SecondaryLauncher(progress.getStorage());
                UpdateSettings.setProduct(updaterProduct);
                applyDir.mkdirs();
                launcher.launch(applyDir);
                // Exits with -4 after launching. If launching throws, the error is logged and
                // this process goes on with the regular update of its own product.
                System.exit(-4);
            } catch (Exception e) {
                log.error("Unable to launch updater download.", e);
                UpdateSettings.setProduct(progress.getProduct());
                doUpdate();
            }
        } else {
            doUpdate();
        }
    }

    /**
     * Manage the download step by asking the monitor to show the current step and running the main update process.
     */
    private void doUpdate() {
        monitor.setStep(STEP_DOWNLOADING);
        // CompletionWatcher runs once the background update finishes.
        progress.executeInBackground(new CompletionWatcher());
    }

    /**
	 * Runs the finishing actions once the update has completed.
	 */
    public class CompletionWatcher implements Runnable {

        /**
         * Runs the finish program, then the finish service, then decides between the done screen
         * and exiting.
         */
        public void run() {
            // since we have completed, check to see if we need to run
            // any programs when finished.
            if (UpdateSettings.getFinishLaunchProgram() != null) {
                String[] args = {UpdateSettings.getFinishLaunchProgram()};
                try {
                    // The whole value is a single command, with no argument splitting. The working
                    // directory is the program's folder only when the value names an existing
                    // file.
                    ProcessBuilder pb = new ProcessBuilder(args);
                    File file = new File(args[0]);
                    if (file.isFile()) {
                        pb.directory(file.getParentFile());
                    }
                    pb.redirectErrorStream(true);
                    pb.start();
                } catch (IOException ex) {
                    log.error("Unable to launch program: " + UpdateSettings.getFinishLaunchProgram(), ex);
                }
            }

            if (UpdateSettings.getFinishLaunchService() != null) {
                String[] args = {"net", "start", UpdateSettings.getFinishLaunchService()};
                try {
                    Runtime.getRuntime().exec(args, null, UpdateSettings.getBaseDir());
                } catch (IOException ex) {
                    log.error("Unable to launch program: " + UpdateSettings.getFinishLaunchService(), ex);
                }
            }

            // When errors occur and the run is hidden, this falls through to the exit branch
            // instead of showing the done screen.
            if (progress.isErrorReported() && !UpdateSettings.isHidden()) {
                // if there were problems, show the finished screen
                monitor.setStep(STEP_DONE);
            } else if (UpdateSettings.isCloseWhenDone() || UpdateSettings.isHidden()) {
                // if we are hidden or suppossed to close when done,
                // try to start the primary updater
                if (UpdateSettings.getProduct().startsWith("Updater")
                        && !System.getProperty("os.name").startsWith("Mac OS X")) {
                    // launch the primary updater
                    // to check for other pending updates

                    File updateLauncher = new File(UpdateSettings.getBaseDir(), "UpdateAccuro.exe");
                    // Launchers are tried in order: UpdateAccuro.exe, then UpdateServer.exe, then
                    // Update.exe, all in baseDir. If none exists, nothing is launched. This runs
                    // only when the product starts with "Updater" and the OS is not macOS.
                    if (!updateLauncher.isFile()) {
                        updateLauncher = new File(UpdateSettings.getBaseDir(), "UpdateServer.exe");
                    }
                    if (!updateLauncher.isFile()) {
                        updateLauncher = new File(UpdateSettings.getBaseDir(), "Update.exe");
                    }

                    if (updateLauncher.isFile()) {
                        try {
                            ArrayList<String> args = new ArrayList<String>();
                            args.add(updateLauncher.getAbsolutePath());
                            // Arguments are ordered -hideinfo, -waitdone, the -pass values, then
                            // -hide when hidden. With -waitdone the new instance waits for the
                            // lock instead of quitting.
                            args.add("-hideinfo");
                            args.add("-waitdone");
                            for (String passed : UpdateSettings.getPassedArguments()) {
                                args.add(passed);
                            }
                            if (UpdateSettings.isHidden()) {
                                args.add("-hide");
                            }
                            String[] argsArray = new String[args.size()];
                            argsArray = args.toArray(argsArray);
                            Runtime.getRuntime().exec(argsArray, null, UpdateSettings.getBaseDir());
                        } catch (IOException ex) {
                            log.warn("Unable to relaunch primary updater.", ex);
                        }
                    }
                }
                // Exits with 0 whether or not the relaunch happened.
                System.exit(0);
            } else {
                // not closing when done, so show the finished screen
                monitor.setStep(STEP_DONE);
            }
        }
    }

    /**
     * Callbacks from the update process; setStep receives the STEP_* constants.
     */
    public interface Monitor {

        /**
         * Jump to the passed in step.
         * 
         * @param step
         */
        public void setStep(int step);

        /**
         * Show the passed message as a user friendly error.
         * 
         * @param message
         *            html formating allowed
         */
        public void reportError(String message);

        /**
         * Show the release notes at the passed in URL
         * 
         * @param url
         *            location to load notes.
         */
        public void showReleaseNotes(String url, Runnable onclose);

        /**
         * A version has been locked.
         * 
         * @param version
         *            locked version
         */
        public void reportLockedVersion(String version);
    }
}
