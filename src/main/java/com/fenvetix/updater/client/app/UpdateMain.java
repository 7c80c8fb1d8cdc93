/*
 * Starts the updater: it sends stderr to both the console and updater.log, configures log4j, and
 * reads the command line into UpdateSettings. After an optional delay it builds the temporary
 * storage and an UpdateProcess for the configured product and directory. In check-only mode it
 * loads registration data from one of four sources, runs updateCheck, and exits with a status of 1
 * or 0. Otherwise it takes the storage lock and runs an UpdaterClientProcess, using either an
 * UpdateFrame or, when hidden, a NoOperationMonitor. The shown path runs on the event dispatch
 * thread and the hidden path blocks on the main thread.
 */
package com.fenvetix.updater.client.app;

import com.fenvetix.updater.client.DatabaseInformation;
import com.fenvetix.updater.client.RemoteCommunication;
import com.fenvetix.updater.client.TemporaryStorage;
import com.fenvetix.updater.client.UpdateProcess;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

public class UpdateMain {
    public static void main(String[] args) throws IOException {
    	try {
    		File logFile=new File("updater.log");
    		
    		// A log over 10*1024*1024 = 10,485,760 bytes is deleted, so this run starts a fresh
    		// file; a smaller one is appended to.
    		if (logFile.exists() && logFile.length()>10*1024*1024){
    			logFile.delete();
    		}
    		OutputStream fileOut=new BufferedOutputStream(new FileOutputStream(logFile, true));
    		// Each write goes first to the buffered file and then to the original stderr, and the
    		// auto-flushing PrintStream flushes both on println.
    		TeeOutputStream err=new TeeOutputStream(fileOut, System.err);
    		PrintStream perr = new PrintStream(err, true);
    		System.setErr(perr);
    		
	        File alternativeL4JFile = new File("log4j.properties");
	        // A log4j.properties in the working directory takes precedence over the one bundled on
	        // the classpath.
	        if (alternativeL4JFile.exists()) {
	            try {
	            	// Resetting first removes any appenders already configured, so only the chosen
	            	// file's settings apply.
	            	LogManager.resetConfiguration();
					PropertyConfigurator.configure(alternativeL4JFile.toURL());
				} catch (Exception e) {
					e.printStackTrace();
				}
	        } else {
	            try {
	            	LogManager.resetConfiguration();
					PropertyConfigurator.configure(UpdateMain.class.getResource("/log4j.properties"));
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }

    	}catch(Exception e) {
    		e.printStackTrace();
    	}

        final Log log = LogFactory.getLog(UpdateMain.class);

        log.debug ("Loading command line parameters.");
        UpdateSettings.loadSettings(args);

        if (UpdateSettings.getWaitTime() > 0) {
            try {
                if (log.isDebugEnabled())
                	log.debug ("Sleeping " + UpdateSettings.getWaitTime() + " Seconds");
                
                // The wait time is in seconds, so 5 gives a 5000 ms sleep; an interrupt ends the
                // wait early without any message.
                Thread.currentThread().sleep (UpdateSettings.getWaitTime() * 1000);
            } catch (InterruptedException ignore) {
            }
        }

        log.debug ("Creating temporary storage.");
        final TemporaryStorage storage = new TemporaryStorage (UpdateSettings.getProduct(), UpdateSettings.getApplyDir());
        new RemoteCommunication(UpdateSettings.getUrl(), UpdateSettings.getProduct(), storage);

        //get the UpdateProcess ready to run it in the background while the GUI runs.
        log.debug ("Configuring update processor.");
        final UpdateProcess process = new UpdateProcess(storage, UpdateSettings.getUrl());
        process.setUpdateDirectory(UpdateSettings.getApplyDir());
        process.setProduct(UpdateSettings.getProduct());
        process.setSearchForDuplicateFiles(true);
        // Whether old files are deleted follows the sync setting.
        process.setDeleteOldFiles (UpdateSettings.isSync());

        if (UpdateSettings.isCheckOnly()) {
        	//Load database registration info from Registration Property string
    		if (UpdateSettings.getRegistration() != null) {
    			DatabaseInformation.load(UpdateSettings.getRegistration());
    		} else if (UpdateSettings.isRegistrationPropertyFile()) {
    			DatabaseInformation.loadRegistrationPropertiesFile();
    		} else if (UpdateSettings.getAccuroWebUrl() != null) {
    			DatabaseInformation.loadRegistrationPropertiesURL(UpdateSettings.getAccuroWebUrl());
    		} else {
    			//Attempt to use accuro properties file
	        	MedProperties props = new MedProperties();
	        	props.load();
    			DatabaseInformation.load(props.createConnection());        		
    		}
            // The exit status reports the check result (1 when updateCheck returns true, else 0),
            // so a calling script can act on it without any window.
            if (process.updateCheck(false)) {
                System.exit(1);
            } else {
                System.exit(0);
            }
        } else {
            final Runnable update = new Runnable() {
                public void run() {
                	// The system look and feel is set only when a window will be shown, and before
                	// this Runnable creates any Swing component.
                	if (!UpdateSettings.isHidden()) {
		                try {
		                	UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName());
		                } catch (Exception ignore) {
		                }
                	}

                    //run the update process
                    if (log.isDebugEnabled())
                    	log.debug ("Checking for lock. (Wait: " + UpdateSettings.isWaitForLock() + ")");
                    
                    //obtain a lock if requested
                    if (!storage.obtainLock(UpdateSettings.isWaitForLock())) {
                    	// If the lock is refused, the run ends with status -3, and the dialog
                    	// appears first only when not hidden.
                    	log.info("Unable to obtain lock.  Exiting.");
                        if (!UpdateSettings.isHidden()) {
		                    JOptionPane.showMessageDialog (null, 
		                    		"Another instance of the updater is currently running.  Please wait for it complete.", 
		                    		"Updater Already Running",
		                    		JOptionPane.INFORMATION_MESSAGE);
                        }	
	                    System.exit(-3);
			        } 

                    //If isHidden is set, don't display frame
                    if (! UpdateSettings.isHidden()) {
	                    //show GUI
	                    log.debug ("Creating Update window.");
	                    final UpdateFrame frame = new UpdateFrame(process);
	                    // The frame is centred before start() makes it visible.
	                    WindowManager.centerFrame(frame);
		                
	                    frame.start();
                    } else {
                    	//Run the update without a window
        		        NoOperationMonitor noOp=new NoOperationMonitor();
        		        process.setListener(noOp);
        		        UpdaterClientProcess clientProcess = new UpdaterClientProcess(noOp, process);
        		        clientProcess.start();
                    }
                    
                }
            };
            /*
             * If IsHidden, run right now and block 
             * If IsShown, Use Swing Invoke
             */
            if (UpdateSettings.isHidden())
                update.run();
            else
            	SwingUtilities.invokeLater (update);
        }
    }
}
