/*
 * Each constant pairs a display name with a language code and a country code. When the enum is
 * first initialised, each constant also loads a flag icon from Res, named after those two codes.
 */
package it.elleno.mtconsolle.controller.strings;

import it.elleno.mtconsolle.res.Res;

import javax.swing.ImageIcon;

public enum Language {
	AR("Arabic", "ar", "DZ"), DA("Danish", "da", "DK"), EN("English", "en", "UK"), FR("French", "fr", "FR"), DE("German", "de", "DE"), HE("Hebrew", "he", "HE"), IS("Islandic", "is", "IS"),  IT("Italiano", "it", "IT"),  NL("Nederlands", "nl", "NL"),PO("Polish", "po", "PO"), PT("Portuguese", "pt", "PT"), RO("Romanian", "ro", "RO"), RU("Russian", "ru", "RU"), CY("Welsh", "cy", "CY"), ES("Spanish", "es", "ES"), SW("Swedish", "sw", "SW"), TR("Turkish", "tr", "TR");
	
	private String description;
	private String language;
	private String country;
	private ImageIcon flagIcon;
	
	
	public String description() {return description;}
	public String language() {return language;}
	public String country() {return country;}
	public ImageIcon flagIcon() {return flagIcon;}
	
	Language (String description, String language, String country) {
		this.description=description;
		this.language=language;
		this.country=country;
		
		// The icon name is "<language>-<country>.jpg", so IT gives "it-IT.jpg". This lookup runs
		// once per constant during enum initialisation, so Res must already be usable by then.
		flagIcon=Res.getInstance().getIcon(language+"-"+country+".jpg");
	}
}
