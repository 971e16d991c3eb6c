/*
 * Callback contract with the same seven methods as MicroTouch.MicroTouchListener: connection
 * events, command results and a periodic clock tick.
 */
package it.elleno.mtconsolle.controller.queue;

public interface QMS {

	public void connectionStarted();

	public void connectionComplete();

	public void connectionFails(Exception e);

	public void connectionLost();

	public void commandDone(ProtocolPacket command);

	public void commandFails(ProtocolPacket command, Exception e);

	public void clock();

}
