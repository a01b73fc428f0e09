package ui;

/**
 * The colours of the app's texts, as "#rrggbb" strings for Color.parseColor.
 */
public final class StringResources {
    private StringResources() {
    }

    /** Screen titles. */
    public static String getTitleColor() {
        return "#1a4f8b";
    }

    /** Body texts. */
    public static String getTextColor() {
        return "#333333";
    }
}
