/*
 * Holds the active color table and rebuilds it when the display mode changes. setMode picks one of
 * three built-in tables, dims it in place through scalePalette by the current level, and installs
 * a new theme that keeps the old scene's enabled flag and takes the user's settings. setLevel only
 * stores and persists the level; the table is rescaled the next time setMode or loadDefaultPalette
 * rebuilds it.
 */
package unnamed;

/**
* Provides color palettes and simple color utility helpers.
*/
public final class ColorPalette {
	// Palette mode selection value. 0 = default, 1 = alternate, 2 = special
	private static int mode = 0;

	// Brightness / intensity level used when rendering colors
	public static int level = 5;

	// Pre-defined scale steps (0..10). These determine how colors are scaled by `level`.
	public static final int[] SCALE_STEPS = new int[] {0, 1, 2, 4, 8, 10};

	// Active color palette as an int array of RGB values. Index 82 is used as 'accent'.
	public static int[] palette;

	static {
		// Runs at level 5, which maps to step 10, so the default table starts at full brightness.
		loadDefaultPalette();
	}

	public static int getMode() {
		return mode;
	}

	public static void setLevel(int cycle) {
		// Passing -1 steps the level down and wraps from 1 back to 5, giving 5, 4, 3, 2, 1, 5; any
		// other value is stored without a range check.
		if (cycle == -1) {
			if (--level == 0) {
				level = 5;
			}
		} else {
			level = cycle;
		}
		// Persist the current level to the store (key 65545)
		RecordStoreCache2.getDb3().putInt(65545, level);
	}

	public static void setMode(int newMode) {
		// Java's % keeps the sign, so setMode(4) selects mode 1, but setMode(-1) leaves the mode
		// at -1 and matches no branch.
		mode = newMode %= 3;
		// An unmatched mode re-applies the current scene
		Theme theme;
		// Read before the scene is replaced, so the new theme inherits the old one's enabled
		// state.
		boolean wasEnabled = (theme = Engine.getScene()).isEnabled();
		if (newMode == 0) {
			loadDefaultPalette();
			theme = new ThemeRenderer();
		} else if (newMode == 2) {
			palette = new int[] {
				855568, 5329233, 11711154, 7039851, 10132122, 3044255, 10868211, 0,
				5329233, 10132122, 3355443, 2236962, 864850, 5263440, 2236962, 2829099,
				5263440, 2171169, 3684408, 14281687, 11711154, 2048093, 2039583, 2171169,
				862532, 1590897, 1644825, 2434341, 2048093, 2048093, 5789527, 2631720,
				5789527, 11711154, 0, 11574, 931414, 7042169,
				5201766, 728624, 0, 7039851, 6845561, 6058871,
				5271157, 5073782, 1710618, 3026478, 2048093, 1842204, 2236962, 1842204,
				2236962, 4868682, 1907997, 2105633, 1318956, 4868682, 1907997, 1645082,
				6107401, 10384897, 5256204, 6052956, 10980155, 3823217, 6447714, 7039851,
				5066061, 6447714, 4868682, 1907997, 864850, 2048093, 2048093, 0,
				0, 2763306, 1644825, 6447714, 4868682, 1907997, 0, 2181483,
				1653074, 6710886, 6710886, 1645593, 527368, 4342082, 2170913, 2170913,
				1191950, 1319689, 5728889, 1781567, 5263440, 2894892, 2002398, 2002398,
				263172, 6710886, 2368291, 5592405, 2368291, 8409894, 11773017, 8416794,
				4342082, 2170913, 15774229, 14553361
			};
			// Each table is rebuilt from its literal before scaling, so repeated mode changes
			// never compound the dimming.
			scalePalette(palette, level);
			theme = new NightPalette();
		} else if (newMode == 1) {
			palette = new int[] {
				16777215, 0, 16777215, 15115183, 16777215, 3044255, 10868211, 16777215,
				0, 16777215, 11184810, 16119537, 12272742, 0, 16777215, 10132122,
				0, 0, 4079166, 14281687, 14281687, 94413, 14473694, 15262955,
				11618921, 13142940, 16777215, 10132122, 13128308, 13128308, 529697, 1987721,
				11429500, 16777215, 16777215, 14505352, 8932962, 16119285, 15640508, 2782637,
				16777215, 0, 16703723, 16031929, 15830441, 16295101, 14474460, 12366276,
				12541310, 14013909, 16777215, 14013909, 16119537, 14735333, 16777215, 16733324,
				12038852, 14114184, 11750505, 8012396, 6109033, 16745652, 16736926, 16777215,
				14735333, 16761304, 15445699, 16777215, 11750505, 15511235, 14179207, 11881321,
				14505352, 13928610, 12541310, 14408667, 16777215, 13801893, 11750505, 15511235,
				14179207, 11881321, 16777215, 15755415, 12537453, 16777215, 7952215, 16250879,
				16777215, 13692334, 12050057, 12437198, 14677450, 12381337, 0, 14196401,
				0, 14541286, 15830185, 14196401, 16775162, 16176864, 16042969, 12277111,
				16042969, 12548144, 16771711, 14337633, 16642482, 16245891, 15774229, 14553361
			};
			scalePalette(palette, level);
			theme = new DefaultPalette();
		}
		// These settings are applied before Engine.setScene installs the theme.
		Settings settings = Settings.getInstance();
		theme.setFontSize(settings.dataSize);
		theme.setSpacing(settings.level);
		theme.setAlpha(settings.difficulty);
		theme.setEnabled(wasEnabled);

		Engine.setScene(theme);
	}

	private static void loadDefaultPalette() {
		palette = new int[] {
			16777215, 0, 16777215, 8040178, 16777215, 16772778, 12285747, 16777215,
			0, 16777215, 11184810, 16119537, 94413, 0, 16777215, 10132122,
			0, 0, 4079166, 14281687, 14281687, 94413, 14147041, 14739951,
			3506875, 6134729, 16777215, 10132122, 562678, 562678, 529697, 1987721,
			529697, 16777215, 16777215, 347533, 943272, 15135995, 11454165, 2782637,
			9585708, 0, 14874111, 13429239, 11788018, 11394033, 14474460, 11059917,
			562678, 14013909, 16777215, 14013909, 16119537, 13755116, 16777215, 2183552,
			11059917, 2397919, 1074604, 1591931, 10504960, 16104704, 14256640, 14869218,
			16772788, 15200242, 9620463, 16777215, 1134455, 9356520, 1803725, 22935,
			3636173, 3975401, 559832, 14408667, 16777215, 7446998, 1398142, 9620463,
			2331869, 1074604, 16777215, 1154038, 159947, 16777215, 0, 16250879,
			16777215, 13692334, 12050057, 12437198, 14677450, 12381337, 5728889, 6129355,
			0, 14541286, 1755609, 2281681, 16120831, 13100023, 10733511, 1144780,
			10733511, 12548144, 16771711, 14337633, 16642482, 16245891, 15774229, 14553361
		};
		scalePalette(palette, level);
	}

	public static int getAccentColor() {
		return palette[82];
	}

	public static int scaleColor(int rgb, byte scaleIndex) {
		// Indices outside 0..5 leave the color unchanged, so an out-of-range level causes no
		// failure here.
		if (scaleIndex >= 0 && scaleIndex < SCALE_STEPS.length) {
			int scale = SCALE_STEPS[scaleIndex];
			// Each channel is multiplied by the scale and divided by 10 with truncation, and any
			// bits above the low 24 are dropped. For example, 0xFF8040 at index 2 (scale 2) gives
			// 51, 25 and 12, which is 0x33190C. Step 10 returns the value untouched, and step 0
			// gives black.
			return scale == 10 ? rgb : (rgb >> 16 & 255) * scale / 10 << 16 | (rgb >> 8 & 255) * scale / 10 << 8 | (rgb & 255) * scale / 10;
		} else {
			return rgb;
		}
	}

	public static void scalePalette(int[] palette, int scaleIndex) {
		if (palette != null) {
			for (int i = 0; i < palette.length; i++) {
				// Rewrites the array in place. The byte cast wraps the index, so 261 acts as 5,
				// and a null array is skipped.
				palette[i] = scaleColor(palette[i], (byte)scaleIndex);
			}
		}
	}
}
