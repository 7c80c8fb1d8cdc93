/*
 * Swing panel that shows update progress as a status label above two bars, the upper one for
 * overall progress and the lower one for the current step. Listener calls may come from the update
 * thread; each is run on the event thread, with the caller waiting for it, and then sets step
 * sizes, scales and bar values. Long byte counts are divided by a power of 1024 so they fit the
 * bars' int range, and during file downloads both bars show sizes as text.
 */
package com.fenvetix.updater.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class UpdateProgressPanel extends JPanel implements UpdateProgressListener
{
    /**
     * Divisors that bring totalSize and stepSize into int range for the overall and step bars.
     */
    private long scale;
    private long stepScale;
    private boolean showDownloadSize;
    private long stepSize;
    private long totalSize;
    private JLabel lblStatus;
    private JProgressBar progress;
    private JProgressBar progressFile;

    public UpdateProgressPanel()
    {
        initComponents();

        // Sets scales and bar maxima before any progress call can arrive.
        applyStep(" ", false, 0, 1, 0, 1);
    }

    private void initComponents()
    {
        lblStatus = new JLabel();
        progress = new JProgressBar();
        progressFile = new JProgressBar();

        setLayout(new GridBagLayout());

        lblStatus.setHorizontalAlignment(SwingConstants.CENTER);
        lblStatus.setText("Checking Server for Changes");
        lblStatus.setMaximumSize(new Dimension(300, 15));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        add(lblStatus, gridBagConstraints);

        progress.setPreferredSize(new Dimension(400, 18));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 0, 10);
        add(progress, gridBagConstraints);

        progressFile.setPreferredSize(new Dimension(400, 18));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        add(progressFile, gridBagConstraints);
    }

    public void newStep(final String stepName, final boolean fileDownload,
        final long currentStepProgress, final long stepSize, final long totalProgress,
        final long totalSize)
    {
        invokeInAWT(new Runnable()
        {
            public void run()
            {
                applyStep(stepName, fileDownload, currentStepProgress, stepSize,
                    totalProgress, totalSize);
            }
        });
    }

    public void downloadProgress(final long currentStepProgress, final long totalProgress)
    {
        invokeInAWT(new Runnable()
        {
            public void run()
            {
                applyProgress(currentStepProgress, totalProgress);
            }
        });
    }

    public void error(final String message)
    {
        invokeInAWT(new Runnable()
        {
            public void run()
            {
                applyError(message);
            }
        });
    }

    /**
     * On the event thread the runnable runs at once; otherwise the caller blocks until the event
     * thread has run it. Errors and interruption are printed, not rethrown.
     */
    private void invokeInAWT(Runnable runnable)
    {
        if (EventQueue.isDispatchThread())
        {
            runnable.run();
        }
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(runnable);
            }
            catch (InvocationTargetException ex)
            {
                ex.printStackTrace();
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void applyStep(String stepName, boolean fileDownload, long currentStepProgress,
        long stepSize, long totalProgress, long totalSize)
    {
        this.stepSize = stepSize;
        this.totalSize = totalSize;

        lblStatus.setText(stepName);
        lblStatus.setToolTipText(stepName);

        // HTML text is given double height so a two-line message fits. The fixed size of the last
        // step is cleared first, so the height is measured from this step's text.
        lblStatus.setPreferredSize(null);
        // The preferred size was cleared just above, so this height comes from the new text alone;
        // the width is held at 400 so the layout doesn't shift between steps.
        Dimension d = new Dimension(400,
            (int) lblStatus.getPreferredSize().getHeight()
            * (stepName.contains("<html>") ? 2 : 1));

        lblStatus.setPreferredSize(d);
        lblStatus.setMinimumSize(d);
        lblStatus.setMaximumSize(d);

        showDownloadSize = fileDownload;

        // Scales are worked out before the maxima are set, and applyProgress divides by the same
        // scales so values and maxima stay in step.
        scale = findScale(totalSize);
        stepScale = findScale(stepSize);

        progress.setMaximum((int) (totalSize / scale));
        progressFile.setMaximum((int) (stepSize / stepScale));

        applyProgress(currentStepProgress, totalProgress);

        progress.setStringPainted(fileDownload);
        progressFile.setStringPainted(fileDownload);
    }

    /**
     * Multiplies by 1024 until maxValue divided by it fits in an int: 5,000,000,000 bytes needs
     * 1024 and gives a maximum of 4,882,812.
     */
    private long findScale(long maxValue)
    {
        long currentScale = 1;

        while ((maxValue / currentScale) > Integer.MAX_VALUE)
        {
            currentScale *= 1024;
        }

        return currentScale;
    }

    private void applyProgress(long currentStepProgress, long totalProgress)
    {
        // Negative progress, as in steps started with -1, makes that bar indeterminate.
        if (currentStepProgress < 0)
        {
            progressFile.setIndeterminate(true);
        }
        else
        {
            progressFile.setIndeterminate(false);
            progressFile.setValue((int) (currentStepProgress / stepScale));
            if (showDownloadSize)
            {
                progressFile.setString(progressString(currentStepProgress, stepSize));
            }
        }

        if (totalProgress < 0)
        {
            progress.setIndeterminate(true);
        }
        else
        {
            progress.setIndeterminate(false);
            progress.setValue((int) (totalProgress / scale));
            if (showDownloadSize)
            {
                progress.setString(progressString(totalProgress, totalSize));
            }
        }
    }

    /**
     * The unit is chosen from the maximum so both numbers share it: a 3,000,000-byte maximum picks
     * MB, and 1,572,864 done shows as 1.5 MB / 2.9 MB, each number padded to width 6.
     */
    private String progressString(long stepProgress, long stepMaximum)
    {
        long displayScale;
        String displayUnit;

        if (stepMaximum > 1024 * 1024)
        {
            displayScale = 1024 * 1024;
            displayUnit = "MB";
        }
        else if (stepMaximum > 1024)
        {
            displayScale = 1024;
            displayUnit = "KB";
        }
        else
        {
            displayScale = 1;
            displayUnit = "B";
        }

        StringBuffer buf = new StringBuffer();

        scaleTo(buf, stepProgress, displayScale, displayUnit);

        buf.append(" / ");

        scaleTo(buf, stepMaximum, displayScale, displayUnit);

        return buf.toString();
    }

    private void scaleTo(StringBuffer buf, long size, long scale, String display)
    {
        buf.append(String.format("%6.1f %s", (double) size / scale, display));
    }

    /**
     * Shows the message with both bars reset to empty and the label turned red.
     */
    private void applyError(String message)
    {
        applyStep(message, false, 0, 1, 0, 1);
        lblStatus.setForeground(Color.RED);
    }
}
