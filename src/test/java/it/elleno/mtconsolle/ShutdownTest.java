/*
 * Runs the console in a child JVM, because its shutdown ends the process with System.exit, and
 * then checks the server stub's log for what the console sent before it exited. The child gets
 * this classpath, the temporary home that holds the settings, and the English locale.
 */
package it.elleno.mtconsolle;

import static it.elleno.mtconsolle.TestSupport.*;
import static org.junit.Assert.*;

import it.elleno.mtconsolle.controller.queue.MicroTouch;
import it.elleno.mtconsolle.model.queue.Ticket;
import it.elleno.mtconsolle.view.frame.ConsoleFrame;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Shutting down ends the program with System.exit: the console runs in a JVM of its own, started by main below.
 */
public class ShutdownTest {

	@Test
	public void shutdownClosesTheServedTicketAndTheConnection() throws Exception {
		File home = home();
		startServer(freePort(), "1:Registry:A");
		// A ticket waits in service 1 before the console starts; field 1 of the response is its
		// id.
		String ticket = send("$TICKET_EMIT|1|#").split("\\|")[1];
		store(settings(1));
		Process console = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + home, "-Duser.language=en", ShutdownTest.class.getName()).inheritIO().start();
		assertTrue(console.waitFor(60, TimeUnit.SECONDS));
		// main otherwise exits with 2 after 30 s, so 0 means the console's shutdown ended the
		// process.
		assertEquals(0, console.exitValue());
		assertEquals(1, logged(0, "<- $TICKET_CALL|1|3|Desk|0|#").size());
		assertEquals(1, logged(0, "<- $TICKET_CLOSE|" + ticket + "|3|#").size());
		assertEquals(1, logged(0, "<- $CLOSE|1|3|Desk|4|#").size());
	}

	public static void main(String[] args) throws Exception {
		Application.main(args);
		ConsoleFrame frame = (ConsoleFrame) MicroTouch.getInstance().getMicroTouchListener();
		// Command 0 is sent only once the ticket is queued and the console accepts a command.
		waitFor(() -> (int) field(frame, "totalQueue") == 1 && (boolean) field(frame, "allowNextCommand"), 10000);
		onEdt(() -> frame.actionPerformed(new ActionEvent(frame, 0, "0")));
		waitFor(() -> field(frame, "lastTicket") != null, 10000);
		System.out.println("serving " + ((Ticket) field(frame, "lastTicket")).getLabel());
		SwingUtilities.invokeLater(() -> frame.actionPerformed(new ActionEvent(frame, 0, "9")));
		assertEquals("Shut down the console?", answer(0));
		pause(30000);
		System.exit(2);
	}
}
