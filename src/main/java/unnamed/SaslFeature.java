/*
 * Picks a SASL mechanism from those the server advertised and runs it over the router. PLAIN and
 * X-GOOGLE-TOKEN send a Base64 credential blob in a single auth element; X-FACEBOOK-PLATFORM sends
 * an auth element with no text and answers the server's challenge later. Before sending, start
 * registers a listener (PlainAuthResultListener, GoogleTokenResultListener or
 * FacebookChallengeListener) that decides the outcome. On the challenge path that listener calls
 * sendChallengeResponse, which parses the decoded challenge with parseChallenge and hands the
 * server's verdict to ChallengeResponseListener. When no handled mechanism is advertised, a login
 * error is dispatched.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.bouncycastle.util.encoders.Base64;

public final class SaslFeature extends XmppFeature {

    // mechanisms are tried in this order of preference
    private static String mechPlain = "PLAIN";
    private static String mechDigestMd5 = "DIGEST-MD5";
    private static String mechGoogleToken = "X-GOOGLE-TOKEN";
    private static String mechFacebook = "X-FACEBOOK-PLATFORM";
    private static String mechAnonymous = "ANONYMOUS";

    /**
     * DIGEST-MD5 and ANONYMOUS are listed, but start has no branch for them. When the server
     * advertises them they are passed over and the search moves on to the next preference.
     */
    private String[] mechanisms = new String[]{
        mechFacebook,
        mechDigestMd5, mechPlain,
        mechGoogleToken, mechAnonymous};

    public SaslFeature() {
        super("urn:ietf:params:xml:ns:xmpp-sasl");
    }

    public final void start(PacketRouter session) {
        this.router = session;

        // The SASL feature element saved from the stream features; its children carry the
        // advertised mechanism names as text.
        XmlElement features = (XmlElement) this.router.streamFeatures.get(namespace);

        XmlElement auth = new XmlElement(namespace, "auth");

        int i, k;

        // The outer loop walks the preference order and the inner loop the advertised names, so
        // preference beats the server's order. If the server lists PLAIN before
        // X-FACEBOOK-PLATFORM, the latter is still chosen.
        for (i = 0; i < mechanisms.length; i++) {
            XmlElement[] children = features.getChildren();
            for (k = 0; k < children.length; k++) {
                XmlElement xel = children[k];
                if (mechanisms[i].equals(xel.getText())) {
                    if (mechanisms[i].equals(mechPlain)) {
                        // encode in Base64 username and password
                        auth.setAttribute("mechanism", mechPlain);
                        try {
                            // The PLAIN message is the bare JID, a zero byte, the JID node, a zero
                            // byte and the password, each as UTF-8; the whole sequence is then
                            // Base64-encoded.
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            bos.write(Base64Util.toUtf8Bytes(Contact.getBareJid(this.router.jid)));
                            bos.write(0);
                            bos.write(Base64Util.toUtf8Bytes(Contact.getNode(this.router.jid)));
                            bos.write(0);
                            bos.write(Base64Util.toUtf8Bytes(this.router.password));
                            String payload = new String(Base64.encode(bos.toByteArray()));
                            auth.setText(payload);
                        } catch (UnsupportedEncodingException e) {
                        } catch (IOException e) {
                        }
                        TopicFilter filter = new TopicFilter("*", null, null);

                        PacketRouter br = router;
                        TopicFilter bq = filter;
                        PlainAuthResultListener bpl = new PlainAuthResultListener(this);
                        // Registering before the send lets PlainAuthResultListener receive the
                        // server's answer to this auth element.
                        br.registerListener(bq, bpl, true);

                        this.router.send(auth);

                        return;
                    } else if (mechanisms[i].equals(mechFacebook)) {
                        // The ga namespace and the client-uses-full-bind-result flag go with the
                        // mechanism. No text is attached, because the access token is sent later
                        // in the challenge response.
                        auth.setAttribute("mechanism", mechFacebook);
                        auth.setAttribute("xmlns:ga", "http://www.google.com/talk/protocol/auth");
                        auth.setAttribute("ga:client-uses-full-bind-result", "true");

                        TopicFilter bq2 = new TopicFilter("*", null, null);

                        PacketRouter br2 = router;
                        TopicFilter bq = bq2;
                        FacebookChallengeListener bpl = new FacebookChallengeListener(this);
                        br2.registerListener(bq, bpl, true);

                        this.router.send(auth);

                        return;
                    } else if (mechanisms[i].equals(mechGoogleToken)) {
                        auth.setAttribute("mechanism", mechGoogleToken);

                        // get the token
                        String token = GoogleToken.getToken(Contact.getNode(this.router.jid), this.router.password);

                        // encode the token in Base64
                        try {
                            byte[] utf8 = Base64Util.toUtf8Bytes(Contact.getBareJid(this.router.jid));
                            byte[] base64Token = Base64Util.toUtf8Bytes(token);

                            // The layout is a zero byte, the bare JID, a zero byte, then the
                            // token. A 10-byte JID and a 20-byte token give 32 bytes: 0 at index
                            // 0, JID at 1–10, 0 at 11, token at 12–31.
                            byte[] saslToken = new byte[utf8.length + base64Token.length + 2];
                            saslToken[0] = 0;
                            System.arraycopy(utf8, 0, saslToken, 1, utf8.length);
                            saslToken[utf8.length + 1] = 0;
                            System.arraycopy(base64Token, 0, saslToken, 2 + utf8.length, base64Token.length);

                            String encodedToken = new String(Base64.encode(saslToken));
                            auth.setText(encodedToken);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        TopicFilter filter = new TopicFilter("*", null, null);

                        PacketRouter br = router;
                        TopicFilter bq = filter;
                        GoogleTokenResultListener bpl = new GoogleTokenResultListener(this);
                        br.registerListener(bq, bpl, true);

                        this.router.send(auth);

                        return;
                    }
                }
            }
        }

        // no matching mechanism found
        Registry.dispatch(Registry.LOGIN_ERROR, "Cannot find suitable mechanism for authentication");

    }

    /**
     * The challenge message contains a "&" delimited set of name=value pairs.
     * The values are sometimes enclosed in double-quotes and other times not.
     *
     * No further validation of the values is done and the Hashtable always
     * contains the last name-value pair of a given name.
     *
     * @param s Facebook challenge, like: <code>nonce=20-char-random-string&method=auth.getSession&v=1.0</code>
     */
    private static Hashtable parseChallenge(String s) {

        Hashtable out = new Hashtable();
        int pos = 0;
        boolean cont = true;
        while (cont) {
            // Each pass reads a name from pos up to the next '='; its value starts just after
            // that.
            int a = s.indexOf("=", pos);
            String name = s.substring(pos, a);
            a++;
            int b;
            if (s.charAt(a) == '"') {
                // the value is quoted so ignore '&' in it
                a++;
                // The value runs up to the closing quote, which is left out. For k="a&b"&x=1, k is
                // stored as a&b and parsing continues at x.
                b = s.indexOf('"', a);

                out.put(name, s.substring(a, b));

                // indexOf gives -1 when no '&' follows, so pos becomes 0, which is how that case
                // is detected.
                pos = s.indexOf("&", b) + 1;
                if (pos == 0) {
                    // there is no next "&"
                    cont = false;
                }
            } else {
                // Unquoted values run to the next '&' and are trimmed. Trace for nonce=abc&v=1.0:
                // '=' at 5 gives name "nonce", b is 9 so "abc" is stored and pos becomes 10; then
                // '=' at 11 gives "v", no '&' remains, "1.0" is stored and the loop stops.
                b = s.indexOf('&', a);
                if (b == -1) {
                    // the value is the last one in the string
                    out.put(name, s.substring(a).trim());
                    cont = false;
                } else {
                    out.put(name, s.substring(a, b).trim());
                }
                pos = b + 1;
            }
        }
        return out;

    }

    /**
     * Builds and sends the X-FACEBOOK-PLATFORM response to a challenge element;
     * FacebookChallengeListener calls it with its own feature as that.
     */
    static void sendChallengeResponse(SaslFeature that, XmlElement challenge) {

        DebugLog.trace();
        try {
            // decode the server response and build the client one

            String challengeMessage = new String(Base64.decode(challenge.getText()));
            ("challengeMessage " + challengeMessage).toString();
            DebugLog.trace();

            // example of challenge:
            // challenge=nonce=bw2iW10MXCfMZuIBIxUM&method=auth.getSession&v=1.0

            Hashtable challengeA = parseChallenge(challengeMessage);
            // The nonce and method come from the server's challenge and are echoed back unchanged
            // in the response.
            String nonce = (String) challengeA.get("nonce");
            ("nonce " + nonce).toString();
            DebugLog.trace();
            String method = (String) challengeA.get("method");
            ("method " + method).toString();
            DebugLog.trace();

            StringBuffer responseContent = new StringBuffer();
            // Fields are appended in the order api_key, call_id, method, nonce, access_token, v,
            // joined by '&' with none after v. api_key, access_token and v come from AppConfig.
            responseContent.append("api_key=").append(AppConfig.apiKey).append("&");
            ("api_key " + AppConfig.apiKey).toString();
            DebugLog.trace();

            // call_id is the current time in whole seconds; for example, 1234567 ms gives "1234".
            String call_id = "" + (System.currentTimeMillis() / 1000);
            responseContent.append("call_id=").append(call_id).append("&");
            ("call_id " + call_id).toString();
            DebugLog.trace();
            responseContent.append("method=").append(method).append("&");
            responseContent.append("nonce=").append(nonce).append("&");
            responseContent.append("access_token=").append(AppConfig.accessToken).append("&");
            ("access_token " + AppConfig.accessToken).toString();
            DebugLog.trace();
            responseContent.append("v=").append(AppConfig.apiVersion);
            ("v " + AppConfig.apiVersion).toString();
            DebugLog.trace();

            ("response_content : " + responseContent.toString()).toString();
            DebugLog.trace();

            XmlElement response = new XmlElement(that.namespace, "response");

            // The finished query string is encoded as UTF-8, then Base64, and becomes the response
            // element's text.
            String base64Content = new String(Base64.encode(Base64Util.toUtf8Bytes(responseContent.toString())));

            ("response_content bace 64 : " + base64Content).toString();
            DebugLog.trace();

            response.setText(base64Content);

            TopicFilter filter1 = new TopicFilter("*", null, null);

            PacketRouter br1 = that.router;
            TopicFilter bq1 = filter1;
            ChallengeResponseListener bpl1 = new ChallengeResponseListener(that);
            // Registered before sending, so the server's verdict on this response reaches
            // ChallengeResponseListener.
            br1.registerListener(bq1, bpl1, true);

            that.router.send(response);

        } catch (Exception e) {
            // Any exception in decoding, parsing or building, not only running out of memory, ends
            // the attempt with this login error.
            Registry.dispatch(Registry.LOGIN_ERROR, "Not enough memory for completing the authentication");
        }
    }
}
