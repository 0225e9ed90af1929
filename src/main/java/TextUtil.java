/*
 * Measures text with one shared system font, breaks '$'-separated strings into lines that fit a
 * pixel width, and holds the game's help, about and tip strings. wrapText cuts the text at each
 * '$' and passes each piece to wrapParagraph, which appends its fitted lines to one Vector;
 * wrapText then copies that Vector into the array it returns. The size fields are read from the
 * font once, when the class loads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

// Text measures and wrapping, and the game's texts.
public final class TextUtil {
    /**
     * Every width in wrapParagraph is measured with this font, so text drawn in another font may
     * not fit the lines it was wrapped to.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * These sizes are computed once, when the class loads; assigning a new font later leaves them
     * at the old font's values.
     */
    public static int fontHeight = font.getHeight();
    /**
     * The line pitch is the font's height plus a 4-pixel gap.
     */
    public static int lineHeight = fontHeight + 4;
    public static int indent = font.charWidth('M');
    public static int charWidth = font.charWidth('a');
    // '$' starts a new line
    public static String helpText = "Gi\u1eef th\u00e0nh$"
            + "Qu\u00e2n \u0111\u1ecbch \u0111i theo \u0111\u01b0\u1eddng t\u1edbi th\u00e0nh c\u1ee7a ta. M\u1ed7i t\u00ean t\u1edbi \u0111\u01b0\u1ee3c th\u00e0nh l\u00e0m th\u00e0nh m\u1ea5t \u0111i\u1ec3m; h\u1ebft \u0111i\u1ec3m l\u00e0 thua. \u0110\u00e1nh lui h\u1ebft c\u00e1c \u0111\u1ee3t \u0111\u1ecbch l\u00e0 th\u1eafng.$"
            + "$"
            + "Ph\u00edm$"
            + "M\u0169i t\u00ean ho\u1eb7c 2/4/6/8: di chuy\u1ec3n \u00f4 ch\u1ecdn.$"
            + "5 ho\u1eb7c ph\u00edm gi\u1eefa: x\u00e2y binh tr\u00ean \u00f4 tr\u1ed1ng, ch\u1ecdn binh \u0111\u00e3 x\u00e2y \u0111\u1ec3 n\u00e2ng c\u1ea5p hay b\u00e1n.$"
            + "1/3/7/9: cu\u1ed9n b\u1ea3n \u0111\u1ed3.$"
            + "Ph\u00edm m\u1ec1m tr\u00e1i: menu.$"
            + "Ph\u00edm m\u1ec1m ph\u1ea3i: c\u1eeda h\u00e0ng.$"
            + "*: k\u1ef9 n\u0103ng v\u00f5 t\u01b0\u1edbng (khi \u0111\u00e3 mua).$"
            + "#: t\u1ea1m d\u1eebng / ti\u1ebfp t\u1ee5c.$"
            + "$"
            + "Binh ch\u1ee7ng$"
            + "\u0110ao Binh: ch\u00e9m b\u1eb1ng \u0111ao.$"
            + "Cung Binh: b\u1eafn t\u00ean t\u1eeb xa.$"
            + "Ph\u00e1p S\u01b0: ph\u00e9p thu\u1eadt l\u00e0m \u0111\u1ecbch \u0111i ch\u1eadm.$"
            + "Th\u01b0\u01a1ng Binh: \u0111\u00e2m xuy\u00ean hai \u0111\u1ecbch.$"
            + "Xe \u0110\u00e1: n\u00e9m \u0111\u00e1, g\u00e2y th\u01b0\u01a1ng cho c\u1ea3 \u0111\u1ecbch \u0111\u1ee9ng quanh.$"
            + "H\u1ecfa Binh: ph\u00f3ng l\u1eeda, t\u1ea7m \u0111\u00e1nh r\u1ed9ng; chi\u00eau m\u1ed9 \u1edf c\u1eeda h\u00e0ng.$"
            + "$"
            + "V\u00e0ng$"
            + "Gi\u1ebft \u0111\u1ecbch \u0111\u01b0\u1ee3c v\u00e0ng. M\u1ed7i binh n\u00e2ng \u0111\u01b0\u1ee3c t\u1edbi c\u1ea5p 3. B\u00e1n binh \u0111\u01b0\u1ee3c l\u1ea1i n\u1eeda s\u1ed1 v\u00e0ng \u0111\u00e3 t\u1ed1n.$"
            + "$"
            + "Sao$"
            + "Th\u1eafng \u0111\u01b0\u1ee3c 1 sao; th\u00e0nh c\u00f2n t\u1eeb n\u1eeda s\u1ed1 \u0111i\u1ec3m \u0111\u01b0\u1ee3c 2 sao; th\u00e0nh kh\u00f4ng m\u1ea5t \u0111i\u1ec3m n\u00e0o \u0111\u01b0\u1ee3c 3 sao.";
    /**
     * It uses the same '$' breaks as helpText, so wrapText turns each '$' into a new line.
     */
    public static String aboutText = "Tr\u00f2 ch\u01a1i th\u1ee7 th\u00e0nh$"
            + "Phi\u00ean b\u1ea3n 1.0$"
            + "$"
            + "Ph\u00edm$"
            + "M\u0169i t\u00ean, 2/4/6/8: di chuy\u1ec3n$"
            + "5: x\u00e2y, n\u00e2ng c\u1ea5p, b\u00e1n$"
            + "1/3/7/9: cu\u1ed9n b\u1ea3n \u0111\u1ed3$"
            + "Ph\u00edm m\u1ec1m tr\u00e1i: menu$"
            + "Ph\u00edm m\u1ec1m ph\u1ea3i: c\u1eeda h\u00e0ng$"
            + "*: k\u1ef9 n\u0103ng v\u00f5 t\u01b0\u1edbng$"
            + "#: t\u1ea1m d\u1eebng / ti\u1ebfp t\u1ee5c";
    /**
     * No entry contains a '$', and getTip returns entries unwrapped, so a caller that needs one to
     * fit a width must still pass it through wrapText.
     */
    private static final String[] TIPS = {
            "Nh\u1ea5n 5 tr\u00ean \u00f4 tr\u1ed1ng \u0111\u1ec3 x\u00e2y binh.",
            "Ch\u1ecdn binh \u0111\u00e3 x\u00e2y, nh\u1ea5n 5 \u0111\u1ec3 n\u00e2ng c\u1ea5p ho\u1eb7c b\u00e1n.",
            "B\u00e1n binh ch\u1ec9 \u0111\u01b0\u1ee3c l\u1ea1i n\u1eeda s\u1ed1 v\u00e0ng \u0111\u00e3 t\u1ed1n.",
            "M\u1ed7i binh n\u00e2ng c\u1ea5p \u0111\u01b0\u1ee3c t\u1edbi c\u1ea5p 3.",
            "Ph\u00e1p S\u01b0 l\u00e0m \u0111\u1ecbch \u0111i ch\u1eadm l\u1ea1i.",
            "Th\u01b0\u01a1ng Binh \u0111\u00e2m xuy\u00ean \u0111\u01b0\u1ee3c hai \u0111\u1ecbch.",
            "Xe \u0110\u00e1 g\u00e2y th\u01b0\u01a1ng cho c\u1ea3 \u0111\u1ecbch \u0111\u1ee9ng quanh.",
            "Cung Binh b\u1eafn t\u00ean \u0111\u01b0\u1ee3c xa.",
            "\u0110ao Binh c\u1ea7m \u0111ao, \u0111\u00e1nh \u0111\u1ecbch \u1edf g\u1ea7n.",
            "H\u1ecfa Binh t\u1ea7m r\u1ed9ng, chi\u00eau m\u1ed9 \u1edf c\u1eeda h\u00e0ng.",
            "Gi\u1ebft \u0111\u1ecbch \u0111\u1ec3 c\u00f3 th\u00eam v\u00e0ng.",
            "\u0110\u1ecbch t\u1edbi \u0111\u01b0\u1ee3c th\u00e0nh s\u1ebd l\u00e0m th\u00e0nh m\u1ea5t \u0111i\u1ec3m.",
            "Th\u00e0nh h\u1ebft \u0111i\u1ec3m l\u00e0 thua tr\u1eadn.",
            "Th\u00e0nh kh\u00f4ng m\u1ea5t \u0111i\u1ec3m n\u00e0o \u0111\u01b0\u1ee3c 3 sao.",
            "Th\u00e0nh c\u00f2n t\u1eeb n\u1eeda s\u1ed1 \u0111i\u1ec3m \u0111\u01b0\u1ee3c 2 sao.",
            "Nh\u1ea5n 1/3/7/9 \u0111\u1ec3 cu\u1ed9n b\u1ea3n \u0111\u1ed3.",
            "Nh\u1ea5n # \u0111\u1ec3 t\u1ea1m d\u1eebng, nh\u1ea5n l\u1ea1i \u0111\u1ec3 ch\u01a1i ti\u1ebfp.",
            "Ph\u00edm m\u1ec1m ph\u1ea3i m\u1edf c\u1eeda h\u00e0ng.",
            "Ph\u00edm m\u1ec1m tr\u00e1i m\u1edf menu trong tr\u1eadn.",
            "Mua V\u00f5 T\u01b0\u1edbng r\u1ed3i nh\u1ea5n * \u0111\u1ec3 d\u00f9ng k\u1ef9 n\u0103ng.",
            "Kim Th\u00e1p t\u0103ng 10 \u0111i\u1ec3m cho th\u00e0nh.",
            "Song B\u1ed9i nh\u00e2n \u0111\u00f4i v\u00e0ng khi gi\u1ebft \u0111\u1ecbch.",
            "Binh Th\u1ea3o cho ngay 2000 v\u00e0ng.",
            "X\u00e2y binh \u1edf kh\u00fac quanh \u0111\u1ec3 \u0111\u00e1nh \u0111\u1ecbch l\u00e2u h\u01a1n.",
            "\u0110\u1ecbch m\u1ed7i \u0111\u1ee3t m\u1ed9t m\u1ea1nh h\u01a1n, h\u00e3y n\u00e2ng c\u1ea5p binh."
    };

    // splits text into lines no wider than width; '$' starts a new line and is not shown
    public static String[] wrapText(String text, int width) {
        // Lines from every paragraph are appended here in order and copied out once at the end.
        Vector lines = new Vector();
        int start = 0;
        // Each '$' closes a paragraph. For example, "A$$B" is wrapped as "A", "" and "B", which
        // gives three lines with an empty middle one.
        int end = text.indexOf('$');
        while (end >= 0) {
            wrapParagraph(text.substring(start, end), width, lines);
            // Moving past the '$' keeps the marker out of every line.
            start = end + 1;
            end = text.indexOf('$', start);
        }
        // The text after the last '$' is always wrapped, or the whole text when there is no '$'.
        // An empty string therefore gives one empty line, and a trailing '$' adds an empty last
        // line. A null text throws at indexOf.
        wrapParagraph(text.substring(start), width, lines);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // breaks at the last space that fits, or mid-word when a word alone is too wide
    private static void wrapParagraph(String text, int width, Vector lines) {
        int start = 0;
        // The loop runs only while the unplaced rest is wider than width. The last piece, which
        // fits, is added after the loop.
        while (font.substringWidth(text, start, text.length() - start) > width) {
            // end starts one past start, so each line takes at least one character. This keeps the
            // loop moving even when a single glyph is wider than width.
            int end = start + 1;
            // The loop grows end while one more character still fits. It cannot run past the text,
            // because the whole remainder is known not to fit.
            while (font.substringWidth(text, start, end + 1 - start) <= width) {
                ++end;
            }
            // The search includes index end, the first character that did not fit. If every
            // character is w wide and width is 10w, "aaaa bbbb cccc" gives end 10; the space is
            // found at 9, so the line is "aaaa bbbb" and "cccc" follows.
            int space = text.lastIndexOf(' ', end);
            // A space at or before start would give an empty line. In that case the line keeps the
            // hard cut at end and splits the word.
            if (space > start) {
                end = space;
            }
            lines.addElement(text.substring(start, end));
            start = end;
            // Spaces at the break are dropped so the next line does not start with one. Spaces
            // that open a paragraph are kept.
            while (start < text.length() && text.charAt(start) == ' ') {
                ++start;
            }
        }
        lines.addElement(text.substring(start));
    }

    // one of the 25 loading tips
    public static String getTip(int index) {
        // index must be 0 to 24; any other value throws ArrayIndexOutOfBoundsException.
        return TIPS[index];
    }
}
