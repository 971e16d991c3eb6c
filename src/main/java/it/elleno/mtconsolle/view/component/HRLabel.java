/*
 * Label that draws its own text at the largest font size that fits inside its padded area. The
 * text lives in a private field, and the inherited JLabel text stays empty. setText marks the text
 * for refitting; the next paint shrinks the font, truncates the text if needed, and draws it by
 * alignment.
 */
package it.elleno.mtconsolle.view.component;

import it.elleno.mtconsolle.res.Res;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class HRLabel extends JLabel {

	/**
	 * True until the current text has been fitted. Only setText sets it again, so resizing after a
	 * fit keeps the old size.
	 */
	private boolean needFit = true;
	private String text = "";
	
	private float fitFontSize = 50f;
	private float maxFontSize;
	
	private int textWidth;
	private int textHeight;
	
	private Insets padding;
	private GlyphVector textShape;
	
	public HRLabel(String text) {

		super("");
		this.text = text;
		setOpaque(false);
		setFont(Res.getInstance().getMainFont().deriveFont(11f));
		this.maxFontSize = 100f;
		
	}
	
	public void setMaxFontSize(float maxFontSize) {
		this.maxFontSize = maxFontSize;
	}
	
	public void setPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		this.padding = new Insets(paddingTop, paddingLeft, paddingBottom, paddingRight);
	}
	
	@Override
	public void setText(String text) {
		// The text is trimmed before fitting, so leading and trailing spaces are never drawn.
		this.text = text.trim();
		this.needFit = true;
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (this.needFit && this.text != null && this.text.length() > 0) {
			this.needFit = false;
			boolean fit = false;
			// Tries sizes downward one point at a time: with a maximum of 20 and a fit at 17, it
			// measures 20, 19, 18 and 17. The loop stops once fs reaches 10.
			float fs = this.maxFontSize;
			do {
				g2d.setFont(getFont().deriveFont(fs));
				measureText(g2d);
				// A fit needs strictly less than the padded width and height.
				fit = this.textWidth < effectiveWidth() && this.textHeight < effectiveHeight();
				if (!fit)
					fs -= 1f;
			} while (!fit && (fs > 10f));
			// If the text is still too big at the smallest size, the last character is dropped
			// until it fits or the text is empty. The shortened text is stored in the field and
			// stays that way.
			if (!fit) {
				do {
					this.text = this.text.substring(0, this.text.length() - 1);
					measureText(g2d);
					fit = this.textWidth < effectiveWidth() && this.textHeight < effectiveHeight();
				} while (!fit && this.text.length() > 0);
			}
			this.fitFontSize = fs;
		}
		drawText(g2d);
	}
	
	private int effectiveWidth() {
		int width = getWidth();
		if (padding != null)
			width -=  (this.padding.left + this.padding.right);
		return width;
	}
	
	private int effectiveHeight() {
		int height = getHeight();
		if (padding != null)
			height -= (this.padding.top + this.padding.bottom);
		return height;
	}
	
	private void measureText(Graphics2D g2d) {
		this.textShape = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), this.text);
		this.textWidth = Math.round((float)this.textShape.getVisualBounds().getWidth());
		// The visual bounds height less 2 pixels is used for both the fit check and vertical
		// centring.
		this.textHeight = Math.round((float)this.textShape.getVisualBounds().getHeight()) - 2;

	}
	
	private void drawText(Graphics2D g2d) {
		g2d.setColor(getForeground());
		g2d.setFont(getFont().deriveFont(this.fitFontSize));
		int ha = getHorizontalAlignment();
		int pl = 0;
		int pt = 0;
		int pr = 0;
		if (this.padding != null) {
			pl = this.padding.left;
			pt = this.padding.top;
			pr = this.padding.right;
		}
		// LEADING is drawn like LEFT
		if (ha == SwingConstants.LEFT || ha == SwingConstants.LEADING) {
			// The baseline sits half the text height below the middle: a height of 30 and a
			// textHeight of 14 give y = 22, plus top padding.
			g2d.drawString(this.text, pl, (this.textHeight/2) + (getHeight()/2) + pt);
		} else if (ha == SwingConstants.CENTER) {
			g2d.drawString(this.text, ((getWidth() - this.textWidth)/2) + pl, (this.textHeight/2) + (getHeight()/2) + pt);
		} else if (ha == SwingConstants.RIGHT) {
			g2d.drawString(this.text, getWidth() - this.textWidth - pr, (this.textHeight/2) + (getHeight()/2) + pt);
		}
	}

}
