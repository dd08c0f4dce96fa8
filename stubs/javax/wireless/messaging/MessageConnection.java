//Stand-in for the Wireless Messaging API (JSR 120), which no registry serves:
//the connection that Connector.open("sms://<number>") gives, which makes and sends messages.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	public static final String TEXT_MESSAGE = "text";

	public Message newMessage(String type);

	/**
	 * Lacks receive, listeners and BINARY_MESSAGE, which JSR 120 defines.
	 */
	public void send(Message msg) throws IOException;

} //MessageConnection
