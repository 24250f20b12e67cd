/*
 * Answers the server's reply to an X-FACEBOOK-PLATFORM auth request. A challenge element goes to
 * SaslFeature.sendChallengeResponse and AUTHENTICATED is then dispatched; any other element
 * reports a login error.
 */
package unnamed;

final class FacebookChallengeListener implements PacketListener {

    private final SaslFeature feature;

    FacebookChallengeListener(SaslFeature feature) {
        this.feature = feature;
    }

    public final void handlePacket(XmlElement packet) {

        if ("challenge".equals(packet.name)) {
            // server responded to authentication so process it
            SaslFeature.sendChallengeResponse(feature, packet);
            Registry.dispatch(Registry.AUTHENTICATED, null);
        } else {
            Registry.dispatch(Registry.LOGIN_ERROR, "Cannot authenticate");
        }

    }
}
