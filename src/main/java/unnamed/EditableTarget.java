package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A one-line text field drawn on the canvas: multi-tap entry on the number keys,
 * '#' changes the mode (abc, ABC, 123), '*' opens the symbol picker.
 */
public final class EditableTarget {

	public static final int MODE_LOWER = 1;

	public static final int MODE_UPPER = 2;

	public static final int DEFAULT_MODE = MODE_LOWER;

	private static final String[] KEY_CHARS = { " 0", ".,/:@-_?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

	public SymbolPicker symbolPicker;

	private StringBuffer text = new StringBuffer();

	private int maxSize;

	private int mode;

	private int caret;

	private boolean active;

	private boolean touchMode;

	private Font font = TextRenderer.fontPlain;

	private Rect2 bounds = new Rect2();

	// multi-tap: the key pressed last, when, and how often in a row
	private int lastKey = -1;

	private long lastKeyTime;

	private int tapCount;

	public EditableTarget(String text, int maxSize, int mode) {
		this.maxSize = maxSize;
		this.mode = mode;
		this.symbolPicker = new SymbolPicker(this);
		setText(text);
	}

	public final void setFont(Font font) {
		this.font = font;
		bounds.height = font.getHeight() + 4;
	}

	public final void setTouchMode(boolean touchMode) {
		this.touchMode = touchMode;
	}

	public final void setBounds(int x, int y, int width) {
		bounds.set(x, y, width, font.getHeight() + 4);
	}

	public final Rect2 getBounds() {
		return bounds;
	}

	public final void setActive(boolean active) {
		this.active = active;
		lastKey = -1;
	}

	public final boolean isActive() {
		return active;
	}

	public final void setText(String value) {
		text.setLength(0);
		if (value != null) {
			text.append(value.length() > maxSize ? value.substring(0, maxSize) : value);
		}
		caret = text.length();
		lastKey = -1;
	}

	public final String getText() {
		return text.toString();
	}

	public final int getLength() {
		return text.length();
	}

	public final void clear() {
		setText("");
	}

	public final int getCaretPosition() {
		return caret;
	}

	public final int getMaxSize() {
		return maxSize;
	}

	public final int getMode() {
		return mode;
	}

	// abc -> ABC -> 123 -> abc
	public final void toggleMode() {
		if (mode == MODE_LOWER) {
			mode = MODE_UPPER;
		} else if (mode == MODE_UPPER) {
			mode = 0;
		} else {
			mode = MODE_LOWER;
		}
		lastKey = -1;
	}

	public final boolean isPickerOpen() {
		return symbolPicker.closing;
	}

	// Inserts s at pos, as far as the maximum size allows.
	public final void insert(String s, int pos) {
		if (s == null) {
			return;
		}
		if (text.length() + s.length() > maxSize) {
			s = s.substring(0, maxSize - text.length());
		}
		if (pos < 0 || pos > text.length()) {
			pos = caret;
		}
		text.insert(pos, s);
		caret = pos + s.length();
		lastKey = -1;
	}

	// The symbol picker has a symbol chosen.
	public final void onSymbolSelected() {
		insert(String.valueOf(symbolPicker.getSelectedChar()), caret);
	}

	// Returns true if the key was used for editing.
	public final boolean handleKey(int keyCode) {
		MainCanvas display = MainCanvas.getInstance();
		if (keyCode == '#') {
			toggleMode();
			return true;
		}
		if (keyCode == '*') {
			symbolPicker.closing = true;
			lastKey = -1;
			return true;
		}
		if (keyCode >= '0' && keyCode <= '9') {
			typeKey(keyCode);
			return true;
		}
		if (display.isHelpKey(keyCode) || keyCode == 8) {
			if (caret > 0) {
				text.deleteCharAt(--caret);
			}
			lastKey = -1;
			return true;
		}
		if (keyCode > ' ') {
			// a device with a full keyboard sends the character itself
			insert(String.valueOf((char) keyCode), caret);
			return true;
		}
		int action = display.getGameAction(keyCode);
		if (action == 2 && caret > 0) {
			caret--;
			lastKey = -1;
			return true;
		}
		if (action == 5 && caret < text.length()) {
			caret++;
			lastKey = -1;
			return true;
		}
		return false;
	}

	private void typeKey(int keyCode) {
		long now = GeneralUtils.now();
		if (mode == 0) {
			insert(String.valueOf((char) keyCode), caret);
			return;
		}
		String chars = KEY_CHARS[keyCode - '0'];
		if (keyCode == lastKey && now - lastKeyTime < 1000L && caret > 0) {
			tapCount = (tapCount + 1) % chars.length();
			char c = chars.charAt(tapCount);
			text.setCharAt(caret - 1, mode == MODE_UPPER ? Character.toUpperCase(c) : c);
		} else {
			tapCount = 0;
			if (text.length() >= maxSize) {
				lastKey = -1;
				return;
			}
			char c = chars.charAt(0);
			insert(String.valueOf(mode == MODE_UPPER ? Character.toUpperCase(c) : c), caret);
		}
		lastKey = keyCode;
		lastKeyTime = now;
	}

	// Draws the text; the caret is shown while editing.
	public final void paintField(boolean editing, Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(bounds.x + 2, bounds.y, bounds.width - 4, bounds.height);
		g.setFont(font);
		String value = text.toString();
		int caretX = font.substringWidth(value, 0, caret);
		// keep the caret inside the field
		int shift = 0;
		if (caretX > bounds.width - 8) {
			shift = caretX - (bounds.width - 8);
		}
		int x = bounds.x + 3 - shift;
		int y = bounds.y + 2;
		g.setColor(0);
		g.drawString(value, x, y, Graphics.TOP | Graphics.LEFT);
		if (editing && active && !touchMode) {
			g.drawLine(x + caretX, y, x + caretX, y + font.getHeight() - 1);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
