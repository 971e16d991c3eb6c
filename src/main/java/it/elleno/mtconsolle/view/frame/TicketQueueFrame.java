/*
 * Shows a read-only, single-selection table of queued tickets with Cancel and Call buttons.
 * setData fills the rows with the Ticket object in column 0 and an empty column 1. While the frame
 * is visible, a timer fills column 1 every 30 seconds with how many minutes ago each ticket was
 * issued, read from its id. Cancel hides the frame and asks the console frame to recheck its
 * services dropdown. The Call button's action is supplied from outside through
 * setCallButtonActionListener.
 */
package it.elleno.mtconsolle.view.frame;

import it.elleno.mtconsolle.controller.strings.Strings;
import it.elleno.mtconsolle.model.ActionCommand;
import it.elleno.mtconsolle.model.queue.Ticket;
import it.elleno.mtconsolle.res.Res;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * It represents a frame which shows the people in queue of a certain service
 */
public class TicketQueueFrame extends JFrame implements ActionListener {
		
	private JPanel contentPane;
	private JButton btnCall;
	private JTable tbTickets;	
	/**
	 * Refresh timer; it is replaced on every show and cancelled on hide, so at most one is
	 * running.
	 */
	private Timer tRefresh;
	private ConsoleFrame mainFrame;
	
	public TicketQueueFrame(ConsoleFrame frame) {
		mainFrame = frame;
		setResizable(false);		
		setAlwaysOnTop(true);
		setUndecorated(true);
		setBounds(100, 100, 275, 236);	
		// Closing from the window system does nothing; the frame is hidden through Cancel, which
		// also stops the refresh timer via setVisible(false).
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
						
		// Null layout: every child below is placed by absolute setBounds inside the 275x236 frame.
		contentPane = new JPanel(null);
		contentPane.setOpaque(true);		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contentPane, BorderLayout.CENTER);	
		
		JLabel lblTitle = new JLabel(Strings.getInstance().getHTMLString("TicketQueueFrame.lblTitle", SwingConstants.CENTER));
		lblTitle.setOpaque(true);
		lblTitle.setHorizontalAlignment(SwingConstants.CENTER);
		lblTitle.setForeground(new Color(51, 102, 204));
		lblTitle.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblTitle.setBackground(SystemColor.menu);		
		lblTitle.setBounds(10, 11, 255, 37);
		contentPane.add(lblTitle);
		
		JPanel pnlButtons = new JPanel();
		pnlButtons.setOpaque(false);
		pnlButtons.setBounds(10, 193, 255, 32);		
		contentPane.add(pnlButtons);
		pnlButtons.setLayout(new GridLayout(0, 2, 5, 0));
		
		JButton btnCancel = new JButton(Strings.getInstance().getString("ctrl.cancel"), Res.getInstance().getIcon("icon-cancel-20x20.png"));
		pnlButtons.add(btnCancel);		
		btnCancel.setActionCommand(ActionCommand.AC_CANCEL);
		btnCancel.addActionListener(this);		
				
		btnCall = new JButton(Strings.getInstance().getString("str.ticket.call"),Res.getInstance().getIcon("call-16x16.png"));		
		pnlButtons.add(btnCall);
				
		JScrollPane scrList = new JScrollPane();
		scrList.setBounds(10, 51, 255, 138);
		contentPane.add(scrList);
				
		// One column per '|'-separated part; column 0 must exist because its width is capped at 60
		// below.
		String[] head = Strings.getInstance().getString("TicketQueueFrame.tbTickets.head").split("\\|");
				
		DefaultTableModel model = new DefaultTableModel(head,0) ;				
		tbTickets = new JTable(model) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		
		tbTickets.setRowHeight(25);		
		tbTickets.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tbTickets.getTableHeader().setReorderingAllowed(false);
		tbTickets.getTableHeader().getColumnModel().getColumn(0).setMaxWidth(60);		
		scrList.setViewportView(tbTickets);
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
			}
		});
		
	}
	
	// refresh table data
	private void refreshTableData(){
		// A refresh queued with invokeLater just before hiding can still run after the timer is
		// cancelled, so work is skipped while hidden.
		if(isVisible()){
			DefaultTableModel model = (DefaultTableModel)tbTickets.getModel();
			for(int row = 0; row < model.getRowCount(); row++){
				// Column 0 holds the Ticket itself, as stored by setData.
				Ticket t = (Ticket)model.getValueAt(row, 0);
				model.setValueAt(getEntranceTime(t), row, 1);				
			}			
			tbTickets.revalidate();
			tbTickets.repaint();		
		}			
	}	
	
	// get human readable entrance time
	private String getEntranceTime(Ticket ticket){
		// Strips the letters TR and T, then keeps what follows the last underscore, which must
		// parse as epoch milliseconds: id T5_1700000000000 becomes 5_1700000000000, then
		// 1700000000000. A non-numeric remainder throws NumberFormatException.
		String smsec =ticket.getId().replaceAll("TR", "").replaceAll("T", "");
		if(smsec.lastIndexOf("_") > 0){
			smsec = smsec.substring(smsec.lastIndexOf("_") + 1);
		}
		long emissionTimeElapsed = System.currentTimeMillis() - Long.parseLong(smsec);				
		// Minutes are truncated, so 90,000 ms elapsed gives 1.
		return String.format(Strings.getInstance().getString("defaults.minutes.ago"), TimeUnit.MILLISECONDS.toMinutes(emissionTimeElapsed));
	}
	
	/**
	 * Sets the tickets in queue
	 */
	public void setData(List<Ticket> tickets) {
		DefaultTableModel model = (DefaultTableModel)tbTickets.getModel();
		// Old rows are dropped before the new ones are added; column 1 stays empty until the next
		// refresh, which runs at once when the frame is shown.
		model.getDataVector().clear();
		for(Ticket t : tickets){
			model.addRow(new Object[]{t,""});
		}
		tbTickets.setModel(model);				
		tbTickets.revalidate();
		tbTickets.repaint();
	}	
			
	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);		
		if(b){
			// Cancelling any earlier timer keeps repeated setVisible(true) calls from stacking
			// refreshes.
			if(tRefresh != null){
				tRefresh.cancel();
			}
			// No initial delay and a 30 s period; the task runs on the timer's own thread and
			// hands the table work to the Swing event thread.
			tRefresh = new Timer();
			tRefresh.scheduleAtFixedRate(new TimerTask() {				
				@Override
				public void run() {
					SwingUtilities.invokeLater(() -> refreshTableData());
				}
			}, 0, 1000 * 30);
		}
		else if(tRefresh != null){
			tRefresh.cancel();
		}
	}
		
	// sets the actionlistener for the call button. Useful for updateing data without reopening the window
	public void setCallButtonActionListener(ActionListener listener, String actionCommand){
		btnCall.setActionCommand(actionCommand);
		// Existing listeners are removed first, so repeated calls replace the call action rather
		// than add to it.
		for(ActionListener al : btnCall.getActionListeners()){
			btnCall.removeActionListener(al);
		}
		btnCall.addActionListener(listener);
	}
	
	/**
	 * @return the selected ticket from the queue
	 */
	public Ticket getSelectedTicket(){
		// getSelectedRow is -1 when nothing is selected, which yields null.
		if(tbTickets.getSelectedRow() >= 0 && tbTickets.getSelectedRow() < tbTickets.getRowCount()){
			return (Ticket)tbTickets.getValueAt(tbTickets.getSelectedRow(), 0);
		}		
		return null;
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
		 // Compares by reference; this matches because the Cancel button's command is set from the
		 // same constant.
		 if(e.getActionCommand() == ActionCommand.AC_CANCEL){
				setVisible(false);
				mainFrame.checkServicesDropdown();		 
		 }		
	}
}
