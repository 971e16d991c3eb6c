/*
 * Holds the state of one queue service and turns it into a display ticket. statusTicket builds a
 * Ticket from the letter and the current count. toString marks services that have automatic
 * requeue, and compareTo orders services by name, ignoring case.
 */
package it.elleno.mtconsolle.model.queue;

public class Service implements Comparable<Service> {

	private int id;
	private String name;
	private String letter;
	private int count;
	private int queue;
	private boolean enabled;
	
	/**
	 * Id of the service that tickets are requeued to; -1 means none, and both constructors start
	 * with -1.
	 */
	private int automaticRequeueServiceId;
	
	public Service(int id, String name, String letter, int count, int queue, boolean enable) {
		this.id	= id;
		this.name = name;
		this.letter = letter;
		this.count = count;
		this.queue = queue;
		this.enabled = enable;
		
		this.automaticRequeueServiceId = -1;
	}
	
	/**
	 * Any id of 0 or more counts as set, so 0 is a valid target.
	 */
	public boolean hasAutomaticRequeue() {
		if (this.automaticRequeueServiceId > -1)
			return true;
		else return false;
	}
	
	public int getAutomaticRequeueServiceId() {
		return this.automaticRequeueServiceId;
	}
	
	public void setAutomaticRequeueServiceId(int automaticRequeueServiceId) {
		this.automaticRequeueServiceId = automaticRequeueServiceId;
	}
	
	public Service() {
		this.automaticRequeueServiceId = -1;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getQueue() {
		return queue;
	}

	public void setQueue(int queue) {
		this.queue = queue;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	/**
	 * An id of -1 marks the autocall service.
	 */
	public boolean isAutocallService() {
		if (this.id == -1)
			return true;
		else return false;
	}
	
	/**
	 * The count is zero-padded to at least three digits: letter "A" with count 7 gives "A007", and
	 * count 1234 gives "A1234". A negative count gives the letter followed by dashes. The ticket
	 * id is empty.
	 */
	public Ticket statusTicket() {
		if (this.count >= 0)
			return Ticket.getInstance("", this.letter + String.format("%03d", this.count), this.id, this.queue);
		else return Ticket.getInstance("", this.letter + "---", this.id, this.queue);
	}
	
	@Override
	public String toString() {
		// This is the display text that Swing lists and combo boxes show; services with requeue
		// get an "[AR] " prefix.
		String tos = this.name;
		if (hasAutomaticRequeue() )
			tos = "[AR] " + tos;
		return tos;
	}
	
	@Override
	public int compareTo(Service o) {
		return getName().compareToIgnoreCase(o.getName());
	}
	
}
