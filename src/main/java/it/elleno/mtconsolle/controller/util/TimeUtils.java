package it.elleno.mtconsolle.controller.util;

import java.util.HashMap;

//=========================================================================================================//
//																										   //
//								I M P L E M E N T A Z I O N E   D E I   T I M E R						   //
//																										   //
//-------------------------------------------------------------------------------------------------------- //

//
//
// Utilizzo in polling
//
//	La classe raccoglie tutti i timer attivi all'interno di una collection (HashMap). Per ciascun timer
//	mantiene il tempo di start e il tempo di durata ammesso per il timeout. 
//
//	Per verificare se un timer è scaduto è necessario invocare il metodo isTimeout(nome_timer).
//
//	Per resettare un timer è necessario invocare il metodo resetTimer(nome_timer).
//
//


public class TimeUtils {

    
    //------------------------------------------------------------//
    // Dichiarazione dell'insieme dei timer                       //
    //------------------------------------------------------------//
    private static HashMap<String, TimerBean> mHMTimers=null;

    
    //------------------------------------------------------------//
    // Dichiarazione dell'istanza della classe                    //
    //------------------------------------------------------------//
    private static TimeUtils instance=null;
	
	
    //------------------------------------------------------------//
    // Metodo per trasformare la classe in singleton              //
    //------------------------------------------------------------//
	public static TimeUtils getInstance () {
			
			// Verifica di non avere già l'istanza della classe
			if (instance==null)
				// Non esiste una istanza, pertanto creala
				instance = new TimeUtils();
	
			// ritorna l'istanza della classe
			return instance;
	}
	
	
    
	//------------------------------------------------------------//
    // Metodo per il ritardo temporizzato                         //
    //------------------------------------------------------------//
	public static void delay(long msecs) {
		 // An interruption is swallowed. The sleep ends early and the thread's interrupt flag
		 // stays cleared.
		 try {
			 // A negative msecs throws IllegalArgumentException, which is also swallowed, so the
			 // call returns at once.
			 Thread.sleep(msecs);
		 } catch (Exception e) {}
	}
	
	
	
	//------------------------------------------------------------//
    // Costruttore della classe                                   //
    //------------------------------------------------------------//
	private TimeUtils () {
		
		// Se l'HashMap dei timer non è mai stato creato, lo crea vuoto
		if (mHMTimers==null)
			mHMTimers=new HashMap<String, TimerBean>();
	}
	
	
	
	//------------------------------------------------------------//
    // Imposta un timer                                           //
    //------------------------------------------------------------//
	public static void setTimer (String timerName, long durationInMsecs) {
		
		// Se l'HashMap dei timer non è mai stato creato, lo crea vuoto
		if (mHMTimers==null)
			mHMTimers=new HashMap<String, TimerBean>();
		
		// Inserisce un timer con quell'identificativo
		mHMTimers.put(timerName, new TimerBean(System.currentTimeMillis(), durationInMsecs));
	}
	
	
	
	//------------------------------------------------------------//
    // Resetta un timer                                           //
    //------------------------------------------------------------//
	public static void resetTimer (String timerName) {
		
		// Se l'HashMap dei timer non è mai stato creato, lo crea vuoto
		if (mHMTimers==null)
			mHMTimers=new HashMap<String, TimerBean>();
		
		// Unknown names are ignored. A reset keeps the original duration and only moves the start
		// to now.
		if (mHMTimers.containsKey(timerName)) {		
			TimerBean tb = mHMTimers.get(timerName);
			tb.reset();	
		}		
	}

	
	
	//------------------------------------------------------------//
    // Verifica se esiste un timer                                //
    //------------------------------------------------------------//
	public static boolean hasTimer (String timerName) {
		
		// Se l'HashMap dei timer non è mai stato creato, il timer non esiste
		if (mHMTimers==null)
			return false;
		
		// Timers are never removed, so a name stays known after it has timed out. isTimeout on a
		// name that was never set throws NullPointerException once the map exists.
		return mHMTimers.containsKey(timerName);
	}
	

	
	//------------------------------------------------------------//
    // Verifica se un determinato timer è scaduto                 //
    //------------------------------------------------------------//
	public static boolean isTimeout (String timerName) {
		
		// Se l'HashMap dei timer non è mai stato creato, ritorna false
		// ad indicare che il timer non è scaduto
		if (mHMTimers==null)
			return false;
		
		// Verifica se è scaduto il timer con quell'identificativo
		if ((System.currentTimeMillis()-mHMTimers.get(timerName).getStart())>=mHMTimers.get(timerName).getDuration())
			return true;
		else
			return false;
	}	
}
