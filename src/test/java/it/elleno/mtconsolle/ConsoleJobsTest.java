/*
 * Drives the whole console through its frame's action commands and controls against a test server,
 * checking the requests in the server log and what the frame shows. Tests run in name order and
 * share one frame, server and preferences. Each test starts from the tickets and modes the one
 * before left, so a served ticket carries from call to recall, transfer and close. Helpers read
 * the frame's private fields by reflection, wait for the console to accept its next command, and
 * run commands on the event thread.
 */
package it.elleno.mtconsolle;

import static it.elleno.mtconsolle.TestSupport.*;
import static org.junit.Assert.*;

import it.elleno.mtconsolle.controller.preferences.Preferences;
import it.elleno.mtconsolle.controller.queue.MicroTouch;
import it.elleno.mtconsolle.model.queue.Service;
import it.elleno.mtconsolle.model.queue.Ticket;
import it.elleno.mtconsolle.view.component.ServicePanel;
import it.elleno.mtconsolle.view.component.TicketView;
import it.elleno.mtconsolle.view.frame.ConsoleFrame;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The console's jobs, as Application joins its classes, against the server replacement:
 * services 1 Registry (A) and 2 Cashier (B) managed, 3 Post (C) not.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsoleJobsTest {

	/**
	 * Set once in start and shared by every test.
	 */
	private static ConsoleFrame frame;
	private static Preferences prefs;

	@BeforeClass
	public static void start() throws Exception {
		home();
		// Registry and Cashier are managed through settings(1, 2); Post exists only on the server.
		startServer(freePort(), "1:Registry:A", "2:Cashier:B", "3:Post:C");
		JSONObject settings = settings(1, 2);
		// F5 becomes the call hotkey, which t18_registeredHotkeyCalls presses.
		settings.getJSONObject("consolei").put("chotk", KeyEvent.VK_F5);
		store(settings);
		Application.main(new String[0]);
		frame = (ConsoleFrame) MicroTouch.getInstance().getMicroTouchListener();
		prefs = Preferences.getInstance();
	}

	private static String emit(int serviceId) throws Exception {
		// The emit response's second field is the new ticket's id, which t09 later compares with
		// the served ticket.
		return send("$TICKET_EMIT|" + serviceId + "|#").split("\\|")[1];
	}

	private static int queue() {
		return field(frame, "totalQueue");
	}

	private static Ticket lastTicket() {
		return field(frame, "lastTicket");
	}

	private static void waitQueue(int expected) {
		waitFor(() -> queue() == expected, 5000);
	}

	/** Waits until the console accepts its next command */
	private static void ready() {
		// Each command helper waits here first, so a command is sent only once allowNextCommand is
		// true again.
		waitFor(() -> (boolean) field(frame, "allowNextCommand"), 5000);
	}

	/** Runs a console command as its controls do, once the console accepts the next one */
	private static void command(Object source, String command) throws Exception {
		ready();
		// Calls actionPerformed on the event thread with the given source and command string, the
		// same way the frame's own controls do.
		onEdt(() -> frame.actionPerformed(new ActionEvent(source, 0, command)));
	}

	private static Object ticketView() {
		return field(frame, "ticketView");
	}

	/**
	 * Searches the content pane again on each call, since panels come and go with the managed
	 * services. Returns null when no panel shows that service, which t19 waits for.
	 */
	private static ServicePanel panel(int serviceId) {
		List<ServicePanel> panels = new ArrayList<ServicePanel>();
		collect(frame.getContentPane(), ServicePanel.class, panels);
		for (ServicePanel p : panels)
			if (p.getService().getId() == serviceId)
				return p;
		return null;
	}

	/** Calls the next ticket of a service from its panel, once the console knows it waits: the ticket served */
	private static Ticket callFrom(int serviceId) throws Exception {
		// Kept to tell the newly served ticket from the one served before; the check compares by
		// identity.
		Ticket before = lastTicket();
		waitFor(() -> panel(serviceId).getService().getQueue() > 0, 5000);
		// Command 0 from a service panel calls that panel's service.
		command(panel(serviceId), "0");
		waitFor(() -> lastTicket() != null && lastTicket() != before, 5000);
		return lastTicket();
	}

	@Test
	public void t03_syncShowsWaitingCountAndManagedServicePanels() throws Exception {
		// Two Registry tickets, one Cashier ticket and one Post ticket.
		emit(1);
		emit(1);
		emit(2);
		emit(3);
		// the default service is the first managed one by name, Cashier
		waitQueue(1);
		waitFor(() -> "1".equals(field(field(frame, "lblQueue"), "text")), 5000);
		List<ServicePanel> panels = new ArrayList<ServicePanel>();
		collect(frame.getContentPane(), ServicePanel.class, panels);
		// Post is not managed, so only Registry and Cashier get a panel.
		assertEquals(2, panels.size());
		assertNotNull(panel(1));
		assertNotNull(panel(2));
	}

	@Test
	public void t04_callNextTicket() throws Exception {
		int from = serverLog.size();
		// Command 0 from the ticket view calls the default service's next ticket. The request
		// names Cashier (2) and ends with 0, as no ticket is being served yet.
		command(ticketView(), "0");
		waitFor(() -> lastTicket() != null, 5000);
		assertEquals("B001", lastTicket().getLabel());
		assertEquals(Arrays.asList("<- $TICKET_CALL|2|3|Desk|0|#"), logged(from, "<- $TICKET_CALL"));

		// none waiting in Cashier: no call is sent
		waitQueue(0);
		from = serverLog.size();
		ready();
		// Posted without waiting, because the information dialog blocks until answer takes its
		// text and answers it.
		SwingUtilities.invokeLater(() -> frame.actionPerformed(new ActionEvent(ticketView(), 0, "0")));
		assertEquals("No ticket is waiting.", answer(0));
		// Gives a call that should not happen time to reach the server log.
		pause(500);
		assertTrue(logged(from, "<- $TICKET_CALL").isEmpty());

		// autocall: the longest waiting ticket of every managed service, closing the one served
		prefs.setAutoCallMode(true);
		// With autocall on, the count covers all managed services, so it becomes Registry's two
		// tickets.
		waitQueue(2);
		String served = lastTicket().getId();
		from = serverLog.size();
		command(ticketView(), "0");
		waitFor(() -> lastTicket().getLabel().equals("A001"), 5000);
		// The call lists both managed services and closes B001, the ticket still served;
		// Registry's A001 comes back as the one called.
		assertEquals(Arrays.asList("<- $TICKET_CALL|2,1|3|Desk|" + served + "|#"), logged(from, "<- $TICKET_CALL"));
		// Turned back off for the tests that follow.
		prefs.setAutoCallMode(false);
	}

	@Test
	public void t05_callFromServicePanel() throws Exception {
		emit(2);
		// A001 from t04 is still served, so this call closes it.
		String served = lastTicket().getId();
		int from = serverLog.size();
		assertEquals("B002", callFrom(2).getLabel());
		assertEquals(Arrays.asList("<- $TICKET_CALL|2|3|Desk|" + served + "|#"), logged(from, "<- $TICKET_CALL"));
	}

	@Test
	public void t06_recall() throws Exception {
		Ticket served = lastTicket();
		int from = serverLog.size();
		// Command 1 recalls the served ticket. The request carries its id, the server's answer
		// starts with that id, label B002 and service 2, and the console keeps the same Ticket
		// object.
		command(ticketView(), "1");
		waitFor(() -> logged(from, "-> $TICKET_RECALL").size() == 1, 5000);
		assertEquals("<- $TICKET_RECALL|2|3|Desk|" + served.getId() + "|#", logged(from, "<- $TICKET_RECALL").get(0));
		assertTrue(logged(from, "-> $TICKET_RECALL").get(0).startsWith("-> $TICKET_RECALL|" + served.getId() + "|B002|2|"));
		assertSame(served, lastTicket());

		// a ticket view that has called nothing yet keeps its ticket through a recall
		TicketView fresh = new TicketView();
		fresh.recall();
		// Recall animates, so the ticket is checked only once the animation flag clears.
		waitFor(() -> !(boolean) field(fresh, "animating"), 5000);
		assertEquals(Ticket.voidInstance().getLabel(), fresh.getTicket().getLabel());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void t07_transferInEachMode() throws Exception {
		JFrame transferFrame = field(frame, "transferFrame");
		Calendar custom = Calendar.getInstance();
		custom.set(Calendar.HOUR_OF_DAY, 10);
		custom.set(Calendar.MINUTE, 30);
		// Modes 0, 1 and 2 send time 0, the current time and the spinner's time. Each mode
		// requeues the served Cashier ticket into Registry.
		for (int mode = 0; mode < 3; mode++) {
			// A transfer leaves nothing served, so each later round emits and calls a fresh
			// Cashier ticket.
			if (lastTicket() == null) {
				emit(2);
				callFrom(2);
			}
			String id = lastTicket().getId();
			command(ticketView(), "2");
			assertTrue(transferFrame.isVisible());
			// An effectively final copy of the loop index, for use in the lambda.
			int m = mode;
			onEdt(() -> {
				((JComboBox<String>) field(transferFrame, "cmbTransferMode")).setSelectedIndex(m);
				JComboBox<Service> services = field(transferFrame, "cmbServices");
				for (int i = 0; i < services.getItemCount(); i++)
					if (services.getItemAt(i).getId() == 1)
						services.setSelectedIndex(i);
				((JSpinner) field(transferFrame, "spnTime")).setValue(custom.getTime());
			});
			int from = serverLog.size();
			long before = System.currentTimeMillis();
			ready();
			// Posted without waiting because the transfer asks for confirmation, which answer(0)
			// gives.
			SwingUtilities.invokeLater(((AbstractButton) field(transferFrame, "btnTransfer"))::doClick);
			assertTrue(answer(0).startsWith("Transfer ticket B"));
			waitFor(() -> logged(from, "-> $TICKET_REQUEUE|1|#").size() == 1, 5000);
			String[] request = logged(from, "<- $TICKET_REQUEUE").get(0).split("\\|");
			assertEquals(id, request[1]);
			assertEquals("1", request[2]);
			long time = Long.parseLong(request[3]);
			if (mode == 0)
				assertEquals(0L, time);
			else if (mode == 1)
				assertTrue(time >= before && time <= System.currentTimeMillis());
			else {
				// The sent time has whole minutes, so the expected value drops seconds and
				// milliseconds: 10:30 today.
				custom.set(Calendar.SECOND, 0);
				custom.set(Calendar.MILLISECOND, 0);
				assertEquals(custom.getTimeInMillis(), time);
			}
			waitFor(() -> !transferFrame.isVisible() && lastTicket() == null, 5000);
			// The requeued copy appears in Registry's list under a TR id; for example, T100 would
			// become TR100_ followed by more digits.
			assertTrue(send("$TICKET_LIST|1|#").contains("|TR" + id.substring(1) + "_"));
		}
	}

	@Test
	public void t08_closeAndAutomaticRequeue() throws Exception {
		emit(2);
		String id = callFrom(2).getId();
		int from = serverLog.size();
		// Command 10 from the frame closes the served ticket; the close request carries its id and
		// 3.
		onEdt(() -> frame.actionPerformed(new ActionEvent(frame, 0, "10")));
		waitFor(() -> logged(from, "-> $TICKET_CLOSE|1|#").size() == 1, 5000);
		assertEquals("<- $TICKET_CLOSE|" + id + "|3|#", logged(from, "<- $TICKET_CLOSE").get(0));
		assertNull(lastTicket());

		// Rule 2:1 sends Cashier tickets to Registry when they are closed.
		prefs.setAutomaticRequeueList(new ArrayList<String>(Arrays.asList("2:1")));
		emit(2);
		String requeued = callFrom(2).getId();
		int from2 = serverLog.size();
		onEdt(() -> frame.actionPerformed(new ActionEvent(frame, 0, "10")));
		waitFor(() -> logged(from2, "-> $TICKET_REQUEUE|1|#").size() == 1, 5000);
		// The close becomes a requeue into Registry with time 0, and no close request is sent.
		assertEquals("<- $TICKET_REQUEUE|" + requeued + "|1|0|#", logged(from2, "<- $TICKET_REQUEUE").get(0));
		assertTrue(logged(from2, "<- $TICKET_CLOSE").isEmpty());
		assertTrue(send("$TICKET_LIST|1|#").contains("|TR" + requeued.substring(1) + "_"));
		// Cleared so the later tests close tickets normally.
		prefs.setAutomaticRequeueList(new ArrayList<String>());
	}

	@Test
	public void t09_waitingListPickAndCall() throws Exception {
		emit(2);
		String second = emit(2);
		waitQueue(2);
		// Command 3 opens the waiting list.
		command(frame, "3");
		JFrame queueFrame = field(frame, "queueFrame");
		waitFor(queueFrame::isVisible, 5000);
		JTable table = field(queueFrame, "tbTickets");
		assertEquals(2, table.getRowCount());
		// Picks the second row, which holds the later of the two Cashier tickets.
		onEdt(() -> table.setRowSelectionInterval(1, 1));
		int from = serverLog.size();
		ready();
		onEdt(((AbstractButton) field(queueFrame, "btnCall"))::doClick);
		waitFor(() -> lastTicket() != null && lastTicket().getId().equals(second), 5000);
		// A ticket picked from the list is called with service 0, 0 for nothing to close, and the
		// ticket's own id as the last field.
		assertEquals("<- $TICKET_CALL|0|3|Desk|0|" + second + "|#", logged(from, "<- $TICKET_CALL").get(0));
		waitFor(() -> !queueFrame.isVisible(), 5000);

		// in autocall mode the list holds every service: a ticket of Post, which the console doesn't manage, is called too
		prefs.setAutoCallMode(true);
		command(frame, "3");
		waitFor(queueFrame::isVisible, 5000);
		int post = 0;
		// Finds the first row whose label starts with C, the Post ticket from t03.
		while (!((Ticket) table.getValueAt(post, 0)).getLabel().startsWith("C"))
			post++;
		int row = post;
		onEdt(() -> table.setRowSelectionInterval(row, row));
		ready();
		onEdt(((AbstractButton) field(queueFrame, "btnCall"))::doClick);
		waitFor(() -> lastTicket().getLabel().startsWith("C"), 5000);
		// Command 6, the toggle t10 uses, switches autocall back off here; t10 expects it to be
		// off at the start.
		onEdt(() -> frame.actionPerformed(new ActionEvent(frame, 0, "6")));
		assertEquals("• • • • •", field(field(frame, "lblService"), "text"));
	}

	@Test
	public void t10_autocallToggle() throws Exception {
		JLabel lblAutoCall = field(frame, "lblAutoCall");
		// Command 6 from the autocall label flips the mode, and the label's icon description names
		// the new state.
		onEdt(() -> frame.actionPerformed(new ActionEvent(lblAutoCall, 0, "6")));
		assertTrue(prefs.isAutoCallMode());
		assertTrue(((ImageIcon) lblAutoCall.getIcon()).getDescription().contains("autocall.true"));
		onEdt(() -> frame.actionPerformed(new ActionEvent(lblAutoCall, 0, "6")));
		assertFalse(prefs.isAutoCallMode());
		assertTrue(((ImageIcon) lblAutoCall.getIcon()).getDescription().contains("autocall.false"));
	}

	@Test
	public void t11_alwaysOnTop() throws Exception {
		// The frame starts always on top. Command 15 flips both the preference and the frame, and
		// the menu item's text then offers the opposite.
		assertTrue(frame.isAlwaysOnTop());
		onEdt(() -> frame.actionPerformed(new ActionEvent(frame, 0, "15")));
		assertFalse(prefs.isAlwaysOnTop());
		assertFalse(frame.isAlwaysOnTop());
		assertEquals("Enable always on top", ((AbstractButton) field(frame, "mniAlwaysOnTop")).getText());
		onEdt(() -> frame.actionPerformed(new ActionEvent(frame, 0, "15")));
		assertTrue(frame.isAlwaysOnTop());
	}

	@Test
	public void t13_notificationSoundWhenQueueGrows() throws Exception {
		File sound = new File("/tmp/mtconsolle-sound.raw");
		// Deleted so that only a sound played during this test can fill the file.
		sound.delete();
		// Sound 4 plays as the queue grows from one to two; -1 turns it off afterwards.
		prefs.setNotificationSound(4);
		waitQueue(1);
		emit(2);
		waitQueue(2);
		waitFor(() -> sound.length() > 0, 10000);
		prefs.setNotificationSound(-1);
	}

	@Test
	public void t18_registeredHotkeyCalls() throws Exception {
		emit(2);
		waitFor(() -> queue() > 0, 5000);
		ready();
		int from = serverLog.size();
		Robot robot = new Robot();
		// A real click on the frame's top area gives it focus so the F5 press reaches it. This
		// needs a screen the robot can drive.
		robot.mouseMove(frame.getX() + 60, frame.getY() + 8);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitFor(frame::isFocused, 5000);
		robot.keyPress(KeyEvent.VK_F5);
		robot.keyRelease(KeyEvent.VK_F5);
		waitFor(() -> logged(from, "-> $TICKET_CALL").size() == 1, 5000);
		// The hotkey calls from the default service, Cashier.
		assertTrue(logged(from, "<- $TICKET_CALL").get(0).startsWith("<- $TICKET_CALL|2|3|Desk|"));
	}

	@Test
	public void t19_noManagedServiceOnTheServer() throws Exception {
		// Service 9 is not on the server, so no panel remains and nothing is waiting.
		prefs.setManagedServices(new ArrayList<Integer>(Arrays.asList(9)));
		waitFor(() -> panel(1) == null && panel(2) == null, 5000);
		assertEquals(0, queue());
		ready();
		SwingUtilities.invokeLater(() -> frame.actionPerformed(new ActionEvent(ticketView(), 0, "0")));
		assertEquals("No ticket is waiting.", answer(0));
		// Restores the managed services for t99.
		prefs.setManagedServices(new ArrayList<Integer>(Arrays.asList(1, 2)));
	}

	@Test
	public void t99_positionStoredAndRestored() throws Exception {
		onEdt(() -> {
			frame.setLocation(120, 60);
			// locationUpdated stores the moved position. load then rereads it from the file, and a
			// new frame opens at that position.
			frame.locationUpdated();
		});
		prefs.load();
		assertEquals(new Point(120, 60), prefs.getLastConsolePositionOnScreen());
		ConsoleFrame[] again = new ConsoleFrame[1];
		onEdt(() -> again[0] = new ConsoleFrame());
		assertEquals(new Point(120, 60), again[0].getLocation());
		onEdt(again[0]::dispose);
	}
}
