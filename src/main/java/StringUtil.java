import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//   Static helpers: split, the one shared tokenizer, and the panel border and corner drawing.

public final class StringUtil {

    // ── Shared tokenizer state (one tokenizer for the whole program) ─────────
    private static String tokenSource;
    private static int    tokenPos;
    private static String tokenDelim;
    private static int    tokenStart;

    /**
     * Split at every occurrence of delim (one or more characters). Empty fields are kept, a
     * trailing one too, so "a,,b," gives {"a", "", "b", ""}; a string without delim gives {s}.
     */
    public static String[] split(String s, String delim) {
        Vector parts = new Vector();
        int start = 0;
        int idx;
        // The search resumes after the whole delimiter, so matches never overlap: split("aaa",
        // "aa") gives {"", "a"}.
        while ((idx = s.indexOf(delim, start)) >= 0) {
            parts.addElement(s.substring(start, idx));
            start = idx + delim.length();
        }
        // The tail is always added, so the result is never empty; "" gives {""}.
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Start the shared tokenizer; the first token begins exactly at start. */
    public static void begin(String src, int start, String delim) {
        tokenSource = src;
        tokenPos = start;
        tokenStart = start;
        tokenDelim = delim;
    }

    /**
     * The text up to the next delimiter (the rest of the string for the last token), or null when
     * exhausted. Empty middle fields come back as ""; a trailing delimiter gives no final "", but
     * an empty text (start at its end) gives one "" first, as split does.
     */
    public static String next() {
        // Past the end means the last token was already returned. Exactly at the end, a token is
        // still due only if nothing was read yet; after a trailing delimiter, the tokenizer is
        // exhausted.
        if (tokenPos > tokenSource.length()
                || tokenPos == tokenSource.length() && tokenPos > tokenStart) {
            return null;
        }
        String token;
        int idx = tokenSource.indexOf(tokenDelim, tokenPos);
        if (idx < 0) {
            token = tokenSource.substring(tokenPos);
            // One past the end records that the last token has been handed out.
            tokenPos = tokenSource.length() + 1;
        } else {
            token = tokenSource.substring(tokenPos, idx);
            tokenPos = idx + tokenDelim.length();
        }
        return token;
    }

    /** Rounded-rectangle outline in the current colour (drawRoundRect geometry). */
    public static void drawRoundedBorder(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    /** As drawRoundedBorder, but only the top corners are rounded: the panel sits on the bottom edge. */
    public static void drawSoftKeyBorder(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        // The top-left arc spans 90 to 180 degrees and the top-right spans 0 to 90. The top line
        // and both sides start where those arcs end, half an arc in.
        g.drawArc(x, y, arcW, arcH, 90, 90);
        g.drawArc(x + w - arcW, y, arcW, arcH, 0, 90);
        g.drawLine(x + arcW / 2, y, x + w - arcW / 2, y);
        g.drawLine(x, y + arcH / 2, x, y + h);
        g.drawLine(x + w, y + arcH / 2, x + w, y + h);
        // The bottom edge is a straight line, with no rounding.
        g.drawLine(x, y + h, x + w, y + h);
    }

    /** Draw the corner image at the four corners of (x, y, w, h), mirrored for the other three. */
    public static void drawCorners(Graphics g, Image corner, int x, int y, int w, int h) {
        int cw = corner.getWidth();
        int ch = corner.getHeight();
        // 20 = TOP|LEFT, 24 = TOP|RIGHT, 36 = BOTTOM|LEFT, 40 = BOTTOM|RIGHT.
        g.drawImage(corner, x, y, 20);
        // Each anchor pins the image's outer edge to the rectangle's edge, so x + w and y + h are
        // the far edges and the corner is drawn inside them.
        g.drawRegion(corner, 0, 0, cw, ch, 2, x + w, y, 24);      // TRANS_MIRROR
        g.drawRegion(corner, 0, 0, cw, ch, 1, x, y + h, 36);      // TRANS_MIRROR_ROT180
        g.drawRegion(corner, 0, 0, cw, ch, 3, x + w, y + h, 40);  // TRANS_ROT180
    }
}
