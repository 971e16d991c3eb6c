/*
 * One row for editing a service's automatic requeue target: a checkbox, the source service's name
 * and a combo of destination services. The checkbox enables the combo through actionPerformed and
 * setAutoRequeueEnabled. Callers read back the source, the chosen destination and the checkbox
 * state.
 */
package it.elleno.mtconsolle.view.component;

import it.elleno.mtconsolle.model.queue.Service;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AutoRequeuePanel extends JPanel implements ActionListener {

	private JCheckBox chkEnabled;
	private JLabel lblSourceService;
	/**
	 * Items appear in the order of the constructor's list, each shown by its toString.
	 */
	private JComboBox<Service> cmbDestService;
	
	private Service sourceService;
	
	public AutoRequeuePanel(List<Service> activeServices) {
		setLayout(new BorderLayout(0, 0));
		
		this.chkEnabled = new JCheckBox("");
		this.chkEnabled.addActionListener(this);
		this.chkEnabled.setHorizontalAlignment(SwingConstants.CENTER);
		this.chkEnabled.setPreferredSize(new Dimension(35, 21));
		add(this.chkEnabled, BorderLayout.WEST);
		
		DefaultComboBoxModel<Service> model = new DefaultComboBoxModel<Service>();
		for (Service s : activeServices)
			model.addElement(s);
		
		this.cmbDestService = new JComboBox<Service>(model);
		cmbDestService.setPreferredSize(new Dimension(200, 22));
		add(this.cmbDestService, BorderLayout.EAST);
		
		this.lblSourceService = new JLabel("");
		add(this.lblSourceService, BorderLayout.CENTER);
		
	}
	
	/**
	 * The source must be non-null, because its name is read at once.
	 */
	public void setSourceService(Service source) {
		this.sourceService = source;
		this.lblSourceService.setText(this.sourceService.getName());
	}
	
	/**
	 * Matches by id rather than by object, so a separately loaded Service with the same id is
	 * still selected. With no match, the selection is left as it is. A null destination instead
	 * unchecks the box and disables the combo.
	 */
	public void setDestinationService(Service destination) {
		if (destination != null) {
			int seli = -1;
			for (int i=0; i < this.cmbDestService.getItemCount() && seli == -1; i++) {
				Service s = this.cmbDestService.getItemAt(i);
				if (s.getId() == destination.getId())
					seli = i;
			}
			if (seli >= 0)
				this.cmbDestService.setSelectedIndex(seli);
		} else {
			setAutoRequeueEnabled(false);
		}
	}
	
	public void setAutoRequeueEnabled(boolean enable) {
		this.chkEnabled.setSelected(enable);
		// Reads the checkbox back, so the combo and the box agree after this call.
		this.cmbDestService.setEnabled(this.chkEnabled.isSelected());
	}
	
	public Service getSourceService() {
		return this.sourceService;
	}
	
	public Service getDestinationService() {
		// With an empty combo the index is -1, and the model returns null.
		return this.cmbDestService.getItemAt(this.cmbDestService.getSelectedIndex());
	}
	
	public boolean isAutoRequeueEnabled() {
		return this.chkEnabled.isSelected();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// After each user click, the combo stays usable only while the box is ticked.
		this.cmbDestService.setEnabled(this.chkEnabled.isSelected());
	}
	
}
