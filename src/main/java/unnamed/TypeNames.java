package unnamed;

import java.util.Hashtable;

/**
 * One table of the names the parsers know: tags, attributes, CSS properties
 * and their values, each with its numeric code. A name outside the table is
 * coded by its hash (h = h * 65599 + c), which is how named colours are found.
 */
public final class TypeNames {
	private static final String[] NAMES = {
			// -- tags
			"dt", "dd", "dl", "ul", "s", "br", "address", "button", "meta", "sub", "sup", "select", "td", "tr",
			"mtt", "big", "link", "abbr", "span", "iframe", "h6", "h5", "h4", "code", "h3", "kbd", "hr", "h2",
			"title", "h1", "small", "head", "ol", "tt", "script", "a", "form", "b", "strong", "li", "area",
			"style", "map", "cite", "param", "p", "optgroup", "option", "strike", "body", "label", "var", "div",
			"noscript", "html", "nobr", "textarea", "em", "samp", "img", "table", "i", "object", "input",
			"blockquote", "text",
			// -- WML and mtt tags
			"card", "mtttext", "mttinput", "isindex", "do", "setvar", "fieldset", "postfield", "timer", "prev",
			"u", "go", "onevent", "wml", "anchor", "mttmusic", "pre", "refresh",
			// -- attributes and their values
			"sound", "singer", "size", "content", "content-type", "accept", "start", "sendreferer", "border", "checked",
			"for", "src", "cellpadding", "bordercolor", "selected", "background", "multiple", "file", "format",
			"target", "onenterforward", "onenterbackward", "usemap", "hidden", "alt", "state", "cellspacing",
			"onclick", "media", "newcontext", "none", "rev", "type", "colspan", "method", "submit", "bgcolor",
			"name", "color", "charset", "ontimer", "reset", "rel", "frame", "class", "rules", "underline",
			"value", "coords", "valuetype", "width", "xmlns", "checkbox", "caption", "action", "url", "tabindex",
			"align", "lang", "id", "onpick", "onload", "valign", "default", "enctype", "loop", "focus",
			"password", "image", "rowspan", "radio", "nowrap", "placeholder", "localsrc", "height", "cols",
			"http-equiv", "rows", "maxlength", "mode", "href", "mttheader", "mttsearch", "mtturl",
			// -- CSS properties
			"font-weight", "font-size", "font-style", "line-height", "background-color", "text-decoration",
			"display",
			// -- CSS values
			"bold", "bolder", "normal", "lighter", "medium", "smaller", "large", "x-large", "xx-large", "larger",
			"x-small", "xx-small", "italic", "oblique", "top", "left", "center", "right", "bottom", "repeat",
			"repeat-x", "repeat-y", "no-repeat", "scroll", "fixed" };

	private static final short[] CODES = {
			// -- tags
			12, 17, 29, 34, 53, 67, 69, 71, 74, 107, 108, 111, 112, 127,
			132, 138, 149, 158, 177, 180, 187, 192, 197, 201, 202, 203, 207, 212,
			215, 217, 220, 224, 242, 243, 244, 246, 259, 266, 281, 282, 284,
			295, 313, 320, 325, 326, 343, 356, 389, 424, 425, 427, 435,
			462, 474, 484, 493, 547, 552, 568, 636, 661, 690, 730,
			743, 464,
			// -- WML and mtt tags
			39, 83, 196, 213, 222, 391, 265, 369, 235, 456,
			471, 497, 527, 548, 576, 763, 924, 937,
			// -- attributes and their values
			18, 558, 24, 32, 47, 49, 50, 56, 64, 72,
			88, 93, 96, 101, 118, 120, 133, 164, 166,
			185, 194, 195, 218, 221, 223, 234, 237,
			239, 240, 245, 254, 255, 274, 302, 316, 321, 327,
			329, 335, 345, 357, 365, 368, 371, 385, 386, 399,
			415, 416, 419, 421, 422, 423, 429, 431, 454, 469,
			475, 480, 482, 496, 499, 506, 507, 512, 513, 516,
			543, 560, 577, 580, 581, 617, 621, 650, 676,
			705, 729, 764, 873, 1099, 160, 226, 489,
			// -- CSS properties
			76, 84, 85, 136, 141, 495,
			522,
			// -- CSS values
			154, 171, 426, 452, 46, 147, 175, 322, 323, 186,
			488, 557, 442, 646, 51, 146, 398, 510, 549, 336,
			264, 693, 523, 331, 420 };

	private static Hashtable byName = null;
	private static Hashtable byCode = null;

	private static synchronized void init() {
		if (byName == null) {
			byName = new Hashtable(NAMES.length * 2);
			byCode = new Hashtable(NAMES.length * 2);
			for (int i = 0; i < NAMES.length; i++) {
				byName.put(NAMES[i], new Integer(CODES[i]));
				byCode.put(new Integer(CODES[i]), NAMES[i]);
			}
		}
	}

	/**
	 * Returns the code of a name (case does not matter), -1 for <code>null</code>.
	 */
	public static int codeOf(String name) {
		if (name == null) {
			return -1;
		}
		init();
		String key = name.toLowerCase();
		Integer code = (Integer) byName.get(key);
		if (code != null) {
			return code.intValue();
		}
		int h = 0;
		for (int i = 0; i < key.length(); i++) {
			h = h * 65599 + key.charAt(i);
		}
		return h;
	}

	/**
	 * Returns the lower-case name of a code, or <code>null</code>.
	 */
	public static String getName(int code) {
		init();
		return (String) byCode.get(new Integer(code));
	}
}
