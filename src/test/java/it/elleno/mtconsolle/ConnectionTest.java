/*
 * Starts the console against a port where nothing listens and checks that it shows the failed
 * connection. It then starts the server on that port and checks that the console retries by
 * itself, connects and lists the one managed service.
 */
package it.elleno.mtconsolle;

import static it.elleno.mtconsolle.TestSupport.*;
import static org.junit.Assert.*;

import it.elleno.mtconsolle.controller.queue.MicroTouch;
import it.elleno.mtconsolle.controller.queue.MicroTouch.ConnectionStatus;
import it.elleno.mtconsolle.view.frame.ConsoleFrame;

import java.util.List;

import org.junit.Test;

public class ConnectionTest {

	@Test
	public void refusedConnectionIsShownThenRetriedUntilTheServerAnswers() throws Exception {
		home();
		// A free port with no server on it yet, so the first connections are refused.
		port = freePort();
		store(settings(1));
		Application.main(new String[0]);
		ConsoleFrame frame = (ConsoleFrame) MicroTouch.getInstance().getMicroTouchListener();
		Object lblService = field(frame, "lblService");
		waitFor(() -> "Connection failed".equals(field(lblService, "text")), 10000);
		assertNotEquals(ConnectionStatus.Connected, MicroTouch.getInstance().getConnectionStatus());

		startServer(port, "1:Registry:A");
		waitFor(() -> MicroTouch.getInstance().getConnectionStatus() == ConnectionStatus.Connected, 10000);
		waitFor(() -> "Registry".equals(field(lblService, "text")), 10000);
		assertEquals(1, ((List<?>) field(frame, "services")).size());
	}
}
