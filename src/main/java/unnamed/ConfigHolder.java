package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Takes the transport's replies (filter 1: all kinds but downloads) and hands them to the ResponseHandler,
 * a chunk at a time. Keeps the requests whose reply is still coming in, by page key, so that they can be
 * stopped when their page goes.
 */
public final class ConfigHolder implements ItemVisitor {
    private static ConfigHolder instance = null;
    private Hashtable open = new Hashtable(4); // -- page key -> Vector of requests

    public static ConfigHolder getInstance() {
        if (instance == null) instance = new ConfigHolder();
        return instance;
    }

    // a reply that is already whole (a cached or local page)
    public final void handleRequest(HttpRequest request) {
        ResponseHandler.getInstance().handleResponse(request, true, true);
    }

    public final void handleItem(HttpRequest request) {
        if (request.isClosed()) return;
        boolean last = request.isComplete();
        boolean first = request.nextChunk();
        if (!first && !last && request.getResponseLength() == 0) return;
        keep(request, !last);
        ResponseHandler.getInstance().handleResponse(request, first, last);
    }

    public final void handleItems(int code, HttpRequest request, Vector items) {
        if (code == 5000) keep(request, true);
        ResponseHandler.getInstance().sendEvent(code, request, items);
    }

    // notes a request whose reply is coming in, or forgets it
    private void keep(HttpRequest request, boolean coming) {
        String key = request.getKey();
        if (key == null) return;
        synchronized (open) {
            Vector requests = (Vector)open.get(key);
            if (requests == null) {
                if (!coming) return;
                open.put(key, requests = new Vector(2));
            }
            if (!coming) requests.removeElement(request);
            else if (!requests.contains(request)) requests.addElement(request);
        }
    }

    public final void handleValue(int code, HttpRequest request, String value) {
        ResponseHandler.getInstance().sendEventWithText(code, request, value);
    }

    public final void handleList(HttpRequest request, Vector items) {
        ResponseHandler.getInstance().handleDownloadFinished(request, items);
    }

    // stops the replies still coming in for a page
    public final void removeEntry(String key) {
        if (key == null) return;
        Vector requests;
        synchronized (open) {
            requests = (Vector)open.remove(key);
        }
        if (requests == null) return;
        for (int i = 0; i < requests.size(); i++) ((HttpRequest)requests.elementAt(i)).close();
    }

    // forgets the requests that ended
    public final void flush() {
        synchronized (open) {
            Vector keys = new Vector(2);
            for (Enumeration e = open.keys(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                Vector requests = (Vector)open.get(key);
                for (int i = requests.size() - 1; i >= 0; i--) {
                    HttpRequest request = (HttpRequest)requests.elementAt(i);
                    if (request.isClosed() || request.isComplete() || request.getStatusCodeValue() >= 0) requests.removeElementAt(i);
                }
                if (requests.size() == 0) keys.addElement(key);
            }
            for (int i = 0; i < keys.size(); i++) open.remove(keys.elementAt(i));
        }
    }
}
