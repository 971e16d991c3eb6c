/*
 * Holds one command, its string parameters and, once the reply has been parsed, a response object.
 * serialize renders the packet in the wire format "$COMMAND|p1|p2|...|#". Only request packets can
 * be built, through the two createRequest factories; isResponse is therefore false for any packet
 * they build.
 */
package it.elleno.mtconsolle.controller.queue;

import java.util.ArrayList;
import java.util.List;

public class ProtocolPacket {

    public enum Command {
        CONNECTION, DISCONNECTION, SERVICES, TICKET_EMIT, TICKET_CALL, TICKET_RECALL, TICKET_REQUEUE, RESET_QUEUE, CLOSE, TICKET_CLOSE, SETTINGS, TICKET_LIST
    }

    public enum Type {
        Request, Response,
    }

    private Command command;
    private List<String> payload;

    private Type type;

    /**
     * Null until MicroTouch parses a reply; it stays null for CLOSE.
     */
    private Object responseObject;

    private ProtocolPacket(Command command, List<String> payload, Type type) {
        this.command = command;
        this.type = type;
        this.payload = payload;
        responseObject = null;
    }

    public Object getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(Object responseObject) {
        this.responseObject = responseObject;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public void setPayload(ArrayList<String> payload) {
        this.payload = payload;
    }

    /**
     * For example, TICKET_CALL with parameter "3" gives "$TICKET_CALL|3|#", and a packet with no
     * parameters gives "$SERVICES|#".
     */
    public String serialize() {
        String serialization = "$" + command.name() + "|";
        if (payload != null) {
            for (String param : payload) {
                serialization += param + "|";
            }
        }

        serialization += "#";

        return serialization;
    }

    public boolean isRequest() {
        if (type == Type.Request) {
            return true;
        }
        return false;
    }

    public boolean isResponse() {
        if (type == Type.Response) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when there is no payload or the index is past the end. A negative index throws
     * from List.get.
     */
    public String getPayloadParam(int index) {
        String out = null;
        if (payload != null) {
            if (index < payload.size()) {
                out = payload.get(index);
            }
        }

        return out;
    }

    /**
     * The given list is stored as is, so later changes the caller makes to it alter what serialize
     * sends.
     */
    public static ProtocolPacket createRequest(Command command,
                                               List<String> payload) {
        return new ProtocolPacket(command, payload, Type.Request);
    }

    /**
     * The variable arguments are copied into a new list, so a call without parameters gives an
     * empty payload rather than null.
     */
    public static ProtocolPacket createRequest(Command command, String... payload) {
        ArrayList<String> pd = new ArrayList<String>();
        for (String param : payload) {
            pd.add(param);
        }
        return new ProtocolPacket(command, pd, Type.Request);
    }


}
