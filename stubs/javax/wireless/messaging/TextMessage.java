/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.TextMessage:
 * MicroEmulator 2.0.4 ships no JSR-120. Only the members the program calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    public void setPayloadText(String data);
}
