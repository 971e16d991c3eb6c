/*
 * Printer conditions reported by name in SERVICES replies; each carries two integer codes returned
 * by toWintecValue and toZonerichValue.
 */
package it.elleno.mtconsolle.controller.queue;

public enum PrinterStatus {
	NoError(0, 0), PaperEnds(0, 16), DoorOpen(0, 1), DoorOpenAndPaperEnds(0, 17);

	private int wintecValue;
	private int zonerichValue;
	
	PrinterStatus(int wintecValue, int zonerichValue){
		this.wintecValue = wintecValue;
		this.zonerichValue = zonerichValue;
	}
	
	public int toWintecValue(){
		return wintecValue;
	}

	public int toZonerichValue(){
		return zonerichValue;
	}
}
