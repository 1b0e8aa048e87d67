package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One page load: the target the HTML, WML and CSS parsers build into, and the
 * session the loader keeps for it while the page and its resources come in.
 */
public final class Document {

	// -- session
	public String id = null; // -- key of the session in RecordStoreManager
	public String name = null; // -- key of the request that loads the page
	public String url = null; // -- address of the page as asked for
	public String originalUrl = null; // -- address it came from after redirects, base of its relative links
	public String referer = null;
	public String alias = null;
	public String comment = null;
	public String charset = null;
	public byte pageType = -1; // -- 1 WML, 3 HTML
	public long expiresAt = Long.MAX_VALUE;
	public Hashtable pages = new Hashtable(2); // -- requests of this page by their key
	public PageInfo pageInfo = new PageInfo(); // -- also the a:link / a:visited colours

	// -- loading state
	public String content = null; // -- the decoded body
	public Vector chunks = new Vector(1);
	public Hashtable chunksByKey = new Hashtable(2);
	public boolean gzipped = false;
	public boolean background = false; // -- loaded without being shown
	public boolean closed = false;
	public boolean isolated = false;
	public boolean localDone = false; // -- taken from the cache
	public boolean prepared = false;
	public boolean keepPage = false;
	public boolean parallelDownload = false;
	public boolean sendReferer = false;
	public boolean preferSecondary = false;
	public boolean headLoaded = false;
	public boolean bodyLoaded = false;
	public boolean pageLoaded = false; // -- all images are in
	public int expectedCount = 0; // -- images requested
	public int doneCount = 0; // -- images answered
	public int pendingCount = 0;
	public int processed = 0; // -- images stored

	// -- the parsed page
	public DomNode root = null;
	private String title = null;
	public boolean hidden = false; // -- WML: skip the next elements
	public String matchedLink = null; // -- best "next page" link
	public Vector forms = new Vector(1);
	public ItemList2 fields = new ItemList2(); // -- form controls and WML variables
	public ItemList2 elements = new ItemList2(); // -- images to load
	public ItemList2 eventNodes = new ItemList2(); // -- WML cards and timers
	public Vector anchors = new Vector(1); // -- mtt menu blocks (ButtonItem)
	public Vector pendingNodes = null; // -- <style> nodes
	public DomNode stylesheet = null; // -- <link rel=stylesheet> node
	public StyleSheet mainSheet = null; // -- external sheet
	public StyleSheet importedSheet = null; // -- <style> sheets

	public final void setUrl(String url) {
		this.url = url;
		this.originalUrl = url;
	}

	public final void setOriginalUrl(String url) {
		this.originalUrl = url;
	}

	public final void setKey(String key) {
		this.name = key;
	}

	public final String getTitle() {
		return title;
	}

	// the page info carries the title too (ResponseHandler records the visit with pageInfo.label)
	public final void setTitle(String title) {
		this.title = title;
		this.pageInfo.label = title;
	}

	public final void setEncoding(String encoding) {
		if (charset == null) {
			charset = encoding;
		}
	}

	public final void setRoot(DomNode node) {
		root = node;
	}

	public final boolean isEmpty() {
		return root == null;
	}

	/**
	 * Finds, depth first from the node and its siblings, the mtt music element (763): the place
	 * the stored player markup is put in.
	 */
	public final DomNode locate(DomNode node) {
		for (DomNode child = node; child != null; child = child.nextSibling) {
			if (child.getTypeCode() == 763) {
				return child;
			}
			DomNode found = locate(child.firstChild);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public final boolean isWml() {
		return pageType == 1;
	}

	public final boolean isCachedEntry() {
		return localDone;
	}

	// -- the whole load (page, styles, images) is over; not the parser's finished (end tag seen)
	public final void setFinished(boolean finished) {
		this.loaded = finished;
	}

	public final boolean isFinished() {
		return loaded;
	}

	private boolean loaded = false;

	public final void close(boolean closed) {
		this.closed = closed;
	}

	/**
	 * Releases the loaded data.
	 */
	public final void dispose() {
		// -- the parsed page stays: RecordStoreManager closes the session as soon as the load is over,
		// -- while the page view still shows it
		content = null;
		chunks.removeAllElements();
		chunksByKey.clear();
		pages.clear();
	}
}
