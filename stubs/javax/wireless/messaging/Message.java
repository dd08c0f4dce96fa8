//Stand-in for the Wireless Messaging API (JSR 120), which no registry serves:
//a message that a MessageConnection sends.
package javax.wireless.messaging;

/**
 * Unlike JSR 120's Message, this has no address or timestamp methods.
 */
public interface Message {
} //Message
