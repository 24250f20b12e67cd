/*
 * Handles the server's replies during SASL authentication. A success restarts the stream on the
 * feature's router, and a challenge is answered through SaslFeature. A failure or any other packet
 * is reported as a Registry event.
 */
package unnamed;

final class ChallengeResponseListener implements PacketListener {

    private final SaslFeature feature;

    ChallengeResponseListener(SaslFeature feature) {
        this.feature = feature;
    }

    public final void handlePacket(XmlElement packet) {

        if ("success".equals(packet.name)) {

            DebugLog.trace();

            // authentication succeeded
            feature.router.restartStream();
        } else if ("challenge".equals(packet.name)) {
            // server responded to authentication so process it
            SaslFeature.sendChallengeResponse(feature, packet);
        } else if ("failure".equals(packet.name)) {
            // authentication failed
            XmlElement not_authorized = packet.getChild(null, "not-authorized");

            // A failure carrying not-authorized means the credentials were rejected; any other
            // failure condition is reported as AUTH_FAILED.
            if (not_authorized != null) {

                Registry.dispatch(Registry.NOT_AUTHORIZED, "Cannot authenticate");
            } else {

                Registry.dispatch(Registry.AUTH_FAILED, "Cannot registrate");
            }
        } else {
            Registry.dispatch(Registry.LOGIN_ERROR, "Cannot authenticate");
        }
    }
}
