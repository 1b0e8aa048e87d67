/*
 * Maps keys to menu commands and throttles repeated key commands, all through static state.
 * rebuildMenu fills menuEntries from one of two {key code, command} tables, chosen by the Settings
 * mode, and wraps each command as the lParam of a type-263 Event. findEntry and buildLabels read
 * that list, so rebuildMenu must run first. Per-key use counters live in two 14-byte arrays, one
 * per mode; they load lazily from two records of RecordStoreCache2.getDb3() and are written back
 * on each change. handleRepeatKey counts presses of the same key and passes it to dispatchCommand
 * once the requested count is reached, but only while that key's counter is below 3.
 */
package unnamed;

import java.util.Vector;

public final class MenuController {
	/**
	 * Null until the first rebuildMenu call, which creates it; later calls refill it in place.
	 */
	private static Vector menuEntries = null;
	/**
	 * Rows of {key code, command id}, used when Settings is enabled.
	 */
	private static int [][] keyToCommand = {
		{49, 1},
		{50, 16},
		{51, 3},
		{52, 2},
		{53, 9},
		{54, 4},
		{55, 14},
		{56, 13},
		{57, 15},
		{48, 10},
		{42, 12},
		{35, 11},
		{2, 5},
		{5, 6},
		{1, 7},
		{6, 8},
	};
	/**
	 * Rows of {key code, command id}, used when Settings is disabled. Here commands 1 and 2 sit on
	 * two keys each, and ids 17 to 19 appear only in this table.
	 */
	private static int [][] fallbackKeyMap = {
		{ 2, 1 },
		{ 5, 2 },
		{ 6, 6 },
		{ 1, 5 },

		{'1', 9 },
		{'2', 7 },
		{'3', 15 },
		{'4', 1 },
		{'5', 19 },
		{'6', 2 },
		{'7', 17 },
		{'8', 8 },
		{'9', 16 },
		{'0', 18 },
		
		{'*', 13 },
		{'#', 11 },
	};
	
	private static int repeatCount;
	private static byte lastKeyCode = -1;
	private static long lastKeyTime;
	/**
	 * In each byte, the low nibble counts uses of that key code (0..13) and the high nibble holds
	 * a second counter. primaryState serves the enabled mode (record 0x10006) and secondaryState
	 * the disabled mode (record 0x10007).
	 */
	private static byte [] primaryState;
	private static byte [] secondaryState;
	
	/**
	 * Linear search in which the first entry with a matching key code wins. Null means no match,
	 * or no menu built yet.
	 */
	public static Event findEntry(int code) {
		if (menuEntries != null) {
			int size = menuEntries.size();
			for (int i = 0; i < size; i++) {
				KeyedEvent keyEvent = (KeyedEvent)(menuEntries.elementAt(i));
				if (keyEvent.code == code)
					return keyEvent.event;
			}
		}
		return null;
	}
	
	public static Vector buildLabels() {
		Vector labels = new Vector(11);
		
		// Assumes rebuildMenu has already run, since menuEntries is null before that.
		for (int i = 0; i<menuEntries.size(); i++) {
			String hint = "";
			
			KeyedEvent ev = (KeyedEvent)(menuEntries.elementAt(i));
			switch (ev.event.lParam) {
			case 1:
				hint = "Вверх стран.";
				break;
			case 2:
				hint = "Вниз стран.";
				break;
			case 3:
				hint = "Начало";
				break;
			case 4:
				hint = "Низ";
				break;
			case 5:
				break;
			case 6:
				break;
			case 7:
				hint = "Перейти вверх";
				break;
			case 8:
				hint = "Перейти вниз";
				break;
			case 9:
				hint = "Контекстное меню";
				break;
			case 10:
				hint = "Темы";
				break;
			case 11:
				break;
			case 12:
				hint = "Полный экран";
				break;
			case 13:
				hint = "Обновить";
				break;
			case 14:
				hint = "Пред. вкадка";
				break;
			case 15:
				hint = "След. вкладка";
				break;
			case 16:
				hint = "Вперед";
				break;
			case 17:
				hint = "Назад";
				break;
			case 18:
				hint = "Дом.";
				break;
			case 19:
				hint = "Ок";
				break;
			}
			
			// Skips commands with no hint (5, 6, 11 and unknown ids) and codes that MainCanvas
			// does not report as game keys. Each label is {hint, key character}.
			if (hint.length() > 0) {
				MainCanvas.getInstance();
				if (MainCanvas.isGameKey(ev.code)) {
					labels.addElement(new String[] {hint, String.valueOf((char)ev.code)});
				}
			}
		}
		
		return labels;
	}
	
	public static void rebuildMenu() {
		if (menuEntries == null)
			menuEntries = new Vector(5, 5);
		else
			menuEntries.removeAllElements();
		int [][] keys;
		if (Settings.getInstance().getEnabled())
			keys = keyToCommand;
		else
			keys = fallbackKeyMap;
			
		for (int i = 0; i < keys.length; i++) {
			Event event = new Event(263);
			event.lParam = keys[i][1];
			KeyedEvent kevent = new KeyedEvent(keys[i][0], event);
			menuEntries.addElement(kevent);
		}
	}
	
	public static void refreshMenu() {
		rebuildMenu();
	}
	private static void loadState(boolean flag) {
		if (flag) {
			// Loaded once per mode, after which the in-memory array is kept. Records longer than
			// 14 bytes are cut to 14, and shorter ones leave the remaining bytes at zero.
			if (primaryState == null) {
				primaryState = new byte[14];
				byte [] data = RecordStoreCache2.getDb3().getData(0x10006);
				if (data != null) {
					int size = data.length;
					if (size > 14)
						size = 14;
					for (int i = 0; i < size; i++)
						primaryState[i] = data[i];
				}
			}
		} else {
			if (secondaryState == null) {
				secondaryState = new byte[14];
				byte [] data = RecordStoreCache2.getDb3().getData(0x10007);
				if (data != null) {
					int size = data.length;
					if (size > 14)
						size = 14;
					for (int i = 0; i < size; i++)
						secondaryState[i] = data[i];
				}
			}
		}
	}
	/**
	 * Adds one to the low-nibble counter of code in the current mode's array. Codes outside 0..13
	 * are ignored.
	 */
	public static void advanceState(byte code, boolean flag) {
		boolean mode = Settings.getInstance().getEnabled();
		if ((code < 0) || (code >= 14))
			return;
		loadState(mode);
		if (mode == true)
			updateState(code, true, primaryState, 0x10006);
		else
			updateState(code, true, secondaryState, 0x10007);
	}
	
	private static void updateState(byte code, boolean flag, byte [] states, int id) {
		byte state = states[code];
		byte limit = 3;
		byte count;
		
		if (flag) {
			// flag picks the low nibble (true) or the high nibble (false). A counter already at 3
			// is left alone and nothing is written. Example: 0x21 with flag true becomes 0x22,
			// while 0x23 stays unchanged.
			count = (byte)(0xf & state);
			if (count >= limit)
				return;
		} else {
			count = (byte)(0xf & (state>>>4));
			if (count >= limit)
				return;
		}
		byte newCount = (byte)((count + 1) & 0xf);
		if (flag) {
			states[code] = (byte)((states[code] & 0xf0) | newCount);
		} else {
			states[code] = (byte)((states[code] & 0xf) | ((newCount<<4) & 0xf0));
		}
		// The whole 14-byte array is written back on every increment.
		RecordStoreCache2.getDb3().writeBytes(id, states, true);
	}
	
	public static void resetRepeat() {
		// The next accepted press, whatever its key, starts counting at 1.
		lastKeyCode = 0;
		repeatCount = 0;
	}
	
	public static void handleRepeatKey(byte keyCode, int count) {
		boolean isLimit = false;
		// isLimit becomes true only when the key is in 0..13 and its low-nibble counter is still
		// under 3; any other press is ignored.
		if ((keyCode >= 0) && (keyCode < 14)) {
			boolean mode = Settings.getInstance().getEnabled();
			
			loadState(mode);
			
			byte[] states;
			if (mode == true)
				states = primaryState;
			else
				states = secondaryState;
			
			byte limit = 3;
			byte state = states[keyCode];

			byte use = (byte)(0xf & state);
			if (use < limit)
				isLimit = true;
		}
		
		if (isLimit == false)
			return;

		if (keyCode == lastKeyCode) {
			// Keys 1 to 4 restart the run at 1 when at least 1000 ms have passed since their
			// previous press. Other keys keep counting regardless of timing.
			switch (keyCode) {
			case 1:
			case 2:
			case 3:
			case 4:
				long now = GeneralUtils.now();
				long dif = now - lastKeyTime;
				if (dif < 1000L)
					repeatCount++;
				else
					repeatCount = 1;
				lastKeyTime = now;
				break;
			default:
				repeatCount++;
				break;
			}
		} else {
			lastKeyCode = keyCode;
			repeatCount = 1;
			lastKeyTime = GeneralUtils.now();
		}
		// Example: with count 3, pressing key 2 three times with gaps under 1000 ms dispatches on
		// the third press and resets the run. A count of 1 or less dispatches on every accepted
		// press.
		if (repeatCount >= count) {
			repeatCount = 0;
			lastKeyCode = -1;
			lastKeyTime = 0;
			dispatchCommand(keyCode);
		}
	}
	
	public static void dispatchCommand(int command) {
		Settings settings = Settings.getInstance();
		
		// Commands 1 to 6 and 10 return early when Settings is disabled, and command 7 when it is
		// enabled. Only command 8 calls anything further (buildStateHint); every other branch ends
		// without an action.
		switch (command) {
		case 1:
			if (!settings.getEnabled())
				return;
			break;
		case 2:
			if (!settings.getEnabled())
				return;
			break;
		case 3:
			if (!settings.getEnabled())
				return;
			break;
		case 4:
			if (!settings.getEnabled())
				return;
			break;
		case 5:
			if (!settings.getEnabled())
				return;
			break;
		case 6:
			if (!settings.getEnabled())
				return;
			break;
		case 7:
			if (settings.getEnabled())
				return;
			break;
		case 8:
			buildStateHint();
			return;
		case 9:
			return;
		case 10:
			if (!settings.getEnabled())
				return;
			break;
		case 11:
			settings = Settings.getInstance();
			
			return;
		case 12:
			settings = Settings.getInstance();
			break;
		case 13:
			break;
		case 14:
			break;
		case 15:
			break;
		case 16:
			break;
		case 17:
			break;
		case 18:
			break;
		case 19:
			break;
		}
	}
	
	public static final void updateScreen() {
		Settings settings = Settings.getInstance();
	}
	
	public static final void updateScreenState(boolean withBackKey) {
		Settings settings = Settings.getInstance();
	}
	
	public static final void buildStateHint() {
		KeyBindingsScreen keys = KeyBindingsScreen.getInstance();
		StringBuffer sb = new StringBuffer();
		boolean flag = keys.enabled;
		
		// Appends '#', the tabs key character and a label, but only when the bindings screen is
		// enabled and its tabs key is not a space.
		if (flag && keys.tabsKey != ' ')
			sb.append("#").append((char)keys.tabsKey).append("Вкладки");
	}
	
	
	public static void showHint(int code) {
		
		// Only codes -101 and -102 produce a message, and its text depends on the Settings mode.
		if ((code == -101) || (code == -102)) {
		
			if (Settings.getInstance().getEnabled())
				MainCanvas.getInstance().showMessageIfIdle("5 Простые действия");
			else
				MainCanvas.getInstance().showMessageIfIdle("1 Простые действия");
		}
	}
}
