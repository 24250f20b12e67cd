package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: room chat with a second user; the presence and invitation rules. */
public class RoomTest {
    static final String ROOM = "TG91bmdl@conference.chat.example"; // the room service's Base64 of "Lounge"
    static Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        Emu.startStubs("data:alice.roster." + ROOM + "=Lounge|", "data:bob.vcard.error=true");
        bob = new Peer("bob", "<presence/>");
        ChatTest.login("alice");
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stopStubs();
    }

    @Test
    public void roomChat() throws Exception {
        ChatTest.choose("Show offline contacts"); // an empty room is offline
        ChatScreen room = (ChatScreen) ChatTest.open(ROOM); // alice joins as Base64("alice")
        bob.send("<presence to='" + ROOM + "/Ym9i'/>");
        bob.send("<message to='" + ROOM + "' type='groupchat'><body>hi room</body></message>");
        assertTrue(Emu.texts(), ChatTest.shows("[alice] joined the room |[bob] joined the room |[bob] hi room|"));
        room.inputField.setText("Tea");
        ChatTest.choose("Send");
        assertTrue(bob.waitFor("from=\"" + ROOM + "/YWxpY2U=\"><subject>Tea</subject>"));

        ChatTest.choose("Occupants");
        assertTrue(Emu.texts(), ChatTest.shows("alice|bob|"));
        Emu.down();
        Emu.down();
        Emu.fire();
        assertEquals("bob@chat.example", ((Session) Emu.screen()).contact.jid);
        ChatTest.choose("Close");

        ChatTest.choose("Room name"); // proposes a name from the own jid; its Send sets the subject
        assertEquals("alice_chat.example0", room.inputField.getText());
        Emu.down();
        Emu.fire();
        assertTrue(bob.waitFor(">alice_chat.example0</subject>"));
        Emu.softKey("Close");

        ChatTest.choose("Invite");
        assertTrue(Emu.screen() instanceof InviteScreen && ChatTest.shows("Bob Brown|"));
        Emu.down();
        Emu.down();
        Emu.fire();
        Emu.softKey("Invite");
        assertTrue(bob.waitFor("<invite to=\"bob@chat.example\""));

        // a repeated presence gives no headline; leaving one, joining again a new one
        bob.send("<presence to='" + ROOM + "/Ym9i'><show>away</show></presence>");
        bob.send("<presence to='" + ROOM + "/Ym9i' type='unavailable'/>");
        bob.send("<presence to='" + ROOM + "/Ym9i'/>");
        assertTrue(Emu.texts(), ChatTest.shows("[bob] hi room|[bob] left the room |[bob] joined the room |"));

        ChatTest.choose("Leave room");
        assertTrue(bob.waitFor("type=\"unavailable\" from=\"" + ROOM + "/YWxpY2U=\""));
        assertTrue(Emu.screen() == RosterScreen.getInstance() && Emu.texts().indexOf("Lounge") < 0);
    }

    /** One row per invite of a stored chat (two or more pages), the link sent back; add for a room not in the roster. */
    @Test
    public void invitationRulesAndAdd() throws Exception {
        Peer carol = new Peer("carol", "<presence/>");
        String invite = "<x xmlns='http://jabber.org/protocol/muc#user'><invite to='alice@chat.example'/></x></message>";
        carol.send("<message to='alice@chat.example' type='chat'><body>plain</body></message>");
        carol.send("<message to='alice@chat.example'><body>first</body>" + invite);
        carol.send("<message to='alice@chat.example'><body>second</body>" + invite);
        ChatTest.open("carol@chat.example");
        assertTrue(ChatTest.shows("second"));
        ChatTest.choose("Close");

        final String garden = "R2FyZGVu@conference.chat.example"; // "Garden"
        ChatScreen room = new ChatScreen(new RoomContact(garden, "Garden", null));
        ScreenManager.getInstance().show(room, RosterScreen.getInstance());
        ChatTest.choose("Invitations");
        String texts = Emu.texts();
        assertTrue(texts, texts.indexOf("Carol Clark x|Carol Clark x|") >= 0 && texts.split("Carol").length == 3);
        Emu.down();
        Emu.down();
        Emu.fire();
        Emu.softKey("Invitations");
        String link = carol.stanza("?r=");
        assertTrue(link, link.indexOf("<invite to=\"carol@chat.example/x\"") > 0);
        link = java.net.URLDecoder.decode(link.substring(link.indexOf("<body>") + 6, link.indexOf("</body>")), "UTF-8");
        assertTrue(link, link.startsWith(XmppClient.serverUrl + "?r={") && link.indexOf("\"room\":\"Garden\"") > 0
                && link.indexOf("\"uid1\":\"arol\"") > 0 && link.indexOf("\"uid2\":\"lice\"") > 0);
        assertTrue(Emu.texts(), ChatTest.shows("Invitation sent to Carol Clark"));

        ChatTest.choose("Add to contacts");
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return "Garden".equals(XmppClient.getInstance().getRoster().getContact(garden).name);
            }
        }, 5000));
        for (int i = 0; i < room.getActiveMenu().getItems().size(); i++) {
            assertTrue(!"Add to contacts".equals(ChatTest.text(room.getActiveMenu().getItemAt(i))));
        }
    }
}
