package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chat with a contact, its kept history, the composer; the message list's rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // chatWithContact reads the unread mark first
public class ChatTest {
    static Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        // no vCard for bob: a cached photo fails to decode in ContactItem.loadAvatar (avatar job)
        Emu.startStubs("data:bob.vcard.error=true");
        bob = new Peer("bob", "<presence/>");
        bob.send("<message to='alice@chat.example' type='chat'><body>while you were away</body></message>");
        login("alice");
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stopStubs();
    }

    /** Links the device to the user as the connect page does, reads the status again, logs in. */
    static void login(String user) throws Exception {
        Emu.startMidlet();
        shows("Connect");
        Emu.linkDevice(user);
        RegisterScreen login = (RegisterScreen) Emu.screen();
        new LoginTask(login).run();
        login.onItemAction(RegisterScreen.getLoginItem(login));
        assertTrue(shows("Menu|") && Emu.screen() == RosterScreen.getInstance());
    }

    /** Opens the menu (the key under "Menu") and selects the entry; a two-entry menu has a key for each. */
    static void choose(String label) throws Exception {
        Screen menu = Emu.screen().getActiveMenu();
        if (menu.getItems().size() <= 2) {
            Emu.softKey(label);
            return;
        }
        Emu.softKey(Theme.defaultRightText);
        for (int i = 0; i < 10; i++) {
            Emu.key(ScreenManager.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.UP));
        }
        for (int i = 0; i < 20 && menu.open && !label.equals(text(menu.getSelectedItem())); i++) {
            Emu.down();
        }
        assertEquals(label, text(menu.getSelectedItem()));
        Emu.fire();
    }

    static String text(MenuItem item) {
        return item instanceof TextItem ? ((TextItem) item).text : null;
    }

    /** FIRE on the contact's row (RosterScreen.onItemAction). */
    static Session open(String jid) throws Exception {
        final Contact c = XmppClient.getInstance().getRoster().getContact(jid);
        final ContactItem[] row = new ContactItem[1];
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                for (int i = 0; row[0] == null && i < RosterScreen.getInstance().list.groups.size(); i++) {
                    row[0] = ((RosterGroup) RosterScreen.getInstance().list.groups.elementAt(i)).getItem(c);
                }
                return row[0] != null;
            }
        }, 5000);
        row[0].openChat();
        assertTrue(Emu.screen() instanceof Session);
        return (Session) Emu.screen();
    }

    static boolean shows(final String text) throws Exception {
        return Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return Emu.texts().indexOf(text) >= 0;
            }
        }, 5000);
    }

    @Test
    public void chatWithContact() throws Exception {
        final Contact c = XmppClient.getInstance().getRoster().getContact("bob@chat.example");
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return c.hasUnread();
            }
        }, 5000));
        Session chat = open("bob@chat.example");
        assertTrue(Emu.texts(), shows("[Bob Brown] while you were away"));
        assertFalse(c.hasUnread());
        chat.inputField.setText("hello bob");
        choose("Send");
        assertTrue(bob.waitFor("<body>hello bob</body>"));
        bob.send("<message to='alice@chat.example/x' type='chat'><body>hi alice</body></message>");
        assertTrue(Emu.texts(), shows("[Bob Brown] hi alice"));
        choose("Close");
        open("bob@chat.example");
        assertTrue(Emu.texts(), shows("] hello bob|[Bob Brown] hi alice|"));

        compose(0, "Plans", "lunch?");
        String sent = bob.stanza("lunch?");
        assertTrue(sent, sent.indexOf(">Plans</subject>") > 0 && sent.indexOf("type=") < 0);
        assertTrue(Emu.texts(), shows("[Alice Adams] lunch?"));
        compose(0, "", "no subject");
        sent = bob.stanza("no subject");
        assertTrue(sent, sent.indexOf("<subject") < 0 && sent.indexOf("type=") < 0);
        compose(1, "ignored", "chatty");
        sent = bob.stanza("chatty");
        assertTrue(sent, sent.indexOf("<subject") < 0 && sent.indexOf("type=\"chat\"") > 0);
    }

    /** Each of the composer's soft keys does what the label over it says: Cancel drops the text, Send sends it. */
    @Test
    public void composerKeysDoWhatTheirLabelsSay() throws Exception {
        open("bob@chat.example");
        choose("Compose");
        ((InputField) Emu.screen().getItems().elementAt(2)).setText("dropped");
        Emu.softKey("Cancel");
        assertTrue(Emu.screen() instanceof Session);
        choose("Compose");
        ((InputField) Emu.screen().getItems().elementAt(2)).setText("sent");
        Emu.softKey("Send");
        assertTrue(bob.waitFor("<body>sent</body>") && !bob.waitFor("dropped"));
    }

    /** Type 0 message, 1 chat; the type choice is handled as the form does on a change. */
    static void compose(int type, String subject, String body) throws Exception {
        choose("Compose");
        MessageComposer composer = (MessageComposer) Emu.screen();
        ((InputField) composer.getItems().elementAt(1)).setText(subject);
        ((InputField) composer.getItems().elementAt(2)).setText(body);
        ComboBoxItem choice = (ComboBoxItem) composer.getItems().elementAt(0);
        choice.selectIndex(type);
        composer.onItemAction(choice);
        choose("Send");
    }

    /** A run of one direction has no separators; notices and a change of direction get one. */
    @Test
    public void roomListSeparatesRunsAndTrimsInPairs() throws Exception {
        ChatScreen room = new ChatScreen(new RoomContact("WnVs@conference.chat.example", "Zul", null));
        for (int i = 0; i < 60; i++) {
            ChatMessage m = new ChatMessage("m" + i, (byte) (i == 2 || i > 5 && i % 2 == 0 ? 1 : 0));
            m.type = i == 3 ? "headline" : "groupchat";
            room.appendMessage(m);
            if (i == 5) {
                assertEquals("m0|m1|-|m2|-|m3|-|m4|m5|", items(room));
            }
        }
        // trimming at maxMessages drops a separator and its message at a time, after item 0
        assertEquals(49, room.messageList.getItems().size());
        assertTrue(items(room), items(room).startsWith("m0|-|m36|-|m37|") && items(room).endsWith("|-|m59|"));
        assertEquals("m10", room.chatLog.elementAt(0));
        assertEquals(50, room.chatLog.size());
    }

    static String items(Session chat) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chat.messageList.getItems().size(); i++) {
            MenuItem item = chat.messageList.getItemAt(i);
            sb.append(item instanceof GradientBar ? "-" : text(item)).append('|');
        }
        return sb.toString();
    }
}
