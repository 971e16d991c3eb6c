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

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class IPAdrressPickerDialog extends JDialog implements ActionListener {

	private final JPanel contentPanel = new JPanel();
	private final String acSave = "s";
	private final String acCancel = "c";
	private String selectedValue;
	private JLabel lblMessage;
	private JComboBox<String> cmbPart1;
	private JComboBox<String> cmbPart2;
	private JComboBox<String> cmbPart3;
	private JComboBox<String> cmbPart4;

	/**
	 * Create the dialog
	 * 
	 * @param owner
	 * @param title
	 * @param message
	 * @param actualValue
	 */
	public IPAdrressPickerDialog(Window owner, String title, String message, String actualValue) {
		super(owner, title);
		setIconImages(Res.getInstance().getAppIcons());
		setModal(true);
		// The incoming value is also what the constructor parses below to preselect the
		// drop-downs.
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
			JPanel panel = new JPanel();
			contentPanel.add(panel, BorderLayout.CENTER);
			panel.setLayout(new GridLayout(0, 4, 5, 0));
			// Only the fourth drop-down leaves out the trailing dot, so the joined result has no
			// dot at its end.
			cmbPart1 = buildPartDropdown(false);
			cmbPart2 = buildPartDropdown(false);
			cmbPart3 = buildPartDropdown(false);
			cmbPart4 = buildPartDropdown(true);
			panel.add(cmbPart1);
			panel.add(cmbPart2);
			panel.add(cmbPart3);
			panel.add(cmbPart4);
			if (selectedValue.length() >= 7) {
				String parts[] = selectedValue.split("\\.");
				if (parts.length > 0)
					cmbPart1.setSelectedIndex(Integer.parseInt(parts[0]));
				if (parts.length > 1)
					cmbPart2.setSelectedIndex(Integer.parseInt(parts[1]));
				if (parts.length > 2)
					cmbPart3.setSelectedIndex(Integer.parseInt(parts[2]));
				if (parts.length > 3)
					cmbPart4.setSelectedIndex(Integer.parseInt(parts[3]));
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
				// Closing from the title bar counts as cancel, so the caller gets null, not the
				// original value.
				selectedValue = null;
				IPAdrressPickerDialog.this.setVisible(false);
			}
		});
	}

	private JComboBox<String> buildPartDropdown(boolean isTheLast) {
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
		JComboBox<String> cmb = new JComboBox<String>();
		cmb.setFont(cmb.getFont().deriveFont(13f).deriveFont(Font.BOLD));
		// There are 256 entries and each index equals its number. "%d" adds no padding, so the
		// list shows "7." and not "007.".
		for (int i = 0; i <= 255; i++) {
			model.addElement(String.format("%d", i) + (isTheLast ? "" : "."));
		}
		cmb.setModel(model);
		return cmb;
	}

	public String getSelectedValue() {
		return selectedValue;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand() == acSave) {
			selectedValue = cmbPart1.getSelectedItem().toString() + cmbPart2.getSelectedItem().toString() + cmbPart3.getSelectedItem().toString()
					+ cmbPart4.getSelectedItem().toString();
			this.setVisible(false);
		} else if (e.getActionCommand() == acCancel) {
			// Null tells the caller that nothing was chosen.
			selectedValue = null;
			this.setVisible(false);
		}
	}
}
