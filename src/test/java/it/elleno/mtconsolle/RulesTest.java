/*
 * Checks rules that need no server: preferences surviving a store and load, a settings folder
 * named in path.txt, automatic requeue lookup, and the stored password not appearing as typed. It
 * also checks entrance times read from ticket ids, address normalizing, the address picker and
 * label painting. Each test runs on the preferences stored in start.
 */
package it.elleno.mtconsolle;

import static it.elleno.mtconsolle.TestSupport.*;
import static org.junit.Assert.*;

import it.elleno.mtconsolle.controller.preferences.Preferences;
import it.elleno.mtconsolle.controller.strings.Language;
import it.elleno.mtconsolle.controller.util.StringUtils;
import it.elleno.mtconsolle.model.queue.Ticket;
import it.elleno.mtconsolle.view.component.HRLabel;
import it.elleno.mtconsolle.view.dialog.IPAdrressPickerDialog;
import it.elleno.mtconsolle.view.frame.TicketQueueFrame;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

	private static File home;

	@BeforeClass
	public static void start() throws Exception {
		home = home();
		store(settings(1));
	}

	@Test
	public void preferencesSurviveStoreAndLoad() {
		Preferences prefs = Preferences.getInstance();
		prefs.setServerIp("127.0.0.1");
		prefs.setPort(4321);
		// A non-ASCII name checks that the file keeps such text.
		prefs.setName("Sportello è");
		prefs.setTheme(Preferences.Theme.Paintbrush);
		prefs.setCustomThemeColor(new Color(0x12ab34));
		prefs.setManagedServices(new ArrayList<Integer>(Arrays.asList(2, 5)));
		prefs.setLanguage(Language.RU);
		prefs.setLastConsolePositionOnScreen(7, 9);
		prefs.store();
		// Changed after store, so load has to restore it from the file.
		prefs.setName("changed");
		prefs.load();
		assertEquals(4321, prefs.getPort());
		assertEquals("Sportello è", prefs.getName());
		assertEquals(Preferences.Theme.Paintbrush, prefs.getTheme());
		assertEquals(new Color(0x12ab34), prefs.getCustomThemeColor());
		assertEquals(Arrays.asList(2, 5), prefs.getManagedServices());
		assertEquals(Language.RU, prefs.getLanguage());
		assertEquals(7, prefs.getLastConsolePositionOnScreen().x);
	}

	@Test
	public void settingsFolderIsReadFromPathTxtEndedByALineBreak() throws Exception {
		File folder = Files.createTempDirectory("mtc-path").toFile();
		// path.txt in the working directory names the folder, with a line break after the path.
		File pathTxt = new File("path.txt");
		Files.write(pathTxt.toPath(), (folder.getPath() + "\n").getBytes());
		try {
			// The private constructor builds a fresh Preferences that reads path.txt.
			Constructor<Preferences> constructor = Preferences.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			constructor.newInstance();
		} finally {
			// Deleted even when the test fails, so no later run reads it.
			pathTxt.delete();
		}
		// The settings file lands in the named folder, so the line break is not taken as part of
		// the path.
		assertTrue(new File(folder, "mtc.vsf").exists());
	}

	@Test
	public void automaticRequeueIsLookedUpBySourceService() {
		Preferences prefs = Preferences.getInstance();
		// Entries are source:target. A lookup of 12 must not match the entry for 1, and a service
		// with no entry gives -1.
		prefs.setAutomaticRequeueList(new ArrayList<String>(Arrays.asList("1:2", "12:1")));
		assertEquals(2, prefs.getAutomaticRequeue(1));
		assertEquals(1, prefs.getAutomaticRequeue(12));
		assertEquals(-1, prefs.getAutomaticRequeue(2));
	}

	@Test
	public void passwordIsStoredEncoded() throws Exception {
		Preferences prefs = Preferences.getInstance();
		assertNull(prefs.getSecurePassword());
		prefs.setSecurePassword("pàssword12");
		prefs.store();
		String file = new String(Files.readAllBytes(new File(home, "elleno/mtc.vsf").toPath()), "UTF-8");
		// The stored file must not contain the password as typed, yet load gives it back.
		assertFalse(file.contains("pàssword12"));
		prefs.load();
		assertEquals("pàssword12", prefs.getSecurePassword());
	}

	@Test
	public void entranceTimeIsReadFromNewAndRequeuedTicketIds() throws Exception {
		Method entranceTime = TicketQueueFrame.class.getDeclaredMethod("getEntranceTime", Ticket.class);
		entranceTime.setAccessible(true);
		TicketQueueFrame frame = new TicketQueueFrame(null);
		long now = System.currentTimeMillis();
		// Created 5 minutes and 1 second ago; the extra second keeps the count clear of a minute
		// boundary.
		assertEquals("5 minutes ago", entranceTime.invoke(frame, Ticket.getInstance("T" + (now - 5 * 60000 - 1000), "A001", 1, 0)));
		// For a requeued id TR<a>_<b>, the time after the underscore counts, so the result is 12
		// minutes and not 60.
		assertEquals("12 minutes ago", entranceTime.invoke(frame, Ticket.getInstance("TR" + (now - 60 * 60000) + "_" + (now - 12 * 60000 - 1000), "A001", 1, 0)));
		frame.dispose();
	}

	@Test
	public void ipAddressesAreNormalizedToThreeDigitParts() {
		// Each part is padded to three digits, and a part that is not a number becomes 000.
		assertEquals("192.168.001.025", StringUtils.normalizeIpAddress("192.168.1.25"));
		assertEquals("010.000.000.001", StringUtils.normalizeIpAddress("10.x.0.1"));
	}

	@Test
	public void serverAddressPickerTakesEveryOctet() {
		IPAdrressPickerDialog picker = new IPAdrressPickerDialog(null, "IP", "", "192.168.0.255");
		// Command s saves the picker's value; 255 must survive in the last octet.
		picker.actionPerformed(new ActionEvent(picker, 0, "s"));
		assertEquals("192.168.0.255", picker.getSelectedValue());
		picker.dispose();
	}

	@Test
	public void labelTextIsCutToFitEvenToNothing() {
		HRLabel label = new HRLabel("12");
		label.setPadding(0, 0, 3, 0);
		label.setSize(3, 15);
		// Passes if painting a label too small for its text with this padding returns without an
		// exception.
		label.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics());
	}
}
