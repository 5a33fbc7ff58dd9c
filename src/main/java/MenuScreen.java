/*
 * Builds a form screen from a markup string and lets the user fill in its numbered input slots.
 * loadLayout reads header options in parentheses, then splits the body into text runs and
 * bracketed slots, and layoutText and addItem pack them into TextLine rows no wider than
 * Game.screenWidth. render draws the rows that are in view, or a 3x3 emoticon grid while picking.
 * handleKey moves the cursor, opens a TextBox for the selected slot, or queues the assembled text.
 * commandAction takes the TextBox result back and returns the display to Game.instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class MenuScreen implements Screen, CommandListener {
    private static String digitHint = "\u6309\u6570\u5b57\u952e\u9009\u62e9";
    private static String pageHint = "\u5de6\u53f3\u952e\u7ffb\u9875";
    private Display display;
    private String title;
    private String[] softKeyLabels;
    private TextLine currentLine;
    private TextLine[] lines;
    /**
     * Pixel offset added to every row's y position; it is zero or negative once the content has
     * scrolled up.
     */
    private int scrollOffset;
    /**
     * Set when the cursor moves; render keeps calling adjustScroll until this is cleared.
     */
    private boolean scrollPending;
    /**
     * One-based number of the selected slot, kept between 1 and slotCount by the up and down keys.
     */
    private int cursor;
    /**
     * Bottom of the content in screen coordinates, recomputed on each render and used to decide
     * whether scrolling down is possible.
     */
    private int contentHeight;
    private int slotCount;
    private InputSlot selectedSlot;
    private TextBox editor;
    /**
     * Index into lines of the row holding selectedSlot, set as a side effect of findSlot.
     */
    private int selectedLine;
    private boolean showLines;
    /**
     * Colour code carried from one text run to the next, so a colour set in one segment continues
     * into the following one.
     */
    private char textColour;
    /**
     * Emoticon page, toggled between 0 and 1, with nine icons on each page.
     */
    private int page;
    private boolean pickingEmoticon;
    /**
     * Holds the rows completed during loadLayout; it is nulled once copied into lines, so layout
     * runs once per instance.
     */
    private Vector rows;

    public MenuScreen(Display d) {
        this.display = d;
        this.textColour = '9';
        this.rows = new Vector();
        this.cursor = 1;
    }

    public final byte handleMessages(Vector p) {
        return 0;
    }

    public final void loadLayout(String s) {
        // Everything before the first '>' is the header; the body after it mixes plain text with
        // slots written between '[' and ']'.
        int headerEnd = s.indexOf('>');
        // Header options are read from index 5 up to the first '>'. Each step jumps past the next
        // ')', and the loop ends when none is found because indexOf returns -1 and i becomes 0,
        // or when i reaches headerEnd.
        for (int i = 5; i > 0 && i < headerEnd; i = s.indexOf(')', i) + 1) {
            if (s.startsWith("(x:", i)) {
                this.title = s.substring(i + 3, s.indexOf(')', i));
            } else if (s.startsWith("(c:", i)) {
                // A '|' is appended so that options without one still contain a separator to split
                // on; the two halves go to splitLabels.
                String[] halves = StringUtil.split(s.substring(i + 3, s.indexOf(')', i)) + "|", "|");
                this.softKeyLabels = NetworkHelper.splitLabels(halves[0], halves[1]);
            } else if (s.startsWith("(line", i)) {
                this.showLines = true;
            }
        }
        // Without a (c:...) option, the default pair of soft key labels is used.
        if (this.softKeyLabels == null) {
            this.softKeyLabels = NetworkHelper.splitLabels("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");
        }
        int segStart = headerEnd + 1;
        int open = s.indexOf('[', segStart);
        int close = s.indexOf(']', open + 1);
        // Each '[' ... ']' pair becomes an InputSlot numbered 1, 2, 3 and so on in reading order;
        // a '[' with no later ']' ends the loop and is laid out as plain text.
        while (open >= 0 && close > open) {
            // Text before the bracket is laid out first, so the slot follows it on the same row.
            if (open > 0) {
                layoutText(s.substring(segStart, open));
                // '\u001a' marks a forced line break
                if (s.charAt(open - 1) == '\u001a' && this.currentLine != null) {
                    this.rows.addElement(this.currentLine);
                    this.currentLine = null;
                }
            }
            InputSlot slot = new InputSlot();
            this.slotCount++;
            slot.parse(s, open, close, this.slotCount);
            addItem(slot);
            // A marker right after ']' also ends the row and is skipped by advancing close, but
            // only when more than three characters remain after ']'.
            if (close < s.length() - 3 && s.charAt(close + 1) == '\u001a' && this.currentLine != null) {
                this.rows.addElement(this.currentLine);
                this.currentLine = null;
                close++;
            }
            segStart = close + 1;
            open = s.indexOf('[', segStart);
            close = s.indexOf(']', open + 1);
        }
        layoutText(s.substring(segStart));
        if (this.currentLine != null) {
            this.rows.addElement(this.currentLine);
            this.currentLine = null;
        }
        // Flattens the rows into the array that render, adjustScroll and findSlot use.
        this.lines = new TextLine[this.rows.size()];
        this.rows.copyInto(this.lines);
        this.rows = null;
        this.currentLine = null;
    }

    /**
     * Breaks a text run into MenuItems, each sized by MenuItem.layout to the width left on the
     * current row; the returned offset is where the next item starts.
     */
    private void layoutText(String text) {
        int offset = 0;
        while (offset < text.length()) {
            MenuItem item = new MenuItem();
            int usedWidth = this.currentLine == null ? 0 : this.currentLine.width;
            // When less than half of Game.titleWidth remains, the row is closed without consuming
            // text, and the next pass starts a fresh row at full width. For example, with
            // screenWidth 176, 150 used and titleWidth 60, 26 < 30, so the row wraps.
            if (Game.screenWidth - usedWidth < Game.titleWidth / 2 && this.currentLine != null) {
                this.rows.addElement(this.currentLine);
                this.currentLine = null;
            } else {
                offset = item.layout(text, offset, Game.screenWidth - usedWidth, this.textColour, this.textColour);
                this.textColour = MenuItem.lastColour;
                addItem(item);
                // A break marker just before the new offset ends the row, unless the run is
                // finished or nothing has been consumed.
                if (offset < text.length() - 1 && offset > 0 && text.charAt(offset - 1) == '\u001a') {
                    this.rows.addElement(this.currentLine);
                    this.currentLine = null;
                }
            }
        }
    }

    /**
     * Appends a text item or slot to currentLine, starting a new row when it doesn't fit. A fresh
     * row always takes its first item, even one wider than the screen, so the recursive call runs
     * at most once. Slots wrap when the total exceeds screenWidth; text fits as long as the total
     * does not exceed it.
     */
    private void addItem(Object item) {
        if (this.currentLine == null) {
            this.currentLine = new TextLine();
            if (item instanceof InputSlot) {
                this.currentLine.addSlot((InputSlot) item);
            } else {
                this.currentLine.addText((MenuItem) item);
            }
        } else if (item instanceof InputSlot) {
            InputSlot s = (InputSlot) item;
            if (this.currentLine.width + s.width > Game.screenWidth) {
                this.rows.addElement(this.currentLine);
                this.currentLine = null;
                addItem(item);
            } else {
                this.currentLine.addSlot(s);
            }
        } else {
            MenuItem m = (MenuItem) item;
            if (this.currentLine.width + m.width <= Game.screenWidth) {
                this.currentLine.addText(m);
            } else {
                this.rows.addElement(this.currentLine);
                this.currentLine = null;
                addItem(item);
            }
        }
    }

    public final int[] handlePointer(int[] points) {
        return null;
    }

    public final void render(Graphics g) {
        Game.fillBlackRect(g, 0, 0, Game.screenWidth, Game.screenHeight);
        // While an emoticon is being picked, the screen shows only the picker: a 100x100 box
        // centred on screen, with a hint bar at the top and bottom and a 3x3 grid between them.
        if (this.pickingEmoticon) {
            // Row height of the grid; for example, fontHeight 16 gives (100 - 32) / 3 = 22.
            int size = (100 - 2 * Game.fontHeight) / 3;
            int left = (Game.screenWidth - 100) / 2;
            int top = (Game.screenHeight - 100) / 2;
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            g.setColor(0xffffff);
            g.fillRect(left, top, 100, 100);
            g.setColor(0);
            g.drawRect(left, top, 99, 99);
            g.fillRect(left + 2, top + 2, 96, Game.fontHeight);
            g.setColor(0xffffff);
            g.drawString(digitHint, Game.screenWidth / 2, top + 2, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0);
            g.fillRect(left + 2, top + (100 - Game.fontHeight), 96, Game.fontHeight);
            g.setColor(0xffffff);
            g.drawString(pageHint, Game.screenWidth / 2 - 6, top + (100 - Game.fontHeight), Graphics.HCENTER | Graphics.TOP);
            int y = top + 4 + Game.fontHeight;
            g.setColor(0);
            for (int row = 0; row < 3; row++) {
                int x = left + 2;
                for (int col = 0; col < 3; col++) {
                    // Each cell is 33 pixels wide, with the digit label first and the icon 10
                    // pixels to its right.
                    g.setClip(x, y, 33, size);
                    g.drawString(String.valueOf((row * 3 + col + 1)), x, y, Graphics.LEFT | Graphics.TOP);
                    x += 10;
                    // The icon number is (2 + page) * 9 + row * 3 + col, so page 0 covers 18 to 26
                    // and page 1 covers 27 to 35; for example, page 1, row 2, col 0 gives 33.
                    Game.instance.drawIcon(g, x, y, (2 + this.page) * 9 + row * 3 + col);
                    x += 23;
                }
                y += size;
            }
            Game.instance.drawArrow(g, left + 2, top + 100 - 11, 0);
            Game.instance.drawArrow(g, left + 87, top + 100 - 11, 1);
            return;
        }
        if (this.lines != null) {
            int y = this.scrollOffset;
            for (int index = 0; index < this.lines.length; index++) {
                // Only rows overlapping the band from 0 to 22 pixels above the bottom are drawn,
                // but every height is summed so that contentHeight covers all the content.
                if (y + this.lines[index].height > 0 && y < Game.screenHeight - 22) {
                    this.lines[index].draw(g, 0, y, this.cursor, this.showLines);
                }
                y += this.lines[index].height;
            }
            this.contentHeight = y;
        }
        if (this.scrollPending) {
            adjustScroll();
        }
        // Sliders animated by frameCounter % 6 show that content lies above or below the view.
        if (this.scrollOffset < 0) {
            Game.instance.drawSlider(g, Game.screenWidth - 20, Game.frameCounter % 6, 2);
        }
        if (this.contentHeight > Game.screenHeight - 22) {
            Game.instance.drawSlider(g, Game.screenWidth - 20, Game.screenHeight - 22 - 20 + (Game.frameCounter % 6), 3);
        }
        if (this.softKeyLabels != null) {
            // Only entries 1 and 3 of the label array are drawn.
            Game.instance.drawSoftKeys(g, this.softKeyLabels[1], this.softKeyLabels[3], false);
        }
    }

    /**
     * Finds the row holding slot number cursor, which is the first row whose cumulative slotCount
     * reaches cursor; top and bottom are that row's screen positions. If no row reaches it, both
     * stay 0 and scrolling stops.
     */
    private void adjustScroll() {
        int top = 0;
        int bottom = 0;
        int accumulated = 0;
        int slotsBefore = 0;
        for (int i = 0; i < this.lines.length; i++) {
            if (slotsBefore + this.lines[i].slotCount >= this.cursor) {
                top = this.scrollOffset + accumulated;
                bottom = this.scrollOffset + accumulated + this.lines[i].height;
                break;
            }
            accumulated += this.lines[i].height;
            slotsBefore += this.lines[i].slotCount;
        }
        // If the row is fully in view, scrolling stops. Otherwise scrollOffset shifts by 16 pixels
        // per call, with the branches comparing top and bottom after adding scrollOffset once
        // more. render calls this each frame until scrollPending clears.
        if (top >= 0 && bottom < Game.screenHeight - 22) {
            this.scrollPending = false;
        } else if (top + this.scrollOffset < 0) {
            this.scrollOffset += 16;
        } else if (bottom + this.scrollOffset <= Game.screenHeight - 22) {
            this.scrollOffset -= 16;
        }
        if (top >= 0 && bottom <= Game.screenHeight - 22) {
            this.scrollPending = false;
        }
    }

    /**
     * Searches every row in turn for the slot with this number and records its row in selectedLine
     * for commandAction. Returns null when no slot has that number, for example in a layout
     * without slots.
     */
    private InputSlot findSlot(int number) {
        for (int i = 0; i < this.lines.length; i++) {
            for (int j = 0; j < this.lines[i].items.length; j++) {
                if (this.lines[i].items[j] instanceof InputSlot) {
                    InputSlot s = (InputSlot) this.lines[i].items[j];
                    if (s.number == number) {
                        this.selectedLine = i;
                        return s;
                    }
                }
            }
        }
        return null;
    }

    public final int handleKey(int keyCode) {
        // Always returns -1000; a keyCode of -1000 returns before getGameAction is called.
        if (keyCode == -1000) {
            return keyCode;
        }
        int action = Game.instance.getGameAction(keyCode);
        if (this.pickingEmoticon) {
            // Key codes 49 to 57 are the digit keys 1 to 9. The chosen name is appended in braces;
            // for example, key 52 on page 1 uses slotNames[3 + 9] = slotNames[12]. A result longer
            // than the editor's maximum is dropped, and either way the editor is shown again.
            if (keyCode >= 49 && keyCode <= 57) {
                String result = new StringBuffer().append(this.editor.getString()).append("{").append(Game.slotNames[keyCode - 49 + this.page * 9]).append("}").toString();
                if (result.length() <= this.editor.getMaxSize()) {
                    this.editor.setString(result);
                }
                // pickingEmoticon is not cleared here; commandAction clears it when the editor is
                // closed.
                this.display.setCurrent(this.editor);
            } else if (keyCode == -6 || keyCode == -7) {
                this.display.setCurrent(this.editor);
            } else if (action == 2 || action == 5) {
                this.page = 1 - this.page;
            }
        } else if (action == 1) {
            // Game action 1 (UP) scrolls back 16 pixels while content lies above the view, and
            // selects the previous slot, stopping at 1.
            if (this.scrollOffset < 0) {
                this.scrollOffset += 16;
            }
            if (this.cursor > 1) {
                this.cursor--;
                this.scrollPending = true;
            }
        } else if (action == 6) {
            // Game action 6 (DOWN) scrolls 16 pixels while content extends past the view, and
            // selects the next slot, up to slotCount.
            if (this.contentHeight > Game.screenHeight - 22) {
                this.scrollOffset -= 16;
            }
            if (this.cursor < this.slotCount) {
                this.cursor++;
                this.scrollPending = true;
            }
        } else if (keyCode == -6) {
            // The submission is the title, if there is one, followed by every row's text in order,
            // queued through Game.enqueueCommand.
            StringBuffer result = new StringBuffer();
            if (this.title != null) {
                result.append(this.title);
            }
            for (int index = 0; index < this.lines.length; index++) {
                result.append(this.lines[index].toString());
            }
            Game.enqueueCommand(result.toString());
        } else if (keyCode == -7) {
            // Cancel sends the title followed by "cancel"; without a title, "cancel" alone.
            Game.enqueueCommand(new StringBuffer().append(this.title == null ? "" : this.title).append("cancel").toString());
        } else {
            // Any other key opens a TextBox for the slot under the cursor, prefilled with its text
            // and limited by its maxLength and constraints; the third command is added only for
            // slots that allow emoticons.
            this.selectedSlot = findSlot(this.cursor);
            if (this.selectedSlot != null) {
                this.editor = new TextBox(new StringBuffer().append("输入最多").append(this.selectedSlot.maxLength).append("字").toString(), this.selectedSlot.text, this.selectedSlot.maxLength, this.selectedSlot.constraints);
                Command ok = new Command("确定", Command.SCREEN, 1);
                Command back = new Command("返回", Command.BACK, 1);
                this.editor.addCommand(ok);
                this.editor.addCommand(back);
                if (this.selectedSlot.allowsEmoticons) {
                    this.editor.addCommand(new Command("表情", Command.SCREEN, 1));
                }
                // Registering this screen routes the TextBox commands to commandAction.
                this.editor.setCommandListener(this);
                this.display.setCurrent(this.editor);
            }
        }
        return -1000;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only commands from the current editor are handled.
        if (displayable == this.editor) {
            if (command.getLabel().equals("\u786e\u5b9a")) {
                // Confirming stores the text in the slot and grows its row to the slot's new
                // height; rows never shrink here.
                this.selectedSlot.setText(this.editor.getString());
                if (this.lines[this.selectedLine].height < this.selectedSlot.height) {
                    this.lines[this.selectedLine].height = this.selectedSlot.height;
                }
                this.editor = null;
                this.pickingEmoticon = false;
                this.display.setCurrent(Game.instance);
            } else if (command.getLabel().equals("返回")) {
                // This command discards the edit, and the slot keeps its old text.
                this.editor = null;
                this.pickingEmoticon = false;
                this.display.setCurrent(Game.instance);
            } else if (command.getLabel().equals("表情")) {
                // The editor is kept, so the picker can append to its string and switch back to
                // it.
                this.pickingEmoticon = true;
                this.display.setCurrent(Game.instance);
            }
        }
    }
}
