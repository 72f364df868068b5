package unnamed;

public final class t42 {
    private t42() {}

    /** The text without its leading and trailing whitespace. */
    public static CharSequence i(CharSequence text) {
        return text.toString().strip();
    }
}
