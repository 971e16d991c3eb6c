/*
 * Row showing one service: the waiting count on the left, the name in the middle and the current
 * ticket label on the right. setService fills all three from a Service. A click on the ticket
 * label reports a call request to a single ActionListener.
 */
package it.elleno.mtconsolle.view.component;

import it.elleno.mtconsolle.controller.strings.Strings;
import it.elleno.mtconsolle.model.ActionCommand;
import it.elleno.mtconsolle.model.queue.Service;
import it.elleno.mtconsolle.res.Res;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ServicePanel extends JPanel {

	private HRLabel lblName;
	private Service service;
	private HRLabel lblTicket;
	
	private ActionListener actionListener;
	
	/**
	 * Only lblTicket gets this listener. The event carries this panel as source, id 0 and AC_CALL,
	 * so the listener can read the service through getService. With no listener set, clicks do
	 * nothing.
	 */
	private MouseAdapter mouseAdapter = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (actionListener != null)
				actionListener.actionPerformed(new ActionEvent(ServicePanel.this, 0, ActionCommand.AC_CALL));
		};
	};
	private JLabel lblQueue;

	public ServicePanel(Service service) {
		setLayout(new BorderLayout(0, 0));
		
		this.lblName = new HRLabel("");
		this.lblName.setOpaque(true);
		this.lblName.setBackground(Color.WHITE);
		this.lblName.setForeground(Color.BLACK);
		this.lblName.setPadding(10, 1, 10, 1);
		// The name shrinks from 20 points to fit between 10 px side paddings.
		this.lblName.setMaxFontSize(20f);
		add(this.lblName, BorderLayout.CENTER);
		
		this.lblTicket = new HRLabel("");
		this.lblTicket.setFont(Res.getInstance().getTicketFont());
		// Fitting starts at 23 points, the ticket font's own size.
		this.lblTicket.setMaxFontSize(23f);
		this.lblTicket.setPreferredSize(new Dimension(80, 10));
		this.lblTicket.setOpaque(true);
		this.lblTicket.setHorizontalAlignment(SwingConstants.CENTER);
		this.lblTicket.setBackground(new Color(230, 230, 230));
		this.lblTicket.setForeground(Color.BLACK);
		this.lblTicket.addMouseListener(this.mouseAdapter);
		this.lblTicket.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.lblTicket.setToolTipText(Strings.getInstance().getString("defaults.call"));
		add(this.lblTicket, BorderLayout.EAST);
		
		this.lblQueue = new JLabel("");
		this.lblQueue.setBorder(new EmptyBorder(0, 5, 0, 0));
		this.lblQueue.setFont(Res.getInstance().getMainFont().deriveFont(15f));
		this.lblQueue.setIcon(Res.getInstance().getIcon("users.h.png"));
		this.lblQueue.setOpaque(true);
		this.lblQueue.setBackground(new Color(30, 30, 30));
		this.lblQueue.setForeground(new Color(255, 180, 0));
		this.lblQueue.setPreferredSize(new Dimension(50, 0));
		add(this.lblQueue, BorderLayout.WEST);
		
		// The no-argument constructor passes null, which leaves all labels empty until setService
		// is called.
		if (service != null)
			setService(service);
		
	}
	
	public ServicePanel() {
		this(null);
	}
	
	public void setQueueInfoVisible(boolean visible) {
		this.lblQueue.setVisible(visible);
	}
	
	/**
	 * Requires a non-null service. The ticket text comes from statusTicket, for example "A007" for
	 * letter A and count 7.
	 */
	public void setService(Service service) {
		this.service = service;
		this.lblName.setText(this.service.getName());
		this.lblTicket.setText(this.service.statusTicket().getLabel());
		// The queue count is shown as plain text next to the users icon.
		this.lblQueue.setText(String.valueOf(service.getQueue()));
	}
	
	public Service getService() {
		return this.service;
	}
	
	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}
	
}
