/*
 * Modal dialog for choosing, per service, another service that tickets are automatically requeued
 * to. The constructor reads each service's current mapping from Preferences and builds one
 * AutoRequeuePanel row per service, preset with that mapping. The save button is the only path
 * that writes back: it turns the enabled rows into the preference list and then disposes the
 * dialog. Closing the window disposes it without writing anything.
 */
package it.elleno.mtconsolle.view.dialog;

import it.elleno.mtconsolle.controller.preferences.Preferences;
import it.elleno.mtconsolle.controller.strings.Strings;
import it.elleno.mtconsolle.model.queue.Service;
import it.elleno.mtconsolle.res.Res;
import it.elleno.mtconsolle.view.component.AutoRequeuePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class AutoRequeueDialog extends JDialog implements ActionListener {

	private final JPanel contentPanel = new JPanel();
	private JPanel pnlList;
	private List<Service> services;

	/**
	 * Create the dialog.
	 * 
	 * @param owner
	 * @param list
	 */
	public AutoRequeueDialog(Window owner, List<Service> list) {
		super(owner);
		setIconImages(Res.getInstance().getAppIcons());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		Preferences prefs = Preferences.getInstance();
		// The same list is used for the rows, for each row's destination choices and for the id
		// lookup in findServiceFromId, so all three stay consistent.
		this.services = list;
		setTitle(Strings.getInstance().getString("AutoRequeueDialog.title"));
		setModal(true);
		setBounds(100, 100, 450, 314);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));
		{
			JLabel lblInfo = new JLabel(Strings.getInstance().getHTMLString("AutoRequeueDialog.lblInfo", SwingConstants.CENTER));
			lblInfo.setFont(new Font("Tahoma", Font.BOLD, 11));
			lblInfo.setForeground(new Color(0, 102, 153));
			lblInfo.setHorizontalAlignment(SwingConstants.LEFT);
			lblInfo.setPreferredSize(new Dimension(46, 80));
			contentPanel.add(lblInfo, BorderLayout.NORTH);
		}
		{
			// One grid row per service with a 2 pixel vertical gap, and a preferred height of 37
			// pixels per row, so the scroll pane scrolls once the rows outgrow the viewport; for
			// example, 5 services ask for 185 pixels.
			pnlList = new JPanel(new GridLayout(services.size(), 1, 0, 2));
			pnlList.setPreferredSize(new Dimension(0, 37 * services.size()));
			for (Service s : services) {
				// A negative id from the preferences marks the service as not requeued. Any id
				// that matches no service gives a null destination.
				int dsid = prefs.getAutomaticRequeue(s.getId());
				// Each row gets the whole service list, so the destination choices include every
				// service.
				AutoRequeuePanel are = new AutoRequeuePanel(services);
				are.setSourceService(s);
				are.setAutoRequeueEnabled(dsid >= 0);
				are.setDestinationService(findServiceFromId(dsid));
				pnlList.add(are);
			}
			JScrollPane scrList = new JScrollPane(pnlList);
			contentPanel.add(scrList, BorderLayout.CENTER);
		}
		{
			JPanel pnlFooter = new JPanel(new BorderLayout());
			getContentPane().add(pnlFooter, BorderLayout.SOUTH);
			{
				JButton btnSave = new JButton(Strings.getInstance().getString("ctrl.save"), Res.getInstance().getIcon("ctrl.save.png"));
				btnSave.addActionListener(this);
				btnSave.setPreferredSize(new Dimension(47, 35));
				pnlFooter.add(btnSave, BorderLayout.CENTER);
				getRootPane().setDefaultButton(btnSave);
			}
		}
	}

	/**
	 * Linear scan that returns the last service whose id matches, or null if none does; with
	 * duplicate ids the later entry wins.
	 */
	private Service findServiceFromId(int id) {
		Service out = null;
		for (Service s : services) {
			if (s.getId() == id) {
				out = s;
			}
		}
		return out;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only enabled rows are saved, each as "sourceId:destinationId". For example, service 3
		// requeued to service 7 gives "3:7". Disabled rows are left out of the list.
		ArrayList<String> autoRequeueList = new ArrayList<>();
		for (Component c : pnlList.getComponents()) {
			// The instanceof check skips any component in the grid that is not an AutoRequeuePanel
			// row.
			if (c instanceof AutoRequeuePanel) {
				AutoRequeuePanel are = (AutoRequeuePanel) c;
				if (are.isAutoRequeueEnabled())
					autoRequeueList.add(are.getSourceService().getId() + ":" + are.getDestinationService().getId());
			}
		}
		Preferences.getInstance().setAutomaticRequeueList(autoRequeueList);
		this.dispose();
	}
}
