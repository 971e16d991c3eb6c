/*
 * Shows a modal, borderless activation dialog that displays this machine's identifier from
 * SystemUtils and checks a typed or pasted code with SystemUtils.verifyLicense. The code is
 * checked again on every edit of the field and again when the activate button or Enter is pressed.
 * A valid code is stored with SystemUtils.storeLicense before the dialog is disposed. An invalid
 * one asks whether to retry, and declining disposes the dialog without storing anything.
 */
package it.elleno.mtconsolle.view.dialog;

import it.elleno.mtconsolle.controller.util.SystemUtils;
import it.elleno.mtconsolle.controller.util.UIUtils;
import it.elleno.mtconsolle.res.Res;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LicenseDialog extends JDialog implements ActionListener, DocumentListener {

	private final JPanel contentPanel = new JPanel();
	private JTextField txfActivationCode;
	private JLabel lblLicenseStatus;

	/**
	 * Create the dialog.
	 */
	public LicenseDialog(Window owner) {
		super(owner);
		// With no title bar and close requests ignored, the dialog can only be dismissed through
		// the two dispose calls in actionPerformed.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setModal(true);
		setResizable(false);
		setUndecorated(true);
		setBounds(100, 100, 450, 189);
		getContentPane().setLayout(new BorderLayout());
		getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);

		JLabel lblIcon = new JLabel(Res.getInstance().getIcon("license.png"));
		lblIcon.setBounds(10, 11, 128, 128);
		contentPanel.add(lblIcon);

		JLabel lblTitle = new JLabel("PRODUCT ACTIVATION");
		lblTitle.setForeground(new Color(128, 0, 0));
		lblTitle.setFont(new Font("Tahoma", Font.BOLD, 13));
		lblTitle.setBounds(148, 11, 292, 22);
		contentPanel.add(lblTitle);

		txfActivationCode = new JTextField();
		txfActivationCode.setBounds(148, 91, 292, 25);
		contentPanel.add(txfActivationCode);
		txfActivationCode.setColumns(10);

		// This initial text stays until the first edit or button press, because verifyCode is the
		// only code that rewrites this label.
		lblLicenseStatus = new JLabel("THE ACTIVATION CODE IS NOT VALID");
		lblLicenseStatus.setForeground(new Color(255, 255, 255));
		lblLicenseStatus.setBackground(new Color(128, 0, 0));
		lblLicenseStatus.setOpaque(true);
		lblLicenseStatus.setHorizontalAlignment(SwingConstants.CENTER);
		lblLicenseStatus.setBounds(148, 119, 292, 19);
		contentPanel.add(lblLicenseStatus);

		JLabel lblActivationCode = new JLabel("Enter or paste here the ACTIVATION CODE");
		lblActivationCode.setForeground(new Color(0, 0, 0));
		lblActivationCode.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblActivationCode.setBounds(148, 75, 292, 15);
		contentPanel.add(lblActivationCode);

		JLabel lblMachineID = new JLabel("You need to activate the product for this PC");
		lblMachineID.setForeground(Color.BLACK);
		lblMachineID.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblMachineID.setBounds(148, 31, 292, 15);
		contentPanel.add(lblMachineID);

		JLabel lblID = new JLabel(SystemUtils.getSystemMotherBoard_SerialNumber());
		lblID.setBackground(new Color(0, 139, 139));
		lblID.setOpaque(true);
		lblID.setHorizontalAlignment(SwingConstants.CENTER);
		lblID.setForeground(new Color(255, 255, 255));
		lblID.setFont(new Font("Tahoma", Font.BOLD, 14));
		lblID.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Clicking the identifier copies its trimmed text to the system clipboard so it can be
		// pasted elsewhere; the selection is passed as both the contents and the clipboard owner.
		lblID.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e)
			{
				JLabel lbl = (JLabel) e.getSource();
				
				StringSelection selection = new StringSelection(lbl.getText().trim());
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(selection, selection);
			}
		});
		lblID.setBounds(148, 49, 292, 23);
		contentPanel.add(lblID);
		{
			JPanel buttonPane = new JPanel();
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			buttonPane.setLayout(new BorderLayout(0, 0));
			{
				JButton btnGo = new JButton("ACTIVATE THE LICENSE");
				btnGo.setForeground(new Color(128, 0, 0));
				btnGo.setFont(new Font("Tahoma", Font.BOLD, 14));
				btnGo.setIcon(Res.getInstance().getIcon("icon-32.png"));
				btnGo.setPreferredSize(new Dimension(100, 40));
				btnGo.addActionListener(this);
				buttonPane.add(btnGo);
				// As the default button, it makes Enter in the text field run actionPerformed just
				// like a click.
				getRootPane().setDefaultButton(btnGo);
			}
		}

		txfActivationCode.getDocument().addDocumentListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (verifyCode())
		{
			UIUtils.getInstance().promptMessage(this, "The activation code is valid. Thank you for purchase this product.", "License", JOptionPane.INFORMATION_MESSAGE);
			// The stored string is the same trimmed text that verifyCode has just accepted.
			SystemUtils.storeLicense(txfActivationCode.getText().trim());
			dispose();
		}
		else
		{
			// A false answer means the user declined to retry, so the dialog closes with no
			// license stored; otherwise it stays open for another attempt.
			if (!UIUtils.getInstance().promptConfirm(this, "The activation code is not valid.\nDo you want to try another time?", "License"))
				dispose();
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
		verifyCode();
	}

	@Override
	public void insertUpdate(DocumentEvent e)
	{
		verifyCode();
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		verifyCode();
	}

	/**
	 * Trims the field text, asks SystemUtils.verifyLicense, and sets the status label's text and
	 * colour to match. It returns the result so actionPerformed can branch on it, while the
	 * document listener methods call it only to update the label.
	 */
	private boolean verifyCode()
	{
		String actCode = txfActivationCode.getText().trim();

		boolean v = SystemUtils.verifyLicense(actCode);
		lblLicenseStatus.setText(v ? "THE ACTIVATION CODE IS VALID" : "THE ACTIVATION CODE IS INVALID");
		// Both are packed RGB ints: 36 * 1024 = 36864 = 0x009000 sets only the green channel, and
		// 0x900000 sets only the red one.
		lblLicenseStatus.setBackground(v ? new Color(36 * 1024) : new Color(0x900000));

		return v;
	}
}
