package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A question over a screen: title, message and a row of buttons. Pressing a button (FIRE or the
 * right soft key) removes the dialog and calls onButtonPressed with the button's label; the left
 * soft key just closes it.
 */
public abstract class Dialog extends Screen {
    protected final MenuScreen parentScreen;
    private final MenuItem[] buttons;

    public Dialog(MenuScreen parentScreen, String title, String message, String[] buttons) {
        super(title);
        this.parentScreen = parentScreen;
        TextItem titleItem = new TextItem(title);
        titleItem.font = Theme.boldFont;
        titleItem.setColor(Theme.selectionColor);
        titleItem.visible = false;
        addItem(titleItem);
        TextItem text = new TextItem(message);
        text.setWrap(true);
        text.visible = false;
        addItem(text);
        this.buttons = new MenuItem[buttons == null ? 0 : buttons.length];
        for (int i = 0; i < this.buttons.length; i++) {
            TextItem button = new TextItem(buttons[i]);
            button.layout = Graphics.HCENTER;
            this.buttons[i] = button;
            addItem(button);
        }
        rightLabel = "OK";
    }

    public abstract void onButtonPressed(String label);

    public void show() {
        ScreenManager.place(this);
        moveSelection(true);
        parentScreen.addSubScreen(this);
    }

    public MenuItem findItem(int keyCode, int action) {
        MenuItem item = super.findItem(keyCode, action);
        for (int i = 0; item != null && i < buttons.length; i++) {
            if (item == buttons[i]) {
                parentScreen.removeSubScreen(this);
                onButtonPressed(((TextItem) item).text);
                return null;
            }
        }
        return item;
    }
}
