/*
 * Starts the application with no settings folder and checks the first start. Defaults are written
 * to elleno/mtc.vsf and the settings dialog shows before the console. The server's address and
 * port are set through their pickers, saving is refused until a service is managed, and the
 * console shows once the settings are saved.
 */
package it.elleno.mtconsolle;

import static it.elleno.mtconsolle.TestSupport.*;
import static org.junit.Assert.*;

import it.elleno.mtconsolle.controller.preferences.Preferences;
import it.elleno.mtconsolle.controller.queue.MicroTouch;
import it.elleno.mtconsolle.view.dialog.DigitPickerDialog;
import it.elleno.mtconsolle.view.dialog.IPAdrressPickerDialog;
import it.elleno.mtconsolle.view.dialog.PreferencesDialog;
import it.elleno.mtconsolle.view.frame.ConsoleFrame;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.Test;

public class FirstStartTest {

	/**
	 * Reads the settings file from the given home as UTF-8 JSON.
	 */
	private static JSONObject stored(File home) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(home, "elleno/mtc.vsf").toPath()), "UTF-8"));
	}

	@Test
	public void firstStartStoresDefaultsAndOpensSettingsFirst() throws Exception {
		File home = home();
		new File(home, "elleno").delete();
		startServer(freePort(), "1:Registry:A", "2:Cashier:B");
		// Application.main shows the modal settings dialog itself, so it runs on its own thread
		// while the test works the dialog. join waits for it after saving.
		Thread main = new Thread(() -> Application.main(new String[0]));
		main.start();

		PreferencesDialog settings = dialog(PreferencesDialog.class);
		// Application shows it from the main thread: let that show finish before working in it
		pause(1000);
		assertTrue(Preferences.getInstance().isFirstSetup());
		assertEquals("Settings - MicroTouch Counter v.1.7", settings.getTitle());
		JSONObject defaults = stored(home);
		assertEquals("127.0.0.1", defaults.getJSONObject("connecti").getString("server"));
		assertEquals(2370, defaults.getJSONObject("connecti").getInt("clip"));
		assertEquals("EN", defaults.getJSONObject("consolei").getString("lan"));
		assertEquals("Counter", defaults.getJSONObject("consolei").getString("name"));

		// the server's address and port, through their pickers
		SwingUtilities.invokeLater(((AbstractButton) field(settings, "btnSetIpPort"))::doClick);
		// The address picker is saved with its default, 127.0.0.1.
		click(dialog(IPAdrressPickerDialog.class), "Save");
		DigitPickerDialog portPicker = dialog(DigitPickerDialog.class);
		List<JSpinner> digits = field(portPicker, "parts");
		// One spinner per digit, left-padded to five digits: port 2370 would give 0, 2, 3, 7, 0.
		String digitsOfPort = String.format("%05d", port);
		onEdt(() -> {
			for (int i = 0; i < 5; i++)
				digits.get(i).setValue(digitsOfPort.charAt(i) - '0');
		});
		click(portPicker, "Save");

		// the services table fills from the server; saving needs a managed service
		JTable services = field(settings, "tbServices");
		waitFor(() -> services.getRowCount() == 2, 10000);
		click(settings, "Save");
		// With no service ticked, saving shows this message and the dialog stays open.
		assertEquals("No service is managed or available.", answer(0));
		// Ticks the first row, Registry, which is then saved as [1].
		onEdt(() -> services.setValueAt(true, 0, 0));
		click(settings, "Save");
		main.join(10000);

		assertFalse(settings.isShowing());
		JSONObject saved = stored(home);
		assertEquals(port, saved.getJSONObject("connecti").getInt("clip"));
		assertEquals("[1]", saved.getJSONObject("queueo").getJSONArray("mans").toString());
		ConsoleFrame console = (ConsoleFrame) MicroTouch.getInstance().getMicroTouchListener();
		assertTrue(console.isShowing());
		waitFor(() -> ((List<?>) field(console, "services")).size() == 1, 10000);
	}
}
