/*
 * Text helpers that zero-pad the parts of a dotted IP address and wrap text in HTML body tags.
 */
package it.elleno.mtconsolle.controller.util;

public class StringUtils {
	
	public static String normalizeIpAddress (String ip) {
		
		String []ipParts = ip.split("\\.");
		
		String newip = "";
		for (String part : ipParts){
			
			try {
				newip += "."+String.format("%03d", Integer.parseInt(part));
			} catch (Exception e) {
				newip += ".000";
			}

		}
		
		// Eliminazione del primo carattere "."
		if (newip.length()>1)
			newip = newip.substring(1);
		
		return newip;
	}
	
	
	public static String toHTML (String string) {
		return "<html><body>"+string+"</body></html>";
	}
}
