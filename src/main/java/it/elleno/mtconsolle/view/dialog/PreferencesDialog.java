/*
 * Modal Swing dialog that edits the singleton Preferences for a MicroTouch counter client on two
 * tabs: one for network and display settings, and one for queue settings with a table of managed
 * services. Most controls write their new state into Preferences as soon as it changes. Buttons,
 * checkboxes and combos do this through actionPerformed, and spinners and the tab pane through
 * stateChanged. Only save() checks the counter name, the service selection and the hotkeys, then
 * calls store(). The services table is refilled from SERVICES responses passed to commandDone, and
 * only while needToRefreshTable is set, which it is at first and after each tab switch. The
 * connection callbacks swap the status icon, and the constructor starts the MicroTouch service if
 * it is not already running.
 */
package it.elleno.mtconsolle.view.dialog;

import it.elleno.mtconsolle.Application;
import it.elleno.mtconsolle.controller.preferences.Preferences;
import it.elleno.mtconsolle.controller.queue.MicroTouch;
import it.elleno.mtconsolle.controller.queue.ProtocolPacket;
import it.elleno.mtconsolle.controller.strings.Language;
import it.elleno.mtconsolle.controller.strings.Strings;
import it.elleno.mtconsolle.controller.util.SystemUtils;
import it.elleno.mtconsolle.controller.util.UIUtils;
import it.elleno.mtconsolle.model.ActionCommand;
import it.elleno.mtconsolle.model.Bean;
import it.elleno.mtconsolle.model.queue.Service;
import it.elleno.mtconsolle.res.Res;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

import javazoom.jl.player.advanced.AdvancedPlayer;

/**
 * Preferences dialog
 * 
 */
public class PreferencesDialog extends JDialog implements ActionListener, MicroTouch.MicroTouchListener, ChangeListener  {

	/**
	 * Holds only the tab pane; the save button and language selector sit in a separate south panel
	 * added straight to the content pane.
	 */
	private final JPanel contentPanel = new JPanel();

	private JButton btnSave;

	private JTabbedPane tbpAreas;

	private JComboBox<Preferences.SystemModel> cmbSystemModel;

	private JLabel lblSystemModelPreview;

	private JFormattedTextField txfQMSIp;

	private JLabel lblIPPortValue;
	private JComboBox<Preferences.Theme> cmbTheme;
	/**
	 * Shows each theme with its preview icon and its toString text instead of the default plain
	 * text rendering.
	 */
	private DefaultListCellRenderer mThemeRenderer = new DefaultListCellRenderer() {
		@Override
		public Component getListCellRendererComponent(JList<?> list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus) {
			// The cast assumes every list value is a Preferences.Theme, which holds because the
			// combo model is filled only from Theme.values().
			JLabel lbl = (JLabel) super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);
			Preferences.Theme th = (Preferences.Theme) value;
			lbl.setIcon(th.getPreviewIcon());
			lbl.setText("" + th);
			return lbl;
		}
	};

	/**
	 * Shows each language with its flag icon and description; the cast relies on the model holding
	 * only Language values.
	 */
	private DefaultListCellRenderer mLanguageRenderer = new DefaultListCellRenderer() {
		@Override
		public Component getListCellRendererComponent(JList<?> list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus) {
			JLabel lbl = (JLabel) super.getListCellRendererComponent(list, value,
					index, isSelected, cellHasFocus);
			Language lng = (Language) value;
			lbl.setIcon(lng.flagIcon());
			lbl.setText(lng.description());
			return lbl;
		}
	};


	private JLabel lblSync;
	private JLabel lblSecureTimeout;

	private JComboBox<Language> cmbLanguage;

	private JLabel lblLanguage;

	private JLabel lblSystemModel;

	private JLabel lblIPPort;

	private JSpinner spnSecure;
	private JSpinner spnSync;

	private JLabel lblTheme;
	private JLabel lblManagedServices;
	private JTable tbServices;
	private JLabel lblCounterIdentity;
	private JTextField txfCounterName;
	private JSpinner spnCounterNumber;
	private JCheckBox chkPassword;

	private JLabel lblShortcut;

	private JCheckBox chkCallShortcut;
	private JCheckBox chkRecallShortcut;
	private JCheckBox chkRequeueShortcut;

	private JComboBox<Bean> cmbCallShortcut;
	private JComboBox<Bean> cmbRecallShortcut;
	private JComboBox<Bean> cmbRequeueShortcut;
	private JButton btnSetIpPort;
	private JLabel lblConnectionStatus;
	private JCheckBox chkAlwaysOnTop;
	/**
	 * Starts true so the first SERVICES response fills the table; stateChanged sets it again on
	 * each tab switch, and commandDone clears it once it has refilled.
	 */
	private boolean needToRefreshTable = true;
	private JButton btnChangePassword;
	private JCheckBox chkUseSound;
	/**
	 * The selected index is the notification sound number kept in Preferences, where -1 means no
	 * sound.
	 */
	private JComboBox<String> cmbSound;
	private JButton btnSoundPreview;
	/**
	 * Runs in indeterminate mode from a tab switch until the next services refill completes.
	 */
	private JProgressBar pbSync;
	private JLabel lblVersion;

	/**
	 * Create the dialog.
	 */
	public PreferencesDialog(Window owner) {
		// The title joins the localized dialog name with the application version constant.
		super(owner, Strings.getInstance().getString("PreferencesDialog.title") + " - MicroTouch Counter v." + Application.__version);
		setIconImages(Res.getInstance().getAppIcons());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModal(true);
		setResizable(false);
		setAlwaysOnTop(true);
		// Fixed position and size; both tab panels use absolute bounds that fit inside this size.
		setBounds(100, 100, 455, 392);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));
		{
			tbpAreas = new JTabbedPane(SwingConstants.TOP);
			// Building both panels creates the fields that updateLicenseComponents and fill use
			// further down, so these two addTab calls must stay before those calls.
			tbpAreas.addTab(Strings.getInstance().getString("PreferencesDialog.tbpAreas.0"), null, buildNetworkSettingsPanel(), null);
			tbpAreas.addTab(Strings.getInstance().getString("PreferencesDialog.tbpAreas.1"), null, buildQueueSettingsPanel(), null);
			contentPanel.add(tbpAreas, BorderLayout.CENTER);
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setBorder(new EmptyBorder(3, 3, 3, 3));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			buttonPane.setLayout(new BorderLayout(0, 0));
			{
				btnSave = new JButton(Strings.getInstance().getString("ctrl.save"), Res.getInstance().getIcon("ctrl.save.png"));
				btnSave.setActionCommand(ActionCommand.AC_SAVE);
				btnSave.addActionListener(this);
				btnSave.setMargin(new Insets(2, 2, 2, 2));
				btnSave.setPreferredSize(new Dimension(130, 30));
				btnSave.setFont(new Font("Tahoma", Font.PLAIN, 12));
				buttonPane.add(btnSave, BorderLayout.EAST);
				// Pressing Enter anywhere in the dialog triggers the save action.
				getRootPane().setDefaultButton(btnSave);
			}
			{
				JPanel panel = new JPanel();
				FlowLayout flowLayout = (FlowLayout) panel.getLayout();
				flowLayout.setVgap(2);
				flowLayout.setAlignment(FlowLayout.LEFT);
				buttonPane.add(panel, BorderLayout.CENTER);
				{
					lblLanguage = new JLabel(Strings.getInstance().getString("PreferencesDialog.lblLanguage"));
					panel.add(lblLanguage);
				}

				DefaultComboBoxModel<Language> mLangs = new DefaultComboBoxModel<Language>();
				// The model follows the order of Language.values(), so fill can select the stored
				// language by equality.
				for (Language l : Language.values()) {
					mLangs.addElement(l);
				}

				cmbLanguage = new JComboBox<Language>(mLangs);
				cmbLanguage.setRenderer(mLanguageRenderer);
				panel.add(cmbLanguage);
				cmbLanguage.setPreferredSize(new Dimension(200, 25));
			}
		}
		// updateLicenseComponents replaces the counter-number spinner model, whose value starts at
		// 1, so fill must run after it for the saved counter id to show.
		updateLicenseComponents();
		addListeners();
		fill();
		// The guard means the queue service is started only when it is not running, so opening the
		// dialog again does not start it a second time.
		if (!MicroTouch.getInstance().isServiceStarted()) {
			MicroTouch.getInstance().startService();
		}
	}

	/**
	 * Only the tab pane is registered here; every other control gets its listener while the panels
	 * are built.
	 */
	private void addListeners() {
		tbpAreas.addChangeListener(this);
	}

	/**
	 * Copies the stored preferences into the controls. Setting selections and spinner values here
	 * can fire this dialog's own action and change handlers, which then write the same stored
	 * values back into Preferences.
	 */
	private void fill() {
		int seli = -1;
		Preferences p = Preferences.getInstance();
		cmbSystemModel.setSelectedItem(p.getSystemModel());
		lblIPPortValue.setText(p.getServerIp() + " : " + p.getPort());
		// The icon shows the connection state at the moment the dialog opens; later changes arrive
		// through the connection callbacks.
		if (MicroTouch.getInstance().getConnectionStatus() == MicroTouch.ConnectionStatus.Connected) {
			lblConnectionStatus.setIcon(Res.getInstance().getIcon("icon-success-16x16.png"));
		} else {
			lblConnectionStatus.setIcon(Res.getInstance().getIcon("icon-fail-16x16.png"));
		}
		cmbTheme.setSelectedItem(p.getTheme());
		chkAlwaysOnTop.setSelected(p.isAlwaysOnTop());
		spnSync.setValue(p.getRefresh());
		spnSecure.setValue(p.getTimeout());
		chkPassword.setSelected(p.isSecurePasswordEnabled());
		// The change-password button is usable only while password protection is ticked.
		btnChangePassword.setEnabled(chkPassword.isSelected());
		cmbLanguage.setSelectedItem(p.getLanguage());
		txfCounterName.setText(p.getName());
		spnCounterNumber.setValue(p.getId());
		// A hotkey of 0 means none: the checkbox is cleared and the combo disabled.
		chkCallShortcut.setSelected(p.getCallHotkey() != 0);
		cmbCallShortcut.setEnabled(chkCallShortcut.isSelected());
		// Searches the combo for the Bean whose value equals the stored key code. For example, a
		// stored KeyEvent.VK_F3 selects the F3 entry at index 2. If no entry matches, the combo
		// keeps its current selection.
		if (p.getCallHotkey() != 0) {
			seli = -1;
			for (int ei = 0; ei < cmbCallShortcut.getItemCount(); ei++) {
				Bean b = cmbCallShortcut.getItemAt(ei);
				if ((int)b.getValue() == p.getCallHotkey()) {
					seli = ei;
				}
			}
			if (seli >= 0) {
				cmbCallShortcut.setSelectedIndex(seli);
			}
		}
		// Same lookup as the call hotkey, for the recall hotkey.
		chkRecallShortcut.setSelected(p.getRecallHotkey() != 0);
		cmbRecallShortcut.setEnabled(chkRecallShortcut.isSelected());
		if (p.getRecallHotkey() != 0) {
			seli = -1;
			for (int ei = 0; ei < cmbRecallShortcut.getItemCount(); ei++) {
				Bean b = cmbRecallShortcut.getItemAt(ei);
				if ((int)b.getValue() == p.getRecallHotkey()) {
					seli = ei;
				}
			}
			if (seli >= 0) {
				cmbRecallShortcut.setSelectedIndex(seli);
			}
		}
		// Same lookup again, for the transfer hotkey, which the requeue controls edit.
		chkRequeueShortcut.setSelected(p.getTransferHotkey() != 0);
		cmbRequeueShortcut.setEnabled(chkRequeueShortcut.isSelected());
		if (p.getTransferHotkey() != 0) {
			seli = -1;
			for (int ei = 0; ei < cmbRequeueShortcut.getItemCount(); ei++) {
				Bean b = cmbRequeueShortcut.getItemAt(ei);
				if ((int)b.getValue() == p.getTransferHotkey()) {
					seli = ei;
				}
			}
			if (seli >= 0) {
				cmbRequeueShortcut.setSelectedIndex(seli);
			}
		}
		// -1 means sound off; any other value is used directly as the combo index, so it has to
		// lie between 0 and 9, the ten entries of the sound list.
		chkUseSound.setSelected(p.getNotificationSound() != -1);
		cmbSound.setEnabled(p.getNotificationSound() != -1);
		if (cmbSound.isEnabled()) {
			cmbSound.setSelectedIndex(p.getNotificationSound());
		}
	}

	/**
	 * Builds the first tab with a null layout, so every component carries explicit pixel bounds.
	 */
	private JPanel buildNetworkSettingsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(null);

		DefaultComboBoxModel<Preferences.SystemModel> sysmodel = new DefaultComboBoxModel<Preferences.SystemModel>();
		// The model follows enum declaration order, so each ordinal equals its index in the combo.
		for (Preferences.SystemModel sm : Preferences.SystemModel.values()) {
			sysmodel.addElement(sm);
		}

		cmbSystemModel = new JComboBox<Preferences.SystemModel>(sysmodel);
		cmbSystemModel.setActionCommand(ActionCommand.AC_PREFS_CHANGE_SYSTEM);
		cmbSystemModel.addActionListener(this);
		panel.add(cmbSystemModel);
		cmbSystemModel.setBounds(10, 29, 150, 25);

		lblSystemModel = new JLabel(Strings.getInstance().getString("PreferencesDialog.lblSystemModel"));
		lblSystemModel.setForeground(new Color(0, 102, 204));
		lblSystemModel.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblSystemModel.setBounds(10, 11, 150, 14);
		panel.add(lblSystemModel);

		lblSystemModelPreview = new JLabel("");
		lblSystemModelPreview.setBorder(new LineBorder(new Color(0, 102, 204)));
		lblSystemModelPreview.setBounds(10, 58, 150, 120);
		panel.add(lblSystemModelPreview);

		lblIPPort = new JLabel(Strings.getInstance().getString("PreferencesDialog.lblIPPort"));
		lblIPPort.setForeground(new Color(0, 102, 204));
		lblIPPort.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblIPPort.setBounds(170, 11, 239, 14);
		panel.add(lblIPPort);
		// Selecting by ordinal works because the model was filled from values(). Selecting fires
		// AC_PREFS_CHANGE_SYSTEM, which sets the preview icon, so lblSystemModelPreview has to
		// exist before this line.
		cmbSystemModel.setSelectedIndex(Preferences.getInstance().getSystemModel().ordinal());

		btnSetIpPort = new JButton("", Res.getInstance().getIcon("settings-s.n.png"));
		btnSetIpPort.setMargin(new Insets(2,2,2,2));
		btnSetIpPort.setBounds(170, 29, 33, 25);
		btnSetIpPort.setActionCommand(ActionCommand.AC_PREFS_SET_IP_PORT);
		btnSetIpPort.addActionListener(this);
		panel.add(btnSetIpPort);

		// Placeholder text only; fill replaces it with the stored address and port.
		lblIPPortValue = new JLabel("127.0.0.1 : 2370");
		lblIPPortValue.setFont(new Font("Tahoma", Font.BOLD, 12));
		lblIPPortValue.setBounds(208, 29, 164, 25);
		panel.add(lblIPPortValue);

		lblTheme = new JLabel(Strings.getInstance().getString("PreferencesDialog.lblTheme"));
		lblTheme.setForeground(new Color(0, 102, 204));
		lblTheme.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblTheme.setBounds(170, 65, 239, 14);
		panel.add(lblTheme);

		DefaultComboBoxModel<Preferences.Theme> mThemes = new DefaultComboBoxModel<Preferences.Theme>();
		for (Preferences.Theme t : Preferences.Theme.values()) {
			mThemes.addElement(t);
		}

		cmbTheme = new JComboBox<Preferences.Theme>(mThemes);
		cmbTheme.setRenderer(mThemeRenderer);

		cmbTheme.setBounds(170, 84, 239, 35);
		cmbTheme.setActionCommand(ActionCommand.AC_PREFS_CHANGE_THEME);
		cmbTheme.addActionListener(this);
		panel.add(cmbTheme);

		lblSync = new JLabel(Strings.getInstance().getString("PreferencesDialog.lblSyncTime"));
		lblSync.setToolTipText(Strings.getInstance().getString("PreferencesDialog.lblSyncTime.tt"));
		lblSync.setBounds(170, 126, 164, 25);
		panel.add(lblSync);

		lblSecureTimeout = new JLabel(Strings.getInstance().getString("PreferencesDialog.lblRequestDelay"));
		lblSecureTimeout.setToolTipText(Strings.getInstance().getString("PreferencesDialog.lblRequestDelay.tt"));
		lblSecureTimeout.setBounds(170, 155, 164, 23);
		panel.add(lblSecureTimeout);

		spnSync = new JSpinner();
		// Range 3000 to 10000 in steps of 100, starting at 5000; stateChanged passes each new
		// value to Preferences.setRefresh.
		spnSync.setModel(new SpinnerNumberModel(5000, 3000, 10000, 100));
		spnSync.setBounds(340, 126, 69, 25);
		spnSync.addChangeListener(this);
		panel.add(spnSync);

		spnSecure = new JSpinner();
		// Range 2000 to 10000 in steps of 100, starting at 3000; stateChanged passes each new
		// value to Preferences.setTimeout.
		spnSecure.setModel(new SpinnerNumberModel(3000, 2000, 10000, 100));
		spnSecure.setBounds(340, 155, 69, 25);
		spnSecure.addChangeListener(this);
		panel.add(spnSecure);

		// Starts with the failure icon; fill and the connection callbacks replace it.
		lblConnectionStatus = new JLabel(Res.getInstance().getIcon("icon-fail-16x16.png"));
		lblConnectionStatus.setBounds(376, 29, 33, 25);
		panel.add(lblConnectionStatus);

		chkAlwaysOnTop = new JCheckBox(Strings.getInstance().getString("PreferencesDialog.chkAlwaysOnTop"));
		chkAlwaysOnTop.setActionCommand(ActionCommand.AC_PREFS_ALWAYS_ON_TOP);
		chkAlwaysOnTop.addActionListener(this);
		chkAlwaysOnTop.setBackground(new Color(0, 102, 204));
		chkAlwaysOnTop.setForeground(Color.WHITE);
		chkAlwaysOnTop.setFont(new Font("Tahoma", Font.PLAIN, 11));
		chkAlwaysOnTop.setBounds(34, 196, 375, 23);
		panel.add(chkAlwaysOnTop);

		chkPassword = new JCheckBox(Strings.getInstance().getString("PreferencesDialog.chkPassword"));
		chkPassword.setActionCommand(ActionCommand.AC_PREFS_ENABLE_PASSWORD);
		chkPassword.addActionListener(this);
		chkPassword.setBackground(new Color(0, 102, 204));
		chkPassword.setForeground(Color.WHITE);
		chkPassword.setFont(new Font("Tahoma", Font.PLAIN, 11));
		chkPassword.setBounds(34, 222, 338, 23);
		panel.add(chkPassword);

		btnChangePassword = new JButton("", Res.getInstance().getIcon("icon-password-16x16.png"));
		btnChangePassword.setActionCommand(ActionCommand.AC_PREFS_SET_PASSWORD);
		btnChangePassword.addActionListener(this);
		btnChangePassword.setBounds(374, 221, 36, 25);
		panel.add(btnChangePassword);

		JLabel lblAotIcon = new JLabel(Res.getInstance().getIcon("aot-s-16x16.png"));
		lblAotIcon.setBounds(10, 196, 23, 23);
		panel.add(lblAotIcon);

		JLabel lblPasswordIcon = new JLabel(Res.getInstance().getIcon("key-16x16.png"));
		lblPasswordIcon.setBounds(10, 222, 23, 23);
		panel.add(lblPasswordIcon);
		
		// Its text, cursor and click behaviour are all set by updateLicenseComponents.
		lblVersion = new JLabel();
		lblVersion.setHorizontalAlignment(SwingConstants.RIGHT);
		lblVersion.setBounds(34, 252, 375, 26);
		panel.add(lblVersion);
		
		return panel;
	}
	
	/**
	 * Adapts the dialog to whether a software license is present. The label key ends with the
	 * boolean's text, so a licensed copy reads PreferencesDialog.lblVersion.true. Unlicensed, the
	 * label gets a hand cursor and a click handler that opens the license dialog; licensed, the
	 * first mouse listener is removed and the default cursor restored.
	 */
	private void updateLicenseComponents() {
		boolean isPro = SystemUtils.hasSoftwareLicense();
		lblVersion.setText(Strings.getInstance().getHTMLString("PreferencesDialog.lblVersion." + isPro));
		if (isPro) {
			if (lblVersion.getMouseListeners().length > 0) {
				lblVersion.removeMouseListener(lblVersion.getMouseListeners()[0]);
			}
			lblVersion.setCursor(Cursor.getDefaultCursor());
		} else {
			lblVersion.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			lblVersion.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					showLicenseDialog();
				}
			});
		}
		
		// The counter number may go up to 50 with a license and up to 20 without one; the new
		// model resets the shown value to 1.
		spnCounterNumber.setModel(new SpinnerNumberModel(1, 1, isPro ? 50 : 20, 1));
	}
	
	/**
	 * Refreshes the license-dependent parts after setVisible returns, which for a modal license
	 * dialog is after it has closed.
	 */
	private void showLicenseDialog() {
		LicenseDialog ld = new LicenseDialog(this);
		UIUtils.getInstance().center(ld);
		ld.setVisible(true);
		updateLicenseComponents();
	}

	/**
	 * Builds the queue tab with absolute bounds: the services table, the counter name and number,
	 * the three hotkeys, the auto-requeue button and the notification sound controls.
	 */
	private JPanel buildQueueSettingsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(null);

		lblManagedServices = new JLabel(Strings.getInstance().getString("PreferencesDialog.lblManagedServices"));
		lblManagedServices.setForeground(new Color(0, 102, 204));
		lblManagedServices.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblManagedServices.setBounds(10, 11, 266, 14);
		panel.add(lblManagedServices);

		lblCounterIdentity = new JLabel(Strings.getInstance().getString("PreferencesDialog.lblCounterIdentity"));
		lblCounterIdentity.setForeground(new Color(0, 102, 204));
		lblCounterIdentity.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblCounterIdentity.setBounds(10, 151, 208, 14);
		panel.add(lblCounterIdentity);

		JScrollPane scrServices = new JScrollPane();
		scrServices.setBounds(10, 28, 409, 112);
		panel.add(scrServices);

		// The column names come from one comma-separated string; column 3 is sized below, so the
		// string must give at least four names.
		String[] colNames = Strings.getInstance().getString("PreferencesDialog.tbServices.head").split(",");
		DefaultTableModel tbModel = new DefaultTableModel(colNames, 0);
		// Column 0 holds Boolean values, drawn and edited as checkboxes; all other columns are
		// read-only. Column 1 stores the Service object itself, which later code reads back by
		// casting.
		tbServices = new JTable(tbModel) {
			@Override
			public Class<?> getColumnClass(int column) {
				if (column == 0) {
					return Boolean.class;
				}
				return super.getColumnClass(column);
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				if (column == 0) {
					return true;
				}
				return false;
			}
		};

		// Column reordering is locked because every method here reads cells by fixed column index.
		tbServices.getTableHeader().setReorderingAllowed(false);
		tbServices.getTableHeader().getColumnModel().getColumn(0).setPreferredWidth(30);
		tbServices.getTableHeader().getColumnModel().getColumn(1).setPreferredWidth(250);
		tbServices.getTableHeader().getColumnModel().getColumn(3).setPreferredWidth(100);
		scrServices.setViewportView(tbServices);

		txfCounterName = new JTextField();
		txfCounterName.setBounds(10, 169, 157, 25);
		panel.add(txfCounterName);

		spnCounterNumber = new JSpinner();
		spnCounterNumber.addChangeListener(this);
		// Initial limit only; updateLicenseComponents later installs the final model.
		spnCounterNumber.setModel(new SpinnerNumberModel(1, 1, SystemUtils.hasSoftwareLicense() ? 50 : 20, 1));
		spnCounterNumber.setFont(new Font("Tahoma", Font.BOLD, 13));
		spnCounterNumber.setBounds(168, 169, 50, 25);
		panel.add(spnCounterNumber);

		lblShortcut = new JLabel(Strings.getInstance().getString("PreferencesDialog.lblShortcut"));
		lblShortcut.setForeground(new Color(0, 102, 204));
		lblShortcut.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblShortcut.setBounds(246, 150, 173, 14);
		panel.add(lblShortcut);

		chkCallShortcut = new JCheckBox(Strings.getInstance().getString("PreferencesDialog.chkCallShortcut"));
		// Each hotkey's checkbox and combo share one action command, so a single handler covers
		// both turning the hotkey on or off and picking a key.
		chkCallShortcut.setActionCommand(ActionCommand.AC_PREFS_CALL_HOTKEY);
		chkCallShortcut.addActionListener(this);
		chkCallShortcut.setFont(new Font("Tahoma", Font.PLAIN, 11));
		chkCallShortcut.setBounds(246, 171, 119, 23);
		panel.add(chkCallShortcut);
		
		chkRecallShortcut = new JCheckBox(Strings.getInstance().getString("PreferencesDialog.chkRecallShortcut"));
		chkRecallShortcut.setActionCommand(ActionCommand.AC_PREFS_RECALL_HOTKEY);
		chkRecallShortcut.addActionListener(this);
		chkRecallShortcut.setFont(new Font("Tahoma", Font.PLAIN, 11));
		chkRecallShortcut.setBounds(246, 197, 119, 23);
		panel.add(chkRecallShortcut);
		
		chkRequeueShortcut = new JCheckBox(Strings.getInstance().getString("PreferencesDialog.chkRequeueShortcut"));
		chkRequeueShortcut.setActionCommand(ActionCommand.AC_PREFS_TRANSFER_HOTKEY);
		chkRequeueShortcut.addActionListener(this);
		chkRequeueShortcut.setFont(new Font("Tahoma", Font.PLAIN, 11));
		chkRequeueShortcut.setBounds(246, 223, 119, 23);
		panel.add(chkRequeueShortcut);
		
		// Each combo gets its own model, since a combo box model keeps one selection shared by
		// every combo that uses it.
		cmbCallShortcut = new JComboBox<>(buildShortcutModel());
		cmbCallShortcut.setActionCommand(ActionCommand.AC_PREFS_CALL_HOTKEY);
		cmbCallShortcut.addActionListener(this);
		cmbCallShortcut.setBounds(369, 171, 50, 23);
		panel.add(cmbCallShortcut);
		
		cmbRecallShortcut = new JComboBox<>(buildShortcutModel());
		cmbRecallShortcut.setActionCommand(ActionCommand.AC_PREFS_RECALL_HOTKEY);
		cmbRecallShortcut.addActionListener(this);
		cmbRecallShortcut.setBounds(369, 197, 50, 23);
		panel.add(cmbRecallShortcut);
		
		cmbRequeueShortcut = new JComboBox<>(buildShortcutModel());
		cmbRequeueShortcut.setActionCommand(ActionCommand.AC_PREFS_TRANSFER_HOTKEY);
		cmbRequeueShortcut.addActionListener(this);
		cmbRequeueShortcut.setBounds(369, 223, 50, 23);
		panel.add(cmbRequeueShortcut);

		JButton btnAutoRequeue = new JButton(Strings.getInstance().getString("PreferencesDialog.btnAutoRequeue"));
		btnAutoRequeue.setActionCommand(ActionCommand.AC_PREFS_AUTO_REQUEUE);
		btnAutoRequeue.setMargin(new Insets(2,2,2,2));
		btnAutoRequeue.setBounds(10, 205, 208, 38);
		btnAutoRequeue.addActionListener(this);
		panel.add(btnAutoRequeue);

		// The index order here is the sound number stored in Preferences and passed to
		// Res.audioStream, so reordering changes which sound each stored value plays.
		DefaultComboBoxModel<String> auModel = new DefaultComboBoxModel<String>();
		auModel.addElement("Bell");
		auModel.addElement("Fx");
		auModel.addElement("Charm");
		auModel.addElement("Gliss");
		auModel.addElement("Bling");
		auModel.addElement("Message");
		auModel.addElement("Triangle");
		auModel.addElement("Riochet");
		auModel.addElement("Marimba");
		auModel.addElement("Knock");
		
		cmbSound = new JComboBox<>(auModel);
		cmbSound.setBounds(282,253,103,24);
		cmbSound.addActionListener(this);
		cmbSound.setActionCommand(ActionCommand.AC_PREFS_CHANGE_AUDIO);
		panel.add(cmbSound);
		
		btnSoundPreview = new JButton("", Res.getInstance().getIcon("play-16x16.png"));
		btnSoundPreview.addActionListener(this);
		btnSoundPreview.setActionCommand(ActionCommand.AC_PREFS_AUDIO_PREVIEW);
		btnSoundPreview.setBounds(389,252,30,26);
		panel.add(btnSoundPreview);
		
		chkUseSound = new JCheckBox(Strings.getInstance().getString("PreferencesDialog.chkUseSound"));
		chkUseSound.setForeground(Color.WHITE);
		chkUseSound.setFont(new Font("Tahoma", Font.PLAIN, 11));
		chkUseSound.setBackground(new Color(0, 102, 204));
		chkUseSound.setActionCommand(ActionCommand.AC_PREFS_ENABLE_AUDIO);
		chkUseSound.addActionListener(this);
		chkUseSound.setBounds(10,253,266,24);
		panel.add(chkUseSound);
		
		// Shows progress while the services table waits for a refresh.
		pbSync = new JProgressBar();
		pbSync.setBounds(309, 11, 110, 14);
		panel.add(pbSync);
		
		
		return panel;

	}

	/**
	 * Dispatches on the action command. Most cases push the control's new state into Preferences
	 * at once; only AC_SAVE checks the values and stores them.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Preferences prefs = Preferences.getInstance();
		int errorCode;
		boolean hasCancel = false;

		switch (e.getActionCommand()) {
			case ActionCommand.AC_SAVE:
			// save returns 0 on success or an error code shown through the string err.<code>. For
			// example, 2 shows err.2 and the dialog stays open.
			errorCode = save();
			if (errorCode > 0) {
				UIUtils.getInstance().promptMessage(this, Strings.getInstance().getString("err." + errorCode),
						Strings.getInstance().getString("err"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			dispose();
			break;
		case ActionCommand.AC_PREFS_CHANGE_SYSTEM:
			// The selection may be null. The preview icon name is built from the ordinal, so the
			// first model gives sysm0.png.
			Preferences.SystemModel sysm = (Preferences.SystemModel) cmbSystemModel.getSelectedItem();
			if (sysm != null) {
				lblSystemModelPreview.setIcon(Res.getInstance().getIcon("sysm"+(sysm.ordinal())+".png"));
				prefs.setSystemModel(sysm);
			}
			break;
		case ActionCommand.AC_PREFS_SET_IP_PORT:
			// Asks for the IP first, then for the port; cancelling either picker leaves the stored
			// address untouched.
			IPAdrressPickerDialog ippd = new IPAdrressPickerDialog(this, "IP MicroTouch", 
					Strings.getInstance().getString("str.pick.server.ip"), Preferences.getInstance().getServerIp());
			UIUtils.getInstance().center(ippd);
			ippd.setVisible(true);
			String inIP = ippd.getSelectedValue();
			ippd.dispose();
			if (inIP != null) {
				DigitPickerDialog dpd = new DigitPickerDialog(this, "Port", 
						Strings.getInstance().getString("str.pick.server.port"), String.valueOf(Preferences.getInstance().getPort()), 5);
				UIUtils.getInstance().center(dpd);
				dpd.setVisible(true);
				String inPortValue = dpd.getSelectedValue();
				if (inPortValue != null) {
					// The port text is parsed as an int. connect is requested only when the IP or
					// port differs from the stored values, but both values are stored either way.
					int inPort = Integer.parseInt(inPortValue);
					if (prefs.getServerIp().compareTo(inIP) != 0 || prefs.getPort() != inPort) {
						lblIPPortValue.setText(inIP + " : " + inPort);
						MicroTouch.getInstance().connect();
					}
					prefs.setServerIp(inIP);
					prefs.setPort(inPort);
				}
			}
			break;
		case ActionCommand.AC_PREFS_AUTO_REQUEUE:
			// Works on the services currently in the table; an empty table shows err.1 instead of
			// opening the dialog.
			List<Service> list = getServiceList();
			if (list.size() > 0) {
				AutoRequeueDialog ard = new AutoRequeueDialog(this, list);
				UIUtils.getInstance().center(ard);
				ard.setVisible(true);
			} else {
				UIUtils.getInstance().promptMessage(this, Strings.getInstance().getString("err.1"), 
						Strings.getInstance().getString("err"), JOptionPane.ERROR_MESSAGE);
			}
			break;
		case ActionCommand.AC_PREFS_ENABLE_PASSWORD:
			btnChangePassword.setEnabled(chkPassword.isSelected());
			// Turning protection on while no password is stored runs the set-password flow
			// straight away.
			if (chkPassword.isSelected() && prefs.getSecurePassword() == null) {
				actionPerformed(new ActionEvent(chkPassword, 0, ActionCommand.AC_PREFS_SET_PASSWORD));
			}
			break;
		case ActionCommand.AC_PREFS_SET_PASSWORD:
			// Asks twice with the same picker, clearing the field between the prompts. The two
			// entries must match and be at least 8 characters long: a matching 7-character entry
			// shows err.3, and a mismatch shows err.4.
			if (chkPassword.isSelected()) {
				StringPickerDialog passwordPicker = new StringPickerDialog(this, 
						Strings.getInstance().getHTMLString("str.pick.password"), "", 250, true);
				UIUtils.getInstance().center(passwordPicker);
				passwordPicker.setVisible(true);
				String pwd1 = passwordPicker.getSelectedValue();
				if (pwd1 != null) {
					passwordPicker.setMessage(Strings.getInstance().getHTMLString("str.pick.password.check"));
					passwordPicker.setValue("");
					UIUtils.getInstance().center(passwordPicker);
					passwordPicker.setVisible(true);
					String pwd2 = passwordPicker.getSelectedValue();
					if (pwd2 != null) {
						if (pwd1.compareTo(pwd2) == 0) {
							if (pwd1.length() >= 8) {
								prefs.setSecurePasswordEnabled(true);
								prefs.setSecurePassword(pwd1);
								UIUtils.getInstance().promptMessage(this, Strings.getInstance().getString("info.1"), 
										Strings.getInstance().getString("info"), JOptionPane.INFORMATION_MESSAGE);
							} else {
								UIUtils.getInstance().promptMessage(this, Strings.getInstance().getString("err.3"), 
										Strings.getInstance().getString("err"), JOptionPane.ERROR_MESSAGE);
								hasCancel = true;
							}
						} else {
							UIUtils.getInstance().promptMessage(this, Strings.getInstance().getString("err.4"), 
									Strings.getInstance().getString("err"), JOptionPane.ERROR_MESSAGE);
							hasCancel = true;
						}
					} else {
						hasCancel = true;
					}
				} else {
					hasCancel = true;
				}

				// On any cancel or failure, the checkbox is cleared only when no password is
				// stored yet, so an existing password keeps protection on.
				if (hasCancel) {
					if (prefs.getSecurePassword() == null) {
						chkPassword.setSelected(false);
						btnChangePassword.setEnabled(false);
					}
				}
			}
			break;
		case ActionCommand.AC_PREFS_CHANGE_THEME:
			// The previous theme is kept so the colour picker opens only when switching to
			// Paintbrush from another theme. In that case the ternary picks the previous theme's
			// colour as the starting value, and cancelling keeps the stored custom colour.
			Preferences.Theme pth = prefs.getTheme();
			prefs.setTheme((Preferences.Theme) cmbTheme.getSelectedItem());
			if (prefs.getTheme() == Preferences.Theme.Paintbrush && pth != prefs.getTheme()) {
				Color sc = UIUtils.getInstance().promptColorPicker(this, "Paintbrush Color", pth != Preferences.Theme.Paintbrush ? pth.getColor() : prefs.getCustomThemeColor());
				if (sc != null) {
					prefs.setCustomThemeColor(sc);
				}
			}
			break;
		case ActionCommand.AC_PREFS_CALL_HOTKEY:
			// 0 turns the hotkey off. Otherwise the Bean value is the KeyEvent key code, so
			// picking F1 stores KeyEvent.VK_F1.
			cmbCallShortcut.setEnabled(chkCallShortcut.isSelected());
			if (chkCallShortcut.isSelected()) {
				Bean hkb = (Bean) cmbCallShortcut.getSelectedItem();
				prefs.setCallHotkey((Integer) hkb.getValue());
			} else {
				prefs.setCallHotkey(0);
			}
			break;
		case ActionCommand.AC_PREFS_RECALL_HOTKEY:
			// Same rule as the call hotkey, applied to the recall hotkey.
			cmbRecallShortcut.setEnabled(chkRecallShortcut.isSelected());
			if (chkRecallShortcut.isSelected()) {
				Bean hkb = (Bean) cmbRecallShortcut.getSelectedItem();
				prefs.setRecallHotkey((Integer) hkb.getValue());
			} else {
				prefs.setRecallHotkey(0);
			}
			break;
		case ActionCommand.AC_PREFS_TRANSFER_HOTKEY:
			// Same rule again, applied to the transfer hotkey.
			cmbRequeueShortcut.setEnabled(chkRequeueShortcut.isSelected());
			if (chkRequeueShortcut.isSelected()) {
				Bean hkb = (Bean) cmbRequeueShortcut.getSelectedItem();
				prefs.setTransferHotkey((Integer) hkb.getValue());
			} else {
				prefs.setTransferHotkey(0);
			}
			break;
		case ActionCommand.AC_PREFS_ALWAYS_ON_TOP:
			prefs.setAlwaysOnTop(chkAlwaysOnTop.isSelected());
			break;
		case ActionCommand.AC_PREFS_AUDIO_PREVIEW:
			doPlayAudio();
			break;
		case ActionCommand.AC_PREFS_ENABLE_AUDIO:
			// Unticking stores -1 for no sound; ticking stores the combo's current index.
			cmbSound.setEnabled(chkUseSound.isSelected());
			if (!chkUseSound.isSelected()) {
				prefs.setNotificationSound(-1);
			} else {
				prefs.setNotificationSound(cmbSound.getSelectedIndex());
			}
			break;
		case ActionCommand.AC_PREFS_CHANGE_AUDIO:
			// Stored at once, so the preview plays the newly picked sound.
			prefs.setNotificationSound(cmbSound.getSelectedIndex());
			break;
		}
	}

	/**
	 * Plays the stored notification sound on a new thread so that decoding and playback stay off
	 * the event thread. The preview button stays disabled until play returns or fails, and any
	 * exception is printed.
	 */
	private void doPlayAudio() {
		new Thread() {
			@Override
			public void run() {
				try {
					btnSoundPreview.setEnabled(false);
					// Plays the sound number held in Preferences, which AC_PREFS_CHANGE_AUDIO
					// keeps equal to the combo selection.
					AdvancedPlayer p = new AdvancedPlayer(Res.getInstance().audioStream(Preferences.getInstance().getNotificationSound()));
					p.play();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					btnSoundPreview.setEnabled(true);
				}
			}
		}.start();
	}

	/**
	 * Builds a new model of F1 to F12, each Bean pairing a label with its KeyEvent code; a new
	 * instance per combo keeps the selections independent.
	 */
	private DefaultComboBoxModel<Bean> buildShortcutModel() {
		DefaultComboBoxModel<Bean> hkmodel = new DefaultComboBoxModel<>();
		hkmodel.addElement(new Bean("F1", KeyEvent.VK_F1));
		hkmodel.addElement(new Bean("F2", KeyEvent.VK_F2));
		hkmodel.addElement(new Bean("F3", KeyEvent.VK_F3));
		hkmodel.addElement(new Bean("F4", KeyEvent.VK_F4));
		hkmodel.addElement(new Bean("F5", KeyEvent.VK_F5));
		hkmodel.addElement(new Bean("F6", KeyEvent.VK_F6));
		hkmodel.addElement(new Bean("F7", KeyEvent.VK_F7));
		hkmodel.addElement(new Bean("F8", KeyEvent.VK_F8));
		hkmodel.addElement(new Bean("F9", KeyEvent.VK_F9));
		hkmodel.addElement(new Bean("F10", KeyEvent.VK_F10));
		hkmodel.addElement(new Bean("F11", KeyEvent.VK_F11));
		hkmodel.addElement(new Bean("F12", KeyEvent.VK_F12));
		return hkmodel;
	}

	/**
	 * Rebuilds the table from a services response while keeping the ticks. First the ids of ticked
	 * rows are collected, then the rows are replaced by the enabled services only. On the first
	 * fill with saved managed services, ticks come from Preferences. After that, or when none are
	 * saved, they come from the collected ids, so a refresh keeps what the user ticked.
	 */
	private void fillServicesTable(List<Service> data) {
		Preferences prefs = Preferences.getInstance();
		DefaultTableModel model = (DefaultTableModel) tbServices.getModel();
		List<Integer> userSelectedServices = new ArrayList<>();
		boolean tableFilled = model.getRowCount() > 0;

		for (int row=0; row < model.getRowCount(); row++) {
			Service s = (Service) model.getValueAt(row, 1);
			Boolean checked = (Boolean) model.getValueAt(row, 0);
			// Unboxing is safe for column 0 because every row is added with a Boolean there.
			if (checked) {
				userSelectedServices.add(s.getId());
			}
		}

		// Clearing the data vector directly fires no table event; the revalidate and repaint below
		// refresh the view.
		model.getDataVector().clear();
		for (Service s : data) {
			if (s.isEnabled()) {
				String lastUser = s.getLetter();
				// The label is the service letter plus a count padded to three digits: letter A
				// with count 7 gives A007, and a negative count gives A---.
				if (s.getCount() >=0) {
					lastUser += String.format("%03d", s.getCount());
				} else {
					lastUser += "---";
				}
				String queue = String.format(Strings.getInstance().getString("str.queue"), s.getQueue());
				Boolean isServiceSelected;
				// For example, on a first fill with saved ids 2 and 5, tableFilled is false and
				// the saved list is not empty, so services 2 and 5 start ticked.
				if (tableFilled || prefs.getManagedServices().size() == 0) {
					isServiceSelected = userSelectedServices.contains(s.getId());
				} else {
					isServiceSelected	= prefs.getManagedServices().contains(s.getId());
				}
				// The cell order matches the header columns: tick, Service, last ticket, queue.
				model.addRow(new Object[] { isServiceSelected, s, lastUser, queue });
			}
		}
		tbServices.revalidate();
		tbServices.repaint();
	}

	/**
	 * Returns the Service objects of the current rows in table order; disabled services are never
	 * added to the table, so they are never returned.
	 */
	private List<Service> getServiceList() {
		DefaultTableModel model = (DefaultTableModel) tbServices.getModel();
		List<Service> out = new ArrayList<Service>();
		for (int row=0; row < model.getRowCount(); row++) {
			Service s = (Service) model.getValueAt(row, 1);
			out.add(s);
		}
		return out;
	}

	/**
	 * Checks the values and stores them. Returns 2 for an empty trimmed counter name, 1 when no
	 * service is ticked and none is saved, 5 when two active hotkeys share a key, and 0 after
	 * store().
	 */
	private int save() {
		Preferences prefs = Preferences.getInstance();
		String counterName = txfCounterName.getText().trim();
		if (counterName.length() == 0) {
			return 2;
		}

		// The name is written before the later checks, so it stays set in Preferences even when a
		// later check returns an error code.
		prefs.setName(counterName);
		DefaultTableModel model = (DefaultTableModel) tbServices.getModel();
		ArrayList<Integer> selSer = new ArrayList<Integer>();
		for (int row=0; row < model.getRowCount(); row++) {
			Service s = (Service) model.getValueAt(row, 1);
			// Relies on column 0 always holding a Boolean, as fillServicesTable adds it.
			boolean checked = (boolean) model.getValueAt(row, 0);
			if (checked) {
				selSer.add(s.getId());
			}
		}
		// With no ticked rows, an existing managed list is kept, so an empty table does not wipe
		// the saved services.
		if (selSer.size() == 0 && prefs.getManagedServices().size() == 0) {
			return 1;
		} else if (selSer.size() > 0) {
			prefs.setManagedServices(selSer);
		}
		// A hotkey of 0 is off and never clashes. Call F2 with recall F2 returns 5, while call 0
		// with recall 0 passes.
		if ((prefs.getCallHotkey() == prefs.getRecallHotkey() && prefs.getCallHotkey() > 0) || 
				(prefs.getRecallHotkey() == prefs.getTransferHotkey() && prefs.getRecallHotkey() > 0) || 
				(prefs.getCallHotkey() == prefs.getTransferHotkey() && prefs.getCallHotkey() > 0)) {
			return 5;
		}

		// The language and the password-enabled flag reach Preferences only here, just before
		// store().
		prefs.setLanguage((Language)cmbLanguage.getSelectedItem());
		prefs.setSecurePasswordEnabled(chkPassword.isSelected());
		prefs.store();
		return 0;
	}

	/**
	 * A tab switch arms a table refresh and starts the progress animation; spinner changes go
	 * straight into Preferences, parsed from the value's text form.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		Object source = e.getSource();
		Preferences prefs = Preferences.getInstance();
		if (source == tbpAreas) {
			pbSync.setIndeterminate(true);
			needToRefreshTable = true;
		} else if (source == spnCounterNumber) {
			prefs.setId(Integer.parseInt(spnCounterNumber.getValue().toString()));
		} else if (source == spnSync) {
			prefs.setRefresh(Long.parseLong(spnSync.getValue().toString()));
		} else if (source == spnSecure) {
			prefs.setTimeout(Long.parseLong(spnSecure.getValue().toString()));
		}
	}

	/**
	 * Shows the animated refresh icon while a connection attempt runs.
	 */
	@Override
	public void connectionStarted() {
		lblConnectionStatus.setIcon(Res.getInstance().getIcon("icon-an-refresh-16x16.gif"));
	}

	/**
	 * Shows the success icon once connected.
	 */
	@Override
	public void connectionComplete() {
		lblConnectionStatus.setIcon(Res.getInstance().getIcon("icon-success-16x16.png"));
	}

	/**
	 * Shows the failure icon; the exception itself is not shown.
	 */
	@Override
	public void connectionFails(Exception exception) {
		lblConnectionStatus.setIcon(Res.getInstance().getIcon("icon-fail-16x16.png"));
	}

	/**
	 * Leaves the status icon unchanged.
	 */
	@Override
	public void connectionLost() {
	}

	/**
	 * Only SERVICES responses are used. The flag is cleared before filling, so just one refill
	 * happens per armed refresh, and later responses are ignored until the next tab switch.
	 */
	@Override
	public void commandDone(ProtocolPacket packet) {
		// the services table is filled on the event thread only
		if (!SwingUtilities.isEventDispatchThread()) {
			// Re-posts the same packet to the event thread and returns, so the code below runs
			// only there.
			SwingUtilities.invokeLater(() -> commandDone(packet));
			return;
		}
		Object responseObject = packet.getResponseObject();
		switch (packet.getCommand()) {
		case SERVICES:
			if (needToRefreshTable) {
				needToRefreshTable = false;
				// The unchecked cast expects the SERVICES response object to be a list of Service.
				fillServicesTable((List<Service>)responseObject);
				pbSync.setIndeterminate(false);
			}
			break;
		default: break;
		}
	}

	/**
	 * Command failures leave the table and the progress bar unchanged.
	 */
	@Override
	public void commandFails(ProtocolPacket packet, Exception exception) {
	}

	/**
	 * Clock ticks are ignored by this dialog.
	 */
	@Override
	public void clock() {
	}
}
