/*
 * Runs MicroTouch against a socket peer inside the test and records the listener's callbacks:
 * finished commands, failed commands and lost connections. The peer answers from a map keyed by
 * command name. start waits for the first SERVICES exchange, which eachResponseKindIsRead then
 * reads. The failure test counts malformed answers, timeouts and hang-ups until MicroTouch drops
 * the connection and rebuilds it.
 */
package it.elleno.mtconsolle;

import static it.elleno.mtconsolle.TestSupport.*;
import static org.junit.Assert.*;

import it.elleno.mtconsolle.controller.queue.MicroTouch;
import it.elleno.mtconsolle.controller.queue.PrinterStatus;
import it.elleno.mtconsolle.controller.queue.ProtocolPacket;
import it.elleno.mtconsolle.controller.queue.ProtocolPacket.Command;
import it.elleno.mtconsolle.model.queue.Service;
import it.elleno.mtconsolle.model.queue.Ticket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How MicroTouch reads each kind of response, from a peer that answers what each test sets.
 */
public class MicroTouchTest implements MicroTouch.MicroTouchListener {

	/**
	 * One response per command name. A missing entry leaves the request unanswered, and an empty
	 * entry makes the peer hang up.
	 */
	private static final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	/**
	 * Synchronized because the listener callbacks add to these lists while the test thread polls
	 * them.
	 */
	private static final List<ProtocolPacket> done = Collections.synchronizedList(new ArrayList<ProtocolPacket>());
	private static final List<ProtocolPacket> failed = Collections.synchronizedList(new ArrayList<ProtocolPacket>());
	/**
	 * Count of connectionLost calls, read from other threads.
	 */
	private static volatile int lost = 0;

	@BeforeClass
	public static void start() throws Exception {
		home();
		// Port 0 picks a free port, which is stored in port before the settings are built.
		ServerSocket peer = new ServerSocket(0);
		port = peer.getLocalPort();
		new Thread(() -> {
			while (true)
				try {
					Socket s = peer.accept();
					// Each connection gets its own thread, so a reconnection is served even while
					// an old socket is still open.
					new Thread(() -> answer(s)).start();
				} catch (Exception e) {
					return;
				}
		}).start();
		JSONObject settings = settings(1);
		// timeout 300 bounds each wait for a response; refresh is set far above a test's length.
		settings.getJSONObject("connecti").put("refresh", 600000).put("timeout", 300);
		store(settings);
		answers.put("SERVICES", "$SERVICES|1|Registry|1|A|7|2|2|Cashier|0|B|-1|0|PaperEnds|#");
		MicroTouch.getInstance().setMicroTouchListener(new MicroTouchTest());
		MicroTouch.getInstance().startService();
		// The first finished command is the SERVICES request sent on start.
		waitFor(() -> done.size() == 1, 10000);
	}

	/** Answers each request with the response set for its command, or not at all; an empty one hangs up */
	private static void answer(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			StringBuilder request = new StringBuilder();
			// Collects characters up to each '#', then takes the command name between the first
			// character and the first '|'. For example, "$SERVICES|#" gives SERVICES.
			for (int ch; (ch = in.read()) >= 0;) {
				request.append((char) ch);
				if (ch == '#') {
					String response = answers.get(request.substring(1, request.indexOf("|")));
					// Returning closes the socket through try-with-resources, which is the hang-up
					// case.
					if ("".equals(response))
						return;
					if (response != null)
						out.write(response.getBytes(StandardCharsets.UTF_8));
					// Cleared for the next request on the same connection.
					request.setLength(0);
				}
			}
		} catch (Exception e) {
		}
	}

	private static Object respond(ProtocolPacket request) {
		// Waits for the next finished command and checks that it is this request, so requests
		// finish in the order they were pushed.
		int from = done.size();
		MicroTouch.getInstance().pushRequest(request);
		waitFor(() -> done.size() > from, 5000);
		assertSame(request, done.get(from));
		return request.getResponseObject();
	}

	@Test
	public void requestsAreSerialized() {
		assertEquals("$TICKET_CALL|1,2|3|Desk|0|#", ProtocolPacket.createRequest(Command.TICKET_CALL, "1,2", "3", "Desk", "0").serialize());
		assertEquals("$SERVICES|#", ProtocolPacket.createRequest(Command.SERVICES).serialize());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eachResponseKindIsRead() {
		// The SERVICES answer carries six fields per service. A number of 7 reads as A007, -1 as
		// B---, and enabled 0 as disabled; the trailing field sets the printer status.
		List<Service> services = (List<Service>) done.get(0).getResponseObject();
		assertEquals(2, services.size());
		assertEquals("Registry", services.get(0).getName());
		assertEquals("A007", services.get(0).statusTicket().getLabel());
		assertEquals(2, services.get(0).getQueue());
		assertFalse(services.get(1).isEnabled());
		assertEquals("B---", services.get(1).statusTicket().getLabel());
		assertEquals(PrinterStatus.PaperEnds, MicroTouch.getInstance().getPrinterStatus());

		// Text before the '$' is skipped.
		answers.put("TICKET_CALL", "noise$TICKET_CALL|T100|A008|1|1|#");
		Ticket ticket = (Ticket) respond(ProtocolPacket.createRequest(Command.TICKET_CALL, "1", "3", "Desk", "0"));
		assertEquals("T100", ticket.getId());
		assertEquals("A008", ticket.getLabel());
		assertEquals(1, ticket.getServiceId());
		assertEquals(1, ticket.getQueueCount());

		// Each entry is id:label.
		answers.put("TICKET_LIST", "$TICKET_LIST|T101:A009|TR100_102:A008|#");
		List<Ticket> list = (List<Ticket>) respond(ProtocolPacket.createRequest(Command.TICKET_LIST, "-1"));
		assertEquals(2, list.size());
		assertEquals("TR100_102", list.get(1).getId());
		assertEquals("A008", list.get(1).getLabel());

		answers.put("TICKET_REQUEUE", "$TICKET_REQUEUE|1|#");
		// A status of 1 reads as true and 0 as false.
		assertEquals(true, respond(ProtocolPacket.createRequest(Command.TICKET_REQUEUE, "T100", "2", "0")));
		answers.put("TICKET_CLOSE", "$TICKET_CLOSE|0|#");
		assertEquals(false, respond(ProtocolPacket.createRequest(Command.TICKET_CLOSE, "T100", "3")));
	}

	@Test
	public void malformedResponseFailsTheCommandAndThreeUnansweredLoseTheConnection() {
		// A recall answer holding only 0 fails the command, yet the connection stays up.
		answers.put("TICKET_RECALL", "$TICKET_RECALL|0|#");
		ProtocolPacket recall = ProtocolPacket.createRequest(Command.TICKET_RECALL, "1", "3", "Desk", "T100");
		MicroTouch.getInstance().pushRequest(recall);
		waitFor(() -> failed.contains(recall), 5000);
		assertFalse(done.contains(recall));
		assertEquals(0, lost);

		// RESET_QUEUE has no entry, so each request goes unanswered past the timeout; the third in
		// a row loses the connection.
		for (int i = 0; i < 3; i++)
			MicroTouch.getInstance().pushRequest(ProtocolPacket.createRequest(Command.RESET_QUEUE));
		waitFor(() -> lost == 1, 10000);
		// The recall plus three timeouts.
		assertEquals(4, failed.size());

		// once reconnected: a response too short to read fails, a server that hangs up fails before the timeout, and the third failure loses the connection
		answers.put("TICKET_CLOSE", "$#");
		ProtocolPacket close = ProtocolPacket.createRequest(Command.TICKET_CLOSE, "T100", "3");
		MicroTouch.getInstance().pushRequest(close);
		waitFor(() -> failed.contains(close), 10000);
		// An empty entry makes the peer hang up.
		answers.put("SETTINGS", "");
		ProtocolPacket settings = ProtocolPacket.createRequest(Command.SETTINGS);
		long start = System.currentTimeMillis();
		MicroTouch.getInstance().pushRequest(settings);
		waitFor(() -> failed.contains(settings), 5000);
		assertTrue(System.currentTimeMillis() - start < 300); // the timeout setting
		MicroTouch.getInstance().pushRequest(ProtocolPacket.createRequest(Command.RESET_QUEUE));
		waitFor(() -> lost == 2, 5000);
		// MicroTouch reconnects by itself after a lost connection.
		waitFor(() -> MicroTouch.getInstance().getConnectionStatus() == MicroTouch.ConnectionStatus.Connected, 10000);
	}

	@Override
	public void connectionStarted() {
	}

	@Override
	public void connectionComplete() {
	}

	@Override
	public void connectionFails(Exception e) {
	}

	@Override
	public void connectionLost() {
		lost++;
	}

	@Override
	public void commandDone(ProtocolPacket command) {
		done.add(command);
	}

	@Override
	public void commandFails(ProtocolPacket command, Exception e) {
		failed.add(command);
	}

	@Override
	public void clock() {
	}
}
