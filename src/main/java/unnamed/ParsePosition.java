package unnamed;

/** A cursor over a text being parsed (DeviceId's JSON answers). */
final class ParsePosition {
    final String text;
    int index;

    ParsePosition(String text) {
        this.text = text;
    }

    int getIndex() {
        return index;
    }

    /** Keeps the index inside the text. */
    void validate() {
        if (index > text.length()) {
            index = text.length();
        }
    }

    /** True while characters remain. */
    boolean check() {
        return index < text.length();
    }
}
