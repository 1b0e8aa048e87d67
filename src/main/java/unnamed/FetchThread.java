/*
 * Worker thread that keeps taking queued HTTP requests from the manager's resource cache and runs
 * them through executeRequest for as long as the manager stays active. The thread's own priority
 * picks the queue level: 10 and 5 take their own level, any other priority takes level 1.
 * connection and outputStream are package fields that close2 closes and clears.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

final class FetchThread extends Thread {
    /**
     * Volatile because it is read across threads; it is cleared just before each request runs.
     */
    volatile boolean pending;
    HttpConnection connection;
    OutputStream outputStream;
    private final HttpCommunicator manager;

    FetchThread(HttpCommunicator manager) {
        this.manager = manager;
        pending = false;
        connection = null;
        outputStream = null;
    }

    public final void run() {
        HttpRequest request;
        while (HttpCommunicator.isActive(manager)) {
            // Any Throwable is swallowed, so one failing request does not end the loop.
            try {
                // While the other worker runs, this thread briefly holds the shared lock and wakes
                // every thread waiting on it before taking work.
                if (HttpCommunicator.isWorkerRunning()) {
                    synchronized (HttpCommunicator.lock) {
                        try {
                            sleep(1L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        HttpCommunicator.lock.notifyAll();
                    }
                }
                if (getPriority() == 10) {
                    request = (HttpRequest) HttpCommunicator.getResourceCacheOf(manager).take(10, HttpCommunicator.getBaseUrlOf(manager), 0L);
                } else if (getPriority() == 5) {
                    request = (HttpRequest) HttpCommunicator.getResourceCacheOf(manager).take(5, HttpCommunicator.getBaseUrlOf(manager), 0L);
                } else {
                    request = (HttpRequest) HttpCommunicator.getResourceCacheOf(manager).take(1, HttpCommunicator.getBaseUrlOf(manager), 0L);
                }
                // Requests that are already closed are skipped.
                if (request != null && !request.isClosed()) {
                    pending = false;
                    manager.executeRequest(request, this, true);
                }
            } catch (Throwable t) {
            }
        }
    }

    public final void close2() {
        // Stream and connection are closed in separate try blocks so a failure on one still lets
        // the other close; each field is nulled only after its close succeeds.
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (Exception ex) {
        }
        try {
            if (connection != null) {
                ((Connection) connection).close();
                connection = null;
            }
        } catch (Exception ex2) {
        }
    }
}
