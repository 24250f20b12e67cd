package unnamed;

/** The name ChatScreen uses for UrlEncoder. */
public final class UrlCodec extends UrlEncoder {
}
