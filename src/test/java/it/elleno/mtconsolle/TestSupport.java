/*
 * Shared test helpers built around static state. startServer sets port and fills serverLog from
 * the stub's output; settings and send read that port, and logged reads the log. The Swing helpers
 * find windows and components by class, read private fields by reflection and press buttons
 * without blocking on modal dialogs.
 */
package it.elleno.mtconsolle;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * Test helpers: a temporary user.home, the server replacement of stubs/ on a free loopback port,
 * and the answer to the modal dialogs that the program opens.
 */
public class TestSupport {

	/**
	 * Every output line of the stub in order, the first being its start banner; synchronized
	 * because the reader thread appends while tests read.
	 */
	public static final List<String> serverLog = Collections.synchronizedList(new ArrayList<String>());
	private static Process server;
	public static int port;

	/** Points user.home at a new temporary folder: call it before any class of the program */
	public static File home() throws Exception {
		File home = Files.createTempDirectory("mtc-home").toFile();
		System.setProperty("user.home", home.getPath());
		new File(home, "elleno").mkdir();
		return home;
	}

	/** Settings for the server replacement, managing the given services */
	public static JSONObject settings(int... managedServices) {
		// The port is copied in now, so startServer must have run first; each managed id is
		// appended to queueo.mans.
		JSONObject json = new JSONObject("{\"genera\":{\"secupae\":false,\"secupa\":\"\"},"
				+ "\"connecti\":{\"server\":\"127.0.0.1\",\"refresh\":300,\"model\":0,\"clip\":" + port + ",\"timeout\":700},"
				+ "\"consolei\":{\"defs\":-1,\"thotk\":0,\"cthc\":\"000000\",\"chotk\":0,\"rhotk\":0,\"aot\":true,\"lan\":\"EN\",\"name\":\"Desk\",\"theme\":\"Sky\",\"id\":3},"
				+ "\"queueo\":{\"areq\":[],\"nsou\":-1,\"mans\":[],\"acall\":false}}");
		for (int id : managedServices)
			json.getJSONObject("queueo").getJSONArray("mans").put(id);
		return json;
	}

	public static void store(JSONObject settings) throws Exception {
		Files.write(new File(System.getProperty("user.home"), "elleno/mtc.vsf").toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static int freePort() throws Exception {
		// Port 0 lets the system choose; the socket is closed before returning so that the stub
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts stubs/MicroTouchServer.java on the given port with services id:Name:Letter */
	public static void startServer(int onPort, String... services) throws Exception {
		port = onPort;
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// Launches the stub's source file directly, resolved against the working directory.
		cmd.add("stubs/MicroTouchServer.java");
		cmd.add(String.valueOf(onPort));
		Collections.addAll(cmd, services);
		server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		// Draining the output continuously also keeps the stub from blocking on a full pipe.
		new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;)
					serverLog.add(line);
			} catch (Exception e) {
			}
		}).start();
		// The stub prints its first line after it binds the port, so connections can be made once
		// this returns.
		waitFor(() -> serverLog.size() > 0, 30000);
		Runtime.getRuntime().addShutdownHook(new Thread(TestSupport::stopServer));
	}

	public static void stopServer() {
		if (server != null)
			server.destroy();
		waitFor(() -> !server.isAlive(), 5000);
	}

	/** One request to the server replacement, as a ticket printer would send it: the response */
	public static String send(String packet) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			w.write(packet);
			w.flush();
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			StringBuilder response = new StringBuilder();
			// Reads character by character up to the '#' that ends a response, then adds the '#'
			// back.
			for (int ch; (ch = r.read()) != '#';)
				response.append((char) ch);
			return response.append('#').toString();
		}
	}

	/** The server's log lines received after the given count that start with the given text */
	public static List<String> logged(int from, String start) {
		// from is a position in serverLog, 0 for the whole log. The stub's port prefix is cut at
		// the first space, so "51000 <- $CLOSE|1|#" is matched as "<- $CLOSE|1|#".
		List<String> out = new ArrayList<String>();
		synchronized (serverLog) {
			for (String line : serverLog.subList(from, serverLog.size()))
				if (line.substring(line.indexOf(' ') + 1).startsWith(start))
					out.add(line.substring(line.indexOf(' ') + 1));
		}
		return out;
	}

	public static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Polls every 50 ms and checks once more after the deadline, failing the test with an
		// AssertionError.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			pause(50);
		assertTrue("condition not reached in " + millis + " ms", condition.getAsBoolean());
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public static void onEdt(Runnable r) throws Exception {
		// Blocks until the task has run on the EDT, so an empty task waits for everything queued
		// before it.
		SwingUtilities.invokeAndWait(r);
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) {
		try {
			Class<?> c = o.getClass();
			while (true) {
				try {
					// Walks up the superclasses to find private fields declared by a parent; an
					// unknown name ends at a null class and is rethrown as a RuntimeException.
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return (T) f.get(o);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The first showing dialog of the given class, waited for */
	public static <T extends JDialog> T dialog(Class<T> type) {
		return dialog(type, d -> true);
	}

	@SuppressWarnings("unchecked")
	public static <T extends JDialog> T dialog(Class<T> type, Predicate<T> which) {
		List<T> found = new ArrayList<T>();
		// found.isEmpty keeps only the first match in the order of Window.getWindows; the wait
		// fails after 10 s.
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && found.isEmpty() && which.test((T) w))
					found.add((T) w);
			return !found.isEmpty();
		}, 10000);
		return found.get(0);
	}

	/** Answers the showing option pane with the given option (0 = yes or OK, 1 = no): its message */
	public static String answer(int option) throws Exception {
		// The message box is found as a showing JDialog that holds a JOptionPane; option indexes
		// its buttons in component order.
		JDialog d = dialog(JDialog.class, w -> has(w, JOptionPane.class));
		JOptionPane pane = find(d, JOptionPane.class);
		String message = String.valueOf(pane.getMessage());
		onEdt(() -> {
			List<AbstractButton> buttons = new ArrayList<AbstractButton>();
			collect(pane, AbstractButton.class, buttons);
			buttons.get(option).doClick();
		});
		// Waits for the box to close, so the caller sees the state after the answer.
		waitFor(() -> !d.isShowing(), 5000);
		return message;
	}

	/** Clicks the button with the given text in a window */
	public static void click(Container c, String text) throws Exception {
		List<AbstractButton> buttons = new ArrayList<AbstractButton>();
		collect(c, AbstractButton.class, buttons);
		for (AbstractButton b : buttons)
			if (text.equals(b.getText())) {
				// invokeLater, so that a modal dialog opened by the click doesn't block the
				// caller; only the first button with that text is pressed.
				SwingUtilities.invokeLater(b::doClick);
				return;
			}
		throw new AssertionError("no button " + text);
	}

	public static <T extends Component> T find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(c, type, found);
		return found.get(0);
	}

	public static <T extends Component> boolean has(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(c, type, found);
		return !found.isEmpty();
	}

	/**
	 * Depth first, each component before its children, so find returns the first one in this
	 * order.
	 */
	public static <T extends Component> void collect(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				collect((Container) child, type, found);
		}
	}
}
