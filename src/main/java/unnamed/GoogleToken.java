package unnamed;

/** Fetches the X-GOOGLE-TOKEN auth token for a user from the sign-in service. */
final class GoogleToken {

    /** The token, or "" when the service refuses or cannot be reached. */
    static String getToken(String user, String password) {
        String token = DeviceId.fetch(AppConfig.getInstance().getStatusUrl() + "/token?user="
                + UrlEncoder.encode(user) + "&password=" + UrlEncoder.encode(password));
        return token == null ? "" : token.trim();
    }
}
