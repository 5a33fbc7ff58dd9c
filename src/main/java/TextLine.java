import javax.microedition.lcdui.Graphics;

/**
 * One row of a MenuScreen form: MenuItems and InputSlots side by side. width is their sum,
 * height the tallest of them.
 */
public final class TextLine {
    public int width;
    public int height;
    public int slotCount;
    /**
     * A row with no items has width and height 0.
     */
    public Object[] items = new Object[0];

    public final void addText(MenuItem item) {
        add(item, item.width, item.height);
    }

    public final void addSlot(InputSlot slot) {
        // Only slots are counted; MenuItems leave slotCount alone.
        this.slotCount++;
        add(slot, slot.width, slot.height);
    }

    /**
     * The array grows by one per add, and the order of adds is the order of drawing.
     */
    private void add(Object item, int w, int h) {
        Object[] grown = new Object[this.items.length + 1];
        System.arraycopy(this.items, 0, grown, 0, this.items.length);
        grown[this.items.length] = item;
        this.items = grown;
        this.width += w;
        if (h > this.height) {
            this.height = h;
        }
    }

    /**
     * Draws the items left to right from x, each centred in the row's height; the slot numbered
     * cursor is drawn selected. showLines rules a grey line under the row.
     */
    public final void draw(Graphics g, int x, int y, int cursor, boolean showLines) {
        int left = x;
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] instanceof InputSlot) {
                InputSlot slot = (InputSlot) this.items[i];
                // The item is centred vertically: a 10-px slot in a 16-px row starts 3 px down.
                slot.draw(g, left, y + (this.height - slot.height) / 2, slot.number == cursor);
                left += slot.width;
            } else {
                MenuItem item = (MenuItem) this.items[i];
                item.draw(g, 0, left, y + (this.height - item.height) / 2, false);
                left += item.width;
            }
        }
        if (showLines) {
            g.setColor(0x808080);
            // The rule runs on the row's last pixel line, from x to the screen's right edge rather
            // than to x + width.
            g.drawLine(x, y + this.height - 1, Game.screenWidth, y + this.height - 1);
        }
    }

    /** The row's part of the submitted text: its slot values in order. */
    public String toString() {
        // MenuItems add nothing, and slot values are joined with no separator.
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] instanceof InputSlot) {
                result.append(this.items[i].toString());
            }
        }
        return result.toString();
    }
}
