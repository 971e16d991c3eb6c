/*
 * Lazily created singleton that loads fonts, icons and sounds. Resource paths are relative to this
 * class's package, and both fonts are cached after their first use.
 */
package it.elleno.mtconsolle.res;

import java.awt.Font;
import java.awt.Image;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

public class Res {
	private static Res instance = null;
	private Font ticketFont = null;
	private Font mainFont = null;

	public static Res getInstance() {
		if (instance == null) instance = new Res();
		return instance;
	}

	private Res() {}

	public Font getTicketFont() {
		try {
			if (ticketFont == null) {
				// If any step fails, the catch uses a bold system font at the same size 23
				// instead, and that fallback is cached as well.
				InputStream is = getClass().getResourceAsStream("font/ticket.ttf");
				ticketFont = Font.createFont(Font.TRUETYPE_FONT, is).deriveFont(Font.PLAIN, 23);
				is.close();
			}
		} catch (Exception e) {
			ticketFont = new Font("Calibri", Font.BOLD, 23);
		}
		return ticketFont;
	}

	public Font getMainFont() {
		if (mainFont == null) mainFont = new Font("Calibri", Font.BOLD, 15); 
		return mainFont;
	}
	
	public ImageIcon getIcon(String fileName) {
		try {
			// For a missing image, getResource returns null and the ImageIcon constructor throws;
			// the catch turns that into a null result.
			return new ImageIcon(getClass().getResource("img/" + fileName));
		} catch (Exception e) {
			return null;
		}
	}
	
	public InputStream audioStream(int soundId) {
		try {
			// Sounds are named by number, so id 3 reads "audio/3.mp3". A missing file gives null,
			// and the caller owns the returned stream and must close it.
			return getClass().getResourceAsStream("audio/" + soundId + ".mp3");
		} catch (Exception e) {
			return null;
		}
	}
	
	public List<Image> getAppIcons() {
		List<Image> icons = new ArrayList<Image>();
		// Four sizes, from 16 to 128 pixels, so the window system can pick the best one.
		icons.add(getInstance().getIcon("icon-16.png").getImage());
		icons.add(getInstance().getIcon("icon-32.png").getImage());
		icons.add(getInstance().getIcon("icon-64.png").getImage());
		icons.add(getInstance().getIcon("icon-128.png").getImage());
		return icons;
	}
	
}
