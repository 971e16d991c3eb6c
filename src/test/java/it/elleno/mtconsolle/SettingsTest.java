/*
 * Drives the settings dialog of a live console through its UI. start launches the console once
 * against the server stub with two services and a settings file that demands a password, and all
 * three tests share that frame and that file. The tests run in name order because t17 reads the
 * managed services that t16 saved. Buttons that open modal dialogs are pressed with invokeLater;
 * the test thread then waits for the dialog, fills it on the EDT and answers any message box.
 */
package it.elleno.mtconsolle;

import static it.elleno.mtconsolle.TestSupport.*;
import static org.junit.Assert.*;

import it.elleno.mtconsolle.controller.preferences.Preferences;
import it.elleno.mtconsolle.controller.queue.MicroTouch;
import it.elleno.mtconsolle.controller.strings.Language;
import it.elleno.mtconsolle.view.component.AutoRequeuePanel;
import it.elleno.mtconsolle.view.dialog.AutoRequeueDialog;
import it.elleno.mtconsolle.view.dialog.PreferencesDialog;
import it.elleno.mtconsolle.view.dialog.StringPickerDialog;
import it.elleno.mtconsolle.view.frame.ConsoleFrame;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The settings of a running console, behind their password.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

	private static ConsoleFrame frame;

	/**
	 * startServer must run before settings, which copies in the port it sets, and store must run
	 * before main so the console reads this file at startup.
	 */
	@BeforeClass
	public static void start() throws Exception {
		home();
		startServer(freePort(), "1:Registry:A", "2:Cashier:B");
		JSONObject settings = settings(1);
		// With both values set, opening the settings asks for secret123, which is kept
		// Base64-encoded in the file.
		settings.getJSONObject("genera").put("secupae", true).put("secupa", Base64.getEncoder().encodeToString("secret123".getBytes()));
		store(settings);
		Application.main(new String[0]);
		frame = (ConsoleFrame) MicroTouch.getInstance().getMicroTouchListener();
	}

	private static void openWithPassword(String password) throws Exception {
		// invokeLater, not onEdt, because the modal picker would hold invokeAndWait until it
		// closed, and the test thread must stay free to fill it in.
		SwingUtilities.invokeLater(() -> frame.actionPerformed(new ActionEvent(field(frame, "btnSettings"), 0, "4")));
		StringPickerDialog picker = dialog(StringPickerDialog.class);
		onEdt(() -> find(picker, JPasswordField.class).setText(password));
		click(picker, "Save");
	}

	@Test
	public void t15_wrongPasswordIsRefused() throws Exception {
		// One character short of the stored secret123.
		openWithPassword("secret12");
		assertEquals("Wrong password.", answer(0));
		for (Window w : Window.getWindows())
			assertFalse(w instanceof PreferencesDialog && w.isShowing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void t16_settingsAreCheckedSavedAndReadBack() throws Exception {
		openWithPassword("secret123");
		PreferencesDialog settings = dialog(PreferencesDialog.class);
		JTable services = field(settings, "tbServices");
		// The services arrive from the server stub after the dialog opens; two rows are the two
		// services that start gave it.
		waitFor(() -> services.getRowCount() == 2, 10000);

		JTextField name = field(settings, "txfCounterName");
		// A name of a single space is refused like an empty one.
		onEdt(() -> name.setText(" "));
		click(settings, "Save");
		assertEquals("The counter name is empty.", answer(0));

		// F2 for both call and recall
		onEdt(() -> {
			name.setText("Front desk");
			// Ticking row 1 adds service 2, so the managed list reads back as 1 and 2.
			services.setValueAt(true, 1, 0);
			((JComboBox<?>) field(settings, "cmbCallShortcut")).setSelectedIndex(1);
			((JComboBox<?>) field(settings, "cmbRecallShortcut")).setSelectedIndex(1);
			((AbstractButton) field(settings, "chkCallShortcut")).doClick();
			((AbstractButton) field(settings, "chkRecallShortcut")).doClick();
			((JComboBox<Language>) field(settings, "cmbLanguage")).setSelectedItem(Language.DE);
		});
		// With both shortcuts enabled on the same key, the save is refused and the dialog stays
		// open.
		click(settings, "Save");
		assertEquals("The same hotkey is assigned twice.", answer(0));

		// Unticking the recall shortcut leaves F2 on call only, which reads back below as hotkey
		// 113 (KeyEvent.VK_F2) and recall 0.
		onEdt(((AbstractButton) field(settings, "chkRecallShortcut"))::doClick);

		// model, theme, a new password, the sound and its preview, the automatic requeue
		onEdt(() -> {
			((JComboBox<?>) field(settings, "cmbSystemModel")).setSelectedItem(Preferences.SystemModel.MicroTouchLite);
			((JComboBox<?>) field(settings, "cmbTheme")).setSelectedItem(Preferences.Theme.Wood);
		});
		SwingUtilities.invokeLater(((AbstractButton) field(settings, "btnChangePassword"))::doClick);
		StringPickerDialog picker = dialog(StringPickerDialog.class);
		onEdt(() -> find(picker, JPasswordField.class).setText("newpass12"));
		click(picker, "Save");
		// The new password is asked for twice; the second entry waits until the label asks again
		// while the picker is still open.
		waitFor(() -> ((JLabel) field(picker, "lblMessage")).getText().contains("again") && picker.isShowing(), 5000);
		onEdt(() -> find(picker, JPasswordField.class).setText("newpass12"));
		click(picker, "Save");
		assertEquals("Password saved.", answer(0));
		// Deleted first, so that only the preview of this run can make the file non-empty.
		File sound = new File("/tmp/mtconsolle-sound.raw");
		sound.delete();
		onEdt(((AbstractButton) field(settings, "chkUseSound"))::doClick);
		onEdt(((AbstractButton) field(settings, "btnSoundPreview"))::doClick);
		waitFor(() -> sound.length() > 0, 10000);
		click(settings, "Automatic requeue...");
		AutoRequeueDialog requeue = dialog(AutoRequeueDialog.class);
		AutoRequeuePanel registry = find(requeue, AutoRequeuePanel.class);
		onEdt(() -> {
			// The first panel is taken as service 1; enabling it and choosing index 1 reads back
			// as 2 from getAutomaticRequeue(1).
			find(registry, JCheckBox.class).doClick();
			find(registry, JComboBox.class).setSelectedIndex(1);
		});
		click(requeue, "Save");
		waitFor(() -> !requeue.isShowing(), 5000);
		click(settings, "Save");
		waitFor(() -> !settings.isShowing(), 5000);
		// An empty task on the EDT lets the events queued by the save run before the checks below.
		onEdt(() -> {});

		// the console reads them back from the settings file
		Preferences prefs = Preferences.getInstance();
		assertEquals("Call (F2)", ((AbstractButton) field(frame, "mniCall")).getText());
		assertEquals("Front desk", prefs.getName());
		assertEquals(Arrays.asList(1, 2), prefs.getManagedServices());
		assertEquals(113, prefs.getCallHotkey());
		assertEquals(0, prefs.getRecallHotkey());
		assertEquals(Language.DE, prefs.getLanguage());
		assertEquals("newpass12", prefs.getSecurePassword());
		// Ticking use-sound turned the -1 stored in the settings file into sound 0.
		assertEquals(0, prefs.getNotificationSound());
		assertEquals(2, prefs.getAutomaticRequeue(1));
		// a Lite system shows no counter number
		assertEquals("Front desk", field(field(frame, "lblHeader"), "text"));
		assertEquals(Preferences.Theme.Wood.getColor(), frame.getContentPane().getBackground());
	}

	/**
	 * Relies on the managed services that t16 saved. A new dialog gets command 8 right after it is
	 * built, before its service table can fill from the server, and reloading the file must still
	 * give the same managed list.
	 */
	@Test
	public void t17_savingBeforeTheServicesLoadKeepsTheManagedOnes() throws Exception {
		Preferences prefs = Preferences.getInstance();
		List<Integer> managed = prefs.getManagedServices();
		assertFalse(managed.isEmpty());
		PreferencesDialog[] settings = new PreferencesDialog[1];
		onEdt(() -> settings[0] = new PreferencesDialog(null));
		SwingUtilities.invokeLater(() -> settings[0].actionPerformed(new ActionEvent(settings[0], 0, "8")));
		onEdt(() -> {});
		prefs.load();
		assertEquals(managed, prefs.getManagedServices());
	}
}
