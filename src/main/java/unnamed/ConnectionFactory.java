package unnamed;

/**
 * Loading statistics of the session: links opened, replies and bytes by kind (1 WML, 2 HTML, 3 other),
 * and the time spent on whole pages. Also tells which request methods the loader sends.
 */
public final class ConnectionFactory {
    private static ConnectionFactory instance = null;
    public long totalTime = 0L; // -- ms from request to parsed page, summed
    public int pageCount = 0;
    public int linkCount = 0;
    public int[] replies = new int[4];
    public long[] bytes = new long[4];

    public static ConnectionFactory getInstance() {
        if (instance == null) instance = new ConnectionFactory();
        return instance;
    }

    // 0 GET, 1 POST, 2 HEAD; -1 for a method the loader does not send
    public static int resolve(String method) {
        if ("GET".equals(method)) return 0;
        if ("POST".equals(method)) return 1;
        if ("HEAD".equals(method)) return 2;
        return -1;
    }

    public final void request(int target, int mode, String url) {
        linkCount++;
    }

    public final void submit(byte kind, HttpRequest request, boolean last) {
        if (!last || kind < 1 || kind > 3) return;
        replies[kind]++;
        bytes[kind] += request.elapsed;
    }

    public final void reset() {
        totalTime = 0L;
        pageCount = 0;
        linkCount = 0;
        replies = new int[4];
        bytes = new long[4];
    }

    public final void stop() {
        reset();
    }
}
