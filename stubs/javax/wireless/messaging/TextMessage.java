//Stand-in for the Wireless Messaging API (JSR 120), which no registry serves:
//a message whose payload is text.
package javax.wireless.messaging;

public interface TextMessage extends Message {

	/**
	 * Lacks the getPayloadText that JSR 120's TextMessage has.
	 */
	public void setPayloadText(String data);

} //TextMessage
