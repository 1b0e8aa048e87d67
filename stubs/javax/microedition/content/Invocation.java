/*
 * Stand-in for JSR-211 (Content Handler API) javax.microedition.content.Invocation:
 * MicroEmulator 2.0.4 ships no JSR-211. Only the members the program calls.
 */
package javax.microedition.content;

public class Invocation {
    private String url;

    public Invocation(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
