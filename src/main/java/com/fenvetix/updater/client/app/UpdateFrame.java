/*
 * Builds and drives the Swing window for an update run: a progress card and a release-notes card,
 * with Next and Cancel buttons whose meaning depends on the current step. The constructor builds
 * the components and makes the progress panel the listener of the given UpdateProcess. start()
 * shows the window unless hidden, then launches an UpdaterClientProcess with this frame as its
 * monitor. The public setStep, reportError, reportLockedVersion and showReleaseNotes methods wrap
 * their UI work in Runnables for the event dispatch thread. setCurrentStep is the one place that
 * switches cards and button states, and both button handlers branch on the step it stored.
 */
package com.fenvetix.updater.client.app;

import com.fenvetix.updater.client.UpdateProcess;
import com.fenvetix.updater.client.UpdateProgressPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateFrame extends javax.swing.JFrame implements UpdaterClientProcess.Monitor {
	private static final Log log = LogFactory.getLog(UpdateFrame.class);
	
	/**
	 * Last step applied by setCurrentStep and read by both button handlers; it stays 0 until the
	 * first step is applied.
	 */
	private int currentStep;
	private UpdateProcess progress;
	private JButton btnCancel;
	private JButton btnNext;
	private JLabel jLabel1;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JScrollPane jScrollPane1;
	private JLabel lblUpdates;
	private JPanel panMain;
	private UpdateProgressPanel progressPanel;
	private JEditorPane txtInfo;
	/**
	 * Set by showReleaseNotes; run once and then cleared by Next while in STEP_INFO.
	 */
	private Runnable postReleaseNoteProcess;

	public UpdateFrame(UpdateProcess progress) {
		try{
			// A missing or unreadable icon resource throws here and is only printed, so the frame
			// still opens with the default icon.
			setIconImage(ImageIO.read(getClass().getResource("/images/Symbol Down.png")));
		}catch (Exception e){
			e.printStackTrace();
		}
		this.progress = progress;
		initComponents();
		// This must follow initComponents, because progressPanel is created there and would still
		// be null before it.
		progress.setListener(progressPanel);
		pack();
	}

    public void start() {
        log.debug ("Starting update window process");
        // When hidden, the window is never made visible, but the client process below still runs
        // with this frame as its monitor.
        if (! UpdateSettings.isHidden()) {
        	log.debug ("Showing Window");
        	setVisible(true);
        }
        
        UpdaterClientProcess clientProcess = new UpdaterClientProcess(this, progress);
        clientProcess.start();
    }    
	
	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		panMain = new JPanel();
		progressPanel = new UpdateProgressPanel();
		jScrollPane1 = new JScrollPane();
		txtInfo = new JEditorPane();
		jPanel2 = new JPanel();
		jPanel4 = new JPanel();
		jLabel1 = new JLabel();
		jPanel3 = new JPanel();
		jPanel1 = new JPanel();
		btnCancel = new JButton();
		btnNext = new JButton();
		lblUpdates = new JLabel();

		// Closing the window ends the JVM whatever the current step is, bypassing both button
		// handlers.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("Update Accuro");
		panMain.setPreferredSize(new Dimension(600, 300));
		// The card names "progress" and "info" must match the strings used in setCurrentStep; the
		// first card added is shown until a step is set.
		panMain.setLayout(new CardLayout());
		panMain.add(progressPanel, "progress");


		txtInfo.setEditable(false);
		jScrollPane1.setViewportView(txtInfo);

		panMain.add(jScrollPane1, "info");

		getContentPane().add(panMain, BorderLayout.CENTER);

		// 10-pixel outer margin around a lowered bevel with a 1-pixel inner gap.
		jPanel2.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10), BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), BorderFactory.createEmptyBorder(1, 1, 1, 1))));
		jPanel2.setLayout(new BorderLayout());

		jPanel4.setBackground(new Color(255, 255, 255));
		jPanel4.setLayout(new GridBagLayout());

		// Unlike the window icon, this resource is not guarded by a try block, so it must be on
		// the classpath for the frame to be built.
		jLabel1.setIcon(new ImageIcon(getClass().getResource("/images/AccuroLogo.jpg")));
		jPanel4.add(jLabel1, new GridBagConstraints());

		jPanel2.add(jPanel4, BorderLayout.CENTER);

		getContentPane().add(jPanel2, BorderLayout.NORTH);

		jPanel3.setLayout(new BorderLayout());

		btnCancel.setText("Cancel");
		// Both buttons start disabled, and only setCurrentStep enables them.
		btnCancel.setEnabled(false);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});
		jPanel1.add(btnCancel);

		btnNext.setText("Next");
		btnNext.setEnabled(false);
		btnNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnNextActionPerformed(evt);
			}
		});
		jPanel1.add(btnNext);

		jPanel3.add(jPanel1, BorderLayout.EAST);

		// ORing in BOLD keeps any style the look and feel already gives the label.
		lblUpdates.setFont(lblUpdates.getFont().deriveFont(lblUpdates.getFont().getStyle() | Font.BOLD));
		lblUpdates.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 1));
		// Stays empty until reportLockedVersion fills it.
		jPanel3.add(lblUpdates, BorderLayout.CENTER);

		getContentPane().add(jPanel3, BorderLayout.SOUTH);

		pack();
	}//GEN-END:initComponents

	private void btnNextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnNextActionPerformed
		// Next runs the release-note continuation only in STEP_INFO, and clears it so a second
		// click cannot run it again. In every other step where Next is enabled, including
		// STEP_DONE ("Close"), it ends the JVM with status 0.
		if (currentStep == UpdaterClientProcess.STEP_INFO) {
			if (postReleaseNoteProcess != null) {
				postReleaseNoteProcess.run();
				postReleaseNoteProcess = null;
			}
		} else {
			System.exit(0);
		}
	}//GEN-LAST:event_btnNextActionPerformed

	private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
		// Cancel stops the running process only in STEP_DOWNLOADING. In every other step where
		// Cancel is enabled, it exits the JVM.
		if (currentStep == UpdaterClientProcess.STEP_DOWNLOADING) {
			progress.cancel();
		} else {
			System.exit(0);
		}
	}//GEN-LAST:event_btnCancelActionPerformed

	public int getCurrentStep() {
		return currentStep;
	}

	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
		// STEP_INFO shows the release notes card and every other step shows the progress card.
		// Next is disabled in STEP_DATABASE, STEP_INFO_LOAD and STEP_DOWNLOADING, and Cancel in
		// STEP_DATABASE, STEP_INFO_LOAD and STEP_DONE.
		CardLayout cardLayout = (CardLayout) panMain.getLayout();
		cardLayout.show(panMain, currentStep == UpdaterClientProcess.STEP_INFO ? "info" : "progress");
		btnNext.setEnabled(currentStep != UpdaterClientProcess.STEP_DATABASE && currentStep != UpdaterClientProcess.STEP_INFO_LOAD && currentStep != UpdaterClientProcess.STEP_DOWNLOADING);
		btnCancel.setEnabled(currentStep != UpdaterClientProcess.STEP_DATABASE && currentStep != UpdaterClientProcess.STEP_INFO_LOAD && currentStep != UpdaterClientProcess.STEP_DONE);
		btnNext.setText(currentStep == UpdaterClientProcess.STEP_DONE ? "Close" : "Next");

		// STEP_INFO, STEP_DOWNLOADING and STEP_DONE start no new progress step here.
		switch (currentStep) {
			case UpdaterClientProcess.STEP_ACCURO_CHECK:
				progressPanel.newStep("Checking for Running Accuro", false, -1, 1, 0, 1);
				break;
			case UpdaterClientProcess.STEP_DATABASE:
				progressPanel.newStep("Loading Identification from Database", false, -1, 1, 0, 1);
				break;
			case UpdaterClientProcess.STEP_INFO_LOAD:
				progressPanel.newStep("Loading Release Notes", false, -1, 1, 0, 1);
				break;
			case UpdaterClientProcess.STEP_CHECKING_UPDATER:
				progressPanel.newStep("Checking Updater", false, -1, 1, 0, 1);
				break;
		}
	}

	/**
	 * invokeAndWait blocks the caller until the dialog is dismissed, so a calling thread pauses on
	 * each error; called on the event dispatch thread, it throws an Error that this catch does not
	 * handle.
	 */
	public void reportError(final String message) {
		Runnable runnable = new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(UpdateFrame.this, message);
			}
		};

		try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (Exception ex) {
			log.warn("Error showing error message: " + message, ex);
		}
	}

	/**
	 * The step change is only queued, so getCurrentStep can return the old value right after this
	 * returns, though queued steps apply in the order they were posted.
	 */
	public void setStep(final int step) {
		Runnable runnable = new Runnable() {
			public void run() {
				setCurrentStep(step);
			}
		};
		SwingUtilities.invokeLater(runnable);
	}

	/**
	 * For a version "5.2" the label reads "Updates have been restricted to 5.2".
	 */
	public void reportLockedVersion(final String version) {
		Runnable runnable = new Runnable() {
			public void run() {
				lblUpdates.setText("Updates have been restricted to " + version);
			}
		};
		SwingUtilities.invokeLater(runnable);
	}

	public void showReleaseNotes(final String urlStr, Runnable postReleaseNoteProcess) {
		// The continuation is stored at once, before the page loads. Next in STEP_INFO runs it even
		// if loading is still going on or has failed.
		this.postReleaseNoteProcess = postReleaseNoteProcess;
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					txtInfo.setPage(urlStr);
				} catch (Exception e) {
					log.warn("Unable to download release notes: " + urlStr, e);
					// The content type is switched before setText so the fallback markup renders
					// as HTML instead of showing its tags.
					txtInfo.setContentType("text/html");
					txtInfo.setText("<html><body><b><i>Unable to download release notes.</i></b></body></html>");
				}
			}
		};
		SwingUtilities.invokeLater(runnable);
	}
}
