/*
 * Handles the server's answer to an X-GOOGLE-TOKEN auth request. A success element restarts the
 * stream on the feature's router and then dispatches AUTHENTICATED; anything else dispatches a
 * login error.
 */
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
            Registry.dispatch(Registry.AUTHENTICATED, null);
        } else {
            Registry.dispatch(Registry.LOGIN_ERROR, "Cannot authenticate");
        }
    }
}
