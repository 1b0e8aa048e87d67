package unnamed;

/**
 * The borders of a box: per side (top, right, bottom, left) the width in
 * pixels, 1 when the border is drawn, and the colour.
 */
public final class Border {
	public short priority = 0;
	public int[][] values = new int[4][3];

	/**
	 * Sets a border property.
	 * @param side 0 top, 1 right, 2 bottom, 3 left, -1 all sides.
	 * @param kind 0 width, 1 style, 2 colour, -1 the shorthand of all three.
	 */
	public final void setProperty(int side, int kind, String value) {
		int from = side < 0 ? 0 : side;
		int to = side < 0 ? 3 : side;
		for (int i = from; i <= to; i++) {
			if (kind < 0) {
				String[] parts = GeneralUtils.splitOnWhitespace(separate(value));
				for (int j = 0; j < parts.length; j++) {
					setPart(i, kindOf(parts[j]), parts[j]);
				}
			} else {
				setPart(i, kind, value);
			}
		}
	}

	private static final String[] STYLES = { "none", "hidden", "solid", "dotted", "dashed", "double", "groove",
			"ridge", "inset", "outset" };

	// An inline style reaches here with its spaces stripped (KeyValueList): parts joined as in
	// "1pxsolid#ff0000" are set apart again after "px", before "#" and around the style keywords.
	private static String separate(String value) {
		value = GeneralUtils.replaceFrom(GeneralUtils.replaceFrom(value, 0, "px", "px "), 0, "#", " #");
		for (int i = 0; i < STYLES.length; i++) {
			value = GeneralUtils.replaceFrom(value, 0, STYLES[i], " " + STYLES[i] + " ");
		}
		return value;
	}

	private static int kindOf(String part) {
		if (part.endsWith("px") || GeneralUtils.isDigits(part) || "thin".equals(part)
				|| "medium".equals(part) || "thick".equals(part)) {
			return 0;
		}
		for (int i = 0; i < STYLES.length; i++) {
			if (STYLES[i].equals(part)) {
				return 1;
			}
		}
		return 2;
	}

	private void setPart(int side, int kind, String value) {
		switch (kind) {
		case 0:
			if ("thin".equals(value)) {
				values[side][0] = 1;
			} else if ("medium".equals(value)) {
				values[side][0] = 2;
			} else if ("thick".equals(value)) {
				values[side][0] = 3;
			} else {
				values[side][0] = ComputedStyle.parseLength(value)[1];
			}
			break;
		case 1:
			values[side][1] = ("none".equals(value) || "hidden".equals(value)) ? 0 : 1;
			if (values[side][1] == 1 && values[side][0] == 0) {
				values[side][0] = 1;
			}
			break;
		case 2:
			values[side][2] = ComputedStyle.parseColor(value);
			break;
		}
	}

	public final boolean sameAs(Border other) {
		if (other == null || other.priority != priority) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 3; j++) {
				if (values[i][j] != other.values[i][j]) {
					return false;
				}
			}
		}
		return true;
	}
}
