/*
 * Lets the user pick a destination service and a transfer mode for one ticket, with a time spinner
 * shown only for the custom-time mode. setData loads the ticket label and the services, then
 * resets the mode and the time. Changing the mode combo updates ticketTransferMode, which callers
 * read through getTicketTransferMode alongside getDestinationService and getChoosedTransferTime.
 * The Transfer button's action is supplied from outside, while Cancel hides the frame and asks the
 * console frame to recheck its services dropdown.
 */
package it.elleno.mtconsolle.view.frame;

import it.elleno.mtconsolle.controller.strings.Strings;
import it.elleno.mtconsolle.model.ActionCommand;
import it.elleno.mtconsolle.model.queue.Service;
import it.elleno.mtconsolle.model.queue.Ticket;
import it.elleno.mtconsolle.res.Res;
import it.elleno.mtconsolle.view.component.HRLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.text.DateFormatter;

/**
 * It represents a frame which manages the ticket transfer to others services
 */
public class TicketTransferFrame extends JFrame implements ActionListener {
	
	/**
	 * Represents the entity how the ticket will react
	 */
	public enum TicketTransferMode {
		/**
		 * Respect the current queue of the selected service 
		 */
		RespectTheQueue,
		/**
		 * Will be fetched immediately by the selected service
		 */
		WithActualTime, 
		/**
		 * Will be fetched from the date selected in the time spinner
		 */
		WithCustomTime
	};	
		
	/**
	 * Action command of the mode combo, compared by reference in actionPerformed.
	 */
	private final String AC_CHANGE_TRANSFER_MODE = "0";
	
	private JPanel contentPane;
	private HRLabel lblTicket;
	private JComboBox<Service> cmbServices;
	private JComboBox<String> cmbTransferMode;
	private JSpinner spnTime;
	private JLabel lblTimeInfo;
	private JPanel pnlTime;
	private JButton btnTransfer;
	/**
	 * Null until setData runs or the mode combo changes.
	 */
	private TicketTransferMode ticketTransferMode;
	private ConsoleFrame mainFrame;

	public TicketTransferFrame(ConsoleFrame frame) {
		mainFrame = frame;
		setResizable(false);		
		setAlwaysOnTop(true);
		setUndecorated(true);
		setBounds(100, 100, 275, 236);	
		// Closing from the window system does nothing; the frame is hidden only through Cancel.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);				
		
		contentPane = new JPanel(null);
		contentPane.setOpaque(true);		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contentPane, BorderLayout.CENTER);	
	
		HRLabel lblTitle = new HRLabel(Strings.getInstance().getString("TicketTransferFrame.lblTitle"));				
		lblTitle.setOpaque(true);
		lblTitle.setMaxFontSize(16f);
		lblTitle.setForeground(Color.DARK_GRAY);
		lblTitle.setBackground(new Color(240,240,240));		 
		lblTitle.setBounds(10, 11, 162, 32);
		contentPane.add(lblTitle);
		
		// Placeholder text until setData puts the ticket label here.
		lblTicket = new HRLabel("••••");		
		lblTicket.setHorizontalAlignment(SwingConstants.CENTER);
		lblTicket.setBackground(Color.WHITE);
		lblTicket.setBounds(176, 11, 89, 32);
		lblTicket.setMaxFontSize(20f);
		lblTicket.setOpaque(true);
		contentPane.add(lblTicket);
				
		JLabel lblTransferTo = new JLabel(Strings.getInstance().getString("TicketTransferFrame.lblTransferTo"));
				
		lblTransferTo.setBackground(new Color(240,240,240));
		lblTransferTo.setForeground(new Color(51, 102, 204));
		lblTransferTo.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblTransferTo.setHorizontalAlignment(SwingConstants.CENTER);
		lblTransferTo.setOpaque(true);		
		lblTransferTo.setBounds(10, 49, 255, 20);
		contentPane.add(lblTransferTo);	
				
		cmbServices = new JComboBox<Service>(new DefaultComboBoxModel<Service>());				
		cmbServices.setBounds(10, 71, 255, 25);
		contentPane.add(cmbServices);				
		
		JLabel lblTransferMode = new JLabel(Strings.getInstance().getString("TicketTransferFrame.lblTransferMode"));
		lblTransferMode.setOpaque(true);		
		lblTransferMode.setHorizontalAlignment(SwingConstants.CENTER);
		lblTransferMode.setForeground(new Color(51, 102, 204));
		lblTransferMode.setFont(new Font("Tahoma", Font.BOLD, 11));		
		lblTransferMode.setBackground(new Color(240,240,240));		
		lblTransferMode.setBounds(10, 101, 255, 20);
		contentPane.add(lblTransferMode);
		
		DefaultComboBoxModel<String> tmModel = new DefaultComboBoxModel<String>();
		// Mode names come from one '|'-separated localized string. Their order must follow
		// TicketTransferMode, because actionPerformed maps the selected index straight to
		// values(): entry 2 is the custom-time mode, and a fourth entry would index past the enum.
		for(String val : Strings.getInstance().getString("TicketTransferFrame.cmbTransferMode.values").split("\\|")){
			tmModel.addElement(val);
		}		
		cmbTransferMode = new JComboBox<String>(tmModel);		
		cmbTransferMode.setActionCommand(AC_CHANGE_TRANSFER_MODE);
		// The listener is attached after the model is filled, so building the combo does not fire
		// a mode change.
		cmbTransferMode.addActionListener(this);
		cmbTransferMode.setBounds(10, 123, 255, 25);
		contentPane.add(cmbTransferMode);				
		
		pnlTime = new JPanel();
		pnlTime.setBackground(new Color(255, 255, 255));
		pnlTime.setBounds(10, 152, 255, 32);
		contentPane.add(pnlTime);
		pnlTime.setLayout(new BorderLayout(5, 0));
		
		// Hour 24 rolls over in the lenient Calendar to 00:00 of the next day, giving the spinner
		// a midnight start; setData later replaces it with the current time.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY,24);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		
		SpinnerDateModel tModel = new SpinnerDateModel();
		tModel.setValue(calendar.getTime());		
		spnTime = new JSpinner(tModel);
		// The editor shows and edits only hours and minutes; the date part of the value is kept
		// from whatever was last set.
		JSpinner.DateEditor editor = new JSpinner.DateEditor(spnTime, "HH:mm");		
    	DateFormatter formatter = (DateFormatter)editor.getTextField().getFormatter();    	    	
        // Keystrokes that would not parse as HH:mm are rejected, and typing overwrites digits in
        // place instead of inserting.
        formatter.setAllowsInvalid(false);
        formatter.setOverwriteMode(true);
		spnTime.setEditor(editor);		
		spnTime.setPreferredSize(new Dimension(60,20));				
		pnlTime.add(spnTime, BorderLayout.EAST);		
		
		lblTimeInfo = new JLabel(Strings.getInstance().getString("TicketTransferFrame.lblTimeInfo"));
		lblTimeInfo.setHorizontalAlignment(SwingConstants.RIGHT);
		lblTimeInfo.setBackground(new Color(255, 255, 255));
		lblTimeInfo.setOpaque(true);
		pnlTime.add(lblTimeInfo, BorderLayout.CENTER);
						
		JPanel pnlButtons = new JPanel();
		pnlButtons.setOpaque(false);
		pnlButtons.setBounds(10, 193, 255, 32);		
		contentPane.add(pnlButtons);
		pnlButtons.setLayout(new GridLayout(0, 2, 5, 0));		
		
		JButton btnCancel = new JButton(Strings.getInstance().getString("ctrl.cancel"), Res.getInstance().getIcon("icon-cancel-20x20.png"));
		pnlButtons.add(btnCancel);		
		btnCancel.setActionCommand(ActionCommand.AC_CANCEL);
		btnCancel.addActionListener(this);
		
		btnTransfer = new JButton(Strings.getInstance().getString("str.ticket.transfer"),Res.getInstance().getIcon("transfer-16x16.png"));
		pnlButtons.add(btnTransfer);		
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
			}
		});
	}
		
	/**
	 * Sets the destination services and the ticket to transfer, resetting the transfer mode
	 * @param services
	 * @param ticket
	 */
	public void setData(List<Service> services, Ticket ticket) {				
		// ticket must be non-null because its label is read first.
		lblTicket.setText(ticket.getLabel());
		DefaultComboBoxModel<Service> model = (DefaultComboBoxModel<Service>)cmbServices.getModel();
		// The same model is reused. Old services are removed before the new list is added, so the
		// first added service becomes selected, or none if the list is empty.
		model.removeAllElements();
		for(Service s : services){			
			model.addElement(s);			
		}
		cmbServices.setModel(model);
		// Resets to the first mode, hides the time panel and sets the mode field directly, then
		// starts the spinner at the current time.
		cmbTransferMode.setSelectedIndex(0);
		pnlTime.setVisible(false);
		ticketTransferMode = TicketTransferMode.RespectTheQueue;
		spnTime.setValue(Calendar.getInstance().getTime());
	}
	
	/**
	 * Sets the actionListener for the transfer button, useful for updating data without reopening the window 
	 * @param listener the listener
	 * @param actionCommand listener command
	 */
	public void setTransferButtonActionListener(ActionListener listener, String actionCommand){
		btnTransfer.setActionCommand(actionCommand);
		// Existing listeners are removed first, so repeated calls replace the transfer action
		// rather than add to it.
		for(ActionListener al : btnTransfer.getActionListeners()){
			btnTransfer.removeActionListener(al);
		}
		btnTransfer.addActionListener(listener);
	}
	
	/**
	 * Sets the frame background. Useful if user change its default color
	 * @param background the new color
	 */
	public void setFrameBackground(Color background){
		contentPane.setBackground(background);
		contentPane.repaint();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		 // Reference comparison; it matches because the Cancel button's command is set from the
		 // same constant.
		 if(e.getActionCommand() == ActionCommand.AC_CANCEL){
				setVisible(false);
				mainFrame.checkServicesDropdown();		 
		 }
		 else if(e.getActionCommand() == AC_CHANGE_TRANSFER_MODE){
			 // Index 2 is WithCustomTime, the only mode that shows the time panel.
			 pnlTime.setVisible(cmbTransferMode.getSelectedIndex() == 2);
			 // For example, selecting index 1 gives WithActualTime.
			 ticketTransferMode = TicketTransferMode.values()[cmbTransferMode.getSelectedIndex()];
		 }
	}	
	
	/**
	 * @return the service selected to transfer the ticket
	 */
	public Service getDestinationService(){
		// Returns null when nothing is selected, since getItemAt answers null for index -1.
		return cmbServices.getItemAt(cmbServices.getSelectedIndex());
	}
	
	/**
	 * If the transfer mode is {@link TicketTransferFrame TicketTransferFrame.TicketTransferMode.WithCustomTime}
	 * @return the selected time into the timespinner
	 */
	public Object getChoosedTransferTime(){
		// The spinner's Date value is returned in every mode, so it only carries meaning when
		// getTicketTransferMode is WithCustomTime.
		return spnTime.getValue();
	}
	
	/**
	 * @return the transferMode selected by the user 
	 */
	public TicketTransferMode getTicketTransferMode(){
		return ticketTransferMode;
	}
}
