package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The rules of one style sheet: selectors with their declarations.
 */
public final class StyleSheet {
	public byte origin = 0; // -- 0 external sheet, 1 <style>
	private Vector rules = new Vector(); // -- ConfigRecord

	public final void addRule(Vector selectors, KeyValueList declarations) {
		for (int i = 0; i < selectors.size(); i++) {
			String selector = (String) selectors.elementAt(i);
			if (selector != null && selector.length() > 0) {
				CssSelector sel = new CssSelector(selector);
				rules.addElement(new ConfigRecord(sel, declarations, (short) (sel.getPriority() + origin)));
			}
		}
	}

	public final void appendSheet(StyleSheet sheet) {
		for (int i = 0; i < sheet.rules.size(); i++) {
			rules.addElement(sheet.rules.elementAt(i));
		}
	}

	/**
	 * Applies the matching rules to the style of the node. A later rule of the
	 * same priority wins, so the rules are applied from the last one. A style
	 * already pooled (shared with other nodes) is copied first.
	 */
	public final void apply(DomNode node) {
		boolean own = false;
		for (int i = rules.size() - 1; i >= 0; i--) {
			ConfigRecord rule = (ConfigRecord) rules.elementAt(i);
			if (rule.config.matches(node)) {
				if (!own) {
					node.poolEntry = copyOf(node.poolEntry);
					own = true;
				}
				node.poolEntry.applyRule(rule);
			}
		}
	}

	private static ComputedStyle copyOf(ComputedStyle style) {
		ComputedStyle copy = new ComputedStyle();
		if (style != null) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				style.writeTo(new DataOutputStream(bytes));
				copy.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
				copy.merge(style);
			} catch (IOException e) {
				return style;
			}
		}
		return copy;
	}
}
