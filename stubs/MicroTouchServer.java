/*
 * Replacement for the MicroTouch queue-management server, which drives the
 * ticket printers and call displays of an office and can't be had here.
 * It speaks the protocol of ../shared/protocol.md to any number of consoles,
 * holds its queues in memory and writes a line for each request and response.
 *
 *   java stubs/MicroTouchServer.java 2370 1:Registry:A 2:Cashier:B
 *
 * A ticket printer's press is the TICKET_EMIT command from any TCP client:
 *   printf '$TICKET_EMIT|1|#' > /dev/tcp/127.0.0.1/2370
 */

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MicroTouchServer {

	static class Service {
		int id;
		String name;
		String letter;
		int count = -1;
		int lastNumber = 0;
		List<Ticket> queue = new ArrayList<Ticket>();
	}

	static class Ticket {
		String id;
		String label;
		int serviceId;
		long entered;
	}

	private final Map<Integer, Service> services = new LinkedHashMap<Integer, Service>();
	private final Map<String, Ticket> served = new HashMap<String, Ticket>();
	private long lastId = 0;

	public static void main(String[] args) throws Exception {
		MicroTouchServer server = new MicroTouchServer();
		for (int i = 1; i < args.length; i++) {
			String[] f = args[i].split(":");
			Service s = new Service();
			s.id = Integer.parseInt(f[0]);
			s.name = f[1];
			s.letter = f[2];
			server.services.put(s.id, s);
		}
		ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("MicroTouch server replacement on port " + args[0]);
		while (true) {
			Socket client = listener.accept();
			new Thread(() -> server.serve(client)).start();
		}
	}

	private void serve(Socket client) {
		try (Socket c = client) {
			Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8);
			Writer out = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8);
			StringBuilder packet = null;
			int ch;
			while ((ch = in.read()) >= 0) {
				if (ch == '$')
					packet = new StringBuilder();
				if (packet == null)
					continue;
				packet.append((char) ch);
				if (ch != '#')
					continue;
				String request = packet.toString();
				packet = null;
				System.out.println(c.getPort() + " <- " + request);
				String[] fields = request.substring(1, request.length() - 1).split("\\|");
				if (fields[0].equals("CLOSE"))
					return;
				String response = answer(fields[0], Arrays.copyOfRange(fields, 1, fields.length));
				System.out.println(c.getPort() + " -> " + response);
				out.write(response);
				out.flush();
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	private synchronized String answer(String command, String[] p) {
		String body;
		switch (command) {
		case "SERVICES":
			body = "";
			for (Service s : services.values())
				body += s.id + "|" + s.name + "|1|" + s.letter + "|" + s.count + "|" + s.queue.size() + "|";
			body += "NoError";
			break;
		case "TICKET_EMIT":
			Service es = services.get(Integer.parseInt(p[0]));
			body = es == null ? "0" : format(emit(es));
			break;
		case "TICKET_CALL":
			served.remove(p[3]);
			body = format(call(p));
			break;
		case "TICKET_RECALL":
			body = format(served.get(p[3]));
			break;
		case "TICKET_REQUEUE":
			Ticket rt = served.get(p[0]);
			Service target = services.get(Integer.parseInt(p[1]));
			body = "0";
			if (rt != null && target != null) {
				served.remove(rt.id);
				long time = Long.parseLong(p[2]);
				if (time != 0)
					rt.entered = time;
				rt.id = "TR" + rt.id.replaceAll("TR", "").replaceAll("T", "") + "_" + rt.entered;
				rt.serviceId = target.id;
				enqueue(target, rt);
				body = "1";
			}
			break;
		case "TICKET_CLOSE":
			body = served.remove(p[0]) != null ? "1" : "0";
			break;
		case "TICKET_LIST":
			List<Ticket> list = new ArrayList<Ticket>();
			for (Service s : services.values())
				if (p[0].equals("-1") || p[0].equals(String.valueOf(s.id)))
					list.addAll(s.queue);
			list.sort((a, b) -> Long.compare(a.entered, b.entered));
			body = "";
			for (Ticket t : list)
				body += (body.isEmpty() ? "" : "|") + t.id + ":" + t.label;
			break;
		default:
			body = "0";
		}
		return "$" + command + "|" + body + (body.isEmpty() ? "" : "|") + "#";
	}

	private Ticket emit(Service s) {
		Ticket t = new Ticket();
		t.entered = Math.max(System.currentTimeMillis(), lastId + 1);
		lastId = t.entered;
		t.id = "T" + t.entered;
		t.label = s.letter + String.format("%03d", ++s.lastNumber);
		t.serviceId = s.id;
		enqueue(s, t);
		return t;
	}

	private void enqueue(Service s, Ticket t) {
		int i = 0;
		while (i < s.queue.size() && s.queue.get(i).entered <= t.entered)
			i++;
		s.queue.add(i, t);
	}

	/** The named ticket (manual form), else the longest waiting of the given services */
	private Ticket call(String[] p) {
		Ticket next = null;
		List<String> ids = Arrays.asList(p[0].split(","));
		for (Service s : services.values())
			for (Ticket t : s.queue)
				if (p[0].equals("0") ? t.id.equals(p[4]) : ids.contains(String.valueOf(s.id)) && (next == null || t.entered < next.entered))
					next = t;
		if (next == null && p.length > 4 && p[4].equals("Y") && services.containsKey(Integer.parseInt(p[0])))
			next = emit(services.get(Integer.parseInt(p[0])));
		if (next == null)
			return null;
		Service from = services.get(next.serviceId);
		from.queue.remove(next);
		from.count = Integer.parseInt(next.label.replaceAll("\\D", ""));
		served.put(next.id, next);
		return next;
	}

	private String format(Ticket t) {
		if (t == null)
			return "0";
		return t.id + "|" + t.label + "|" + t.serviceId + "|" + services.get(t.serviceId).queue.size();
	}
}
