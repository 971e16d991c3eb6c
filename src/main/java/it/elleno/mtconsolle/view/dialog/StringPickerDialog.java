/*
 * Shows a modal dialog with a message and one text field, masked with asterisks when password is
 * true, so the caller can edit a string. After setVisible(true) returns, getSelectedValue gives
 * the trimmed text on save and null on cancel. If the window was closed instead, it gives the
 * value it already held. setValue and setMessage let the caller change the field and the message
 * of an existing dialog before showing it again.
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
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

public class StringPickerDialog extends JDialog implements ActionListener {

  private final JPanel contentPanel = new JPanel();
  private final String acSave = "s";
  private final String acCancel = "c";
  private String selectedValue;
  private JLabel lblMessage;
  private JPasswordField txfValue;

  /**
   * Create the dialog.
   */
  public StringPickerDialog(Window owner, String message, String actualValue,
                            int initialWidth, boolean password) {
    super(owner, Strings.getInstance().getString("StringPickerDialog.title"));
    setIconImages(Res.getInstance().getAppIcons());
    setModal(true);

    this.selectedValue = actualValue;

    // Only the width comes from the caller; the height is fixed at 165.
    setBounds(100, 100, initialWidth, 165);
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
      // A null actualValue shows as an empty field.
      txfValue = new JPasswordField(actualValue != null ? actualValue : "");
      // Echo char 0 makes JPasswordField show characters as typed, so the same field serves both
      // plain text and passwords.
      txfValue.setEchoChar(password ? '*' : '\000');
      txfValue.setFont(new Font("Tahoma", Font.PLAIN, 15));
      contentPanel.add(txfValue, BorderLayout.CENTER);
      // Selecting the initial text lets the first keystroke replace it.
      txfValue.selectAll();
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
      public void windowClosing(WindowEvent e) {
        // Unlike cancel, this leaves selectedValue as it was, so the caller receives actualValue,
        // or the result of an earlier save, rather than null.
        setVisible(false);
      }
    });
  }

  public String getSelectedValue() {
    return selectedValue;
  }

  public void setValue(String value) {
    txfValue.setText(value);
    txfValue.requestFocus();
  }

  public void setMessage(String msg) {
    // The text is set as given, without the StringUtils.toHTML conversion that the constructor
    // applies to its message.
    lblMessage.setText(msg);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand() == acSave) {
      // getPassword returns the characters whatever the echo char is; trimming turns "  abc " into
      // "abc" and blank input into the empty string, not null.
      selectedValue = new String(txfValue.getPassword()).trim();
      setVisible(false);
    } else if (e.getActionCommand() == acCancel) {
      selectedValue = null;
      setVisible(false);
    }
  }
}
