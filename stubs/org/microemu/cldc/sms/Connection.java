/*
 * Device stand-in for the "sms://" scheme under MicroEmulator 2.0.4 (no JSR-120 there).
 * MicroEmulator's ConnectorImpl opens scheme X with the class org.microemu.cldc.X.Connection,
 * so this class is what Connector.open("sms://<number>") hands out.
 * It takes the message instead of a phone network: number and text of each sent message are
 * kept in lastNumber / lastText (and the list sent, of String[]{number, text}) and printed to System.out.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    public static String lastNumber;
    public static String lastText;
    public static Vector sent = new Vector();

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        SmsMessage m = new SmsMessage();
        m.address = this.address;
        return m;
    }

    public void send(Message msg) throws IOException {
        SmsMessage m = (SmsMessage) msg;
        String number = m.address;
        if (number != null && number.startsWith("sms://")) {
            number = number.substring(6);
        }
        if (number == null || number.length() == 0) {
            throw new IOException("no number");
        }
        synchronized (sent) {
            lastNumber = number;
            lastText = m.text;
            sent.addElement(new String[]{number, m.text});
        }
        System.out.println("SMS to " + number + ": " + m.text);
    }

    public void close() throws IOException {
    }

    static class SmsMessage implements TextMessage {
        String address;
        String text;

        public void setAddress(String addr) {
            this.address = addr;
        }

        public void setPayloadText(String data) {
            this.text = data;
        }
    }
}
