/*
 * Starts the console application. It loads the shared preferences, applies their language and the
 * system look and feel, and on first setup shows a preferences dialog that receives MicroTouch
 * events. It then re-reads the preferences, builds the console frame and places it, and makes the
 * frame the MicroTouch listener before showing it. Any startup exception is only printed.
 * getOSLanguage turns the JVM language into a Language constant and falls back to EN.
 */
package it.elleno.mtconsolle;

import it.elleno.mtconsolle.controller.preferences.Preferences;
import it.elleno.mtconsolle.controller.queue.MicroTouch;
import it.elleno.mtconsolle.controller.strings.Language;
import it.elleno.mtconsolle.controller.strings.Strings;
import it.elleno.mtconsolle.controller.util.UIUtils;
import it.elleno.mtconsolle.view.dialog.PreferencesDialog;
import it.elleno.mtconsolle.view.frame.ConsoleFrame;

import java.awt.Point;

import javax.swing.UIManager;

public class Application {

	public static final String __version = "1.7";

	public static void main(String[] args) {
		try {
			Preferences prefs = Preferences.getInstance();
			// The locale is set before any window is built, so that the dialog and frame texts
			// come out in the stored language.
			Strings.setCurrentLocale(prefs.getLanguage());
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			if (Preferences.getInstance().isFirstSetup()) {
				PreferencesDialog prefsDialog = new PreferencesDialog(null);
				MicroTouch.getInstance().setMicroTouchListener(prefsDialog);
				UIUtils.getInstance().center(prefsDialog);
				prefsDialog.setVisible(true);
			}
			// Re-reads the preferences file, replacing the in-memory settings with what is on disk
			// before the frame reads them.
			Preferences.getInstance().load();
			ConsoleFrame frame = new ConsoleFrame();
			Point lcPos = Preferences.getInstance().getLastConsolePositionOnScreen();
			if (lcPos != null)
				frame.setLocation(lcPos);
			else
				UIUtils.getInstance().center(frame);
			MicroTouch.getInstance().setMicroTouchListener(frame);
			frame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Language getOSLanguage() {
		// Uppercasing matches the enum constant style: "de" becomes "DE". valueOf throws when no
		// constant has that name, and the catch then keeps EN.
		String osLanguage = System.getProperty("user.language").toUpperCase();
		Language defLang = Language.EN;
		try {
			defLang = Language.valueOf(osLanguage);
		} catch (Exception e) {
			defLang = Language.EN;
		}
		return defLang;
	}

}
