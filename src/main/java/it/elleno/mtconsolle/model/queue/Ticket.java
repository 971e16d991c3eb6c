/*
 * Value object for one ticket: an id, the label shown to users, the owning service id and a queue
 * count. The constructor is private, so instances come only from the two static factories.
 */
package it.elleno.mtconsolle.model.queue;

public class Ticket {

	private String id;
	private int serviceId;
	private int queueCount;
	private String label;
	
	
	/**
	 * Placeholder ticket with id "0", service id -1 and queue count 0.
	 */
	public static Ticket voidInstance() {
		return new Ticket("0", "• • • •", -1, 0);
	}
	
	public static Ticket getInstance(String id, String label, int serviceId, int queueCount) {
		return new Ticket(id, label, serviceId, queueCount);
	}
	
	private Ticket(String id, String label, int serviceId, int queueCount) {
		this.id = id;
		this.label = label;
		this.serviceId = serviceId;
		this.queueCount = queueCount;
	}
	
	public String getId() {
		return id;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}
	
	public int getServiceId() {
		return serviceId;
	}
	
	public void setQueueCount(int queueCount) {
		this.queueCount = queueCount;
	}
	
	public int getQueueCount() {
		return queueCount;
	}
	
	/**
	 * The label alone is the display text, so combo boxes and lists show only the ticket label.
	 */
	@Override
	public String toString() {
		return label;
	}
	
}
