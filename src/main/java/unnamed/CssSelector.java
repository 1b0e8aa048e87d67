package unnamed;

/**
 * A CSS selector: a tag, a .class and a #id, each optional. Of a selector
 * with several parts ("div p") only the last part is kept.
 */
public final class CssSelector {
	public String tag = null;
	public String className = null;
	public String id = null;

	public CssSelector(String selector) {
		String s = selector.trim();
		int space = s.lastIndexOf(' ');
		if (space >= 0) {
			s = s.substring(space + 1);
		}
		int hash = s.indexOf('#');
		if (hash >= 0) {
			id = s.substring(hash + 1);
			s = s.substring(0, hash);
		}
		int dot = s.indexOf('.');
		if (dot >= 0) {
			className = s.substring(dot + 1);
			s = s.substring(0, dot);
		}
		if (s.length() > 0 && !"*".equals(s)) {
			tag = s.toLowerCase();
		}
	}

	/**
	 * Priority of the selector: an id counts more than a class, a class more
	 * than a tag.
	 */
	public final short getPriority() {
		return (short) (100 + (id != null ? 1000 : 0) + (className != null ? 100 : 0) + (tag != null ? 10 : 0));
	}

	public final boolean matches(DomNode node) {
		if (tag == null && className == null && id == null) {
			return false;
		}
		if (tag != null && !tag.equals(node.getTypeName())) {
			return false;
		}
		if (className != null && (node.words == null || !node.words.contains(className))) {
			return false;
		}
		if (id != null) {
			String nodeId = node.tagName;
			if (nodeId != null && nodeId.startsWith("#")) {
				nodeId = nodeId.substring(1);
			}
			if (!id.equals(nodeId)) {
				return false;
			}
		}
		return true;
	}
}
