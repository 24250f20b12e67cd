package unnamed;

/**
 * Represents a form for composing a message.
 *
 */
public final class MessageComposer extends MenuScreen {

    /** Localised strings. */
    private static Strings strings = Strings.getInstance();

    /** Conversation message is sent to. */
    private Contact target = null;

    /** Type selection. */
    private ComboBoxItem typeChoice = new ComboBoxItem("Type");

    /** Subject input. */
    private InputField subjectField = new InputField("Subject", "", 100, 0);

    /** Message body input. */
    private InputField messageField = new InputField("Message", "", 0x3e8, 0);

    /** Send button. */
    private Button sendCommand = new Button("Send");

    private TextItem sendItem = new TextItem(strings.get(11));

    private TextItem cancelItem = new TextItem(strings.get(18));

    /** Optional JID to send to instead of the target's. */
    private String destination = null;

    /**
     * Creates a new composer form.
     *
     * @param target      Conversation to send to
     * @param destination Optional JID overriding the target's
     */
    public MessageComposer(Contact target, String destination) {
        setTitle(strings.get(300) + " " + target.getName());
        this.target = target;
        this.destination = destination;

        // Choice indicating source of destination
        typeChoice.addOption("message");
        typeChoice.addOption("chat");
        typeChoice.selectIndex(0);
        addMenuItem(typeChoice);

        // Text input
        addMenuItem(this.subjectField);
        addMenuItem(this.messageField);
        messageField.reset();
        messageField.setRows(60);

        // Send command
        addMenuItem(UiHelper.createPaddedColumn(this.sendCommand, 75));

        // Default commands
        setActiveMenu(new Screen(""));
        Screen commands = activeMenu;

        commands.addItem(sendItem);
        commands.addItem(cancelItem);
    }

    /**
     * Sends the message to the destination.
     *
     * @param menu    Menu the command belongs to
     * @param command Selected command
     */
    public final void onMenuItemSelected(Screen menu, MenuItem command) {
        if (command == sendItem) {
            // A non-null destination overrides the target's JID.
            String recipient = this.destination != null ? this.destination : target.jid;

            GroupMessage stanza;
            if (typeChoice.getSelectedIndex() == 0) {
                // Index 0 produces a stanza with no type. The subject element is added only when
                // the text is non-empty.
                stanza = new GroupMessage(recipient, null);

                String subject = subjectField.getText();
                if (subject != null && !"".equals(subject)) {
                    XmlElement subjectElement = stanza.createChild("jabber:client", "subject");
                    subjectElement.setText(subject);
                }
            } else {
                stanza = new GroupMessage(recipient, "chat");
            }
            
            GroupMessage message = stanza;
            String body = this.messageField.getText();
            // A null body is sent as an empty body.
            if (body == null) {
                body = "";
            }
            
            message.setBody(body);
            XmppClient.getInstance().sendStanza(message);
            // After sending, the stanza is also handed to the target with the destination, which
            // may be null.
            target.sendTo(this.destination, message);
            ScreenManager.getInstance().returnTo(this);
        } else if (command == cancelItem) {
            ScreenManager.getInstance().returnTo(this);
        }
    }

    public final void onItemAction(MenuItem item) {
        if (item == sendCommand) {
            // The in-form button takes the same path as the menu command.
            onMenuItemSelected(null, this.sendItem);
        } else if (item == typeChoice) {
            if (typeChoice.getSelectedIndex() == 0) {
                // Re-inserted at position 1, right after the type choice, and only when absent so
                // toggling never duplicates it.
                if (indexOf(subjectField) < 0) {
                    insertMenuItem(1, subjectField);
                }
            } else if (typeChoice.getSelectedIndex() == 1) {
                removeMenuItem(subjectField);
            }
            typeChoice.getSelectedIndex();
        }
    }
}
