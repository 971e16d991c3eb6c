/*
 * Defines the command strings that ActionEvents carry, so listeners can tell which console action
 * was requested. ServicePanel sends AC_CALL when its ticket label is clicked.
 */
package it.elleno.mtconsolle.model;

public class ActionCommand {
	/**
	 * Main actions use plain numbers and preference changes use a "PREFS_" prefix. Each value is
	 * distinct, so a new constant must not reuse an existing string.
	 */
	public final static String
	
		AC_CALL							= "0",
		AC_RECALL						= "1",
		AC_TRANSFER						= "2",
		AC_MANUAL_CALL					= "3",
		AC_SETTINGS						= "4",
		AC_MESSAGE						= "5",
		AC_AUTOCALL						= "6",
		AC_SERVICES						= "7",
		AC_SAVE							= "8",
		AC_SHUTDOWN						= "9",
		AC_DONE							= "10",
		AC_TICKET_POPUP					= "11",
		AC_CANCEL						= "12",
		AC_COMPLETE_TRANSFER			= "13",
		AC_COMPLETE_MANUAL_CALL			= "14",
		
		AC_ON_TOP						= "15",
		
		//PREFERENCES
		AC_PREFS_CHANGE_SYSTEM			= "PREFS_0",
		AC_PREFS_SET_IP_PORT			= "PREFS_1",
		AC_PREFS_AUTO_REQUEUE			= "PREFS_2",
		AC_PREFS_ENABLE_PASSWORD		= "PREFS_3",
		AC_PREFS_SET_PASSWORD			= "PREFS_4",
		AC_PREFS_CHANGE_THEME			= "PREFS_5",
		AC_PREFS_CALL_HOTKEY			= "PREFS_6",
		AC_PREFS_RECALL_HOTKEY			= "PREFS_7",
		AC_PREFS_TRANSFER_HOTKEY		= "PREFS_8",
		AC_PREFS_ALWAYS_ON_TOP			= "PREFS_9",
		AC_PREFS_AUDIO_PREVIEW			= "PREFS_10",
		AC_PREFS_ENABLE_AUDIO			= "PREFS_11",
		AC_PREFS_CHANGE_AUDIO			= "PREFS_12";
}
