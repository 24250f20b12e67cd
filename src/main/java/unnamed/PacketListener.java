package unnamed;

/** Receives the stanzas that match the filter it was registered with. */
public interface PacketListener {
    void handlePacket(XmlElement packet);
}
