package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RecordStoreManager implements CommandHandler {
	// Maximum lifetime for pages that have no cached response (5 minutes)
	private static int EXPIRY_MS = 300000;

	// Main data structures
	// Keyed by record key
	private Hashtable entriesByKey = new Hashtable(8);

	// Keyed by page identifier, values are records
	private Hashtable pagesByName = new Hashtable(8);

	// Locks to synchronize access to the collections above
	private Object pagesLock = new Object();
	/**
	 * entriesLock guards entriesByKey, and pagesLock guards pagesByName and the Document pages
	 * tables changed here. No method here holds both locks at once.
	 */
	private Object entriesLock = new Object();

	// Dispatcher for notifications
	private MenuList dispatcher = null;

	// Singleton instance of this manager
	private static RecordStoreManager instance = null;

	// Private constructor to enforce singleton
	private RecordStoreManager() {
		dispatcher = RequestLoader.getInstance().statisticsReporter;
	}

	// Accessor for singleton. Lazily creates the single instance.
	protected static RecordStoreManager getInstance() {
		if (instance == null) {
			instance = new RecordStoreManager();
		}
		return instance;
	}

	// Find a record (Document) by its key.
	protected final Document getEntry(String key) {
		if (key == null) return null;
		synchronized (entriesLock) {
			if (entriesByKey.containsKey(key)) {
				return (Document)entriesByKey.get(key);
			} else {
				return null;
			}
		}
	}

	// Find a record by its name.
	protected final Document findEntryByName(String name) {
		if (name == null) return null;
		synchronized (entriesLock) {
			// Iterate over all records and compare stored name
			for (Enumeration e = entriesByKey.elements(); e.hasMoreElements();) {
				Document d = (Document)e.nextElement();
				if (name.equals(d.name)) {
					return d;
				}
			}
			return null;
		}
	}

	// Remove a record from the map by name and return it.
	private Document removeEntryByName(String name) {
		if (name == null) return null;
		Document d = null;
		// The found flag is needed because d still holds the last element seen when nothing
		// matched.
		boolean found = false;
		synchronized (entriesLock) {
			for (Enumeration e = entriesByKey.elements(); e.hasMoreElements();) {
				d = (Document)e.nextElement();
				if (name.equals(d.name)) {
					found = true;
					break;
				}
			}
			if (d != null && found) {
				entriesByKey.remove(d.id);
			} else {
				d = null;
			}
			return d;
		}
	}

	// Add a record to the in-memory map.
	protected final String addEntry(Document entry) {
		synchronized (entriesLock) {
			// An entry with an existing id replaces the earlier one.
			entriesByKey.put(entry.id, entry);
		}
		return entry.id;
	}

	// Remove a record by its key and return it.
	private Document removeEntry(String key) {
		if (key == null) return null;
		Document entry = null;
		synchronized (entriesLock) {
			entry = (Document)entriesByKey.remove(key);
		}
		return entry;
	}

	// Close a record: optionally remove queued tasks for that record, remove record
	// from stores, remove pages, cancel requests, remove response cache and dispose.
	protected final Document closeEntry(Document entry, boolean removeFromUi) {
		if (entry == null) return null;
		String name = entry.name;

		// Optionally remove any pending periodic tasks owned by this record
		if (removeFromUi) {
			TaskQueue queue = RequestLoader.getInstance().taskQueue;
			if (name != null) {
				synchronized (queue.lock) {
					// Matching tasks are removed in place. The i-- makes the loop re-check the
					// index that the next element has shifted into.
					for (int i = 0; i < queue.queue.size(); i++) {
						if (name.equals(((TextItem)queue.queue.elementAt(i)).tag)) {
							queue.queue.removeElementAt(i);
							i--;
						}
					}
				}
			}
		}

		// Remove mapping by name
		removeEntryByName(name);
		synchronized (entriesLock) {
			if (entriesByKey.get(entry.id) == entry) entriesByKey.remove(entry.id);
		}

		// Remove all page mappings that reference this record name
		if (name != null) {
			synchronized (pagesLock) {
				// Keys are collected first and removed after the enumeration ends, so the table is
				// not changed while its keys are being enumerated.
				Vector keysToRemove = new Vector(1, 1);
				// Gather page keys that map to this record
				Enumeration en = pagesByName.keys();
				while (en.hasMoreElements()) {
					String key = (String)en.nextElement();
					Document d = (Document)pagesByName.get(key);
					if (name.equals(d.name)) {
						keysToRemove.addElement(key);
					}
				}
				// Remove the gathered page entries
				for (int i = 0; i < keysToRemove.size(); i++) {
					String key = (String)keysToRemove.elementAt(i);
					pagesByName.remove(key);
				}
			}
		}

		// Cancel any pending requests and clear cached responses
		RequestLoader.getInstance().requestQueue.removeResource(name);
		ConfigHolder.getInstance().removeEntry(name);

		// Dispose internal cached data
		entry.dispose();

		return entry;
	}

	// Delete an entry by key, removing its tasks and pages
	protected final Document deleteEntry(String key) {
		if (key == null) return null;
		// Unlike closeEntry, pages are matched here by document id, and tasks by this key.
		RequestLoader.getInstance().taskQueue.removeTasksNamed(key);
		// Remove page entries that refer to this record key
		if (key != null) {
			synchronized (pagesLock) {
				Vector keysToRemove = new Vector(1, 1);
				Enumeration en = pagesByName.keys();
				while (en.hasMoreElements()) {
					String k = (String)en.nextElement();
					Document d = (Document)pagesByName.get(k);
					if (key.equals(d.id)) {
						keysToRemove.addElement(k);
					}
				}
				for (int i = 0; i < keysToRemove.size(); i++) {
					String k = (String)keysToRemove.elementAt(i);
					pagesByName.remove(k);
				}
			}
		}
		// Now remove the record itself
		Document entry = removeEntry(key);
		if (entry != null) {
			RequestLoader.getInstance().requestQueue.removeResource(entry.name);
			ConfigHolder.getInstance().removeEntry(entry.name);
			entry.dispose();
		}
		return entry;
	}

	// Retrieve an HttpRequest page by its key
	protected final HttpRequest getPage(String key) {
		if (key == null) return null;
		synchronized (pagesLock) {
			Document d = (Document)pagesByName.get(key);
			if (d != null) {
				// pagesByName maps a page key to its owning Document, and that Document's pages
				// table holds the page under the same key.
				return (HttpRequest)d.pages.get(key);
			} else {
				return null;
			}
		}
	}

	// Put a page into the store and return the page's key
	protected final String putPage(String key, HttpRequest page) {
		Document d;
		// Nothing is stored when no entry exists for key. The page is indexed under its redirect
		// URL, while the returned value is page.getKey().
		if ((d = getEntry(key)) == null) return null;
		String cafId = page.getRedirectUrl();
		synchronized (pagesLock) {
			pagesByName.put(cafId, d);
			d.pages.put(cafId, page);
		}
		return page.getKey();
	}

	// Remove a page by key
	protected final HttpRequest removePage(String key) {
		if (key == null) return null;
		synchronized (pagesLock) {
			Document d = (Document)pagesByName.remove(key);
			if (d != null) {
				return (HttpRequest)d.pages.remove(key);
			} else {
				return null;
			}
		}
	}

	/**
		* Periodic command handler.
		* It gathers expired entries and stale pages then closes/cleans them up.
		*/
	public final void onCommand(TextItem command) {
		// Collect expired top-level entries and stale pages while holding entries lock
		TypedBuffer expiredEntries = new TypedBuffer();
		// Work is gathered under entriesLock and carried out after the lock is released. This is
		// because closing an entry removes from entriesByKey and takes both locks in turn.
		TypedBuffer stalePages = new TypedBuffer();
		long now = GeneralUtils.now();
		synchronized (entriesLock) {
			// An empty store returns before the configuration flush.
			if (entriesByKey == null || entriesByKey.size() <= 0) return;
			for (Enumeration e = entriesByKey.elements(); e.hasMoreElements();) {
				Document entry = (Document)e.nextElement();
				// If the whole record expired, mark it for closing
				if (now > entry.expiresAt) {
					expiredEntries.add(entry);
					continue;
				}
				// Otherwise check its pages for staleness
				for (Enumeration pe = entry.pages.elements(); pe.hasMoreElements();) {
					HttpRequest p = (HttpRequest)pe.nextElement();
					// Only pages without a cached response age out. A page created at 1,000 ms is
					// stale at 301,001 ms, which is 300,001 ms later.
					if (p.cacheEntry == null && now - p.getCreatedAt() > EXPIRY_MS) {
						stalePages.add(p);
					}
				}
			}
		}
		// After releasing entries lock, process gathered expired entries
		for (int i = 0; i < expiredEntries.size(); i++) {
			Document entry = (Document)expiredEntries.get(i);
			entry.close(true);
			// Event 5003 is sent for every expired entry and event 518 only for finished ones,
			// both before closeEntry disposes the entry.
			dispatcher.addTextItem(5003, entry.id, entry.name, null, 5);
			Document removed = entry;
			if (entry.isFinished()) {
				Vector notice = new Vector(1);
				notice.addElement(entry.url);
				dispatcher.addListItem(518, entry.id, entry.name, notice, 5);
			}
			instance.closeEntry(entry, true);
		}
		// Close stale pages
		for (int j = 0; j < stalePages.size(); j++) {
			HttpRequest page = (HttpRequest)stalePages.get(j);
			ResponseHandler.getInstance().sendEventWithText(5002, page, null);
			page.close();
		}
		// Flush configuration
		RequestLoader.getInstance().configHolder.flush();
	}
}
