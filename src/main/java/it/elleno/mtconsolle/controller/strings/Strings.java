/*
 * A lazily created singleton that loads the ResourceBundle for the current Language and looks up
 * keys in it, with variants that wrap the text in HTML for Swing. setCurrentLocale switches the
 * language and reloads the bundle.
 */
package it.elleno.mtconsolle.controller.strings;

import it.elleno.mtconsolle.Application;

import java.util.ResourceBundle;

import javax.swing.SwingConstants;

public class Strings {
 
    /**
     * Set from Application.getOSLanguage() when the class loads, before any instance exists.
     */
    private static Language currentLocale = Application.getOSLanguage();
    
    private static Strings instance=null;
	private ResourceBundle strings = null;
	
	
	public static Strings getInstance() {
		
		// Verifica di non avere già l'istanza della classe
		if (instance==null)
			// Non esiste una istanza, pertanto creala
			instance = new Strings();

		// ritorna l'istanza della classe
		return instance;
	}
	
	
	public static void setCurrentLocale (Language locale) {
		currentLocale = locale;
		getInstance().reload();
	}
	
	
	public static Language getCurrentLocale() {
		return currentLocale;
	}
	
	
	private Strings () {
		reload();
	}

	
	public void reload() {

		try {
			// The bundle name ends with the enum constant's name, so IT gives
			// "...bundle.strings_IT". If loading fails, the previous bundle stays, or null on the
			// first load.
			strings = ResourceBundle.getBundle("it.elleno.mtconsolle.controller.strings.bundle.strings_"+getCurrentLocale().name());
		} catch (Exception e) {
		}
	}
	
	
	public String getString (String key) {
		// "?" is returned when no bundle is loaded or the key is missing.
		String out="?";
		
		try {
			if (strings!=null)
				out = strings.getString(key);
		} catch (Exception e) {
			out = "?";
		}
		
		return out;
	}
	
	
	public String getHTMLString (String key) {
		return "<html><body>"+getString(key)+"</body></html>";
	}


	public String getHTMLString(String key, int horizontalAlignment) {
		// Any alignment other than CENTER or RIGHT, such as LEADING, falls back to left.
		String align="'left'";
		if (horizontalAlignment==SwingConstants.CENTER)
			align="'center'";
		else if (horizontalAlignment==SwingConstants.RIGHT)
			align="'right'";
		return "<html><body><p align="+align+">"+getString(key)+"</p></body></html>";
	}	
}
