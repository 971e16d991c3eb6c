package it.elleno.mtconsolle.controller.util;

/**
 * Holds a start and a duration in milliseconds, on the System.currentTimeMillis clock.
 */
public class TimerBean {
	
	
    //--------------------------------------//
    // Dichiarazione delle variabili        //
    //--------------------------------------//
	private long mStart;  // Contiene il momento dell'avvio del timer
	private long mDuration; // Contiene la durata del timer

	
	public TimerBean (long start, long duration) {
		mDuration = duration;
		mStart = start;
	}
	
	
	public long getDuration () {
		return mDuration;
	}
	
	
	public long getStart () {
		return mStart;
	}
	
	
	/**
	 * Restarts the timer from now. The duration is unchanged.
	 */
	public void reset () {
		mStart = System.currentTimeMillis();
	}
}
