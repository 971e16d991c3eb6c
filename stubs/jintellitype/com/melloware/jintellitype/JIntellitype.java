/*
 * Stand-in for JIntellitype (Windows global hotkeys), built where the real
 * library's DLLs cannot load. A registered key code pressed in any focused
 * window of this program calls onHotKey(identifier) on the listeners; keys
 * pressed in other programs are not seen.
 */
package com.melloware.jintellitype;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class JIntellitype {

	private static JIntellitype instance = null;

	private final List<HotkeyListener> listeners = new CopyOnWriteArrayList<HotkeyListener>();
	private final Map<Integer, Integer> hotkeys = new ConcurrentHashMap<Integer, Integer>();

	public static synchronized JIntellitype getInstance() {
		if (instance == null)
			instance = new JIntellitype();
		return instance;
	}

	private JIntellitype() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
			if (e.getID() == KeyEvent.KEY_PRESSED)
				for (Map.Entry<Integer, Integer> hotkey : hotkeys.entrySet())
					if (hotkey.getValue() == e.getKeyCode())
						for (HotkeyListener listener : listeners)
							listener.onHotKey(hotkey.getKey());
			return false;
		});
	}

	public void addHotKeyListener(HotkeyListener listener) {
		listeners.add(listener);
	}

	public void registerHotKey(int identifier, int modifier, int keycode) {
		// The modifier is ignored in this stub; JIntellitype fires only with those modifiers held.
		hotkeys.put(identifier, keycode);
	}

	public void unregisterHotKey(int identifier) {
		hotkeys.remove(identifier);
	}

}
