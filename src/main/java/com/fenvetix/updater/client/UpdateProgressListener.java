package com.fenvetix.updater.client;

/**
 * Interface definition to indicate when update progess has been made.
 * 
 *
 */
public interface UpdateProgressListener
{
    /**
     * Callers pass -1 as progress when it is unknown; the panel shows that as an indeterminate
     * bar.
     */
    void newStep(String stepName, boolean fileDownload, long currentStepProgress,
        long stepSize, long totalProgress, long totalSize);

    void downloadProgress(long currentStepProgress, long totalProgress);

    void error(String message);
}
