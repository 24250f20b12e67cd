package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Fetches the X-GOOGLE-TOKEN auth token for a user from the sign-in service. */
final class DigestMd5 {

    /** The token, or "" when the service refuses or cannot be reached. */
    static String getToken(String user, String password) {
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open(AppConfig.getInstance().getStatusUrl() + "/token?user="
                    + UrlEncoder.encode(user) + "&password=" + UrlEncoder.encode(password));
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return "";
            }
            InputStream is = c.openInputStream();
            String token = new String(StreamUtil.readAll(is), "UTF-8").trim();
            is.close();
            return token;
        } catch (IOException e) {
            return "";
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
