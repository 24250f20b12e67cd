package unnamed;

final class GoogleTokenResultListener implements PacketListener {

    private final SaslFeature feature;

    GoogleTokenResultListener(SaslFeature feature) {
        this.feature = feature;
    }

    public final void handlePacket(XmlElement packet) {
        if ("success".equals(packet.name)) {
            // authentication succeeded
            feature.router.restartStream();
            Registry.dispatch(Registry.TYPE_14, null);
        } else {
            Registry.dispatch(Registry.TYPE_04, "Cannot authenticate");
        }
    }
}
