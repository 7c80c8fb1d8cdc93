package com.fenvetix.updater.client.app;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class WindowManager {

	/**
	 * Shared scratch fields, overwritten by every call.
	 */
	private static Dimension screen;
	private static int winwidth, winheight;
	
	/**
	 * Center a frame in the middle of the screen
	 * @param frame
	 */
	public static void centerFrame(final Frame frame) {
		// Centres within the working area measured from 0,0. Example: a 1920x1080 screen with a
		// 40px bottom taskbar and an 800x600 frame gives (560, 220).
		winwidth = getWorkingScreenWidth(frame);
		winheight = getWorkingScreenHeight(frame);
		frame.setLocation((winwidth - frame.getWidth()) / 2, (winheight - frame.getHeight()) / 2);
	}
	
	/**
	 * Center a frame horizontally at the bottom of the screen
	 * @param frame
	 */
	public static void centerHorizontallyBottom(final JFrame frame) {
		// Uses full screen height, not the working area, so the frame's bottom edge sits at the
		// screen bottom: 1080 - 600 = 480.
		screen = Toolkit.getDefaultToolkit().getScreenSize();
		winwidth = (int) screen.getWidth();
		winheight = (int) screen.getHeight();
		frame.setLocation((winwidth - frame.getWidth()) / 2, winheight - frame.getHeight());	
	}
	
	/**
	 * Center a dialog in the middle of the screen
	 * @param dialog
	 */
	public static void centerDialog(final JDialog dialog) {
		winwidth = getWorkingScreenWidth(dialog);
		winheight = getWorkingScreenHeight(dialog);
		dialog.setLocation((winwidth - dialog.getWidth()) / 2, (winheight - dialog.getHeight()) / 2);
	}
	
	/**
	 * Center a window horizontally
	 * @param window
	 */
	public static void centerHorizontalWindow(final Window window) {
		// Windows that are neither JFrame nor JDialog are not moved.
		if(window instanceof JFrame) {
			centerHorizontalFrame((JFrame) window);
		} else if(window instanceof JDialog) {
			centerHorizontalDialog((JDialog) window);
		}
	}
	
	/**
	 * Center a frame horizontally at the top of the screen
	 * @param frame
	 */
	public static void centerHorizontalFrame(final JFrame frame) {
		screen = Toolkit.getDefaultToolkit().getScreenSize();
		winwidth = (int) screen.getWidth();
		frame.setLocation((winwidth - frame.getWidth()) / 2, 0);	
	}
	
	/**
	 * Center a dialog horizontally at the top of the screen
	 * @param dialog
	 */
	public static void centerHorizontalDialog(final JDialog dialog) {
		screen = Toolkit.getDefaultToolkit().getScreenSize();
		winwidth = (int) screen.getWidth();
		dialog.setLocation((winwidth - dialog.getWidth()) / 2, 0);	
	}

	/**
	 * Center a window in the middle of the screen
	 * @param window
	 */	
	public static void centerWindow(final Window window) {
		if(window instanceof JFrame) {
			centerFrame((JFrame) window);
		} else if(window instanceof JDialog) {
			centerDialog((JDialog) window);
		}	
	}
	
	/**
	 * Obtain the width of the screen in pixels
	 * @return screen-width (in pixels)
	 */
	public static int getScreenWidth() {
		screen = Toolkit.getDefaultToolkit().getScreenSize();
		winwidth = (int) screen.getWidth();
		return winwidth;
	}
	
	/**
	 * Obtain the height of the screen in pixels
	 * @return screen-height (in pixels)
	 */
	public static int getScreenHeight() {
		screen = Toolkit.getDefaultToolkit().getScreenSize();
		winheight = (int) screen.getHeight();
		return winheight;
	}
	
	/**
	 * Obtain the max height of the screen in pixels (does not include task bar)
	 * @return max-screen-height (in pixels)
	 */
	public static int getWorkingScreenHeight(Window window) {
		// Insets come from the window's own graphics configuration, while the size comes from the
		// default toolkit's screen size.
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(window.getGraphicsConfiguration());
	    return getScreenHeight() - insets.top - insets.bottom;
	}
	
	/**
	 * Obtain the max width of the screen in pixels (does not include task bar)
	 * @return max-screen-width (in pixels)
	 */
	public static int getWorkingScreenWidth(Window window) {
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(window.getGraphicsConfiguration());
	    return getScreenWidth() - insets.right - insets.left;
	}

}
