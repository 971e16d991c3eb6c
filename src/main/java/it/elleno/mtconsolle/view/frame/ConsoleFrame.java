/*
 * Runs a compact, undecorated console window that drives a remote ticket-queue service through the
 * MicroTouch singleton. Every user input ends in actionPerformed: buttons, popup menu items,
 * clicks on the service and auto-call labels, and global hotkeys. actionPerformed builds
 * positional string payloads and pushes call, recall, requeue, close, list or shutdown requests.
 * Replies come back through the MicroTouchListener callbacks, where commandDone updates the
 * service lists, the queue total and the current ticket on the event thread, then redraws through
 * refreshUI and repaintServices. The clock callback re-enables the gated commands only after the
 * "secure_timeout" timer runs out, and it blinks the queue count while a notification sound plays.
 * The Preferences singleton holds the state these methods share: default service, auto-call mode,
 * theme, hotkeys and managed services.
 */
package it.elleno.mtconsolle.view.frame;

import com.melloware.jintellitype.HotkeyListener;
import com.melloware.jintellitype.JIntellitype;

import it.elleno.mtconsolle.controller.preferences.Preferences;
import it.elleno.mtconsolle.controller.preferences.Preferences.SystemModel;
import it.elleno.mtconsolle.controller.preferences.Preferences.Theme;
import it.elleno.mtconsolle.controller.queue.MicroTouch;
import it.elleno.mtconsolle.controller.queue.ProtocolPacket;
import it.elleno.mtconsolle.controller.strings.Strings;
import it.elleno.mtconsolle.controller.util.StringUtils;
import it.elleno.mtconsolle.controller.util.TimeUtils;
import it.elleno.mtconsolle.controller.util.UIUtils;
import it.elleno.mtconsolle.model.ActionCommand;
import it.elleno.mtconsolle.model.queue.Service;
import it.elleno.mtconsolle.model.queue.Ticket;
import it.elleno.mtconsolle.res.Res;
import it.elleno.mtconsolle.view.component.ConsoleFramePanel;
import it.elleno.mtconsolle.view.component.HRLabel;
import it.elleno.mtconsolle.view.component.ImageButton;
import it.elleno.mtconsolle.view.component.LedView;
import it.elleno.mtconsolle.view.component.OverlayProgressPanel;
import it.elleno.mtconsolle.view.component.ServicePanel;
import it.elleno.mtconsolle.view.component.TicketView;
import it.elleno.mtconsolle.view.dialog.PreferencesDialog;
import it.elleno.mtconsolle.view.dialog.StringPickerDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import javazoom.jl.player.advanced.AdvancedPlayer;

/**
 * The frame is its own action listener, MicroTouch listener and JIntellitype hotkey listener, so
 * clicks, server replies and hotkeys all come back into this class.
 */
public class ConsoleFrame 
	extends DraggableFrame 
	implements ActionListener, MicroTouch.MicroTouchListener, HotkeyListener
{
	// Costanti
	private final int HKID_CALL = 1;
	/**
	 * Hotkey identifiers passed to registerHotKey and matched again in onHotKey; the three values
	 * must stay distinct.
	 */
	private final int HKID_RECALL = 2;
	private final int HKID_TRANSFER = 3;
	/**
	 * For each hotkey id, records whether a key was actually registered, so unregisterHotkeys
	 * releases only those; registerHotkeys creates it and fills all three entries, so it must run
	 * before unregisterHotkeys.
	 */
	private HashMap<Integer, Boolean> hkMap;
	
	private ConsoleFramePanel contentPanel;
	
	// Sezione widget
	private TicketView ticketView;
	private LedView ledView;
	
	private JButton btnTicketClose;
	private JLabel lblAutoCall;
	private JButton btnTickets;
	private ImageButton btnSettings;

	private HRLabel lblHeader;
	private HRLabel lblQueue;
	private HRLabel lblService;

	/**
	 * Frame height with the service dropdown open. It starts at 75, just past the shutdown button
	 * (45 + 25). repaintServices resets it to the bottom of the last service panel plus 5, so
	 * three services give 75 + 64 + 30 + 5 = 174.
	 */
	private int maxFrameHeight;
	
	// Lista dei servizi caricati dal server
	private Vector<Service> services;
	/**
	 * services holds the enabled services this console manages, sorted, and allServices holds
	 * every enabled service as transfer targets. lastTicket is the ticket this console has called,
	 * or null. totalQueue is the count shown in lblQueue.
	 */
	private Vector<Service> allServices;
	private Ticket lastTicket;
	private int totalQueue = 0;
	
	// Menù a comparsa
	private JPopupMenu ppmTicket;
	/**
	 * mniRecall, mniTransfer and mniClose are shown only while lastTicket is set; mniCall and
	 * mniAlwaysOnTop always show.
	 */
	private JMenuItem mniCall, mniRecall, mniTransfer, mniClose, mniAlwaysOnTop;

	// Pannello di progresso
	private OverlayProgressPanel overlayPanel;
	// Frame trasferimento ticket
	private TicketTransferFrame transferFrame;
	// Frame di scelta del ticket da utente
	private TicketQueueFrame queueFrame;
	
	// Abilitazione del prossimo comando
	private boolean allowNextCommand = false;

	/**
	 * Shared by lblService and lblAutoCall; doMouseClick tells the two apart by the event source.
	 */
	private MouseAdapter mouseAdapter = new MouseAdapter() 
	{
        @Override
		public void mouseClicked(MouseEvent e) 
		{
            doMouseClick(e);
        }
	};
	
	/*
	 * { === Costruttore ===
	 */
	public ConsoleFrame() 
	{
		// Widgets are placed at fixed pixel bounds in a frame 275 wide whose collapsed height is
		// 40. Anything placed at y 40 or lower down is seen only when servicesDropdown enlarges
		// the frame.
		Preferences prefs = Preferences.getInstance();
		services = new Vector<Service>();
		allServices = new Vector<Service>();
		
        setIconImages(Res.getInstance().getAppIcons());
        lastTicket = null;
        maxFrameHeight = 75;
        setUndecorated(true);
		
        // Ubicazione frame
        Point lastPosition = Preferences.getInstance().getLastConsolePositionOnScreen();
        // Restores the last saved screen position; the height of 40 is the collapsed state that
        // servicesDropdown and repaintServices compare against.
        setBounds(lastPosition.x, lastPosition.y, 275, 40);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        contentPanel = new ConsoleFramePanel();
        setContentPane(contentPanel);
        
        // Pannello ticket
        ticketView = new TicketView();
        ticketView.setLocation(188, 0);
        // The left button of the ticket view calls the next ticket, and the right button opens the
        // ticket popup menu at the view's centre.
        ticketView.setLeftButtonActionCommand(ActionCommand.AC_CALL);
        ticketView.setLeftButtonActionListener(this);
        ticketView.setRightButtonActionCommand(ActionCommand.AC_TICKET_POPUP);
        ticketView.setRightButtonActionListener(this);
        getContentPane().add(ticketView);
        
        // Pulsante della configurazione
        btnSettings = new ImageButton(
        	Res.getInstance().getIcon("settings.n.png"),
        	Res.getInstance().getIcon("settings.h.png"),
        	Res.getInstance().getIcon("settings.d.png")
        );
        // Button bounds take their size from the normal icon, so changing an icon file changes the
        // hit area.
        btnSettings.setBounds(256, 3, btnSettings.getIcon().getIconWidth(), btnSettings.getIcon().getIconHeight());
        btnSettings.addActionListener(this);
        btnSettings.setActionCommand(ActionCommand.AC_SETTINGS);
        btnSettings.setToolTipText(Strings.getInstance().getString("ConsoleFrame.btnSettings"));
        getContentPane().add(btnSettings);
        
        // Led luminoso
        ledView = new LedView();
        ledView.setBounds(7, 5, 10, 10);
        ledView.setBackground(Color.WHITE);
        getContentPane().add(ledView);
        
        // Pulsante "Chiudi ticket"
        btnTicketClose = new ImageButton(
    		Res.getInstance().getIcon("check-n-16x16.png"),
    		Res.getInstance().getIcon("check-h-16x16.png"),
    		Res.getInstance().getIcon("check-n-16x16.png")
        );
        btnTicketClose.setActionCommand(ActionCommand.AC_DONE);
        btnTicketClose.addActionListener(this);
        btnTicketClose.setBounds(
    		256, 23, 
    		btnTicketClose.getIcon().getIconWidth(), 
    		btnTicketClose.getIcon().getIconHeight()
        );
        getContentPane().add(btnTicketClose);
        
        // Pulsante "AutoCall / ManualCall"
        lblAutoCall = new JLabel();
        lblAutoCall.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblAutoCall.addMouseListener(mouseAdapter);
        lblAutoCall.setToolTipText(Strings.getInstance().getString("ConsoleFrame.lblAutoCall.tooltip"));
        // Sized from the close button's icon so that both icons in the second row take the same
        // area.
        lblAutoCall.setBounds(
    		3, 22,
    		btnTicketClose.getIcon().getIconWidth(),
    		btnTicketClose.getIcon().getIconHeight()
        );
        getContentPane().add(lblAutoCall);
        
        // Etichette dell'header
        lblHeader = new HRLabel("");
        lblHeader.setMaxFontSize(15);
        lblHeader.setForeground(Color.white);
        lblHeader.setBounds(24, 0, 99, 20);
        getContentPane().add(lblHeader);

        lblQueue = new HRLabel("0");
        // The queue count is hidden for the MicroTouchEntry model; refreshUI and the settings path
        // repeat this check after preferences change.
        lblQueue.setVisible(Preferences.getInstance().getSystemModel() != SystemModel.MicroTouchEntry);
        lblQueue.setPadding(0, 0, 3, 0);
        lblQueue.setMaxFontSize(18);
        lblQueue.setHorizontalAlignment(SwingConstants.RIGHT);
        lblQueue.setForeground(Color.white);
        lblQueue.setBounds(127, 4, 35, 15);
        getContentPane().add(lblQueue);

        btnTickets = new ImageButton(
    		Res.getInstance().getIcon("users.n.png"),
    		Res.getInstance().getIcon("users.h.png"),
    		Res.getInstance().getIcon("users.d.png")
        );
        btnTickets.setBounds(
    		167, 4, 
    		btnTickets.getIcon().getIconWidth(), 
    		btnTickets.getIcon().getIconHeight()
		);
        btnTickets.addActionListener(this);
        btnTickets.setToolTipText(Strings.getInstance().getString("ConsoleFrame.btnTickets.tooltip"));
        btnTickets.setActionCommand(ActionCommand.AC_MANUAL_CALL);
        getContentPane().add(btnTickets);

        lblService = new HRLabel("• • • • •");
        lblService.addMouseListener(mouseAdapter);
        lblService.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblService.setMaxFontSize(17);
        lblService.setHorizontalAlignment(SwingConstants.LEFT);
        lblService.setForeground(Color.white);
        lblService.setToolTipText(Strings.getInstance().getString("defaults.servicepanel"));
        lblService.setBounds(25, 20, 155, 20);
        getContentPane().add(lblService);
        
        // Pulsante Shutdown
       	final JButton btnShutdown = new JButton(
       		Strings.getInstance().getString("ConsoleFrame.btnShutdown"),
       		Res.getInstance().getIcon("icon-shutdownl-16x16.png")
       	);
       	btnShutdown.setCursor(Cursor.getDefaultCursor());
       	btnShutdown.addActionListener(this);
       	btnShutdown.setActionCommand(ActionCommand.AC_SHUTDOWN);
       	btnShutdown.setBackground(Color.ORANGE);
       	btnShutdown.setMargin(new Insets(2, 2, 2, 2));
       	btnShutdown.setOpaque(false);
       	// Placed at y 45, below the collapsed height of 40, so it can only be reached while the
       	// service dropdown is open.
       	btnShutdown.setBounds(4, 45, 266, 25);
       	contentPanel.add(btnShutdown);
        
        // Cursore
		setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));		

		/*
		 * { Inizializzazione Pop-up menu
		 */
		ppmTicket = new JPopupMenu();
		// Menu labels get a " (Fn)" suffix from hotkeyToString; the AC_SETTINGS branch rebuilds
		// the three labels after the hotkeys may have changed.
		mniCall = UIUtils.getInstance().buildMenuItem(
			Strings.getInstance().getString("str.ticket.call") + hotkeyToString(ActionCommand.AC_CALL), 
			Res.getInstance().getIcon("call-16x16.png"), 
			ActionCommand.AC_CALL, 
			this
		);
		mniRecall = UIUtils.getInstance().buildMenuItem(
			Strings.getInstance().getString("str.ticket.recall") + hotkeyToString(ActionCommand.AC_RECALL), 
			Res.getInstance().getIcon("recall-16x16.png"), 
			ActionCommand.AC_RECALL, 
			this
		);
		mniTransfer = UIUtils.getInstance().buildMenuItem(
			Strings.getInstance().getString("str.ticket.transfer") + hotkeyToString(ActionCommand.AC_TRANSFER), 
			Res.getInstance().getIcon("transfer-16x16.png"), 
			ActionCommand.AC_TRANSFER, 
			this
		);
		mniClose = UIUtils.getInstance().buildMenuItem(
			Strings.getInstance().getString("str.ticket.close"), 
			Res.getInstance().getIcon("check-g-16x16.png"), 
			ActionCommand.AC_DONE, 
			this
		);
		// The label key and icon are picked from the current always-on-top state; AC_ON_TOP
		// recomputes both the same way after toggling.
		mniAlwaysOnTop = UIUtils.getInstance().buildMenuItem(
			Strings.getInstance().getString("ctrl.enable." + !prefs.isAlwaysOnTop()) + 
			" " +
			Strings.getInstance().getString("ctrl.ontop"), 
			prefs.isAlwaysOnTop() ? Res.getInstance().getIcon("aot-n-16x16.png") : Res.getInstance().getIcon("aot-s-16x16.png"),
			ActionCommand.AC_ON_TOP, 
			this
		);
		ppmTicket.add(mniCall);
		ppmTicket.add(mniRecall);
		ppmTicket.add(mniTransfer);
		ppmTicket.add(mniClose);
		ppmTicket.addSeparator();
		ppmTicket.add(mniAlwaysOnTop);
		/*
		 * }
		 */
		
		overlayPanel = new OverlayProgressPanel();
		overlayPanel.setVisible(false);
		contentPanel.add(overlayPanel);

		// Both child frames are created once and reused; their confirm buttons send
		// AC_COMPLETE_TRANSFER and AC_COMPLETE_MANUAL_CALL back into actionPerformed.
		transferFrame = new TicketTransferFrame(this);
		transferFrame.setTransferButtonActionListener(this, ActionCommand.AC_COMPLETE_TRANSFER);
		
		queueFrame = new TicketQueueFrame(this);
		queueFrame.setCallButtonActionListener(this, ActionCommand.AC_COMPLETE_MANUAL_CALL);

		// Hotkey
		try 
		{
			// A failure here is only printed; the frame is still built.
			JIntellitype.getInstance().addHotKeyListener(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		setAlwaysOnTop(Preferences.getInstance().isAlwaysOnTop());

		// The timers must exist before clock polls them. refreshUI needs every widget and mniClose
		// already built.
		setTimers();
		refreshUI();

		registerHotkeys();
		
		// Inizializzo il servizio in caso non lo sia
		if (!MicroTouch.getInstance().isServiceStarted())
		{
			// The service is started only if it is not already running, and only after all widgets
			// exist.
			MicroTouch.getInstance().startService();
		}
	}
	/*
	 * }
	 */
	
	/*
	 * { locationUpdated
	 * 
	 * @see it.elleno.mtconsolle.view.frame.DraggableFrame#locationUpdated()
	 */
	@Override
	public void locationUpdated() 
	{
		// The position is stored at once, so the constructor restores it at the next start.
		super.locationUpdated();
		Preferences.getInstance().setLastConsolePositionOnScreen(getX(), getY());
		Preferences.getInstance().store();
	}
	/*
	 * }
	 */
	
	/*
	 * { setLocation
	 */
	public void setLocation(int x, int y)
	{
		// Keeps any open child frame docked 40 px below the console's top, right under the
		// collapsed bar.
		super.setLocation(x, y);
		if (transferFrame.isVisible()) transferFrame.setLocation(x, y + 40);
		if (queueFrame.isVisible()) queueFrame.setLocation(getX(), getY() + 40);
	}
	/*
	 * }
	 */
	
	/*
	 * { registerHotkeys
	 */
	private void registerHotkeys()
	{
		// A hotkey preference of 0 means no hotkey. Any other value is registered as a key code
		// with no modifier, and the outcome is written to hkMap.
		Preferences prefs = Preferences.getInstance();
		if (hkMap == null) hkMap = new HashMap<Integer, Boolean>();
		
		if (prefs.getCallHotkey() != 0)
		{
	        JIntellitype.getInstance().registerHotKey(HKID_CALL, 0, prefs.getCallHotkey());
	        hkMap.put(HKID_CALL, true);
		}
		else hkMap.put(HKID_CALL, false);

		if (prefs.getRecallHotkey() != 0)
		{
	        JIntellitype.getInstance().registerHotKey(HKID_RECALL, 0, prefs.getRecallHotkey());
	        hkMap.put(HKID_RECALL, true);
		}
		else hkMap.put(HKID_RECALL, false);

		if (prefs.getTransferHotkey() != 0)
		{
			JIntellitype.getInstance().registerHotKey(HKID_TRANSFER, 0, prefs.getTransferHotkey());
			hkMap.put(HKID_TRANSFER, true);
		}
		else hkMap.put(HKID_TRANSFER, false);
	}
	/*
	 * }
	 */
	
	/*
	 * { unregisterHotkeys
	 */
	private void unregisterHotkeys()
	{
		// Releases only the ids registered by the last registerHotkeys call.
		if (hkMap.get(HKID_CALL))
	        JIntellitype.getInstance().unregisterHotKey(HKID_CALL);
		if (hkMap.get(HKID_RECALL))
	        JIntellitype.getInstance().unregisterHotKey(HKID_RECALL);
		if (hkMap.get(HKID_TRANSFER))
			JIntellitype.getInstance().unregisterHotKey(HKID_TRANSFER);
	}
	/*
	 * }
	 */
	
	
	/*
	 * { setTimers
	 */
	private void setTimers()
	{
		// Both named timers are polled in clock. "queue_blink" sets the 150 ms blink period, and
		// "secure_timeout" sets how long gated commands stay locked.
		TimeUtils.setTimer("queue_blink", 150L);
		TimeUtils.setTimer("secure_timeout", Preferences.getInstance().getTimeout());
	}
	/*
	 * }
	 */
	
	/*
	 * { showProgressPanel
	 */
	private void showProgressPanel(boolean show, String message)
	{
		// The message is converted to HTML. Every other child, including the service panels and
		// the shutdown button, is hidden while the overlay shows and made visible again when it is
		// hidden.
		overlayPanel.setVisible(show);
		overlayPanel.setMessage(StringUtils.toHTML(message));
		for (Component c : contentPanel.getComponents())
			if (!(c instanceof OverlayProgressPanel))
				c.setVisible(!show);
	}
	/*
	 * }
	 */

	
	/*
	 * { hotkeyToString
	 * 
	 * Restituisce la stringa indicante la funzione in F da premere per ottenere il ticket
	 * 
	 */
	private String hotkeyToString(String command)
	{
		// An unknown command or an unset hotkey leaves hk at 0 and yields "".
		Preferences prefs = Preferences.getInstance();
		int hk = 0;
		switch (command)
		{
		case ActionCommand.AC_CALL: hk = prefs.getCallHotkey(); break;
		case ActionCommand.AC_RECALL: hk = prefs.getRecallHotkey(); break;
		case ActionCommand.AC_TRANSFER: hk = prefs.getTransferHotkey(); break;
		}

		if (hk != 0)
		{
			boolean found = false;
			// Walks VK_F1 through VK_F12 while counting kn, so a hotkey of VK_F1 + 4 gives kn 5
			// and " (F5)"; a key outside that range gives "". The walk relies on the function-key
			// codes being consecutive.
			int kc = KeyEvent.VK_F1;
			int kn = 1;
			while ((kc <= KeyEvent.VK_F12) && !found)
			{
				if (kc == hk)
					found = true;
				else
				{
					kc++;
					kn++;
				}
			}
			if (found)
				return " (F" + kn + ")";
			else
				return "";
		}
		else
			return "";
	}
	/*
	 * }
	 */

	/*
	 * { doMouseClick
	 * 
	 * Gestore del click su lblService e lblAutoCall
	 * 
	 */
	private void doMouseClick(MouseEvent me)
	{
		// Clicks are turned into synthetic ActionEvents, so they pass through the same enabled
		// check and dispatch as buttons.
		if (me.getSource() == lblService)
			actionPerformed(new ActionEvent(lblService, 0, ActionCommand.AC_SERVICES));
		else if (me.getSource() == lblAutoCall)
			actionPerformed(new ActionEvent(lblAutoCall, 0, ActionCommand.AC_AUTOCALL));
	}
	/*
	 * }
	 */
	
	/*
	 * { servicesDropdown
	 * 
	 * Apre o chiude la barra dei servizi a comparsa
	 * 
	 */
	protected final AtomicBoolean audioPlaying = new AtomicBoolean(false);
	/**
	 * audioPlaying is true while a notification plays. servicePanelOpened is the current dropdown
	 * state, and bkServicePanelOpened is the state before the last servicesDropdown call, which
	 * checkServicesDropdown uses to reopen the dropdown.
	 */
	protected boolean servicePanelOpened = false;
	protected boolean bkServicePanelOpened = false;
	private void servicesDropdown(boolean open)
	{
		bkServicePanelOpened = servicePanelOpened;
		servicePanelOpened = open;
		// Open means maxFrameHeight, and closed means the fixed bar height of 40.
		if (open)
			setSize(getWidth(), maxFrameHeight);
		else
			setSize(getWidth(), 40);
	}
	/*
	 * }
	 */
	
	/*
	 * { checkServicesDropdown
	 */
	public void checkServicesDropdown()
	{
		// Only reopens: if the dropdown was closed before a child frame collapsed it, nothing
		// changes.
		if (bkServicePanelOpened)
			servicesDropdown(true);
	}
	/*
	 * }
	 */
	
	/*
	 * { refreshUI
	 * 
	 * Aggiornamento finestra e controlli
	 * 
	 */
	private void refreshUI()
	{
		// Recomputes every widget from preferences, lastTicket, totalQueue and services, so it can
		// be called after any state change.
		Preferences prefs = Preferences.getInstance();
		
		// Etichetta di intestazione
		lblHeader.setText(
			prefs.getName() + 
			(
				(prefs.getSystemModel() != SystemModel.MicroTouchLite) ? 
				" " + prefs.getId() :
				""
			)
		);
		
		// Impostazione del titolo della finestra
		setTitle(lblHeader.getText());

		// Impostazione del colore del pannello
		if (prefs.getTheme() != Theme.Paintbrush)
			contentPanel.setBackground(prefs.getTheme().getColor());
		else
			contentPanel.setBackground(prefs.getCustomThemeColor());
		
		// Impostazione del bordo del LedView
		ledView.setOutlineColor(contentPanel.getBackground());
		
		// Corretta impostazione colori degli elementi interni
		Color contrastColor = UIUtils.getInstance().contrastColor(contentPanel.getBackground());

		lblAutoCall.setVisible(prefs.getSystemModel() != SystemModel.MicroTouchEntry);
		if (contrastColor == Color.white)
		{
			lblAutoCall.setIcon(Res.getInstance().getIcon("autocall." + prefs.isAutoCallMode() + ".n.png"));
			btnSettings.setIcon(Res.getInstance().getIcon("settings.n.png"));
			btnSettings.setRolloverIcon(btnSettings.getIcon());
			btnSettings.setDisabledIcon(null);
			btnTicketClose.setIcon(Res.getInstance().getIcon("check-n-16x16.png"));
			btnTicketClose.setRolloverIcon(btnTicketClose.getIcon());
			btnTicketClose.setDisabledIcon(null);
			btnTickets.setIcon(Res.getInstance().getIcon("users.n.png"));
			btnTickets.setRolloverIcon(btnTickets.getIcon());
			btnTickets.setDisabledIcon(null);
		}
		else
		{
			lblAutoCall.setIcon(Res.getInstance().getIcon("autocall." + prefs.isAutoCallMode() + ".b.png"));
			btnSettings.setIcon(Res.getInstance().getIcon("settings.b.png"));
			btnSettings.setRolloverIcon(btnSettings.getIcon());
			btnSettings.setDisabledIcon(null);
			btnTicketClose.setIcon(Res.getInstance().getIcon("check-b-16x16.png"));
			btnTicketClose.setRolloverIcon(btnTicketClose.getIcon());
			btnTicketClose.setDisabledIcon(null);
			btnTickets.setIcon(Res.getInstance().getIcon("users.b.png"));
			btnTickets.setRolloverIcon(btnTickets.getIcon());
			btnTickets.setDisabledIcon(null);
		}
		lblHeader.setForeground(contrastColor);
		lblService.setForeground(contrastColor);
		lblQueue.setForeground(contrastColor);
		
		// Se c'è un ticket chiamato
		btnTicketClose.setVisible(lastTicket != null);
		if (lastTicket != null)
		{
			btnTicketClose.setToolTipText(String.format(Strings.getInstance().getString("str.ticket.close"), lastTicket.getLabel()));
		}
		
		// Setto l'etichetta del nome del servizio
		lblService.setText(getLastTicketServiceName());
		lblQueue.setText(String.valueOf(totalQueue));

		btnTickets.setVisible(prefs.getSystemModel() != SystemModel.MicroTouchEntry);
		lblQueue.setVisible(prefs.getSystemModel() != SystemModel.MicroTouchEntry);
		
		/*
		 * { Impostazione valori predefiniti di default
		 */
		if (lastTicket == null)
		{
			// With no ticket, the label shows the default service's name if that id is among the
			// managed services; otherwise it shows a placeholder.
			if (prefs.getDefaultServiceId() >= 0)
			{
				Service s = serviceFromId(prefs.getDefaultServiceId());
				if (s != null)
					lblService.setText(s.getName());
				else
					lblService.setText("•••••");
			}
			else
				lblService.setText("•••••");
		}
		else
		{
			lblService.setText(getLastTicketServiceName());
			mniClose.setText(String.format(Strings.getInstance().getString("str.ticket.close"), lastTicket.getLabel()));
		}
		/*
		 * }
		 */
		
	}
	/*
	 * }
	 */
	
	/*
	 * { getLastTicketServiceName
	 */
	private String getLastTicketServiceName()
	{
		// Linear scan over the managed services; the last match wins. A placeholder is returned
		// when there is no ticket or when its service is not managed here.
		if (lastTicket == null)
			return "• • • • •";
		
		Service out = null;
		for (Service s : services)
			if (s.getId() == lastTicket.getServiceId())
				out = s;
		
		if (out != null)
			return out.getName();
		else
			return "• • • • •";
	}
	/*
	 * }
	 */

	/*
	 * { serviceFromId
	 */
	private Service serviceFromId(int id)
	{
		// Returns the first managed service with the id, or null, as for a default id of -1 or an
		// unmanaged id.
		Service out = null;
		for (int i = 0; (i < services.size()) && (out == null); i++)
			if (id == services.get(i).getId())
				out = services.get(i);
		
		return out;
	}
	/*
	 * }
	 */
	
	/*
	 * { doPlayNotification
	 * 
	 * Riproduce l'audio di notifica
	 * 
	 */
	private void doPlayNotification()
	{
		// A negative sound id turns notifications off. Each call starts a thread, but
		// compareAndSet lets only one sound play at a time: a call made during playback returns
		// without queuing.
		final int nsid = Preferences.getInstance().getNotificationSound();
		if (nsid >= 0)
		{
			Thread soundThread = new Thread()
			{
				public void run() 
				{
					if ((nsid >= 0) && audioPlaying.compareAndSet(false, true))
					{
						try
						{
							AdvancedPlayer p = new AdvancedPlayer(Res.getInstance().audioStream(nsid));
							p.play();
						}
						catch (Exception e) {}
						// Cleared after play returns or throws, which lets clock stop the blink.
						audioPlaying.set(false);
					}
				}
			};
			soundThread.start();
		}
	}
	/*
	 * } 
	 */
	
	/*
	 * { doManualCall
	 * 
	 * Chiama lo specificato ticket
	 * 
	 */
	private void doManualCall(Ticket selectedTicket)
	{
		// The payload is positional: "0", console id, console name, current ticket id or "0",
		// selected ticket id. It uses the same command as doCall, but the first field is "0"
		// instead of service ids.
		Preferences prefs = Preferences.getInstance();
		ArrayList<String> payload = new ArrayList<String>();
		payload.add("0");
		payload.add(String.valueOf(prefs.getId()));
		payload.add(prefs.getName());
		if (lastTicket != null)
			payload.add(lastTicket.getId());
		else
			payload.add("0");
		payload.add(selectedTicket.getId());
		MicroTouch.getInstance().pushRequest(
			ProtocolPacket.createRequest(ProtocolPacket.Command.TICKET_CALL, payload)
		);
	}

	/*
	 * { doCall
	 * 
	 * Esegue la chiamata
	 * 
	 */
	private void doCall(int sourceServiceId, boolean selective)
	{
		// Picks the queue to check. In auto mode, unless the call is selective, it uses
		// totalQueue; otherwise it uses the source service's queue, which is 0 when that service
		// is not managed.
		int totq = totalQueue;
		if (!Preferences.getInstance().isAutoCallMode() || selective)
		{
			Service s = serviceFromId(sourceServiceId);
			totq = (s != null) ? s.getQueue() : 0;
		}

		if (services.size() > 0)
		{
			Preferences prefs = Preferences.getInstance();
			// The MicroTouchEntry model skips the empty-queue check and appends "Y" as the last
			// payload field.
			if ((totq > 0) || (prefs.getSystemModel() == SystemModel.MicroTouchEntry))
			{
				MicroTouch server = MicroTouch.getInstance();
				ArrayList<String> payload = new ArrayList<String>();

				// An auto, non-selective call sends every managed id joined by commas: services 3,
				// 5 and 8 give ",3,5,8", and substring(1) strips the leading comma. With exactly
				// one service it sends sourceServiceId instead.
				if (prefs.isAutoCallMode() && !selective)
				{
					String cumulateIds = "";
					if (services.size() != 1)
					{
						for (Service service : services)
							cumulateIds += "," + service.getId();
						cumulateIds = cumulateIds.substring(1);
						payload.add(cumulateIds);
					}
					else
						payload.add(String.valueOf(sourceServiceId));
				}
				else
					payload.add(String.valueOf(sourceServiceId));
				// Next come the console id, the name, and the current ticket id or "0", which the
				// server receives with the call.
				payload.add(String.valueOf(prefs.getId()));
				payload.add(prefs.getName());
				if (lastTicket == null)
					payload.add("0");
				else
					payload.add(lastTicket.getId());
				
				if (prefs.getSystemModel() == SystemModel.MicroTouchEntry)
					payload.add("Y");
				
				server.pushRequest(
					ProtocolPacket.createRequest(ProtocolPacket.Command.TICKET_CALL, payload)
				);
				
				// Remembers the chosen service as default; the TICKET_CALL reply later overwrites
				// it with the called ticket's service.
				prefs.setDefaultServiceId(sourceServiceId);
			}
			else
				UIUtils.getInstance().promptMessage(this, Strings.getInstance().getString("err.6"), Strings.getInstance().getString("err"), JOptionPane.ERROR_MESSAGE);
		}
		else
			UIUtils.getInstance().promptMessage(this, Strings.getInstance().getString("err.6"), Strings.getInstance().getString("err"), JOptionPane.ERROR_MESSAGE);
	}
	/*
	 * }
	 */
	
	/*
	 * { doTicketClose
	 * 
	 * Richiama il doClose o il doTransfer
	 * a seconda della impostazione dell'automatic requeue
	 * 
	 */
	private void doTicketClose()
	{
		// If automatic requeue is set for the ticket's service, a non-negative target id sends the
		// ticket there at once with time 0; otherwise the ticket is closed.
		if ((lastTicket != null) && (services.size() > 0))
		{
			Preferences prefs = Preferences.getInstance();
			int targetServiceId = prefs.getAutomaticRequeue(lastTicket.getServiceId());
			if (targetServiceId >= 0)
			{
				doTransfer(targetServiceId, 0L);
			}
			else
				doClose();
		}
		else
			UIUtils.getInstance().promptMessage(this, Strings.getInstance().getString("err.7"), Strings.getInstance().getString("err"), JOptionPane.ERROR_MESSAGE);
	}
	/*
	 * }
	 */
	
	/*
	 * { doClose
	 * 
	 * Chiude il ticket
	 * 
	 */
	private void doClose()
	{
		// The payload is ticket id and console id. lastTicket is cleared right after the push,
		// without waiting for a reply.
		if ((lastTicket != null) && (services.size() > 0))
		{
			Preferences prefs = Preferences.getInstance();
			MicroTouch server = MicroTouch.getInstance();
			ArrayList<String> payload = new ArrayList<String>();
			payload.add(lastTicket.getId());
			payload.add(String.valueOf(prefs.getId()));
			server.pushRequest(
				ProtocolPacket.createRequest(ProtocolPacket.Command.TICKET_CLOSE, payload)
				);
			lastTicket = null;
		}
		else
			UIUtils.getInstance().promptMessage(this, Strings.getInstance().getString("err.7"), Strings.getInstance().getString("err"), JOptionPane.ERROR_MESSAGE);
	}
	/*
	 * } 
	 */
	
	/*
	 * { doTransfer
	 * 
	 */
	private void doTransfer(int targetService, long requeueTime)
	{
		// The payload is ticket id, target service id and requeue time in milliseconds, where 0
		// maps to RespectTheQueue in AC_COMPLETE_TRANSFER. lastTicket is cleared at once.
		if ((lastTicket != null) && (services.size() > 0))
		{
			MicroTouch server = MicroTouch.getInstance();
			ArrayList<String> params = new ArrayList<String>();
			params.add(lastTicket.getId());
			params.add(String.valueOf(targetService));
			params.add(String.valueOf(requeueTime));
			server.pushRequest(
				ProtocolPacket.createRequest(ProtocolPacket.Command.TICKET_REQUEUE, params)
			);
			ticketView.transfer();
			lastTicket = null;
		}
		else
			UIUtils.getInstance().promptMessage(this, Strings.getInstance().getString("err.7"), Strings.getInstance().getString("err"), JOptionPane.ERROR_MESSAGE);
	}
	/*
	 * }
	 */
	
	/*
	 * { doRecall
	 * 
	 * Richiamo dell'ultimo ticket
	 * 
	 */
	private void doRecall()
	{
		// The payload is service id, console id, name and ticket id; unlike close and transfer,
		// lastTicket is kept.
		if (lastTicket != null)
		{
			Preferences prefs = Preferences.getInstance();
			ArrayList<String> payload = new ArrayList<String>();
			payload.add(String.valueOf(lastTicket.getServiceId()));
			payload.add(String.valueOf(prefs.getId()));
			payload.add(prefs.getName());
			payload.add(lastTicket.getId());
			MicroTouch.getInstance().pushRequest(
				ProtocolPacket.createRequest(ProtocolPacket.Command.TICKET_RECALL, payload)
			);
			ticketView.recall();
		}
		else
			UIUtils.getInstance().promptMessage(this, Strings.getInstance().getString("err.7"), Strings.getInstance().getString("err"), JOptionPane.ERROR_MESSAGE);
	}
	/*
	 * }
	 */

	/*
	 * { openTicketQueue
	 */
	private void openTicketQueue(List<Ticket> queue)
	{
		// Only one child frame is shown at a time. Closing the dropdown records its earlier state,
		// so checkServicesDropdown can reopen it after the call.
		if (transferFrame.isVisible())
			transferFrame.setVisible(false);
		servicesDropdown(false);
		
		queueFrame.setData(queue);
		queueFrame.setLocation(getX(), getY() + 40);
		queueFrame.setFrameBackground(contentPanel.getBackground());
		queueFrame.setVisible(true);
	}
	/*
	 * }
	 */
	
	/*
	 * { chooseTransferMode
	 * 
	 * Scelta delle opzioni di trasferimento ticket
	 * 
	 */
	private void chooseTransferMode()
	{
		// Offers allServices as destinations, so a ticket can go to enabled services this console
		// does not manage.
		if (lastTicket != null)
		{
			if (queueFrame.isVisible())
				queueFrame.setVisible(false);
			servicesDropdown(false);
			
			transferFrame.setData(allServices, lastTicket);
			transferFrame.setLocation(getX(), getY() + 40);
			transferFrame.setFrameBackground(contentPanel.getBackground());
			transferFrame.setVisible(true);
		}
		else
			UIUtils.getInstance().promptMessage(this, Strings.getInstance().getString("err.7"), Strings.getInstance().getString("err"), JOptionPane.ERROR_MESSAGE);
	}
	/*
	 * }
	 */

	/*
	 * { actionPerformed
	 */
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// Events from disabled components are dropped. Hotkey events use the frame as their
		// source, so they are dropped while the frame is disabled.
		final Preferences prefs = Preferences.getInstance();

		if (e.getSource() instanceof Component)
		{
			if (!((Component)e.getSource()).isEnabled())
				return;
		}

		switch (e.getActionCommand())
		{
		case ActionCommand.AC_CALL:
			// AC_CALL, AC_RECALL and both completion commands use up allowNextCommand. While it is
			// false the command is silently ignored until clock grants it again after the secure
			// timeout.
			if (allowNextCommand)
			{
				allowNextCommand = false;
				// A ServicePanel source makes a selective call on that panel's service; any other
				// source calls the default service under the current auto-call mode.
				if (e.getSource() instanceof ServicePanel)
				{
					int ssid = ((ServicePanel)e.getSource()).getService().getId();
					doCall(ssid, true);
				}
				else
				{
					doCall(prefs.getDefaultServiceId(), false);
				}
			}
			break;
			
		case ActionCommand.AC_RECALL:
			if (allowNextCommand)
			{
				allowNextCommand = false;
				doRecall();
			}
			break;
			
		case ActionCommand.AC_TRANSFER:
			// Opening the transfer frame is not gated; only completing the transfer is.
			chooseTransferMode();
			break;

		case ActionCommand.AC_MANUAL_CALL:
			// Asks the server for the ticket list, with "-1" in auto mode and the default service
			// id otherwise; the TICKET_LIST reply opens the queue frame through commandDone.
			if ((services.size() > 0) && (totalQueue > 0))
			{
				ArrayList<String> payload = new ArrayList<String>();
				payload.add(prefs.isAutoCallMode() ? "-1" : String.valueOf(prefs.getDefaultServiceId()));
				MicroTouch.getInstance().pushRequest(
					ProtocolPacket.createRequest(ProtocolPacket.Command.TICKET_LIST, payload)
				);
			}
			else
			{
				UIUtils.getInstance().promptMessage(this, Strings.getInstance().getString("err.6"), Strings.getInstance().getString("err"), JOptionPane.ERROR_MESSAGE);
			}
			break;

		case ActionCommand.AC_SETTINGS:
			boolean canOpen = false;
			// With a secure password set, the typed value is read after setVisible returns and
			// must equal the stored password exactly; otherwise err.11 is shown.
			if (prefs.isSecurePasswordEnabled())
			{
				StringPickerDialog spd = new StringPickerDialog(
					this, 
					Strings.getInstance().getString("str.pick.password.get"), 
					"", 
					300, 
					true
				);
				UIUtils.getInstance().center(spd);
				spd.setVisible(true);
				String pwd = spd.getSelectedValue();
				spd.dispose();
				canOpen = pwd.compareTo(prefs.getSecurePassword()) == 0;
			}
			else
				canOpen = true;

			if (canOpen)
			{
				// Auto-call mode, default service and managed services are saved before the
				// dialog. The dialog receives MicroTouch callbacks while open, and afterwards this
				// frame becomes the listener again. After the reload, the saved auto-call mode and
				// default service are always written back, and the managed services only if the
				// reload left the list empty.
				boolean bkAutoCall = prefs.isAutoCallMode();
				int bkDefaultServiceId = prefs.getDefaultServiceId();
				ArrayList<Integer> mans = prefs.getManagedServices();
				
				PreferencesDialog prefsDialog = new PreferencesDialog(null);
				MicroTouch.getInstance().setMicroTouchListener(prefsDialog);
				UIUtils.getInstance().center(prefsDialog);
				prefsDialog.setVisible(true);
				
				MicroTouch.getInstance().setMicroTouchListener(this);
				Preferences.getInstance().load();
				
				// Ripristino dei servizi gestiti se dopo il caricamento risultano vuoti
				if (prefs.getManagedServices().size() == 0)
				{
					prefs.setManagedServices(mans);
					prefs.store();
				}

				prefs.setAutoCallMode(bkAutoCall);
				prefs.setDefaultServiceId(bkDefaultServiceId);
				setAlwaysOnTop(prefs.isAlwaysOnTop());
				mniCall.setText(Strings.getInstance().getString("str.ticket.call") + hotkeyToString(ActionCommand.AC_CALL));
				mniRecall.setText(Strings.getInstance().getString("str.ticket.recall") + hotkeyToString(ActionCommand.AC_RECALL));
				mniTransfer.setText(Strings.getInstance().getString("str.ticket.transfer") + hotkeyToString(ActionCommand.AC_TRANSFER));
				
				lblQueue.setVisible(Preferences.getInstance().getSystemModel() != SystemModel.MicroTouchEntry);
				
				// Releases the old hotkeys and registers the new ones, so changed keys take effect
				// without a restart.
				unregisterHotkeys();
				registerHotkeys();
				refreshUI();
			}
			else
				UIUtils.getInstance().promptMessage(this, Strings.getInstance().getString("err.11"), Strings.getInstance().getString("err"), JOptionPane.ERROR_MESSAGE);
			break;

		case ActionCommand.AC_MESSAGE:
			
			break;

		case ActionCommand.AC_AUTOCALL:
			prefs.setAutoCallMode(!prefs.isAutoCallMode());
			refreshUI();
			break;

		case ActionCommand.AC_SERVICES:
			// Toggles the dropdown by the current height rather than by servicePanelOpened.
			if (getHeight() >= maxFrameHeight)
				servicesDropdown(false);
			else
				servicesDropdown(true);
			break;

		case ActionCommand.AC_SHUTDOWN:
			if (UIUtils.getInstance().promptConfirm(this, Strings.getInstance().getString("confirm.shutdown"), Strings.getInstance().getString("confirm")))
				doShutdown();
			break;

		case ActionCommand.AC_DONE:
			doTicketClose();
			// Refreshes after the close so the close button hides and the service label resets.
			refreshUI();
			break;

		case ActionCommand.AC_TICKET_POPUP:
			// The popup opens only once the server has sent at least one managed service.
			if (services.size() > 0)
			{
				mniRecall.setVisible(lastTicket != null);
				mniTransfer.setVisible(lastTicket != null);
				mniClose.setVisible(lastTicket != null);
				ppmTicket.show(
					ticketView, ticketView.getWidth() / 2, ticketView.getHeight() / 2
				);
			}

			break;

		case ActionCommand.AC_COMPLETE_TRANSFER:
			if (allowNextCommand)
			{
				allowNextCommand = false;
				
				// Maps the mode to a requeue time: RespectTheQueue gives 0, WithActualTime gives
				// now, and WithCustomTime gives today's date with the chosen hour and minute and
				// seconds set to zero. For example, 14:30 becomes today at 14:30:00.000 in epoch
				// milliseconds.
				TicketTransferFrame.TicketTransferMode transferMode = transferFrame.getTicketTransferMode();
				long transferTime = 0L;
				Service destinationService = transferFrame.getDestinationService();

				switch (transferMode)
				{
				case RespectTheQueue: transferTime = 0L; break;
				case WithActualTime: transferTime = System.currentTimeMillis(); break;
				case WithCustomTime:
					Date d = (Date)transferFrame.getChoosedTransferTime();
					Calendar dc = Calendar.getInstance();
					dc.setTime(d);
					
					Calendar now = Calendar.getInstance();
					now.set(Calendar.HOUR_OF_DAY, dc.get(Calendar.HOUR_OF_DAY));
					now.set(Calendar.MINUTE, dc.get(Calendar.MINUTE));
					now.set(Calendar.SECOND, 0);
					now.set(Calendar.MILLISECOND, 0);

					transferTime = now.getTimeInMillis();
					break;
				default: transferTime = 0L; break;
				}
				
				// The confirmation is shown over the transfer frame. Declining leaves the frame
				// open, but the command is already used up until the next timeout.
				if (UIUtils.getInstance().promptConfirm(
					transferFrame,
					String.format(Strings.getInstance().getString("confirm.transfer"), lastTicket.getLabel(), destinationService.getName()),
					Strings.getInstance().getString("confirm")))
				{
					doTransfer(destinationService.getId(), transferTime);
					ticketView.transfer();
					transferFrame.setVisible(false);
					checkServicesDropdown();
					lastTicket = null;
				}
			}
			break;

		case ActionCommand.AC_COMPLETE_MANUAL_CALL:
			if (allowNextCommand)
			{
				allowNextCommand = false;
				Ticket t = queueFrame.getSelectedTicket();
				// With no ticket selected, err.8 is shown and the queue frame stays open.
				if (t != null)
				{
					doManualCall(t);
					queueFrame.setVisible(false);
					checkServicesDropdown();
				}
				else
					UIUtils.getInstance().promptMessage(this, Strings.getInstance().getString("err.8"), Strings.getInstance().getString("err"), JOptionPane.ERROR_MESSAGE);
			}
			break;

		case ActionCommand.AC_ON_TOP:
			// Changes only the in-memory preference; it is written on a later store call, such as
			// the one in doShutdown.
			prefs.setAlwaysOnTop(!prefs.isAlwaysOnTop());
			mniAlwaysOnTop.setText(Strings.getInstance().getString("ctrl.enable." + !prefs.isAlwaysOnTop()) + 
					" " +
					Strings.getInstance().getString("ctrl.ontop"));
			mniAlwaysOnTop.setIcon(Res.getInstance().getIcon(prefs.isAlwaysOnTop() ? "aot-n-16x16.png" : "aot-s-16x16.png"));
			setAlwaysOnTop(prefs.isAlwaysOnTop());
			break;
		}
	}
	/*
	 * }
	 */
	
	/*
	 * { doShutdown
	 */
	private void doShutdown()
	{
		// Runs on its own thread so the two one-second delays do not block the caller. Order:
		// collapse, show the overlay, close or requeue the current ticket, release hotkeys, wait,
		// send CLOSE (default service, id, name, "4"), wait, stop the service, dispose the frames,
		// store preferences, exit.
		Thread t = new Thread()
		{
			public void run() 
			{
				servicesDropdown(false);
				showProgressPanel(true, Strings.getInstance().getString("info.2"));
				if (lastTicket != null)
					doTicketClose();

				unregisterHotkeys();
				
				TimeUtils.delay(1000L);
				Preferences prefs = Preferences.getInstance();
				ArrayList<String> payload = new ArrayList<String>();
				payload.add(String.valueOf(prefs.getDefaultServiceId()));
				payload.add(String.valueOf(prefs.getId()));
				payload.add(prefs.getName());
				payload.add("4");
				MicroTouch.getInstance().pushRequest(
					ProtocolPacket.createRequest(ProtocolPacket.Command.CLOSE, payload)
				);
				TimeUtils.delay(1000L);

				MicroTouch.getInstance().stopService();
				transferFrame.dispose();
				queueFrame.dispose();
				prefs.store();
				dispose();
				System.exit(0);
			}
		};

		t.start();
	}
	/*
	 * }
	 */

	/*
	 * { syncServices
	 */
	private void syncServices(List<Service> list)
	{
		// Rebuilds both lists from the server list. firstPass is true when no managed services
		// were known before, and ltotq keeps the previous total for comparison.
		Preferences prefs = Preferences.getInstance();
		int ltotq = totalQueue;
		int totq = 0;
		int totqdf = 0;
		boolean containsDefService = false;
		boolean firstPass = services.size() == 0;
		
		services.clear();
		allServices.clear();

		for (Service s : list)
		{
			if (s.isEnabled())
			{
				if (prefs.getManagedServices().contains(s.getId()))
				{
					if (s.getId() == prefs.getDefaultServiceId())
					{
						containsDefService = true;
						totqdf = s.getQueue();
					}
					services.add(s);
					totq += s.getQueue();
				}
				
				if (s.isEnabled())
					allServices.add(s);
			}
		}
		
		// Service must be Comparable; the sorted order sets the panel order and the fallback
		// default service.
		Collections.sort(services);

		// The total is the sum in auto mode or with no managed services, otherwise the default
		// service's queue. If the default is not managed, the first sorted service becomes the
		// default. Example: managed services 2 and 7 with queues 4 and 1 give 5 in auto mode, or 1
		// if the default is 7.
		if (prefs.isAutoCallMode() || services.isEmpty())
			totalQueue = totq;
		else if (containsDefService)
			totalQueue = totqdf;
		else
		{
			prefs.setDefaultServiceId(services.get(0).getId());
			totalQueue = services.get(0).getQueue();
		}
		
		// Redraws only on the first sync or when the total changed; the sound plays only on
		// growth, so 3 to 4 plays and 4 to 3 does not.
		if (firstPass || (ltotq != totalQueue))
			refreshUI();

		if (totalQueue > ltotq)
			doPlayNotification();
	}
	/*
	 * }
	 */
	
	/*
	 * { repaintServices
	 */
	private void repaintServices()
	{
		// Reuses the service panels already in the content panel. It adds new ones when there are
		// more services, or drops panels from the front of the list when there are fewer, so the
		// panel count matches services.
		int dc = 0;
		ArrayList<ServicePanel> spList = new ArrayList<ServicePanel>();
		for (Component c : contentPanel.getComponents())
			if (c instanceof ServicePanel)
				spList.add((ServicePanel)c);
		
		dc = services.size() - spList.size();
		if (dc > 0)
		{
			for (int i = 0; i < dc; i++)
				spList.add(new ServicePanel());
		}
		else if (dc < 0)
			for (int i = 0; i < Math.abs(dc); i++)
				spList.remove(0);

		for (int i = 0; i < services.size(); i++)
		{
			ServicePanel sp = spList.get(i);
			sp.setService(services.get(i));
			// Panels stack every 32 px from y 75, each 30 high, and maxFrameHeight tracks the last
			// one.
			sp.setBounds(4, 75 + (32 * i), 266, 30);
			maxFrameHeight = sp.getY() + sp.getHeight() + 5;
			sp.setActionListener(this);
			
			if (sp.getParent() != contentPanel)
				contentPanel.add(sp);
			sp.setQueueInfoVisible(Preferences.getInstance().getSystemModel() != SystemModel.MicroTouchEntry);
		}

		// Panels dropped from spList are removed from the content panel here.
		for (Component c : contentPanel.getComponents())
		{
			if (c instanceof ServicePanel)
			{
				ServicePanel sp = (ServicePanel)c;
				if (!spList.contains(sp))
					contentPanel.remove(sp);
			}
		}
			
		// The frame is resized only when the count changed and the dropdown is open, meaning the
		// height is not the collapsed 40.
		if ((dc != 0) && (getHeight() != 40))
			setSize(getWidth(), maxFrameHeight);
			
		contentPanel.revalidate();
		contentPanel.repaint();
	}
	/*
	 * }
	 */
	
	/*
	 * { connectionStarted
	 */
	@Override
	public void connectionStarted() 
	{
		// Connection callbacks only change the service label text and the LED colour; no list or
		// ticket state changes.
		lblService.setText(Strings.getInstance().getString("info.4"));
		ledView.setBackground(new Color(0xa8ff));
	}
	/*
	 * }
	 */
	
	/*
	 * { connectionComplete
	 */
	@Override
	public void connectionComplete() 
	{
		ledView.setBackground(new Color(0x56ff56));
		refreshUI();
	}
	/*
	 * }
	 */
	
	/*
	 * { connectionFails
	 */
	@Override
	public void connectionFails(Exception exception) 
	{
		lblService.setText(Strings.getInstance().getString("err.9"));
		ledView.setBackground(new Color(0xff0000));
	}
	/*
	 * }
	 */
	
	/*
	 * { connectionLost
	 * 
	 * Perdita connessione con il server
	 * 
	 */
	@Override
	public void connectionLost() 
	{
		lblService.setText(Strings.getInstance().getString("err.10"));
		ledView.setBackground(new Color(0xff0000));
	}
	/*
	 * }
	 */
	
	/*
	 * { commandDone
	 */
	@Override
	public void commandDone(ProtocolPacket packet) 
	{
		// the responses change the console's lists and controls: on the event thread only
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(() -> commandDone(packet));
			return;
		}
		// A SERVICES reply syncs the lists and then rebuilds the panels. A TICKET_CALL reply makes
		// the ticket current and its service the default. A TICKET_LIST reply opens the queue
		// frame. Any other command only gets the LED blink.
		Object responseObj = packet.getResponseObject();
		switch (packet.getCommand())
		{
		case SERVICES:
			syncServices((List<Service>)responseObj);
			repaintServices();
			break;

		case TICKET_CALL:
			lastTicket = (Ticket)packet.getResponseObject();
			ticketView.call(lastTicket);
			Preferences.getInstance().setDefaultServiceId(lastTicket.getServiceId());
			refreshUI();
			break;
		
		case TICKET_LIST:
			openTicketQueue((List<Ticket>)packet.getResponseObject());
			break;

		}
		
		// Ready
		Color c = Preferences.getInstance().getTheme() == Theme.Paintbrush ? Preferences.getInstance().getCustomThemeColor() : Preferences.getInstance().getTheme().getColor();
		// After any reply, the LED blinks back to the panel's theme colour.
		ledView.blinkTo(new Color(0xa8ff), c);
	}
	/*
	 * }
	 */
	
	/*
	 * { commandFails
	 */
	@Override
	public void commandFails(ProtocolPacket packet, Exception exception) 
	{
		Color c = (Preferences.getInstance().getTheme() == Theme.Paintbrush) ? Preferences.getInstance().getCustomThemeColor() : Preferences.getInstance().getTheme().getColor();
		// A failed command only blinks the LED in a different colour; lastTicket and the lists
		// stay unchanged.
		ledView.blinkTo(new Color(0xff7800), c);
	}
	/*
	 * }
	 */
	
	/*
	 * { clock
	 */
	@Override
	public void clock() 
	{
		// While commands are locked, the first clock tick restarts "secure_timeout" and shows the
		// timeout layout. Once the timer expires they are unlocked again, so a 2000 ms timeout
		// blocks the next call for about 2000 ms after the last one.
		if (!allowNextCommand && !ticketView.isTimeoutErrorLayout())
        {
            TimeUtils.resetTimer("secure_timeout");
            ticketView.setTimeoutErrorLayout(true);
        }

        if (TimeUtils.isTimeout("secure_timeout") && !allowNextCommand)
        {
            allowNextCommand = true;
            ticketView.setTimeoutErrorLayout(!allowNextCommand);
        }

		// While a sound plays, the queue count toggles every 150 ms. Afterwards it is made visible
		// again unless the shutdown overlay is showing.
		if (Preferences.getInstance().getSystemModel() != SystemModel.MicroTouchEntry)
		{
			// Blink di lblQueue
			if (audioPlaying.get())
			{
				if (TimeUtils.isTimeout("queue_blink"))
				{
					lblQueue.setVisible(!lblQueue.isVisible());
					TimeUtils.resetTimer("queue_blink");
				}
			}
			else
			{
				if (!lblQueue.isVisible() && !overlayPanel.isVisible())
					lblQueue.setVisible(true);
			}
		}
	}
	/*
	 * }
	 */

	/*
	 * { onHotKey
	 */
	@Override
	public void onHotKey(int identifier) 
	{
		// Hotkeys are turned into the same commands as the buttons, with the frame as the source,
		// so they share the gating and the enabled check.
		switch (identifier)
		{
		case HKID_CALL: 	actionPerformed(new ActionEvent(this, 0, ActionCommand.AC_CALL)); break;
		case HKID_RECALL: 	actionPerformed(new ActionEvent(this, 0, ActionCommand.AC_RECALL)); break;
		case HKID_TRANSFER:	actionPerformed(new ActionEvent(this, 0, ActionCommand.AC_TRANSFER)); break;
		}
	}
	/*
	 * }
	 */

}
