package unnamed;

/**
 * One chat line as shown by a chat screen.
 */
final class ChatMessage {
	String body;
	/** 0 incoming, 1 outgoing. */
	byte direction;
	String senderName = "";
	String senderTag = "";
	String type = "chat";

	ChatMessage(String body, byte direction) {
		this.body = body;
		this.direction = direction;
	}
}
