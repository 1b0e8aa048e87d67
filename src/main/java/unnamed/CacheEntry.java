package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A cached page: its markup (content) with the page id it belongs to, its cache key and url.
 */
public final class CacheEntry extends PushTask {
	public String itemId = null;	// page (session) id
	public String key = null;		// cache key, HttpCache.makeKey(itemId, url)
	public String url = null;
	public byte docType = 0;		// 1 WML, 3 HTML
	public String charset = null;
	public String content = null;
	public int statusCode = -1;
	public boolean pending = false;

	public CacheEntry() {
	}

	public CacheEntry(String itemId, String key, String url, byte docType, String charset, String content) {
		this.itemId = itemId;
		this.key = key;
		this.url = url;
		this.docType = docType;
		this.charset = charset;
		this.content = content;
	}

	public final int getType() {
		int i = 0;
		if (content != null) {
			i += content.length();
		}
		if (url != null) {
			i += url.length();
		}
		return i;
	}

	public final void read(DataInputStream stream) throws IOException {
		content = GeneralUtils.readNullableUtf(stream);
	}

	public final void write(DataOutputStream stream) throws IOException {
		GeneralUtils.writeNullableUtf(stream, content);
	}

	public final void end() {
		reset();
		content = null;
	}

	public final void begin() {
		content = null;
	}
}
