package unnamed;

/** Receives the Registry events whose topic matches the filter it was registered with. */
public interface EventListener {
    void onEvent(String type, Object data);
}
