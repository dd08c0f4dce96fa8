//Stand-in for the phone's SMS sending, which MicroEmulator does not have: MicroEmulator opens
//"sms://<number>" through this class, and send prints the message on standard output.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	private String number;

	/**
	 * mode and timeouts are ignored.
	 */
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		number = name.substring("sms://".length());
		if (number.length() == 0) {
			throw new IllegalArgumentException("no number in " + name);
		} //if
		return this;
	} //openConnection

	/**
	 * Any type, even an unknown one, gives a text message; JSR 120 throws IllegalArgumentException
	 * instead.
	 */
	public Message newMessage(String type) {
		return new Text();
	} //newMessage

	/**
	 * Prints one line instead of sending; that line is what the test's sms() reads.
	 */
	public void send(Message msg) throws IOException {
		System.out.println("SMS to " + number + ": " + ((Text)msg).payloadText);
	} //send

	public void close() throws IOException {
	} //close

	private static final class Text implements TextMessage {
		private String payloadText;

		public void setPayloadText(String data) {
			payloadText = data;
		} //setPayloadText
	} //Text

} //Connection
