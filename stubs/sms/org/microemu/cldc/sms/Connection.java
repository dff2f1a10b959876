// Stand-in for MicroEmulator's SMS connection (not a real one): it records what the MIDlet sends; nothing leaves the machine.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Same name as the class in microemu-jsr-120, to be put before that jar on the class path. MicroEmulator's
 * Connector opens "sms://..." through {@link #open(String)}; {@link #send(Message)} keeps the last number and text.
 */
public class Connection implements MessageConnection, ClosedConnection {
    /** The number and text of the last message sent (number without "sms://"); null before any. */
    public static volatile String lastNumber;
    public static volatile String lastText;

    private String address;

    /** Called by MicroEmulator's Connector for "sms://<number>". */
    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("stand-in SMS: only text messages");
        }
        return new Text(address);
    }

    public void send(Message message) throws IOException {
        String number = message.getAddress();
        if (number == null) {
            throw new IOException("stand-in SMS: no address");
        }
        if (number.startsWith("sms://")) {
            number = number.substring(6);
        }
        String text = ((TextMessage) message).getPayloadText();
        synchronized (Connection.class) {
            lastText = text;
            lastNumber = number;
        }
        System.out.println("[stand-in SMS] to " + number + ": " + text);
    }

    /**
     * An empty close, unlike JSR 120, where a closed connection throws IOException on later calls.
     */
    public void close() {
    }

    public int numberOfSegments(Message message) {
        // Always 1 here; JSR 120 derives the count from the payload size, 0 if it cannot be sent.
        return 1;
    }

    public Message receive() throws IOException {
        // Throws at once, where JSR 120's receive blocks until a message arrives.
        throw new IOException("stand-in SMS: receiving is not supported");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("stand-in SMS: receiving is not supported");
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
