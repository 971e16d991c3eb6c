/*
 * Checks that an invalid activation code is reported and refused with a retry question, and that
 * it leaves no license file. Also checks that, without a license, a stored counter id of 25 is
 * read as 1.
 */
package it.elleno.mtconsolle;

import static it.elleno.mtconsolle.TestSupport.*;
import static org.junit.Assert.*;

import it.elleno.mtconsolle.controller.preferences.Preferences;
import it.elleno.mtconsolle.controller.util.SystemUtils;
import it.elleno.mtconsolle.view.dialog.LicenseDialog;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.Test;

public class LicenseTest {

	@Test
	public void wrongActivationCodeIsRefusedAndUnlicensedCounterOver20ReadsAs1() throws Exception {
		File home = home();
		LicenseDialog[] dialog = new LicenseDialog[1];
		onEdt(() -> {
			dialog[0] = new LicenseDialog(null);
			((JTextField) field(dialog[0], "txfActivationCode")).setText("1E2D-3C4B-5A69-7887-96A5-B4C3-D2E1-F0AB");
		});
		// The status label updates as soon as the code is set.
		assertEquals("THE ACTIVATION CODE IS INVALID", ((JLabel) field(dialog[0], "lblLicenseStatus")).getText());
		// answer(1) answers the retry question with its second option; the dialog then closes.
		SwingUtilities.invokeLater(() -> dialog[0].actionPerformed(null));
		assertEquals("The activation code is not valid.\nDo you want to try another time?", answer(1));
		waitFor(() -> !dialog[0].isDisplayable(), 5000);
		assertFalse(new File(home, "elleno/mtc20.lic").exists());
		assertFalse(SystemUtils.hasSoftwareLicense());

		JSONObject settings = settings(1);
		settings.getJSONObject("consolei").put("id", 25);
		store(settings);
		assertEquals(1, Preferences.getInstance().getId());
	}
}
