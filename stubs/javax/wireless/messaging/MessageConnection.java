/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageConnection:
 * MicroEmulator 2.0.4 ships no JSR-120. Only the members the program calls.
 * Connector.open("sms://...") hands out org.microemu.cldc.sms.Connection (stubs/).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    public static final String TEXT_MESSAGE = "text";

    public Message newMessage(String type);

    public void send(Message msg) throws IOException;
}
