/*
 * Stand-in for JIntellitype's HotkeyListener (Windows global hotkeys), used
 * where the real library cannot load. See JIntellitype in this folder.
 */
package com.melloware.jintellitype;

public interface HotkeyListener {

	void onHotKey(int identifier);

}
