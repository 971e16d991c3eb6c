/*
 * Modal dialog that edits a fixed-length numeric string one digit at a time, with one spinner per
 * digit limited to 0-9. The constructor pads the current value with leading zeros and seeds each
 * spinner from its character. The caller shows the dialog, which blocks because it is modal, then
 * reads getSelectedValue. After save that is the joined digits, after cancel null, and after
 * closing the window the value passed in. The dialog is only hidden, never disposed here.
 */
package it.elleno.mtconsolle.view.dialog;

import it.elleno.mtconsolle.controller.strings.Strings;
import it.elleno.mtconsolle.controller.util.StringUtils;
import it.elleno.mtconsolle.res.Res;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

public class DigitPickerDialog extends JDialog implements ActionListener {

	private final JPanel contentPanel = new JPanel();
	private final String acSave = "s";
	private final String acCancel = "c";
	private String selectedValue;
	private JLabel lblMessage;
	private ArrayList<JSpinner> parts;

	/**
	 * Create the dialog
	 * 
	 * @param owner
	 * @param title
	 * @param message
	 * @param actualValue
	 * @param maxDigitsCount
	 */
	public DigitPickerDialog(Window owner, String title, String message, String actualValue, int maxDigitsCount) {
		super(owner, title);
		setModal(true);
		setIconImages(Res.getInstance().getAppIcons());
		// Starting from the incoming value means that closing from the title bar, which only hides
		// the dialog, leaves getSelectedValue returning the original string.
		selectedValue = actualValue;
		setBounds(100, 100, 300, 165);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(5, 5));
		{
			lblMessage = new JLabel(StringUtils.toHTML(message));
			lblMessage.setPreferredSize(new Dimension(46, 45));
			lblMessage.setBorder(new EmptyBorder(5, 5, 5, 5));
			contentPanel.add(lblMessage, BorderLayout.NORTH);
		}
		{
			// Left-pad with zeros so every spinner has a digit to show; for example, "42" with 4
			// digits becomes "0042", giving spinners 0, 0, 4, 2.
			String av = actualValue;
			while (av.length() < maxDigitsCount) {
				av = "0" + av;
			}
			JPanel panel = new JPanel();
			contentPanel.add(panel, BorderLayout.CENTER);
			// Zero rows with maxDigitsCount columns puts all spinners side by side in a single
			// row.
			panel.setLayout(new GridLayout(0, maxDigitsCount, 5, 0));
			parts = new ArrayList<>();
			for (int i = 0; i < maxDigitsCount; i++) {
				// Each character is parsed as a number, so the padded value must hold only decimal
				// digits; any other character makes Integer.parseInt throw NumberFormatException.
				JSpinner c = buildSpinner(Integer.parseInt("" + av.charAt(i)));
				parts.add(c);
				panel.add(c);
			}
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton btnCancel = new JButton(Strings.getInstance().getString("ctrl.cancel"), Res.getInstance().getIcon("icon-cancel-20x20.png"));
				btnCancel.setForeground(new Color(128, 0, 0));
				btnCancel.setActionCommand(acCancel);
				btnCancel.addActionListener(this);
				buttonPane.add(btnCancel);
			}
			{
				JButton btnSave = new JButton(Strings.getInstance().getString("ctrl.save"), Res.getInstance().getIcon("icon-save-20x20.png"));
				btnSave.setForeground(new Color(0, 102, 153));
				btnSave.setFont(new Font("Tahoma", Font.BOLD, 11));
				btnSave.setActionCommand(acSave);
				btnSave.addActionListener(this);
				getRootPane().setDefaultButton(btnSave);
				buttonPane.add(btnSave);
			}
		}
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				DigitPickerDialog.this.setVisible(false);
			}
		});
	}

	private JSpinner buildSpinner(int value) {
		// The model bounds the value to 0-9 in steps of 1, so each spinner always yields a single
		// digit.
		JSpinner spn = new JSpinner(new SpinnerNumberModel(value, 0, 9, 1));
		spn.setFont(spn.getFont().deriveFont(16f).deriveFont(Font.BOLD));
		return spn;
	}

	public String getSelectedValue() {
		return selectedValue;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand() == acSave) {
			// The spinner values are joined in order and leading zeros are kept; for example,
			// spinners 0, 0, 4, 2 give "0042".
			selectedValue = "";
			for (int i = 0; i < parts.size(); i++) {
				selectedValue += parts.get(i).getValue();
			}
			this.setVisible(false);
		} else if (e.getActionCommand() == acCancel) {
			// Null lets callers tell cancel apart from save.
			selectedValue = null;
			this.setVisible(false);
		}
	}
}
