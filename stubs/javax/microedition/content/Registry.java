/*
 * Stand-in for JSR-211 (Content Handler API) javax.microedition.content.Registry:
 * MicroEmulator 2.0.4 ships no JSR-211. Only the members the program calls.
 * invoke() hands the file to the host's platformRequest (what MIDlet.platformRequest calls).
 */
package javax.microedition.content;

import java.io.IOException;

import org.microemu.MIDletBridge;

public class Registry {
    private static Registry registry = new Registry();

    public static Registry getRegistry(String classname) {
        return registry;
    }

    public boolean invoke(Invocation invocation) throws IOException {
        return MIDletBridge.platformRequest(invocation.getURL());
    }
}
