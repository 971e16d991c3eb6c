/*
 * Round indicator drawn in the background colour with an outline. It can briefly flash another
 * colour from a background thread.
 */
package it.elleno.mtconsolle.view.component;

import it.elleno.mtconsolle.controller.util.TimeUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

public class LedView extends JComponent implements Runnable {

	private volatile boolean animating = false;
	private Color cTransitionTo = null;
	private Color cTransitionBackup = null;
	
	private Color outlineColor;
	
	public LedView() {
		setOpaque(false);
		this.outlineColor = Color.BLACK;
	}

	public void setOutlineColor(Color outlineColor) {
		this.outlineColor = outlineColor;
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D)g;
		// The diameter is the smaller side, so the circle is centred and never clipped. The
		// outline is one pixel smaller so it stays inside.
		int targetDim  = getWidth();
		if (targetDim > getHeight())
			targetDim = getHeight();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(getBackground());
		g2d.fillOval((getWidth() - targetDim) / 2, (getHeight() - targetDim) / 2, targetDim, targetDim);
		g2d.setColor(this.outlineColor);
		g2d.drawOval((getWidth() - targetDim) / 2, (getHeight() - targetDim) / 2, targetDim - 1, targetDim - 1);
	}
	
	/**
	 * Ignored while a blink is running; the synchronized check and the volatile flag let only one
	 * blink thread start.
	 */
	public synchronized void blinkTo(Color color, Color baseColor) {
		if (!this.animating) {
			this.animating = true;
			this.cTransitionTo = color;
			this.cTransitionBackup = baseColor;
			new Thread(this).start();
		}
	}

	@Override
	public void run() {
		// Two steps of 150 ms each: the flash colour, then the base colour. A blink lasts about
		// 300 ms and ends on baseColor.
		for (int i=0; i < 2; i++) {
			if (i == 0)
				setBackground(this.cTransitionTo);
			else setBackground(this.cTransitionBackup);
			TimeUtils.delay(150L);
		}
		this.animating = false;
	}

}
