package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Room chat with a second user; the presence and invitation rules. */
public class RoomTest {
    static final String ROOM = "TG91bmdl@conference.chat.example"; // the room service's Base64 of "Lounge"
    static final String CELLAR = "Q2VsbGFy@conference.chat.example", HARBOR = "SGFyYm9y@conference.chat.example",
            STUDIO = "U3R1ZGlv@conference.chat.example";
    static Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        Emu.startStubs("data:alice.roster." + ROOM + "=Lounge|", "data:alice.roster." + CELLAR + "=Cellar|",
                "data:alice.roster." + HARBOR + "=Harbor|", "data:alice.roster." + STUDIO + "=Studio|",
                "data:bob.vcard.error=true", "data:users=alice,bob,carol,zed", "data:zed.token=AAT-zed");
        bob = new Peer("bob", "<presence/>");
        ChatTest.login("alice");
    }

    /** FIRE on a room's row (offline rows shown: an empty room is offline). */
    static ChatScreen enter(String room) throws Exception {
        if (!RosterScreen.getInstance().isOfflineShown()) {
            ChatTest.choose("Show offline contacts");
        }
        return (ChatScreen) ChatTest.open(room);
    }

    /** Closes the chats over the roster. */
    static void closeAll() throws Exception {
        while (Emu.screen() instanceof Session) {
            ChatTest.choose("Close");
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stopStubs();
    }

    @Test
    public void roomChat() throws Exception {
        ChatScreen room = enter(ROOM); // alice joins as Base64("alice")
        assertTrue(ChatTest.shows("[alice] joined the room |"));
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
        assertTrue(bob.waitFor(">alice_chat.example0</subject>") && room.subScreens.isEmpty());

        ChatTest.choose("Invite");
        assertTrue(Emu.screen() instanceof InviteScreen && ChatTest.shows("Bob Brown|"));
        Emu.down();
        Emu.down();
        Emu.fire();
        Emu.softKey("Invite");
        assertTrue(bob.waitFor("<invite to=\"bob@chat.example\"") && Emu.texts().indexOf("Loading history") < 0);

        // a repeated presence gives no headline; leaving one, joining again a new one
        bob.send("<presence to='" + ROOM + "/Ym9i'><show>away</show></presence>");
        bob.send("<presence to='" + ROOM + "/Ym9i' type='unavailable'/>");
        bob.send("<presence to='" + ROOM + "/Ym9i'/>");
        assertTrue(Emu.texts(), ChatTest.shows("[bob] hi room|[bob] left the room |[bob] joined the room |"));

        ChatTest.choose("Leave room");
        assertTrue(bob.waitFor("type=\"unavailable\" from=\"" + ROOM + "/YWxpY2U=\""));
        assertTrue(Emu.screen() == RosterScreen.getInstance() && Emu.texts().indexOf("Lounge") < 0);
    }

    /** A headline is kept unread under the occupant's address: FIRE on the row opens the room after a leave. */
    @Test
    public void roomRowOpensAfterAnOccupantLeaves() throws Exception {
        enter(CELLAR);
        bob.send("<presence to='" + CELLAR + "/Ym9i'/>");
        assertTrue(Emu.texts(), ChatTest.shows("[bob] joined the room |"));
        ChatTest.choose("Close");
        bob.send("<presence to='" + CELLAR + "/Ym9i' type='unavailable'/>");
        final Contact cellar = XmppClient.getInstance().getRoster().getContact(CELLAR);
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return cellar.hasUnread();
            }
        }, 5000));
        ChatTest.open(CELLAR);
        assertTrue(Emu.texts(), Emu.screen() instanceof ChatScreen && ChatTest.shows("[bob] left the room |"));
        closeAll();
    }

    /** A message to an occupant who is no contact goes to the direct address, shows once, and the answer comes back. */
    @Test
    public void directMessageToAnOccupantArrivesAndComesBack() throws Exception {
        Peer zed = new Peer("zed", "<presence to='" + HARBOR + "/emVk'/>"); // not in alice's roster
        enter(HARBOR);
        assertTrue(Emu.texts(), ChatTest.shows("[zed] joined the room |"));
        ChatTest.choose("Occupants");
        for (int i = 0; i < 5 && !"zed".equals(ChatTest.text(Emu.screen().getSelectedItem())); i++) {
            Emu.down();
        }
        Emu.fire();
        Session chat = (Session) Emu.screen();
        assertEquals("direct_zed_" + HARBOR, chat.contact.jid);
        chat.inputField.setText("psst");
        ChatTest.choose("Send");
        assertTrue(zed.stanza("psst").indexOf("from=\"direct_alice_" + HARBOR + "\"") > 0);
        zed.send("<message to='direct_alice_" + HARBOR + "' type='chat'><body>back</body></message>");
        assertTrue(Emu.texts(), ChatTest.shows("[zed] back|"));
        String texts = Emu.texts();
        assertTrue(texts, texts.indexOf("psst") == texts.lastIndexOf("psst"));
        closeAll();
    }

    /** One's own message to the room shows once, when the room hands it back. */
    @Test
    public void ownRoomMessageShowsOnce() throws Exception {
        enter(STUDIO);
        bob.send("<presence to='" + STUDIO + "/Ym9i'/>");
        assertTrue(Emu.texts(), ChatTest.shows("[bob] joined the room |"));
        ChatTest.compose(0, "", "tea?");
        assertTrue(bob.waitFor("<body>tea?</body>"));
        bob.send("<message to='" + STUDIO + "' type='groupchat'><body>after</body></message>");
        assertTrue(ChatTest.shows("[bob] after|"));
        String texts = Emu.texts();
        assertTrue(texts, texts.indexOf("tea?") >= 0 && texts.indexOf("tea?") == texts.lastIndexOf("tea?"));
        closeAll();
    }

    /**
     * The invitee follows the invitation's link (tapped in the chat's kept lines) into a room it does not hold, a join
     * both see, and keeps the room under Rooms with its add command; the room's invitation list has one row per invite
     * of a stored chat (two or more pages) and sends the link back.
     */
    @Test
    public void invitationLeadsIntoTheRoom() throws Exception {
        final String garden = "R2FyZGVu@conference.chat.example"; // "Garden"
        Peer carol = new Peer("carol", "<presence to='" + garden + "/Y2Fyb2w='/>");
        String invite = "<x xmlns='http://jabber.org/protocol/muc#user'><invite to='alice@chat.example'/></x></message>";
        carol.send("<message to='alice@chat.example' type='chat'><body>plain</body></message>");
        carol.send("<message to='alice@chat.example'><body>first</body>" + invite);
        carol.send("<message to='alice@chat.example'><body>" + XmppClient.serverUrl + "?r="
                + UrlEncoder.encode("{\"room\":\"Garden\",\"uid1\":\"lice\"}") + "</body>" + invite);
        ChatTest.open("carol@chat.example");
        assertTrue(ChatTest.shows("room?r="));
        ChatTest.choose("Close");
        // taps on rows of the message list, a list inside the screen: the first focuses the row, a second acts on it
        Session chat = ChatTest.open("carol@chat.example");
        MenuItem plain = row(chat.messageList, "plain"), invitation = row(chat.messageList, "room?r=");
        chat.focusItem(chat.inputField);
        Emu.tap(invitation);
        assertTrue(Emu.screen() == chat && chat.getSelectedItem() == invitation);
        Emu.tap(plain);
        assertTrue(Emu.screen() == chat && chat.getSelectedItem() == plain);
        Emu.tap(invitation);
        Emu.tap(invitation);
        ChatScreen room = (ChatScreen) Emu.screen();
        assertTrue(carol.waitFor("from=\"" + garden + "/YWxpY2U=\"") && ChatTest.shows("[carol] joined the room |[alice] joined"));
        ChatTest.choose("Invitations");
        String texts = Emu.texts();
        assertTrue(texts, texts.indexOf("Carol Clark x|Carol Clark x|") >= 0 && texts.split("Carol").length == 3);
        CheckItem second = (CheckItem) room.inviteList.getItemAt(1);
        Emu.tap(second);
        Emu.tap(second);
        assertTrue(second.checked && !((CheckItem) room.inviteList.getItemAt(0)).checked);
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
                return "Rooms".equals(XmppClient.getInstance().getRoster().getContact(garden).group);
            }
        }, 5000));
        for (int i = 0; i < room.getActiveMenu().getItems().size(); i++) {
            assertTrue(!"Add to contacts".equals(ChatTest.text(room.getActiveMenu().getItemAt(i))));
        }
        closeAll();
    }

    /** The row of the list whose text holds this. */
    static MenuItem row(Screen list, String text) {
        for (int i = 0; i < list.getItems().size(); i++) {
            if (String.valueOf(ChatTest.text(list.getItemAt(i))).indexOf(text) >= 0) {
                return list.getItemAt(i);
            }
        }
        throw new AssertionError("no row " + text + ": " + Emu.texts());
    }
}
