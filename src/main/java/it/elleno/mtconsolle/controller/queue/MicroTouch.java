/*
 * A single background thread keeps one TCP socket open to a queue server, reconnects when needed,
 * and sends queued ProtocolPacket requests one at a time, reading each reply framed between '$'
 * and '#'. startService launches the loop, and pushRequest adds packets from any thread to a
 * Vector that the loop drains in arrival order. On each pass the loop also queues a SERVICES
 * request once per refresh interval. It parses each reply by command into the packet's response
 * object and reports progress to the optional listener. Three consecutive command failures mark
 * the connection Lost, after which the loop reconnects.
 */
package it.elleno.mtconsolle.controller.queue;

import it.elleno.mtconsolle.controller.preferences.Preferences;
import it.elleno.mtconsolle.controller.util.TimeUtils;
import it.elleno.mtconsolle.model.queue.Service;
import it.elleno.mtconsolle.model.queue.Ticket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

/**
 * Micro touch runs the thread that handles the connection on the socket and the flush of queued commands to it.
 * The service also receives the responses and parses them into the response object of the request.
 * Micro Touch listener is notified with aspects of work of the thread.
 *
 */
public class MicroTouch implements Runnable {

    /**
     * Callbacks from the service: every call is made on the service thread, so implementations
     * must hand UI work over to their own thread.
     */
    public interface MicroTouchListener {
        void connectionStarted();

        void connectionComplete();

        void connectionFails(Exception e);

        void connectionLost();

        void commandDone(ProtocolPacket command);

        void commandFails(ProtocolPacket command, Exception e);

        void clock();
    }

    /**
     * Down and Lost are turned into Need on the next loop pass, and Need triggers a connection
     * attempt. Connecting exists only while doConnection runs on the service thread. Only
     * Connected lets requests flow.
     */
    public enum ConnectionStatus {Down, Need, Connecting, Connected, Lost}

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static MicroTouch instance = null;

    private MicroTouchListener microTouchListener;

    /**
     * Volatile so that a stopService call from another thread is seen by the running loop.
     */
    private volatile boolean threadAlive;

    /**
     * Volatile because the service thread writes it while other threads read it through
     * getConnectionStatus or set it through connect.
     */
    private volatile ConnectionStatus connectionStatus;
    private Socket pipe;
    /**
     * Vector is synchronized, so pushRequest from caller threads and nextRequest on the service
     * thread do not interleave inside a single add or remove.
     */
    private Vector<ProtocolPacket> packetsQueue;
    /**
     * Replaced by the printer status field of each SERVICES reply that parses completely.
     */
    private PrinterStatus printerStatus = PrinterStatus.NoError;

    /**
     * last ping was sent at this time (milliseconds)
     */
    private long lastPingTime;
    /**
     * Time of the last connection attempt, successful or not; it keeps attempts at least 2 seconds
     * apart.
     */
    private long lastConnectionTime;
    private Thread tServer;

    public static MicroTouch getInstance() {
        if (instance == null) {
            instance = new MicroTouch();
        }
        return instance;
    }

    /**
     * Consecutive failed commands; reset by a successful reply, a sent CLOSE or a new connection.
     */
    private int failsCount = 0;

    private MicroTouch() {
        connectionStatus = ConnectionStatus.Down;
        threadAlive = false;

        microTouchListener = null;
        pipe = null;
        packetsQueue = new Vector<ProtocolPacket>();
        lastPingTime = 0;
    }

    /**
     * Does nothing if the loop is already running, so repeated calls never start a second thread.
     */
    public void startService() {
        if (!threadAlive) {
            threadAlive = true;

            tServer = new Thread(this);
            tServer.start();
        }
    }

    /**
     * Clears the flag and then waits for the loop to finish its current pass, close the socket and
     * set the status to Down.
     */
    public void stopService() {
        if (threadAlive) {
            threadAlive = false;

            try {
                tServer.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isServiceStarted() {
        return threadAlive;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setMicroTouchListener(MicroTouchListener microTouchListener) {
        this.microTouchListener = microTouchListener;
    }

    public MicroTouchListener getMicroTouchListener() {
        return microTouchListener;
    }

    public void removeMicroTouchListener() {
        this.microTouchListener = null;
    }

    /**
     * Only marks a connection as needed; the attempt itself happens on the service thread's next
     * pass.
     */
    public void connect() {
        connectionStatus = ConnectionStatus.Need;
    }

    public PrinterStatus getPrinterStatus() {
        return printerStatus;
    }

    private void doConnection() {
        long dt = System.currentTimeMillis() - lastConnectionTime;
        // Throttles retries: if an attempt fails at t=0, the next pass that finds Need at t=1500
        // does nothing, and a retry starts only after 2000 ms have passed.
        if (dt > 2000) {
            try {
                if (microTouchListener != null) {
                    microTouchListener.connectionStarted();
                }
                connectionStatus = ConnectionStatus.Connecting;

                if (pipe != null) {
                    pipe.close();
                    pipe = null;
                }

                Preferences prefs = Preferences.getInstance();
                pipe = new Socket();
                // The read timeout equals the connect timeout, so a blocked read in flushRequest
                // throws instead of hanging the loop.
                pipe.setSoTimeout((int) prefs.getTimeout());

                pipe.connect(new InetSocketAddress(prefs.getServerIp(),
                        prefs.getPort()), (int) prefs.getTimeout());

                connectionStatus = ConnectionStatus.Connected;
                failsCount = 0;
                if (microTouchListener != null) {
                    microTouchListener.connectionComplete();
                }
            } catch (Exception e) {
                connectionStatus = ConnectionStatus.Down;
                if (microTouchListener != null) {
                    microTouchListener.connectionFails(e);
                }
            }
            // Stamped after both success and failure, so the 2-second gap always counts from the
            // end of the last attempt.
            lastConnectionTime = System.currentTimeMillis();
        }
    }

    public void pushRequest(ProtocolPacket packet) {
        packetsQueue.add(packet);
    }

    /**
     * Removes and returns the oldest packet, or null when the queue is empty.
     */
    public ProtocolPacket nextRequest() {
        ProtocolPacket out = null;
        if (packetsQueue.size() > 0) {
            out = packetsQueue.get(0);
            packetsQueue.remove(0);
        }

        return out;
    }

    /**
     * Sends one request and returns the framed reply, or null. For CLOSE it returns null without
     * reading, which is a success. On any other failure it also returns null, increments
     * failsCount and calls commandFails, and the third consecutive failure sets the status to
     * Lost.
     */
    private String flushRequest(ProtocolPacket request) {
        try {
            OutputStream os = pipe.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(request.serialize().toCharArray());
            osw.flush();

            // CLOSE gets no reply, so the method returns right after writing.
            if (request.getCommand() == ProtocolPacket.Command.CLOSE) {
                failsCount = 0;
                return null;
            }

            // read incoming
            String response = "";
            TimeUtils.delay(20);

            InputStream is = pipe.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            char[] charBuffer = new char[1];
            boolean startPacket = false;
            boolean endPacket = false;
            long dt;
            long idle = System.currentTimeMillis();
            boolean timeout = false;
            // Reads one character at a time. Text before '$' is dropped, and the loop ends at the
            // first '#' or when the time limit runs out. For example, "xx$TICKET_CLOSE|1|#" yields
            // "$TICKET_CLOSE|1|#".
            while (!endPacket && !timeout) {
                int readed = isr.read(charBuffer);
                // A negative count means the server closed the stream.
                if (readed < 0) {
                    throw new EOFException("Connection closed by the server");
                }
                if (readed == 1) {
                    char ch = charBuffer[0];
                    if (ch == '$') {
                        startPacket = true;
                    }
                    if (ch == '#') {
                        endPacket = true;
                    }
                    if (startPacket || endPacket) {
                        response += ch;
                    }
                }

                // idle is set once before the loop and never updated, so the timeout limits the
                // whole read, not just the gaps between characters.
                dt = System.currentTimeMillis() - idle;
                if (dt > Preferences.getInstance().getTimeout()) {
                    timeout = true;
                }
            }

            // A '#' arriving before any '$' gives the one-character response "#". That response
            // fails this check just like a timed-out read.
            if (!endPacket || response.length() < 5) {
                throw new IOException("Incomplete response: " + response);
            }

            failsCount = 0;
            return response;

        } catch (Exception e) {
            e.printStackTrace();

            failsCount++;
            if (microTouchListener != null) {
                microTouchListener.commandFails(request, e);
            }

            // Lost makes the next loop pass switch to Need, and the pass after that reconnects.
            if (failsCount >= 3) {
                connectionStatus = ConnectionStatus.Lost;
                if (microTouchListener != null) microTouchListener.connectionLost();
            }
        }

        return null;
    }

    @Override
    public void run() {
        boolean connectionAlive;
        ProtocolPacket request;
        String rawResponse;

        Preferences prefs = Preferences.getInstance();

        // Each pass handles the connection state, sends at most one request and then sleeps 50 ms.
        // As a result, queued requests go out at roughly one per pass.
        while (threadAlive) {
            connectionAlive = false;

            // test connection and try reconnection if need
            switch (connectionStatus) {
                case Down:
                case Lost:
                    connectionStatus = ConnectionStatus.Need;
                    break;
                case Need:
                    doConnection();
                    break;
                case Connected:
                    connectionAlive = true;
                    break;
            }

            if (connectionAlive) {
                // generate and push ping request
                long dt = System.currentTimeMillis() - lastPingTime;
                // With a refresh of 5000 ms, a SERVICES request is queued at most every 5 seconds.
                // It goes behind any requests already waiting.
                if (dt > prefs.getRefresh()) {
                    lastPingTime = System.currentTimeMillis();
                    pushRequest(ProtocolPacket
                            .createRequest(ProtocolPacket.Command.SERVICES));
                }

                request = nextRequest();
                if (request != null) {
                    rawResponse = flushRequest(request);

                    if (rawResponse != null) {
                        // A null reply means the failure was already reported in flushRequest, or
                        // the command was CLOSE, so no parsing is done.
                        obtainResponse(request, rawResponse);
                    }
                }
            }

            TimeUtils.delay(50);

            if (microTouchListener != null) {
                // Fires on every pass, whether or not there is a connection.
                microTouchListener.clock();
            }
        }

        // Reached only after stopService clears the flag; the socket is closed here on the service
        // thread.
        try {
            if (pipe != null) {
                pipe.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        connectionStatus = ConnectionStatus.Down;
    }

    /**
     * Fills in the request's response object according to its command, then calls commandDone.
     * Parse errors and commands without a case here, such as TICKET_EMIT, are reported through
     * commandFails instead, even though a reply arrived.
     */
    private void obtainResponse(ProtocolPacket request, String rawResponse) {
        try {
            switch (request.getCommand()) {
                case SERVICES:
                    request.setResponseObject(parseServices(rawResponse));
                    break;
                case TICKET_CALL:
                    request.setResponseObject(parseTicket(rawResponse));
                    break;
                case TICKET_RECALL:
                    request.setResponseObject(parseTicket(rawResponse));
                    break;
                case TICKET_REQUEUE:
                    request.setResponseObject(parseBoolean(rawResponse));
                    break;
                case CLOSE:
                    request.setResponseObject(null);
                    break;
                case TICKET_CLOSE:
                    request.setResponseObject(parseBoolean(rawResponse));
                    break;
                case SETTINGS:
                    request.setResponseObject(parseSettings(rawResponse));
                    break;
                case TICKET_LIST:
                    request.setResponseObject(parseTicketList(rawResponse));
                    break;
                default:
                    throw new Exception("Command not recognized");
            }
            if (microTouchListener != null) {
                microTouchListener.commandDone(request);
            }
        } catch (Exception e) {
            if (microTouchListener != null) {
                microTouchListener.commandFails(request, e);
            }
        }
    }

    /**
     * Splitting "$SETTINGS|<data>|#" gives the fields "$SETTINGS", "<data>" and "#". Field 1 is
     * Base64-decoded and read as UTF-8 text.
     */
    private String parseSettings(String response) {
        String[] fields = response.split("\\|");
        return new String(Base64.getDecoder().decode(fields[1]), StandardCharsets.UTF_8);
    }

    /**
     * True only when field 1 is exactly "1". A missing field 1 gives false instead of an
     * exception.
     */
    private boolean parseBoolean(String response) {
        String[] fields = response.split("\\|");
        try {
            if (fields[1].compareTo("1") == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fields 1 to 4 are two strings and two integers. A missing field or a non-numeric value
     * throws, and obtainResponse reports that as a failure.
     */
    private Ticket parseTicket(String response) {
        String[] fields = response.split("\\|");
        return Ticket.getInstance(fields[1], fields[2],
                Integer.parseInt(fields[3]), Integer.parseInt(fields[4]));
    }

    /**
     * Each field containing ':' after its first character is split into two ticket strings, with
     * both numbers set to 0. The command field and the closing "#" have no colon and are skipped.
     */
    private ArrayList<Ticket> parseTicketList(String response) {
        ArrayList<Ticket> list = new ArrayList<Ticket>();

        String[] fields = response.split("\\|");
        for (String ticketData : fields) {
            if (ticketData.indexOf(":") > 0) {
                String[] data = ticketData.split(":");
                list.add(Ticket.getInstance(data[0], data[1], 0, 0));
            }
        }

        return list;
    }

    /**
     * Reply layout: the command field, then six fields per service (id, name, enabled flag,
     * letter, count, queue), then the printer status name, then "#". With two services there are
     * 1+12+1+1=15 fields, and (15-2)/6 gives 2.
     */
    private List<Service> parseServices(String response) {
        ArrayList<Service> output = new ArrayList<Service>();

        String[] fields = response.split("\\|");
        for (int si = 0; si < ((fields.length - 2) / 6); si++) {
            int startIndex = si * 6 + 1;

            Service service = new Service();
            service.setId(Integer.parseInt(fields[startIndex]));
            service.setName(fields[startIndex + 1]);

            service.setEnabled(Integer.parseInt(fields[startIndex + 2]) == 1);
            service.setLetter(fields[startIndex + 3]);
            service.setCount(Integer.parseInt(fields[startIndex + 4]));
            service.setQueue(Integer.parseInt(fields[startIndex + 5]));

            output.add(service);
        }

        // valueOf needs the exact constant name. Any other value throws, leaves printerStatus
        // unchanged and turns the reply into a commandFails.
        printerStatus = PrinterStatus.valueOf(fields[fields.length - 2]);

        return output;
    }
}
