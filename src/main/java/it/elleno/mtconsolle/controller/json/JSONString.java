package it.elleno.mtconsolle.controller.json;

/**
 * The <code>JSONString</code> interface allows a <code>toJSONString()</code>
 * method so that a class can provide its own JSON serialization.
 */

public interface JSONString {
	/**
	 * The <code>toJSONString</code> method allows a class to produce its own JSON
	 * serialization.
	 *
	 * @return A JSON text.
	 */
	public String toJSONString();
}
