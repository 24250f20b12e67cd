/*
 * Singleton login screen that builds the login form, starts the login or reconnect workers and
 * follows connection events. startLogin and submitLogin show a progress form and start LoginTask
 * or LoginThread. performLogin stores the credentials in AppConfig, opens the client stream,
 * subscribes this screen to every event topic and logs in. onEvent moves the gauge through the
 * stream, TLS, auth and session stages. On an error it alerts and rebuilds the form; when the
 * session starts it drops the singleton and removes itself.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import msonar.LampiroFB;

public final class RegisterScreen extends MenuScreen implements ScreenListener, EventListener {
    /**
     * Set by the first STREAM_OPENED event, so the elapsed time is reported once per instance. It also
     * decides whether a CONNECT_FAILED error switches to MODE_TEST.
     */
    private boolean timeReported = false;

    private TextItem logoImageItem;
    /**
     * Padded column holding the logo image; rebuildForm adds it near the top of every rebuilt
     * form.
     */
    private ItemGroup logoContainer;

    private static Strings strings = Strings.getInstance();
    private TextItem statusLabel = new TextItem(strings.get(211));
    private TextItem headerLabel = new TextItem(strings.get(31));
    private ItemGroup layout = new ItemGroup(2);
    private InputField jidField = new InputField(strings.get(200), null, 128, TextField.NON_PREDICTIVE, (byte) 0);
    private InputField passwordField = new InputField(strings.get(32), null, 32, TextField.PASSWORD);
    private LinkItem cancelLink = new LinkItem(strings.get(226));
    private InputField emailField = new InputField(strings.get(202), null, 128, TextField.EMAILADDR);
    private InputField domainField = new InputField(new StringBuffer().append(strings.get(65)).append(" ")
            .append(strings.get(1).toLowerCase()).toString(), null, 32, TextField.PASSWORD);

    private TextItem nextCommand;
    private TextItem serverLabel;
    private Screen serverField;
    private Screen pluginField;
    private Screen tokenField = new Screen("");
    /**
     * submitLogin clears this flag; while it is set, keys the base screen does not consume go to
     * RosterScreen.handleKey.
     */
    private boolean interactive = true;
    private Gauge progressGauge = new Gauge(strings.get(4), false, -1, 2);
    private LinkItem loginItem;
    private LinkItem serverItem;
    /**
     * Padded column wrapping loginItem; onNavigate, LoginTask and ReconnectTask focus it, then
     * focus loginItem inside it.
     */
    protected ItemGroup contentLayout;
    private ItemGroup serverLayout;
    private TextItem exitCommand = new TextItem(strings.get(6));
    private TextItem optionCommand = new TextItem(strings.get(29));
    private TextItem cancelCommand = new TextItem((String) null);
    private TextItem helpCommand = new TextItem(strings.get(705));
    private Screen infoField = new Screen("");
    private SubscriptionHandle sessionHandle;
    private AppConfig config = AppConfig.getInstance();
    private InputField urlField = new InputField(strings.get(224), strings.get(223), 5000, TextField.UNEDITABLE);
    private static RegisterScreen instance = null;
    /**
     * Ghost text that handleKey strips from the front of the jid field when the field is selected
     * with Fire.
     */
    private String usernamePlaceholder = "<username>";
    /**
     * When this prefix occurs in the jid field past index 0, Fire cuts the text at its first
     * occurrence.
     */
    private String serverPrefix = AppConfig.SERVER_PREFIX;

    /**
     * LoginTask sets this to NETWORK_ERROR, NON_MANDATORY_UPDATE or MANDATORY_UPDATE. handleKey
     * returns it to OK once a non-mandatory update notice is dismissed.
     */
    String status = "OK";
    /**
     * True until the first onShow in the process, which then starts an automatic login instead of
     * rebuilding the form.
     */
    private static boolean firstLogin;
    /**
     * Lets submitLogin clear the AccountSetup result only on its first call in the process.
     */
    private static boolean loggedOnce;

    /**
     * Shows the progress form without a cancel link, then reads the login status on a new thread
     * through LoginTask.
     */
    private void startLogin() {
        buildForm(false);
        DebugLog.trace();
        (new Thread(new LoginTask(this))).start();
    }

    /**
     * {@inheritDoc}
     */
    public final boolean handleKey(int keyCode) {
        new StringBuffer().append("RegisterScreen keyPressed ").append(keyCode).toString();
        DebugLog.trace();
        int action;
        action = ScreenManager.getDisplay().getGameAction(keyCode);
        new StringBuffer().append("RegisterScreen getGameAction ").append(action).toString();
        DebugLog.trace();
        boolean key_EXIT;
        // While a notice status is set, this method consumes keys and returns false before any
        // navigation. A network error or a mandatory update exits on Exit or Fire. A non-mandatory
        // update is dismissed by them. In the two update states, key -7 opens the device update
        // URL and shuts down.
        key_EXIT = keyCode == -6;
        /** exit */
        if (status.equals("NETWORK_ERROR")) {
            if (key_EXIT || action == Canvas.FIRE) {
                LampiroFB.instance.exit(true);
            }
            return false;
        } else if (status.equals("NON_MANDATORY_UPDATE")) {
            if (key_EXIT || action == Canvas.FIRE) {
                removeAllSubScreens();
                // Back to OK, so the next key takes the normal path below.
                status = "OK";
            } else if (keyCode == -7) {
                LampiroFB.instance.openUrl(DeviceId.getInstance().getUrl());
                LampiroFB.shutdown();
            }
            return false;
        } else if (status.equals("MANDATORY_UPDATE")) {
            if (key_EXIT || action == Canvas.FIRE) {
                LampiroFB.instance.exit(true);
            } else if (keyCode == -7) {
                LampiroFB.instance.openUrl(DeviceId.getInstance().getUrl());
                LampiroFB.shutdown();
            }
            return false;
        }

        /** manage username field (ghost text) */
        MenuItem selectedItem = null;
        // A negative selectedIndex leaves selectedItem null, so the ghost-text handling below is
        // skipped.
        if (selectedIndex >= 0) {
            selectedItem = (MenuItem) getItems().elementAt(selectedIndex);
        }

        if (action == Canvas.FIRE && selectedItem == jidField) {
            if (jidField.getText().indexOf(usernamePlaceholder) == 0) {

                String tmp = jidField.getText();
                // Example: "<username>bob" becomes "bob"; text that does not start with the
                // placeholder is left as it is.
                tmp = tmp.substring(usernamePlaceholder.length(), tmp.length());
                jidField.setText(tmp);
            }

            /** manage delete invalid user field */
            if (jidField.getText().indexOf(serverPrefix) > 0) {
                String tmp2 = jidField.getText();
                // Example: with the prefix starting at index 3 of "bob" followed by the prefix,
                // the field becomes "bob". A prefix at index 0 is kept, because the test requires
                // a positive index.
                tmp2 = tmp2.substring(0, tmp2.indexOf(serverPrefix));
                jidField.setText(tmp2);
            }
        }

        /** base */
        if (super.handleKey(keyCode)) {
            return true;
        }

        /** roster list */
        if (interactive) {
            // Only keys the base screen leaves unhandled reach the roster handler, and only while
            // no login is in progress.
            return RosterScreen.handleKey(keyCode, this);
        }

        return false;

    }

    /**
     * Private so that getInstance is the only way to build the screen. Each form item is created
     * once here and reused by every later rebuild.
     */
    private RegisterScreen() {
        super();
        DebugLog.trace();
        jidField.owner = this;
        passwordField.owner = this;
        progressGauge.stopAutoUpdate();

        /**ui*/
        Font font = Theme.getFont();
        // Keeps the theme font's face and size and asks for style 1, used for the header label.
        Font _font = Font.create(font.nativeFont.getFace(), 1, font.nativeFont.getSize());
        headerLabel.font = _font;
        headerLabel.setFocusable(false);
        layout.visible = false;

        nextCommand = new TextItem(strings.get(56));
        // pluginField is a menu holding nextCommand. rebuildForm attaches it to loginItem, and
        // onMenuItemSelected maps nextCommand back to the login action.
        pluginField = UiHelper.createStyledText("", -1, -1, -1, nextCommand);

        /** set menu */
        setActiveMenu(tokenField);
        tokenField.addItem(exitCommand);
        // The singleton is assigned here, before the rest of the form is built.
        instance = this;

        /** visible -> editable */
        jidField.setFocusable(true);
        passwordField.setFocusable(true);
        domainField.setFocusable(true);
        emailField.setFocusable(true);

        DebugLog.trace();

        /** buttons login text */
        loginItem = new LinkItem(strings.get(5));

        Font itemFont = loginItem.font;
        if (itemFont == null) {
            itemFont = font;
        }
        int rightFloatingItemsWidth = itemFont.stringWidth(strings.get(5));
        // The column is padded by the label width plus 30; for example, an 80-wide label gives
        // 110.
        contentLayout = UiHelper.createPaddedColumn(loginItem, rightFloatingItemsWidth + 30);

        serverLabel = new TextItem(strings.get(906));
        serverField = UiHelper.createStyledText("", -1, -1, -1, serverLabel);

        serverItem = new LinkItem("");
        // A token longer than ten characters labels the server link with entry 903, otherwise with
        // entry 906; rebuildForm repeats the same check on every rebuild.
        if (DeviceId.getInstance().getAccessToken().length() > 10) {
            serverItem.setText(strings.get(903));
            serverLabel.setText(strings.get(903));
        } else {
            serverItem.setText(strings.get(906));
            serverLabel.setText(strings.get(906));
        }

        itemFont = loginItem.font;
        if (itemFont == null) {
            itemFont = font;
        }
        // The server column is measured with loginItem's font, falling back to the theme font, and
        // padded by that width plus 30.
        rightFloatingItemsWidth = itemFont.stringWidth(serverLabel.text);
        serverLayout = UiHelper.createPaddedColumn(serverItem, rightFloatingItemsWidth + 30);

        /** register menu */
        infoField.addItem(helpCommand);

        Picture logoImage = null;
        try {
            // onNavigate runs inside the try, so an exception there also skips loading the logo.
            onNavigate(Build.defaultItem);
            logoImage = ScreenManager.loadImage("/_logo.png");
            logoImageItem = new TextItem(logoImage);
            logoImageItem.setFocusable(false);
        } catch (Exception ignored) {
        }
        logoContainer = UiHelper.createPaddedColumn(logoImageItem, logoImage.getHeight());

        initialized = false;

    }

    /**
     * {@inheritDoc}
     */
    public final void onHide() {
        // Leaving the screen restores the dark theme that onShow turned off.
        Theme.dark = true;
    }

    /**
     * {@inheritDoc}
     */
    public final void onShow() {

        DebugLog.trace();

        // Every other screen on the display is removed, each cast to MenuScreen, so the login
        // screen stands alone.
        Enumeration screens = ScreenManager.getDisplay().getScreens().elements();
        while (screens.hasMoreElements()) {
            Object screen = screens.nextElement();
            if (!(screen instanceof RegisterScreen)) {
                ScreenManager.getDisplay().removeScreen((MenuScreen) screen);
            }
        }
        Theme.dark = false;
        new StringBuffer().append("start doFBConnect ").append(firstLogin).toString();
        DebugLog.trace();
        // Only the first show starts an automatic login with the progress form; later shows
        // rebuild the login form.
        if (firstLogin) {
            firstLogin = false;
            startLogin();
        } else {
            rebuildForm();
        }

    }

    /**
     * Gets a singleton instance of {@code RegisterScreen} class.
     *
     * @return a singleton instance of {@code RegisterScreen} class.
     */
    public static RegisterScreen getInstance() {
        if (instance == null) {
            // The light theme is active only while the constructor builds the items; the dark
            // theme is restored afterwards.
            Theme.dark = false;
            instance = new RegisterScreen();
            Theme.dark = true;
        }
        return instance;
    }

    /**
     * Shows the connection progress form.
     *
     * @param includeCancel whether a cancel link is added below the progress gauge
     */
    private void buildForm(boolean includeCancel) {
        statusLabel.layout = Graphics.TOP | Graphics.HCENTER;
        addMenuItem(new TextItem(""));
        addMenuItem(statusLabel);
        // Compact layouts omit the two extra spacer rows above the gauge.
        if (!ScreenManager.compactLayout) {
            addMenuItem(new TextItem(""));
            addMenuItem(new TextItem(""));
        }
        addMenuItem(progressGauge);
        addMenuItem(new TextItem(""));
        progressGauge.stopAutoUpdate();
        progressGauge.restartAutoUpdate();
        urlField.refresh();

        if (includeCancel) {
            Font _font = cancelLink.font;
            if (_font == null) {
                _font = Theme.getFont();
            }
            int rightFloatingItemsWidth = _font.stringWidth(strings.get(226));
            // The cancel column is padded by the cancel label's width plus 16; onItemAction treats
            // a press on cancelLink as an abort.
            ItemGroup cancelItem2 = UiHelper.createPaddedColumn(cancelLink, rightFloatingItemsWidth + 16);
            addMenuItem(cancelItem2);

        }
    }

    private void rebuildForm() {

        MenuItem focusItem = null;
        // The focused item is remembered so focus can be restored after the rebuild; index 0 is
        // not remembered because the test is strictly greater than 0.
        if (selectedIndex > 0) {
            focusItem = (MenuItem) getItems().elementAt(selectedIndex);
        }
        // updating stays true while items are re-added and is cleared before refocusing and
        // layout.
        updating = true;
        resetSelection();
        statusLabel.setText(strings.get(211));

        TextItem gap = new TextItem("");
        loginItem.setText(strings.get(56));
        addMenuItem(gap);
        // The gauge is reset to step 0, so the next login's progress starts from the beginning.
        progressGauge.setStep(0);
        addMenuItem(logoContainer);
        if (!ScreenManager.compactLayout) {
            addMenuItem(gap);
        }
        addMenuItem(contentLayout);
        addMenuItem(gap);
        addMenuItem(serverLayout);

        if (DeviceId.getInstance().getAccessToken().length() > 10) {
            serverItem.setText(strings.get(903));
            serverLabel.setText(strings.get(903));
        } else {
            serverItem.setText(strings.get(906));
            serverLabel.setText(strings.get(906));
        }
        // Selecting a link opens its menu. serverField holds serverLabel and pluginField holds
        // nextCommand, and onMenuItemSelected maps both back to the links.
        serverItem.setMenu(serverField);
        loginItem.setMenu(pluginField);

        updating = false;
        if (focusItem != null) {
            focusItem(focusItem);
        }
        requestLayout();

    }

    /**
     * {@inheritDoc}
     */
    public final void onMenuItemSelected(final Screen menu, final MenuItem item) {
        // Menu commands map back to item actions: nextCommand acts as loginItem and serverLabel as
        // serverItem. The option and cancel commands do nothing.
        if (item == exitCommand) {
            LampiroFB.shutdown();

        } else if (item == optionCommand || item == cancelCommand) {
        } else if (item == nextCommand) {
            onItemAction(loginItem);
        } else if (item == serverLabel) {
            onItemAction(serverItem);
        }


    }

    final void submitLogin() {
        DebugLog.trace();
        // Start time for the elapsed seconds reported on STREAM_OPENED.
        AccountSetup.setStartTime(System.currentTimeMillis());
        if (!loggedOnce) {
            AccountSetup.setResult(null);
            loggedOnce = true;
        }

        // Roster key handling stays off from here; handleKey then returns after the base screen.
        interactive = false;
        // The typed user and password are stored now; performLogin later rewrites the user as the
        // part before the @.
        config.put(AppConfig.KEY_USER, jidField.getText());
        config.put(AppConfig.KEY_PASSWORD, passwordField.getText());
        resetSelection();
        buildForm(true);

        // LoginThread passes true as openStream to performLogin, which hands it on to
        // client.login.
        new LoginThread(this, true).start();
        DebugLog.trace();

    }

    /**
     * {@inheritDoc}
     */
    public final void onEvent(String type, Object data) {
        // Every event is handled under the screen lock, and any exception thrown while handling it
        // is swallowed.
        try {
            synchronized (ScreenManager.getLock()) {
                XmppClient client = XmppClient.getInstance();
                // Progress steps by event: STREAM_OPENED 30, TLS_STARTED 50, AUTH_STARTED 60,
                // AUTHENTICATED 70 and SESSION_STARTED 90.
                if (Registry.STREAM_OPENED.equals(type)) {
                    // Whole seconds since submitLogin's start time; for example, 4500 ms gives
                    // "4".
                    String time = new StringBuffer()
                            .append((System.currentTimeMillis() - AccountSetup.getStartTime()) / 1000L).append("")
                            .toString();
                    if (!timeReported) {

                        AccountSetup.setResult(new String[]{"time", time});

                    }
                    timeReported = true;

                    statusLabel.setText(strings.get(241));
                    progressGauge.setStep(30);
                    requestLayout();
                    return;

                }
                if (Registry.TLS_STARTED.equals(type)) {
                    statusLabel.setText("Tls initialized");
                    progressGauge.setStep(50);
                    requestLayout();
                    return;

                }
                if (Registry.AUTH_STARTED.equals(type)) {
                    statusLabel.setText(strings.get(243));
                    progressGauge.setStep(60);
                    requestLayout();
                    return;

                }
                if (Registry.AUTHENTICATED.equals(type)) {
                    statusLabel.setText(strings.get(244));
                    progressGauge.setStep(70);
                    requestLayout();
                    return;

                }
                // No return here, so SESSION_STARTED also reaches the completion branch below.
                if (Registry.SESSION_STARTED.equals(type)) {
                    statusLabel.setText(strings.get(245));
                    progressGauge.setStep(90);
                    requestLayout();


                }

                // Errors count when they come from the current stream or carry their text.
                if ((Registry.LOGIN_ERROR.equals(type)
                        || Registry.CONNECT_FAILED.equals(type)
                        || Registry.AUTH_FAILED.equals(type)
                        || Registry.NOT_AUTHORIZED.equals(type)
                        || Registry.STREAM_ERROR.equals(type))
                        && (data == XmppClient.getInstance().getStream() || data instanceof String)) {
                    AccountSetup.setResult(new String[]{"type", type});
                    // Cancels the subscription made in performLogin, so no further events reach
                    // this screen from that stream.
                    sessionHandle.cancel();
                    /** connection error */
                    try {
                        DebugLog.trace();
                        client.stopKeepAlive();

                    } catch (Exception e2) {
                    }
                    String msg;
                    if (Registry.CONNECT_FAILED.equals(type)) {
                        // A CONNECT_FAILED error before any STREAM_OPENED switches to MODE_TEST, which
                        // performLogin reads on the next stream.
                        if (!timeReported) {

                            config.put(AppConfig.KEY_MODE, AppConfig.MODE_TEST);

                        }
                        msg = strings.get(238);
                    } else if (Registry.STREAM_ERROR.equals(type)) {
                        msg = strings.get(239);
                    } else if (Registry.AUTH_FAILED.equals(type)) {
                        msg = strings.get(220);
                    } else if (Registry.NOT_AUTHORIZED.equals(type)) {
                        strings.get(207);
                        msg = "You must reconnect. Please press the \"Change user\" button";
                    } else {
                        // data is the stream itself when the error carries no text
                        msg = data instanceof String ? (String) data : "";
                    }


                    // A "conflict" text overrides whatever message was chosen above.
                    if ("conflict".equals(data)) {
                        msg = strings.get(221);
                    }

                    String title = strings.get(207);
                    // The alert text is entry 208, a space, then the chosen message.
                    String text = new StringBuffer().append(strings.get(208)).append(" ").append(msg).toString();
                    ScreenManager.showAlert(AlertType.ERROR,

                            title, text);

                    progressGauge.stopAutoUpdate();
                    // After the alert, the gauge stops and the login form is rebuilt so the user
                    // can retry.
                    rebuildForm();

                } else if (Registry.SESSION_STARTED.equals(type)) {
                    // Successful session: the gauge stops and the subscription is cancelled. The
                    // default theme is applied and the singleton is dropped, so the next
                    // getInstance builds a fresh screen; then this screen is removed.
                    progressGauge.stopAutoUpdate();

                    sessionHandle.cancel();
                    resetSelection();

                    LampiroFB.applyDefaultTheme();
                    instance = null;

                    ScreenManager.getDisplay().removeScreen(this);

                }
            }

        } catch (Exception ignored) {
        }


    }

    /**
     * {@inheritDoc}
     */
    public final void onItemAction(final MenuItem item) {
        // Cancel stops the gauge and the client keep-alive, then returns to the login form.
        if (item == cancelLink) {
            progressGauge.stopAutoUpdate();
            try {
                DebugLog.trace();
                XmppClient.getInstance().stopKeepAlive();
            } catch (Exception e2) {
            }
            rebuildForm();
        } else if (item == jidField || item == passwordField || item == domainField) {


            rebuildForm();
        } else if (item == loginItem) {
            // The login link needs an access token longer than ten characters; shorter tokens only
            // get a warning.
            if (DeviceId.getInstance().getAccessToken().length() <= 10) {
                ScreenManager.showAlert(AlertType.WARNING, strings.get(30), strings.get(905));
            } else {
                submitLogin();
            }
        } else if (item == serverItem) {
            new StringBuffer().append("PluginConnect.getAccessToken() = ")
                    .append(DeviceId.getInstance().getAccessToken()).toString();
            DebugLog.trace();
            // A token equal to this fixed value opens a connect page in the browser with a
            // URL-encoded JSON request, then shuts the application down.
            if (DeviceId.getInstance().getAccessToken().equals("0|0-0|0")) {// token empty, open browser for login
                try {
                    Settings settings = Settings.getInstance();
                    JsonObject device = new JsonObject();
                    // Request shape: device with platform, udid, user_agent, locale and carrier,
                    // plus a session object carrying the use_tls flag.
                    device.put("platform", "j2me");
                    device.put("udid", settings.udid);
                    device.put("user_agent", Base64Util.getUserAgent());
                    device.put("locale", Base64Util.getLocale());
                    device.put("carrier", "ww_ovi");
                    JsonObject session = new JsonObject();
                    session.putFlag("use_tls");

                    JsonObject request = new JsonObject();
                    request.put("device", device);
                    request.put("session", session);
                    AccountSetup.setResult(null);
                    LampiroFB.instance.openUrl("http://apps.vendor.example/chat-for-facebook-pro/connect?r="
                            + UrlEncoder.encode(request.toString()));

                } catch (Exception e) {

                }

                LampiroFB.shutdown();
            } else if (DeviceId.getInstance().getAccessToken().length() > 10) {
                resetSelection();
                buildForm(true);
                new Thread(new ReconnectTask(this)).start();
            } else {

                startLogin();
            }
        } else if (item == null) {
            String url = "http://m.facebook.com/r.php";
            LampiroFB.instance.openUrl(url);
        } else if (item == null) {
            onMenuItemSelected(infoField, helpCommand);
        } else if (item == urlField) {
        }


    }

    /**
     * {@inheritDoc}
     */
    public final void onNavigate(final MenuItem item) {
        // Navigation moves from the jid field to the password field, then from the password field
        // to the login link inside contentLayout.
        if (item == jidField) {
            focusItem(passwordField);
        } else if (item == passwordField) {
            focusItem(contentLayout);
            contentLayout.focusItem(loginItem);
        }
    }

    /**
     * These static accessors let LoginTask, ReconnectTask and LoginThread reach the screen's
     * private members.
     */
    static void refresh(RegisterScreen screen) {
        screen.rebuildForm();
    }

    static LinkItem getLoginItem(RegisterScreen screen) {
        return screen.loginItem;
    }

    static Strings getStrings() {
        return strings;
    }

    /**
     * Returns false, so LoginThread opens the stream with testMode false.
     */
    static boolean isTestMode() {
        return false;
    }

    static void performLogin(RegisterScreen screen, boolean testMode, boolean openStream) {
        DebugLog.trace();
        new StringBuffer().append("Config.USER=").append(AppConfig.KEY_USER).toString();
        DebugLog.trace();
        DebugLog.trace();
        screen.config.getWithDefault(AppConfig.KEY_USER, "user");
        DebugLog.trace();
        new StringBuffer().append("Login bug step 2 a SERVER=").append(0).toString();
        DebugLog.trace();
        new StringBuffer().append("Login bug step 2 b PASSWORD=").append(AppConfig.KEY_PASSWORD).toString();
        DebugLog.trace();
        new StringBuffer().append("Login bug step 2 c EMAIL=").append(AppConfig.KEY_EMAIL).toString();
        DebugLog.trace();
        new StringBuffer().append("Login bug step 2 d CONNECTING_SERVER=").append(AppConfig.KEY_CONNECTING_SERVER).toString();
        DebugLog.trace();

        new StringBuffer().append("tf_jid_name.getText()=").append(screen.jidField.getText()).toString();
        DebugLog.trace();
        // Only the text before the first @ is kept as the user; for example, "bob@host" stores
        // "bob", and a jid without @ stores an empty user.
        String typedJid = screen.jidField.getText();
        int atIdx = typedJid.indexOf("@");
        String user = "";
        if (atIdx >= 0) {
            user = typedJid.substring(0, atIdx);
        }

        screen.config.put(AppConfig.KEY_USER, user);

        // Config key 0 receives the server prefix.
        screen.config.put((short) 0, "" + AppConfig.SERVER_PREFIX);

        screen.config.put(AppConfig.KEY_PASSWORD, screen.passwordField.getText());

        // The connecting server is the prefix, a colon and the port.
        screen.config.put(AppConfig.KEY_CONNECTING_SERVER, AppConfig.SERVER_PREFIX + ":" + AppConfig.SERVER_PORT);
        new StringBuffer().append("user:>").append(screen.config.get(AppConfig.KEY_USER)).append("<    server:>").append(screen.config.get((short) 0)).append("< password:>").append(screen.config.get(AppConfig.KEY_PASSWORD)).append("< email:>").append(screen.config.get(AppConfig.KEY_EMAIL)).append("< connecting-server:").append(screen.config.get(AppConfig.KEY_CONNECTING_SERVER)).toString();
        DebugLog.trace();

        XmppClient client = XmppClient.getInstance();
        XmppClient.setLogPrefix(strings.get(212));
        // RosterScreen is set as the client listener before the stream opens.
        client.setListener(RosterScreen.getInstance());
        AppConfig config;
        config = AppConfig.getInstance();

        // MODE_TEST here is the value onEvent writes after an early CONNECT_FAILED; openStream
        // receives it alongside testMode.
        boolean modeTest = AppConfig.MODE_TEST.equals(config.get(AppConfig.KEY_MODE));
        DebugLog.trace();
        // Old registrations are dropped before the new stream opens. This screen then subscribes
        // to the topic pattern "_*" before login starts, so onEvent sees every event from this
        // login.
        Registry.unregisterAll();
        client.openStream(testMode, modeTest);
        screen.sessionHandle = Registry.register(
                new TopicFilter("_*", null, null),
                screen);
        client.login(openStream);

    }

    static {
        firstLogin = true;
        loggedOnce = false;
    }
}
