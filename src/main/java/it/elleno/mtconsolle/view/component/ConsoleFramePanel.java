/*
 * Panel with absolute layout whose background is painted as three bands: a 20 px light strip, a 20
 * px strip in the base colour, and a dark area below. The shades are recomputed whenever the
 * background changes.
 */
package it.elleno.mtconsolle.view.component;

import it.elleno.mtconsolle.controller.preferences.Preferences;
import it.elleno.mtconsolle.controller.util.UIUtils;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

public class ConsoleFramePanel extends JPanel {
	
	private Color cLight;
	private Color cDark;

	public ConsoleFramePanel() {
		setOpaque(true);
		setBackground(Preferences.Theme.Ash.getColor());
		setLayout(null);
	}
	
	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		// A brighter and a darker variant, offset by 40 each way through UIUtils, feed
		// paintComponent.
		this.cLight = UIUtils.getInstance().brighterColor(bg, 40);
		this.cDark = UIUtils.getInstance().brighterColor(bg, -40);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), 40);
		g.setColor(this.cLight);
		g.fillRect(0, 0, getWidth(), 20);
		g.setColor(this.cDark);
		g.fillRect(0, 40, getWidth(), getHeight() - 40);
	}
	
}
