import javax.microedition.lcdui.Font;

// Text measures and wrapping, and the game's texts.
public final class TextUtil {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    public static int lineHeight = fontHeight + 4;
    public static int indent = font.charWidth('M');
    public static int charWidth = font.charWidth('a');
    public static String helpText = "";
    public static String aboutText = "";

    public static String[] wrapText(String text, int width) {
        return new String[]{text};
    }

    public static String getTip(int index) {
        return "";
    }
}
