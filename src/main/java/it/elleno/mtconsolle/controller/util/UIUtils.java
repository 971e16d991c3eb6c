/*
 * Shared Swing helpers for the console. They find the screen a window belongs on and center the
 * window there, show message, confirm and color dialogs, build menu items wired to a listener, and
 * shift or contrast colors. One lazily created instance serves every caller.
 */
package it.elleno.mtconsolle.controller.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class UIUtils {

	private static UIUtils instance = null;

	public static UIUtils getInstance() {
		if (instance == null)
			instance = new UIUtils();
		return instance;
	}

	private UIUtils() {
	}

	/**
	 * A null component gives the default screen's bounds. Otherwise the result is the bounds of
	 * the screen the component's graphics configuration belongs to.
	 */
	public Rectangle getScreenBounds(Component component) {
		if (component == null)
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		return component.getGraphicsConfiguration().getBounds();
	}

	/**
	 * Centers on the owner's screen, or on the default screen for an ownerless window. For
	 * example, an 800x600 window on a 1920x1080 screen at 0,0 goes to 560,240.
	 */
	public void center(Window window) {
		Rectangle screen = getScreenBounds(window.getOwner());
		window.setLocation(screen.x + (screen.width - window.getWidth()) / 2, screen.y + (screen.height - window.getHeight()) / 2);
	}

	public void promptMessage(Component parent, String message, String title, int messageType) {
		JOptionPane.showMessageDialog(parent, message, title, messageType);
	}

	public boolean promptConfirm(Component parent, String message, String title) {
		// True only for Yes; both No and closing the dialog give false.
		return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public Color promptColorPicker(Component parent, String title, Color initialColor) {
		// Returns null when the user cancels the chooser.
		return JColorChooser.showDialog(parent, title, initialColor);
	}

	public JMenuItem buildMenuItem(String text, ImageIcon icon, String actionCommand, ActionListener listener) {
		JMenuItem item = new JMenuItem(text, icon);
		item.setActionCommand(actionCommand);
		item.addActionListener(listener);
		return item;
	}

	/**
	 * Lighter color for positive amounts, darker for negative ones
	 */
	public Color brighterColor(Color color, int amount) {
		// Each channel moves by the same amount and is clamped to 0..255, so (250, 10, 100) with
		// 20 gives (255, 30, 120).
		return new Color(clamp(color.getRed() + amount), clamp(color.getGreen() + amount), clamp(color.getBlue() + amount));
	}

	private int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	/**
	 * Color.white or Color.black, whichever reads on the given background
	 */
	public Color contrastColor(Color background) {
		// Weighted brightness from 0 to 255. Pure blue scores about 29 and gets white; yellow
		// scores about 226 and gets black.
		double luminance = 0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue();
		return luminance > 140 ? Color.black : Color.white;
	}

}
