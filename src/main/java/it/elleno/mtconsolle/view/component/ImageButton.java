/*
 * Button drawn only by its icons, with no border, focus mark or fill, and a hand cursor. Swing
 * shows the rollover icon on hover and the disabled icon when the button is disabled.
 */
package it.elleno.mtconsolle.view.component;

import java.awt.Cursor;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class ImageButton extends JButton {

	public ImageButton(ImageIcon icon, ImageIcon rolloverIcon, ImageIcon disabledIcon) {
		super();
		
		setIcon(icon);
		setDisabledIcon(disabledIcon);
		setRolloverIcon(rolloverIcon);
		
		setBorderPainted(false);
		setFocusPainted(false);
		setContentAreaFilled(false);
		
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
	}
	
}
