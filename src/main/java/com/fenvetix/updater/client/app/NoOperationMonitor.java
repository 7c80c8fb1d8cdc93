/*
 * Serves as both the process monitor and the progress listener when no one is watching. Errors go
 * to the error log, a locked version goes to warn, step changes go to debug and step names go to
 * trace. Download progress is dropped. Release notes are never shown; the follow-up work runs at
 * once on the caller's thread, as if the notes had been dismissed.
 */
package com.fenvetix.updater.client.app;

import com.fenvetix.updater.client.UpdateProgressListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NoOperationMonitor implements UpdaterClientProcess.Monitor, UpdateProgressListener {
    private Log log = LogFactory.getLog(getClass());
    /**
     * Starting at -1 means the first step reported with any other value is logged.
     */
    private int lastStep = -1;

    /**
     * Names a step only when debug logging is on and the step differs from the last one. lastStep
     * is updated only in that case. Each STEP_* value has a name; any other number is logged as
     * unknown.
     */
    @Override
    public void setStep(int step) {
        if(log.isDebugEnabled()) {
            if(step != lastStep) {
                lastStep = step;
                String desc;
                switch(step) {
                    case UpdaterClientProcess.STEP_ACCURO_CHECK:
                        desc = "Check for Accuro";
                        break;
                    case UpdaterClientProcess.STEP_DATABASE:
                        desc = "Load Database Information";
                        break;
                    case UpdaterClientProcess.STEP_INFO_LOAD:
                        desc = "Loading Release Notes";
                        break;
                    case UpdaterClientProcess.STEP_INFO:
                        desc = "Showing release notes.";
                        break;
                    case UpdaterClientProcess.STEP_CHECKING_UPDATER:
                        desc = "Check Updater";
                        break;
                    case UpdaterClientProcess.STEP_DOWNLOADING:
                        desc = "Starting Download";
                        break;
                    case UpdaterClientProcess.STEP_DONE:
                        desc = "Process Done";
                        break;
                    default:
                        desc = "Unknown Step: " + step;
                        break;
                }
                log.debug("Starting Step: " + desc);
            }
        }
    }

    @Override
    public void reportError(String message) {
        log.error(message);
    }

    @Override
    public void showReleaseNotes(String urlStr, Runnable postReleaseNoteProcess) {
        // Runs synchronously, so control returns to the caller only after the post-release-note
        // work has finished.
        postReleaseNoteProcess.run();
    }

    @Override
    public void reportLockedVersion(String version) {
        log.warn("Updates have been restricted to " + version);
    }

    @Override
    public void newStep(String stepName, boolean fileDownload, long currentStepProgress, long stepSize, long totalProgress, long totalSize) {
        // Only the step name is logged; the progress and size arguments are ignored.
        log.trace(stepName);
    }

    @Override
    public void downloadProgress(long currentStepProgress, long totalProgress) {
        //ignore
    }

    /**
     * Logs the same way as reportError, so messages from either interface look the same in the
     * log.
     */
    @Override
    public void error(String message) {
        log.error(message);
    }
    
}
