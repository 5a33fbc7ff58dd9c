import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * An editable [..] slot of a MenuScreen form.
 *
 * The spec between the brackets is maxLength-type:text, every part optional: "[24-0]",
 * "[24-1:secret]", "[5-2]", "[]". maxLength is the most characters the editor takes (24 when
 * missing or 0); type is 0 text, 1 password (shown as '*'), 2 digits, 3 text with emoticons (0
 * when missing); what follows ':' is the starting value, cut to maxLength. The form submits its
 * title and then the slot values in order, each value after the first preceded by RS (0x1e):
 * a form titled ESC "<logon" with [24-0] and [24-1] submits ESC "<logon" user RS password.
 */
public final class InputSlot {
    public int number;
    public int width;
    public int height;
    public int maxLength;
    public int constraints;
    public String text;
    public boolean allowsEmoticons;
    private boolean password;
    private MenuItem shown;

    public final void parse(String src, int open, int close, int number) {
        String spec = src.substring(open + 1, close);
        int colon = spec.indexOf(':');
        String head = colon < 0 ? spec : spec.substring(0, colon);
        int dash = head.indexOf('-');
        // Only the digits right after the dash count: "24-1" gives 1, while "24-" or "24" gives 0
        // (plain text).
        int type = dash < 0 ? 0 : MenuItem.number(head.substring(dash + 1));
        String value = colon < 0 ? "" : spec.substring(colon + 1);
        this.number = number;
        // MenuItem.number stops at the dash, so "24-1" gives 24. An empty or non-numeric length
        // gives 0 and falls back to 24.
        this.maxLength = MenuItem.number(head);
        if (this.maxLength == 0) {
            this.maxLength = 24;
        }
        this.password = type == 1;
        this.constraints = type == 1 ? TextField.PASSWORD : type == 2 ? TextField.NUMERIC : TextField.ANY;
        this.allowsEmoticons = type == 3;
        // Example: "[5-0:abcdefg]" starts as "abcde".
        setText(value.length() > this.maxLength ? value.substring(0, this.maxLength) : value);
    }

    /** Keeps the value and sizes the box to it: at least 60 pixels wide, one text line high. */
    public final void setText(String value) {
        this.text = value;
        StringBuffer view = new StringBuffer(value);
        // One '*' per character, so a password box is as wide as the value it hides.
        for (int i = 0; this.password && i < view.length(); i++) {
            view.setCharAt(i, '*');
        }
        MenuItem line = new MenuItem();
        line.layout(view.toString(), 0, 1000, '0', '0');
        this.shown = line;
        // The 8 spare pixels leave room for the frame and the 4-pixel text inset; a 40-pixel line
        // gets a 68-pixel box.
        this.width = Math.max(line.width, 60) + 8;
        this.height = line.height + 2;
    }

    /** Draws the box with its top left at x, y; the selected slot is lit and framed in yellow. */
    public final void draw(Graphics g, int x, int y, boolean selected) {
        g.setColor(selected ? 0x404080 : 0x202020);
        g.fillRect(x + 1, y, this.width - 2, this.height);
        g.setColor(selected ? 0xffcc00 : 0x808080);
        g.drawRect(x + 1, y, this.width - 3, this.height - 1);
        this.shown.draw(g, 0, x + 4, y + 1, false);
    }

    /** This slot's part of the submitted text. */
    public String toString() {
        // Slot numbers count from 1, so only the first slot goes without RS. A slot numbered 0
        // would also go without it.
        return this.number > 1 ? "\u001e" + this.text : this.text;
    }
}
