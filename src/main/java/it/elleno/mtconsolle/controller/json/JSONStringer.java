package it.elleno.mtconsolle.controller.json;

import java.io.StringWriter;

import org.json.JSONWriter;

/**
 * A JSONStringer instance provides a <code>toString</code> method for
 * "pure JSON" output.
 */

public class JSONStringer extends JSONWriter {
  /**
   * Make a fresh JSONStringer. It can be used to build one JSON text.
   */
  public JSONStringer() {
    // The output is collected in memory, and toString hands it back.
    super(new StringWriter());
  }

  /**
   * Return the JSON text. This method is used to obtain the product of the
   * JSONStringer instance. It will return <code>null</code> if the JSON text
   * has not been completed.
   * @return The JSON text.
   */
  @Override
  public String toString() {
    // The mode is 'd' only once the outermost value has been closed. Until then null is returned.
    return this.mode == 'd' ? this.writer.toString() : null;
  }
}
