package it.elleno.mtconsolle.model;

/**
 * A value shown in a list by its text
 */
public class Bean {

	private String text;
	private Object value;

	public Bean(String text, Object value) {
		this.text = text;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Lists show only the text. The value is reached through getValue alone.
		return text;
	}

}
