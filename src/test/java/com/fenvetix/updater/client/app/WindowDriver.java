/*
 * Drives the updater's window from inside its own process by watching Swing components as they are
 * added to containers. The container listener stores the Next, Cancel and notes components in
 * static fields, and it hooks one shared property listener onto every label and progress bar so
 * their changes are printed. A Swing timer reads those fields on the event dispatch thread,
 * answers any showing dialog and presses Next. The listener and the timer are both in place before
 * UpdateMain.main builds any window.
 */
package com.fenvetix.updater.client.app;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;

/**
 * Runs the updater with its window, as UpdateMain starts it, and plays its user: prints what the
 * window shows (LABEL, RED, BARS, NOTES, DIALOG, CLOSE lines on stdout), goes on from the release
 * notes with Next, answers dialogs with OK and ends with Close. With -Ddriver.cancel=true it
 * presses Cancel as soon as a download starts.
 */
public class WindowDriver {

	/**
	 * Set when a button reading "Next" is added. The timer does nothing while it is null, and it
	 * treats the later text "Close" on this button as the last step.
	 */
	private static JButton next;

	private static JButton cancel;

	private static JEditorPane notes;

	/**
	 * Keeps the notes from being printed and skipped more than once, because the timer keeps
	 * firing.
	 */
	private static boolean notesRead;

	private static void print(final String line) {
		System.out.println(line);
		System.out.flush();
	}

	public static void main(final String[] args) throws Exception {
		// One listener shared by every label and progress bar. It reports label text, labels
		// turning red and progress bar strings.
		final PropertyChangeListener printer = new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent e) {
				final Object value = e.getNewValue();
				if (e.getPropertyName().equals("text") && (e.getSource() instanceof JLabel)) {
					print("LABEL " + value);
					// Boolean.getBoolean is true only when the system property equals "true",
					// ignoring case.
					if (Boolean.getBoolean("driver.cancel") && String.valueOf(value).startsWith("Downloading ")) {
						cancel.doClick();
					}
				} else if (e.getPropertyName().equals("foreground") && Color.RED.equals(value)) {
					print("RED " + ((JLabel) e.getSource()).getText());
				} else if (e.getPropertyName().equals("string") && (value != null)
						&& !value.equals(e.getOldValue())) {
					// The checks above skip null strings and unchanged strings, so repeating the
					// same setString gives no duplicate BARS line.
					print("BARS " + value);
				}
			}
		};
		// Container events fire as each component is added, so every widget is seen while the
		// window is built.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(final AWTEvent event) {
				final Component child = ((ContainerEvent) event).getChild();
				if ((child instanceof JLabel) || (child instanceof JProgressBar)) {
					child.addPropertyChangeListener(printer);
				} else if (child instanceof JEditorPane) {
					notes = (JEditorPane) child;
				} else if ((child instanceof JButton) && "Next".equals(((JButton) child).getText())) {
					next = (JButton) child;
				} else if ((child instanceof JButton) && "Cancel".equals(((JButton) child).getText())) {
					cancel = (JButton) child;
				}
			}
		}, AWTEvent.CONTAINER_EVENT_MASK);

		new Timer(100, new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				for (final Window window : Window.getWindows()) {
					if ((window instanceof JDialog) && window.isShowing()) {
						// Expects the dialog's content pane to hold a JOptionPane first, as
						// dialogs made by JOptionPane do.
						final JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
						print("DIALOG " + ((JDialog) window).getTitle() + ": " + pane.getMessage());
						// Setting the pane's value is how its buttons answer, so the dialog closes
						// with OK_OPTION as its result.
						pane.setValue(JOptionPane.OK_OPTION);
					}
				}
				if ((next == null) || !next.isEnabled()) {
					return;
				}
				if (next.getText().equals("Close")) {
					print("CLOSE");
					next.doClick();
				} else if (!notesRead && notes.isShowing() && (notes.getDocument().getLength() > 0)) {
					notesRead = true;
					try {
						print("NOTES " + notes.getDocument().getText(0, notes.getDocument().getLength()).trim());
					} catch (final BadLocationException ex) {
						// Rethrown unchecked because actionPerformed cannot throw
						// BadLocationException.
						throw new IllegalStateException(ex);
					}
					next.doClick();
				}
			}
		}).start();

		// Runs the updater on this thread with the driver's own arguments.
		UpdateMain.main(args);
	}
}
