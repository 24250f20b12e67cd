package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: room chat with a second user; the presence and invitation rules. */
public class RoomTest {
    static final String ROOM = "TG91bmdl@conference.chat.example"; // the room service's Base64 of "Lounge"
    static ChatTest.Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        Emu.startStubs("data:alice.roster." + ROOM + "=Lounge|", "data:bob.vcard.error=true");
        bob = new ChatTest.Peer("bob");
        ChatTest.login("alice");
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stopStubs();
    }

    @Test
    public void roomChat() throws Exception {
        // a stored chat with bob holding his invitation
        bob.send("<message to='alice@chat.example'><body>come in</body>"
                + "<x xmlns='http://jabber.org/protocol/muc#user'><invite to='alice@chat.example'/></x></message>");
        ChatTest.open("bob@chat.example");
        assertTrue(ChatTest.shows("come in"));
        ChatTest.choose("Close");

        ChatTest.choose("Show offline contacts"); // an empty room is offline
        ChatScreen room = (ChatScreen) ChatTest.open(ROOM); // alice joins under Base64("alice")
        bob.send("<presence to='" + ROOM + "/Ym9i'/>");
        assertTrue(Emu.texts(), ChatTest.shows("[bob] joined the room"));
        bob.send("<message to='" + ROOM + "' type='groupchat'><body>hi room</body></message>");
        assertTrue(Emu.texts(), ChatTest.shows("[bob] hi room"));
        room.inputField.setText("Tea");
        ChatTest.choose("Send");
        assertTrue(bob.waitFor("from=\"" + ROOM + "/YWxpY2U=\""));
        assertTrue(bob.waitFor(">Tea</subject>"));

        // a repeated presence of an occupant gives no new headline
        bob.send("<presence to='" + ROOM + "/Ym9i'><show>away</show></presence>");

        // occupants: bob's row opens his chat
        ChatTest.choose("Occupants");
        assertTrue(Emu.texts(), ChatTest.shows("alice|bob|"));
        Emu.down();
        Emu.down();
        Emu.fire();
        assertTrue(ChatTest.shows("Bob Brown|"));
        assertEquals("bob@chat.example", ((Session) Emu.screen()).contact.jid);
        ChatTest.choose("Close");
        assertTrue(Emu.screen() == room);

        // the stored invitation, chosen and sent back to its sender with the room's link
        ChatTest.choose("Invitations");
        assertTrue(Emu.texts(), ChatTest.shows("Bob Brown|"));
        Emu.down();
        Emu.fire();
        Emu.key(-6);
        String link = bob.stanza("?r=").replace("&amp;", "&");
        assertTrue(link, link.indexOf("muc#user\"><invite to=\"bob@chat.example/x\"") > 0);
        link = java.net.URLDecoder.decode(link.substring(link.indexOf("<body>") + 6, link.indexOf("</body>")), "UTF-8");
        assertTrue(link, link.startsWith(XmppClient.serverUrl + "?r={") && link.indexOf("\"room\":\"Lounge\"") > 0);
        assertTrue(Emu.texts(), ChatTest.shows("Invitation sent to Bob Brown"));

        // the room-name dialog proposes a name from the own jid; its Send sets it as the subject
        ChatTest.choose("Room name");
        assertTrue(Emu.texts(), ChatTest.shows("Enter the room name|"));
        assertEquals("alice_chat.example0", room.inputField.getText());
        Emu.down();
        Emu.fire();
        assertTrue(bob.waitFor(">alice_chat.example0</subject>"));
        Emu.key(-6);

        // invite: the invite screen sends the room's invitation to a checked contact
        ChatTest.choose("Invite");
        assertTrue(Emu.screen() instanceof InviteScreen);
        assertTrue(Emu.texts(), ChatTest.shows("Bob Brown|"));
        Emu.down();
        Emu.down();
        Emu.fire();
        Emu.key(-7);
        assertTrue(bob.waitFor("<invite to=\"bob@chat.example\""));
        assertTrue(Emu.screen() == room);

        // presence rules: leaving gives the leave headline, joining again a new join headline
        bob.send("<presence to='" + ROOM + "/Ym9i' type='unavailable'/>");
        assertTrue(Emu.texts(), ChatTest.shows("[bob] left the room"));
        bob.send("<presence to='" + ROOM + "/Ym9i'/>");
        assertTrue(Emu.texts(), ChatTest.shows("[bob] left the room |[bob] joined the room"));
        String texts = Emu.texts();
        assertEquals(texts, 2, texts.split("\\[bob\\] joined").length - 1);

        // leave: unavailable to the room, the screen closed, the row gone
        ChatTest.choose("Leave room");
        assertTrue(bob.waitFor("type=\"unavailable\" from=\"" + ROOM + "/YWxpY2U=\""));
        assertTrue(Emu.screen() == RosterScreen.getInstance());
        assertEquals(2, ChatStore.getInstance().getStatus(ROOM));
        assertTrue(Emu.texts(), Emu.texts().indexOf("Lounge") < 0);
    }

    /** Invitation rows (one per invite of a stored chat), the link sent back, and add for a room not in the roster. */
    @Test
    public void invitationRulesAndAdd() throws Exception {
        ChatTest.Peer carol = new ChatTest.Peer("carol");
        String invite = "<x xmlns='http://jabber.org/protocol/muc#user'><invite to='alice@chat.example'/></x></message>";
        carol.send("<message to='alice@chat.example' type='chat'><body>plain</body></message>");
        carol.send("<message to='alice@chat.example'><body>first</body>" + invite);
        carol.send("<message to='alice@chat.example'><body>second</body>" + invite);
        ChatTest.open("carol@chat.example");
        assertTrue(ChatTest.shows("second"));
        ChatTest.choose("Close");

        String garden = "R2FyZGVu@conference.chat.example"; // Base64 of "Garden", not in the roster
        ChatScreen room = new ChatScreen(new RoomContact(garden, "Garden", null));
        ScreenManager.getInstance().show(room, RosterScreen.getInstance());
        ChatTest.choose("Invitations");
        String texts = Emu.texts();
        assertTrue(texts, texts.indexOf("Carol Clark x|Carol Clark x|") >= 0 && texts.split("Carol").length == 3);
        Emu.down();
        Emu.down();
        Emu.fire();
        Emu.key(-6);
        String link = carol.stanza("?r=");
        link = java.net.URLDecoder.decode(link.substring(link.indexOf("<body>") + 6, link.indexOf("</body>")), "UTF-8");
        assertTrue(link, link.indexOf("\"room\":\"Garden\"") > 0 && link.indexOf("\"uid1\":\"arol\"") > 0
                && link.indexOf("\"uid2\":\"lice\"") > 0);
        assertTrue(Emu.texts(), ChatTest.shows("Invitation sent to Carol Clark"));

        ChatTest.choose("Add to contacts");
        assertTrue(XmppClient.getInstance().getRoster().getContact(garden) instanceof RoomContact);
        for (int i = 0; i < room.getActiveMenu().getItems().size(); i++) {
            assertTrue(!"Add to contacts".equals(((TextItem) room.getActiveMenu().getItemAt(i)).text));
        }
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return "Garden".equals(XmppClient.getInstance().getRoster().getContact(garden).name);
            }
        }, 5000));
    }
}
