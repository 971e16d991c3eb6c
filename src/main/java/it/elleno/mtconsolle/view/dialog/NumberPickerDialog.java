/*
 * Shows a modal dialog with a slider bounded by min and max, a label that mirrors the slider, and
 * save and cancel buttons. The caller opens it with setVisible(true), which blocks until a handler
 * hides it, and then reads getSelectedValue. Save stores the slider's value. Cancel or closing the
 * window stores min - 1, which the slider can never hold, so the caller can tell an abort from a
 * choice.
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
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NumberPickerDialog extends JDialog implements ActionListener, ChangeListener {

    private final JPanel contentPanel = new JPanel();
    private final String acSave = "s";
    private final String acCancel = "c";
    /**
     * Holds actualValue while the dialog is open. After it is hidden, it holds either the saved
     * slider value or sldValue.getMinimum() - 1 for an abort, for example 0 for a range of 1 to
     * 10.
     */
    private int selectedValue = -1;
    private JLabel lblMessage;
    private JSlider sldValue;
    private JLabel lblValue;

    /**
     * Create the dialog.
     */
    public NumberPickerDialog(Window owner, String message, int actualValue, int min, int max)
    {
	super(owner, Strings.getInstance().getString("NumberPickerDialog.title"));
	setIconImages(Res.getInstance().getAppIcons());
	setModal(true);

	this.selectedValue = actualValue;

	setBounds(100, 100, 340, 180);
	getContentPane().setLayout(new BorderLayout());
	contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
	getContentPane().add(contentPanel, BorderLayout.CENTER);
	contentPanel.setLayout(new BorderLayout(5, 0));
	{
	    lblMessage = new JLabel(StringUtils.toHTML(message));
	    lblMessage.setPreferredSize(new Dimension(46, 45));
	    lblMessage.setBorder(new EmptyBorder(5, 5, 5, 5));
	    contentPanel.add(lblMessage, BorderLayout.NORTH);
	}
	{
	    sldValue = new JSlider();
	    sldValue.setMinimum(min);
	    sldValue.setMaximum(max);
	    // The bounds are set first so that JSlider clamps this value into min..max.
	    sldValue.setValue(selectedValue);
	    sldValue.addChangeListener(this);
	    contentPanel.add(sldValue, BorderLayout.CENTER);
	}
	{
	    lblValue = new JLabel(String.valueOf(selectedValue));
	    lblValue.setOpaque(true);
	    lblValue.setBackground(Color.WHITE);
	    lblValue.setBorder(new LineBorder(new Color(0, 102, 153), 2));
	    lblValue.setForeground(new Color(51, 102, 153));
	    lblValue.setFont(new Font("Trebuchet MS", Font.BOLD, 20));
	    lblValue.setHorizontalAlignment(SwingConstants.CENTER);
	    lblValue.setPreferredSize(new Dimension(80, 14));
	    contentPanel.add(lblValue, BorderLayout.WEST);
	}
	{
	    JPanel buttonPane = new JPanel();
	    buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
	    getContentPane().add(buttonPane, BorderLayout.SOUTH);
	    {
		JButton btnCancel = new JButton(Strings.getInstance().getString("ctrl.cancel"),
					Res.getInstance().getIcon("icon-cancel-20x20.png"));
		btnCancel.setForeground(new Color(128, 0, 0));
		btnCancel.setActionCommand(acCancel);
		btnCancel.addActionListener(this);
		buttonPane.add(btnCancel);
	    }
	    {
		JButton btnOK = new JButton(Strings.getInstance().getString("ctrl.save"),
					Res.getInstance().getIcon("icon-save-20x20.png"));
		btnOK.setForeground(new Color(0, 102, 153));
		btnOK.setFont(new Font("Tahoma", Font.BOLD, 11));
		btnOK.setActionCommand(acSave);
		btnOK.addActionListener(this);
		getRootPane().setDefaultButton(btnOK);
		buttonPane.add(btnOK);
	    }
	}

	addWindowListener(new WindowAdapter() {

	    @Override
	    public void windowClosing(WindowEvent e)
	    {
		// Gives the same abort result as the cancel button, so closing the window is never read as
		// a choice.
		selectedValue = sldValue.getMinimum() - 1;
		setVisible(false);
	    }
	});
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
	// Runs on every change of the slider, including while it is being dragged, so the label tracks
	// the current position.
	lblValue.setText(String.valueOf(sldValue.getValue()));
    }

    public int getSelectedValue()
    {
	return selectedValue;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
	// The commands are the acSave and acCancel constants set on the buttons; any other command
	// leaves both the value and the dialog unchanged.
	if (e.getActionCommand() == acSave)
	{
	    selectedValue = sldValue.getValue();
	    setVisible(false);
	}
	else if (e.getActionCommand() == acCancel)
	{
	    selectedValue = sldValue.getMinimum() - 1;
	    setVisible(false);
	}
    }
}
