/*
 * Checks the language bundles against the code. It collects the literal keys passed to
 * Strings.getInstance().getString or getHTMLString in src/main/java and expands the keys built at
 * run time. English must hold all of them, and every other language must hold exactly English's
 * keys. It also counts the parts of some lists and requires that format patterns use their
 * arguments.
 */
package it.elleno.mtconsolle;

import static org.junit.Assert.*;

import it.elleno.mtconsolle.controller.strings.Language;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class StringsTest {

	private static ResourceBundle bundle(Language language) {
		return ResourceBundle.getBundle("it.elleno.mtconsolle.controller.strings.bundle.strings_" + language.name());
	}

	/** The keys that the sources ask Strings for; a key built as "prefix." + value stands for its values */
	private static Set<String> keysTheCodeReads() throws Exception {
		Set<String> keys = new TreeSet<String>();
		// Captures only the first literal argument, so a key built as "err." + code yields just
		// "err.".
		Pattern call = Pattern.compile("Strings\\.getInstance\\(\\)\\s*\\.get(?:HTML)?String\\(\\s*\"([^\"]+)\"");
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = call.matcher(new String(Files.readAllBytes(file), "UTF-8"));
				while (m.find())
					keys.add(m.group(1));
			}
		}
		for (String prefix : new String[] { "ctrl.enable.", "PreferencesDialog.lblVersion." }) {
			// Fails once the code stops reading the prefix, so this expansion can't go stale.
			assertTrue(keys.remove(prefix));
			keys.add(prefix + "true");
			keys.add(prefix + "false");
		}
		assertTrue(keys.remove("err."));
		for (int code = 1; code <= 11; code++)
			keys.add("err." + code);
		return keys;
	}

	@Test
	public void everyBundleHoldsEveryKeyTheCodeReads() throws Exception {
		Set<String> english = bundle(Language.EN).keySet();
		Set<String> read = keysTheCodeReads();
		// Guards against the pattern matching too little and the check below passing on an empty
		// set.
		assertTrue(read.size() > 70);
		assertTrue(english.containsAll(read));
		for (Language language : Language.values()) {
			ResourceBundle strings = bundle(language);
			assertEquals(language.name(), english, strings.keySet());
			// the lists the code splits, and the patterns it formats
			assertEquals(language.name(), 4, strings.getString("PreferencesDialog.tbServices.head").split(",").length);
			assertEquals(language.name(), 2, strings.getString("TicketQueueFrame.tbTickets.head").split("\\|").length);
			assertEquals(language.name(), 3, strings.getString("TicketTransferFrame.cmbTransferMode.values").split("\\|").length);
			// Each pattern must take the given arguments and show them; a pattern that needs more
			// arguments would throw here.
			assertTrue(String.format(strings.getString("confirm.transfer"), "A001", "Cashier").contains("Cashier"));
			assertTrue(String.format(strings.getString("str.ticket.close"), "A001").contains("A001"));
			assertTrue(String.format(strings.getString("str.queue"), 7).contains("7"));
			assertTrue(String.format(strings.getString("defaults.minutes.ago"), 9).contains("9"));
		}
	}
}
