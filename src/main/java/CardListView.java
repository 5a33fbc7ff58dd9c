/*
 * Parses one text blob into a tabbed card screen and paints it with MIDP Graphics. The constructor
 * splits the blob into a tag header, a block of named rows of left/right text pairs flattened into
 * parallel arrays, and entries that each become a tab. Tab changes from keys or touch move
 * pageOffset and pageIndex, then call updateVisibleRows, which re-reads the chosen entry's
 * '+'-separated cells and rebuilds the list range, layout height and scroll state. render walks
 * those cells and looks up each one by row key. Cells starting with 'B' draw a card panel and
 * cells starting with 'M' draw a scrolling list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardListView implements Screen {
    /**
     * Vertical step per text line, three pixels more than the font height; rowHeight takes the
     * same value.
     */
    private static final int itemGap = Game.fontHeight + 3;
    /**
     * Bottom limit for list rows; 290, because the constructor fixes the screen height at 320.
     */
    private int listHeight;
    public static final int rowHeight;

    private final String[] entries;
    private final String entryData;
    private String title;
    public String[] softKeys;
    public Image background;

    /**
     * Row names in the order they appear between the braces; an entry cell selects a row only by
     * matching one of these exactly.
     */
    private String[] rowKeys;
    /**
     * Cumulative item counts: rowEnds[i] is one past the last flat index of row i, so rows of 2
     * and 3 pairs give {2, 5}.
     */
    private int[] rowEnds;
    /**
     * Flat per-item texts for all rows: left from the part before ':', right from the part after
     * it; indexed like leftCells and rightCells.
     */
    private String[] leftTexts;
    private String[] rightTexts;
    private MenuItem[] leftCells;
    private MenuItem[] rightCells;

    /**
     * Number of tabs drawn at once, never above the entry count.
     */
    private int visibleEntries;
    /**
     * Entry shown in the first tab slot; pageOffset + pageIndex is the selected entry.
     */
    private int pageOffset;
    private int pageIndex;
    private int tabWidth;
    /**
     * Cells of the selected entry split on '+': the first is its tab label and the last names the
     * row shown in the list.
     */
    private String[] currentCells;

    public static final int[] barColors;

    /**
     * Flat index of the item at the top of the list, kept within minRow..maxRow.
     */
    private int firstRow;
    /**
     * Relative to firstRow, so the selected flat item is firstRow + selectedRow.
     */
    private int selectedRow;
    private int visibleRows;
    /**
     * Inclusive flat range of the row named by the entry's last cell.
     */
    private int minRow;
    private int maxRow;
    /**
     * Top of the list area: a header height plus the measured height of every cell of the entry.
     */
    private int contentY;

    private Avatar cardAvatar;
    /**
     * Avatar part ids passed to every avatar draw; partIds[0] also chose which avatar was loaded.
     */
    private int[] partIds;

    public Image cardIcon;
    public Image nameBackLeft;
    public Image nameBackMiddle;
    public Image cornerImage;
    public static final int[] tabFrameColors;

    public Image levelBack;
    public Image digitImage;

    public int tabsY;
    /**
     * Counts list paints since the last key press or tab change; both reset it and paintList
     * raises it.
     */
    public int paintCount;

    /**
     * Expects a header, then a '{...}' row block, then entries separated by 0x1E, each with at
     * least one '+'. Images load before parsing so nameBackLeft is ready when updateVisibleRows
     * reads its height.
     */
    public CardListView(String rawData) {
        Game.screenHeight = 320;
        this.listHeight = Game.screenHeight - 30;

        this.nameBackLeft = Game.loadImage("nameback1");
        this.nameBackMiddle = Game.loadImage("nameback2");
        this.levelBack = Game.loadImage("levelback");
        this.cardIcon = Game.loadImage("card");
        this.digitImage = Game.loadImage("num2");
        this.cornerImage = Game.loadImage("corner2");

        int openBrace = rawData.indexOf("{");
        int closeBrace = rawData.indexOf("}");

        parseHeader(rawData.substring(0, openBrace));
        parseRows(rawData.substring(openBrace + 1, closeBrace));

        this.entryData = rawData.substring(closeBrace + 1);

        String[] entryParts = StringUtil.split(entryData, "\u001e");
        this.entries = new String[entryParts.length];

        for (int index = 0; index < entries.length; index++) {
            // The tab label is the text before the entry's first '+'; an entry with no '+' makes
            // substring throw.
            entries[index] = entryParts[index].substring(0, entryParts[index].indexOf("+"));
        }

        this.pageOffset = 0;
        this.pageIndex = 0;

        // Runs with offset and slot at 0, so entry 0 is loaded first.
        updateVisibleRows();

        this.tabWidth = Game.titleWidth + 12;
        // Tabs start at x 94 and take tabWidth plus a 1px gap each. With screenWidth 240 and
        // titleWidth 40 that is 146 / 53 = 2 tabs, capped at the entry count.
        this.visibleEntries = (Game.screenWidth - 94) / (tabWidth + 1);

        if (visibleEntries > entries.length) {
            visibleEntries = entries.length;
        }
    }

    /**
     * Works on the code from Game.mapKeyCode and always returns 0. -7 closes the screen; -6 and 5
     * step to the next tab, 2 to the previous one, each wrapping at the ends; 1 and 6 move the
     * list selection and scroll firstRow once it reaches an edge.
     */
    public final int handleKey(int keyCode) {
        switch (keyCode = Game.mapKeyCode(keyCode)) {
            default:
                break;

            case -7:
                Game.input.screenStack.removeElement(this);
                break;

            case -6:
            case 5:
                if (pageIndex < visibleEntries - 1) {
                    pageIndex++;
                } else if (pageOffset + visibleEntries < entries.length) {
                    pageOffset++;
                } else {
                    pageOffset = 0;
                    pageIndex = 0;
                }

                // Every tab change reloads the entry and resets the list selection to its first
                // item.
                updateVisibleRows();
                break;

            case 1:
                if (selectedRow > 0) {
                    selectedRow--;
                } else if (firstRow > minRow) {
                    firstRow--;
                }

                paintCount = 0;
                break;

            case 2:
                if (pageIndex > 0) {
                    pageIndex--;
                } else if (pageOffset > 0) {
                    pageOffset--;
                } else {
                    // Wraps to the last page: 5 entries with 2 visible give offset 3, slot 1. The
                    // constructor cap keeps the offset from going negative.
                    pageIndex = visibleEntries - 1;
                    pageOffset = entries.length - visibleEntries;
                }

                updateVisibleRows();
                break;

            case 6:
                if (selectedRow < visibleRows - 1) {
                    selectedRow++;
                } else if (firstRow + visibleRows - 1 < maxRow) {
                    firstRow++;
                }

                paintCount = 0;
                break;
        }
        return 0;
    }

    /**
     * Each cell advances y by measureCell, so a card cell pushes later cells down 90 pixels; the
     * list ignores that y and uses contentY.
     */
    public final void render(Graphics graphics) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

        if (background != null) {
            graphics.drawImage(background, 0, 0, 0);
        }

        Game.fillBlackRect(graphics, 0, 0, Game.screenWidth, Game.screenHeight);

        int y = 0;

        if (title != null) {
            y = 0 + paintNameBar(graphics, 0);
        }

        y += 5;

        for (int index = 0; index < currentCells.length; index++) {
            paintCell(graphics, currentCells[index], y);
            y += measureCell(currentCells[index]);
        }

        paintFrame(graphics);

        if (softKeys != null) {
            Game.instance.drawSoftKeys(graphics, softKeys[1], softKeys[3], false);
        }
    }

    public final byte handleMessages(Vector screenStack) {
        return 0;
    }

    // Reads the "(c:...)", "(x:...)" and "(title:...)" tags between '<' and '>'
    private void parseHeader(String header) {
        int start = header.indexOf("<") + 5;
        int end = header.indexOf(">");

        // Each pass handles the tag at start and jumps past its ')'; if no ')' follows, indexOf
        // gives -1, start becomes 0 and the loop ends.
        while (start > 0 && start < end) {
            if (header.startsWith("(c:", start)) {
                String softKeyData;
                int pipe;

                // Text with a '|' after its first character splits there into two label groups;
                // otherwise all of it is the first group and the second is empty.
                if ((pipe = (softKeyData = header.substring(start + 3, header.indexOf(41, start))).indexOf("|")) > 0) {
                    // A '|' not followed by '[' gives way to the next '|': "A|B|[C]" splits into
                    // "A|B" and "[C]".
                    if (pipe < softKeyData.length() - 1 && softKeyData.charAt(pipe + 1) != '[') {
                        pipe = softKeyData.indexOf(124, pipe + 1);
                    }

                    softKeys = NetworkHelper.splitLabels(softKeyData.substring(0, pipe), softKeyData.substring(pipe + 1));
                } else {
                    softKeys = NetworkHelper.splitLabels(softKeyData, "");
                }
            } else if (header.startsWith("(x:", start)) {
                header.substring(start + 3, header.indexOf(41, start));
            } else if (header.startsWith("(title:", start)) {
                // A title makes render draw the name bar and adds the bar height to contentY.
                this.title = header.substring(start + "(title:".length(), header.indexOf(41, start));
            }

            start = header.indexOf(41, start) + 1;
        }
    }

    /**
     * Needs at least one row, each with a 0x1D after its key. Each row's keys and values are
     * copied into leftTexts and rightTexts from the previous row's rowEnds value, and each flat
     * text gets a MenuItem.
     */
    private void parseRows(String rowData) {
        String[] rows;
        int rowCount = (rows = StringUtil.split(rowData, "\u001c")).length;

        this.rowEnds = new int[rowCount];
        this.rowKeys = new String[rowCount];

        String[][] rowPairs = new String[rowCount][];

        int totalItems = 0;

        for (int index = 0; index < rowPairs.length; index++) {
            String row;
            int separator = (row = rows[index]).indexOf("\u001d");
            this.rowKeys[index] = row.substring(0, separator);
            rowPairs[index] = splitPairs(row.substring(separator + 1), "\u001d", ":");
            // splitPairs returns keys then values, so half its length is the row's item count.
            totalItems += rowPairs[index].length / 2;
            this.rowEnds[index] = totalItems;
        }

        totalItems = this.rowEnds[this.rowEnds.length - 1];

        this.leftTexts = new String[totalItems];
        this.rightTexts = new String[totalItems];

        // Row 0 starts at flat index 0 and later rows at rowEnds[index - 1]: with {2, 5}, row 1's
        // three items land at 2..4.
        System.arraycopy(rowPairs[0], 0, this.leftTexts, 0, rowPairs[0].length >> 1);
        System.arraycopy(rowPairs[0], rowPairs[0].length >> 1, this.rightTexts, 0, rowPairs[0].length >> 1);

        for (int index = 1; index < rowPairs.length; index++) {
            System.arraycopy(rowPairs[index], 0, this.leftTexts, this.rowEnds[index - 1], rowPairs[index].length >> 1);
            System.arraycopy(rowPairs[index], rowPairs[index].length >> 1, this.rightTexts, this.rowEnds[index - 1], rowPairs[index].length >> 1);
        }

        this.leftCells = new MenuItem[this.leftTexts.length];
        this.rightCells = new MenuItem[this.rightTexts.length];

        for (int index = 0; index < this.leftTexts.length; index++) {
            this.leftCells[index] = new MenuItem();
            this.leftCells[index].layout(this.leftTexts[index], 0, 1000, (char) 48, (char) 48);
            // paintList compares left widths against this same 82.
            this.leftCells[index].maxWidth = 82;
        }

        for (int index = 0; index < this.rightTexts.length; index++) {
            this.rightCells[index] = new MenuItem();
            this.rightCells[index].layout(this.rightTexts[index], 0, 1000, (char) 48, (char) 48);
            // Right texts get what remains after a 92-pixel left area and a 28-pixel margin: 120
            // pixels on a 240-wide screen.
            this.rightCells[index].maxWidth = Game.screenWidth - 28 - 92;
        }
    }

    private void updateVisibleRows() {
        int entryIndex = pageOffset + pageIndex;
        String entryText = StringUtil.split(entryData, "\u001e")[entryIndex];

        if (title == null) {
            // Starting height before the cells; a title adds the name bar image height.
            this.contentY = 2 + itemGap;
        } else {
            this.contentY = 2 + itemGap + nameBackLeft.getHeight();
        }

        this.currentCells = StringUtil.split(entryText, "+");

        for (int index = 0; index < this.currentCells.length; index++) {
            contentY += measureCell(this.currentCells[index]);
        }

        // The last cell must name an existing row, since findRowLast indexes rowEnds with the
        // match.
        String lastCell = this.currentCells[this.currentCells.length - 1];

        this.selectedRow = 0;
        this.minRow = findRowStart(lastCell);
        this.maxRow = findRowLast(lastCell);
        this.firstRow = this.minRow;

        // Rows that fit below contentY, capped at the row's item count: listHeight 290, contentY
        // 157 and rowHeight 19 give 133 / 19 = 7, so a 10-item row shows 7 at a time.
        int fit = (listHeight - contentY) / rowHeight;
        this.visibleRows = fit > this.maxRow - this.minRow + 1 ? this.maxRow - this.minRow + 1 : fit;

        this.paintCount = 0;
    }

    /**
     * Height a cell adds: 90 for 'B', one itemGap per item for 'G' and 'O', and 0 for any other
     * letter or a cell matching no row key. A 'G' row at flat 3..6 gives 4 * itemGap.
     */
    private int measureCell(String cell) {
        int index;

        if ((index = findRowStart(cell)) == -1) {
            return 0;
        }

        switch (cell.charAt(0)) {
            default:
                return 0;

            case 66:
                return 90;

            case 71:
            case 79:
                return (findRowLast(cell) - index + 1) * itemGap;
        }
    }

    /**
     * Draws only 'B' and 'M' cells that match a row key; 'G' and 'O' rows take space through
     * measureCell but draw nothing here.
     */
    private void paintCell(Graphics graphics, String cell, int y) {
        int index;

        if ((index = findRowStart(cell)) == -1) {
            return;
        }

        findRowLast(cell);

        switch (cell.charAt(0)) {
            default:
                break;

            case 66:
                paintCard(graphics, y, index);
                break;

            case 77:
                paintList(graphics);
                break;
        }
    }

    /**
     * Uses four flat items from index. rightTexts[index] holds comma-separated ints whose first
     * one picks the avatar, index+1 holds the text on the level plate, and index+2..+4 hold three
     * "current/total" bars.
     */
    private void paintCard(Graphics graphics, int y, int index) {
        // White 88x90 frame; anchor 36 is BOTTOM|LEFT, so the level plate sits on the frame's
        // bottom edge.
        graphics.setColor(16777215);
        graphics.drawRect(2, y, 88, 90);
        graphics.drawImage(this.levelBack, 4, y + 90, 36);

        // Anchor 40 is BOTTOM|RIGHT, so the level text ends at x 84 on the frame's bottom line.
        drawOutlinedText(graphics, this.rightTexts[index + 1], 84, y + 90, 16777215, 16723759, 40);

        // The avatar is loaded on the first paint only, and drawing starts on the next paint.
        // Empty parts stay 0.
        if (cardAvatar == null) {
            String[] partTexts = StringUtil.split(this.rightTexts[index], ",");
            this.partIds = new int[partTexts.length];

            for (int partIndex = 0; partIndex < this.partIds.length; partIndex++) {
                if (partTexts[partIndex].length() > 0) {
                    this.partIds[partIndex] = Integer.parseInt(partTexts[partIndex]);
                }
            }

            cardAvatar = ScriptRunner.loadAvatar(this.partIds[0]);
        } else {
            // Draws at x 46, 28 pixels above the frame bottom, passing the part ids and half the
            // frame counter.
            this.cardAvatar.draw(graphics, this.partIds, 46, y + 90 - 28, 1, Game.frameCounter >> 1);
        }

        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        paintTabs(graphics, 94, y);
        // handlePointer hit-tests the tabs against this y.
        this.tabsY = y;
        // Bars start 25 pixels below one itemGap under the tab top and sit 11 pixels apart;
        // lineIndex picks color and icon.
        int barY = y + itemGap;

        for (int lineIndex = 0; lineIndex < 3; lineIndex++) {
            paintBar(graphics, this.rightTexts[index + 2 + lineIndex], 94, barY + 25, lineIndex);
            barY += 11;
        }
    }

    /**
     * Draws visibleRows boxes from contentY + 3, then the texts of items from firstRow on, then a
     * scrollbar if the row has more items than fit.
     */
    private void paintList(Graphics graphics) {
        int y = this.contentY + 3;
        int boxWidth = Game.screenWidth - 92 - 20;

        for (int rowIndex = 0; rowIndex < this.visibleRows; rowIndex++) {
            graphics.setColor(263172);
            // Three nested round rects: a dark border, a ring that is brighter on the selected
            // row, then another dark border.
            graphics.drawRoundRect(94, y, boxWidth, rowHeight - 1, 14, 14);

            if (rowIndex != this.selectedRow) {
                graphics.setColor(8421504);
            } else {
                graphics.setColor(16185078);
            }

            graphics.drawRoundRect(95, y + 1, boxWidth - 2, rowHeight - 2 - 1, 12, 12);

            graphics.setColor(263172);
            graphics.drawRoundRect(96, y + 2, boxWidth - 4, rowHeight - 4 - 1, 10, 10);

            y += rowHeight;
        }

        int textY = this.contentY + 6;

        for (int rowIndex = 0; rowIndex < this.visibleRows; rowIndex++) {
            if (rowIndex != this.selectedRow) {
                graphics.setColor(10591659);
            } else {
                graphics.setColor(16777215);
            }

            // The last flag is true only on the selected row when its text is wider than the
            // 82-pixel left maxWidth.
            this.leftCells[this.firstRow + rowIndex].draw(graphics, 48, 5, textY - 3, rowIndex == this.selectedRow && this.leftCells[this.firstRow + rowIndex].width > 82);

            int rightWidth = this.rightCells[this.firstRow + rowIndex].width;
            int textX;

            // Right text ends at screenWidth - 20 but never starts left of x 99: width 240 with
            // rightWidth 50 gives 170, and rightWidth 150 gives 99.
            if (Game.screenWidth - 20 - rightWidth > 99) {
                textX = Game.screenWidth - 20 - rightWidth;
            } else {
                textX = 99;
            }

            this.rightCells[this.firstRow + rowIndex].draw(graphics, 48, textX, textY - 3, rowIndex == this.selectedRow && rightWidth > this.rightCells[this.firstRow + rowIndex].maxWidth);

            textY += rowHeight;
        }

        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

        // Scrollbar only when items exceed visible rows; it gets the drawn height, the item count
        // and the selected item's place within the row.
        if (this.minRow + this.visibleRows < this.maxRow + 1) {
            Game.drawScrollbar(graphics, Game.screenWidth - 11, this.contentY, textY - this.contentY, this.maxRow - this.minRow + 1, this.firstRow + this.selectedRow - this.minRow);
        }

        this.paintCount++;
    }

    /**
     * Outlines the area from under the name bar down to listHeight, using the bar image height
     * even when no title is drawn.
     */
    private void paintFrame(Graphics graphics) {
        graphics.setColor(10141126);
        graphics.drawRect(1, this.nameBackLeft.getHeight() + 1, Game.screenWidth - 2, this.listHeight - this.nameBackLeft.getHeight() - 1);
    }

    /**
     * Draws visibleEntries tabs from x, one pixel apart, labelled from entries starting at
     * pageOffset. The selected tab uses Game's corner and frame colors, is one pixel taller and
     * its label sits one pixel lower. Arrows appear only on a side with more entries.
     */
    private int paintTabs(Graphics graphics, int x, int y) {
        int tabX = x;

        for (int index = 0; index < visibleEntries; index++) {
            if (index != pageIndex) {
                fillFrame(graphics, this.cornerImage, 4210493, tabFrameColors, tabX, y + 1, tabWidth, itemGap + 3);
                graphics.setColor(9540761);
                graphics.drawString(entries[pageOffset + index], tabX + 6, y + 6, 20);
            } else {
                fillFrame(graphics, Game.cornerImage, 0, Game.frameColors, tabX, y + 1, tabWidth, itemGap + 4);
                graphics.setColor(16777215);
                graphics.drawString(entries[pageOffset + index], tabX + 6, y + 7, 20);
            }

            tabX += tabWidth + 1;
        }

        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

        // A 0..3 pixel offset from the frame counter shifts the arrows outward and back.
        int blink = Game.frameCounter & 0x3;

        if (pageOffset > 0) {
            // Anchor 24 is TOP|RIGHT, so the left arrow ends at the first tab.
            graphics.drawImage(Game.cardArrowImage, x - blink, y + 10, 24);
        }

        if (pageOffset + visibleEntries < entries.length) {
            // Transform 2 mirrors the arrow for the right side, after the last tab.
            graphics.drawRegion(Game.cardArrowImage, 0, 0, Game.cardArrowImage.getWidth(), Game.cardArrowImage.getHeight(), 2, tabX + blink, y + 10, 20);
        }

        graphics.setColor(2700610);
        // Line under the tabs, level with the bottom of the taller selected tab.
        graphics.drawLine(x, y + 1 + itemGap + 4, tabX, y + 1 + itemGap + 4);

        return itemGap + 3;
    }

    /**
     * Returns the first flat index of the row named by key: 0 for the first row, -1 when no row
     * key matches.
     */
    private int findRowStart(String key) {
        int index;

        // With rowEnds {2, 5}, row 1 starts at flat index 2.
        switch (index = findRowIndex(key)) {
            default:
                return rowEnds[index - 1];

            case -1:
                return -1;

            case 0:
                return 0;
        }
    }

    /**
     * Last flat index of the named row: row 1 of {2, 5} gives 4. The key must exist, since -1
     * would index rowEnds at -1.
     */
    private int findRowLast(String key) {
        int index = findRowIndex(key);
        return rowEnds[index] - 1;
    }

    /**
     * Exact match; if keys repeat, the first one wins.
     */
    private int findRowIndex(String key) {
        for (int index = 0; index < rowKeys.length; index++) {
            if (rowKeys[index].equals(key)) {
                return index;
            }
        }

        return -1;
    }

    // Keys go to the first half of the result, values to the second half
    private static String[] splitPairs(String input, String delimiter, String separator) {
        // "a:1" and "b:2" joined by the delimiter give {a, b, 1, 2}. A part without the separator
        // leaves its key null and keeps the whole part as its value.
        String[] parts;
        int halfLength = (parts = StringUtil.split(input, delimiter)).length;
        int separatorLength = separator.length();
        String[] result = new String[halfLength << 1];

        for (int index = 0; index < halfLength; index++) {
            int separatorIndex;

            switch (separatorIndex = parts[index].indexOf(separator)) {
                default:
                    result[index] = parts[index].substring(0, separatorIndex);
                    result[halfLength + index] = parts[index].substring(separatorIndex + separatorLength);
                    break;

                case -1:
                    result[halfLength + index] = parts[index];
                    break;
            }
        }

        return result;
    }

    /**
     * Touches go first to Game.handleKeypadTouch; only when it does not take them are the soft key
     * corners, the tab strip and the scrollbar strip tested. Always returns null.
     */
    public final int[] handlePointer(int[] coords) {
        if (coords != null && !Game.handleKeypadTouch(this)) {
            if (Game.hitBottomLeft(coords)) {
                handleKey(-6);
            } else if (Game.hitBottomRight(coords)) {
                handleKey(-7);
            } else if (Game.hitTest(coords, 84, this.tabsY, (tabWidth + 1) * visibleEntries + 20, itemGap + 4)) {
                // Left of the tabs pages back only when earlier entries exist; right of them pages
                // on only when later ones exist.
                if (coords[0] < 94) {
                    if (pageOffset > 0) {
                        handleKey(52);
                    }
                } else if (coords[0] > 94 + (tabWidth + 1) * visibleEntries) {
                    if (pageOffset + visibleEntries < entries.length) {
                        handleKey(54);
                    }
                } else {
                    // Picks the tab under the touch: with tabWidth 52, x 150 gives 56 / 53 = 1.
                    pageIndex = (coords[0] - 94) / (tabWidth + 1);
                    // Only the slot changes; pageOffset stays and the entry reloads.
                    updateVisibleRows();
                }
            } else if (Game.hitTest(coords, Game.screenWidth - 11, this.contentY, 6, this.visibleRows * rowHeight)) {
                if (coords[1] < this.contentY + 3) {
                    handleKey(1);
                } else if (coords[1] > this.contentY + this.visibleRows * rowHeight - 3) {
                    handleKey(6);
                }
            }
        }

        return null;
    }

    /**
     * Draws an icon, an outlined bar and a number for a "current/total" value; a value containing
     * 'N' draws nothing. Negative current is clamped for the bar only, and the number shows the
     * raw text.
     */
    private void paintBar(Graphics graphics, String value, int x, int y, int type) {
        if (value.indexOf("N") != -1) {
            return;
        }

        int slash = value.indexOf("/");
        int current = Integer.parseInt(value.substring(0, slash));
        int total = Integer.parseInt(value.substring(slash + 1));

        if (current < 0) {
            current = 0;
        }

        paintIcon(graphics, x, y, type);
        y += 2;
        graphics.setColor(16777215);
        graphics.drawRect(x + 2 + 13, y, 42, 4);
        graphics.setColor(barColors[type]);

        if (total == 0) {
            graphics.fillRect(x + 3 + 13, y + 1, 41, 3);
        } else {
            // Fill is current * 40 / total + 1 pixels: 30/60 gives 21, 60/60 gives 41 and fills
            // the outline, 0/60 gives 1. A zero total fills the whole bar.
            graphics.fillRect(x + 3 + 13, y + 1, current * 40 / total + 1, 3);
        }

        // The third bar shows only the current value unless total is 0.
        if (type == 2 && total != 0) {
            paintNumber(graphics, x + 10 + 13 + 40, y, value.substring(0, slash), 0);
        } else {
            paintNumber(graphics, x + 10 + 13 + 40, y, value, 0);
        }

        // paintNumber leaves the clip on its last glyph, so it is restored here.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * cardIcon is a strip of 13-pixel icons; shifting it left by type * 13 under a 13x10 clip
     * shows icon number type.
     */
    private void paintIcon(Graphics graphics, int x, int y, int type) {
        graphics.setClip(x, y, 13, 10);
        graphics.drawImage(this.cardIcon, x - type * 13, y, 0);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * digitImage is a grid of 7x9 glyphs: columns 0..9 for digits, 10 for '-', 11 for '+' and ':',
     * and offset picks the row. '/' becomes a black diagonal, and other characters leave a blank
     * 7-pixel gap. The clip stays on the last glyph.
     */
    private void paintNumber(Graphics graphics, int x, int y, String value, int offset) {
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);

            graphics.setClip(x, y, 7, 9);

            if (ch >= '0' && ch <= '9') {
                graphics.drawImage(this.digitImage, x - 7 * (ch - 48), y - 9 * offset, 20);
            } else if (ch == '-') {
                graphics.drawImage(this.digitImage, x - 70, y - 9 * offset, 20);
            } else if (ch == '+') {
                graphics.drawImage(this.digitImage, x - 77, y - 9 * offset, 20);
            } else if (ch == ':') {
                graphics.drawImage(this.digitImage, x - 77, y - 9 * offset, 20);
            } else if (ch == '/') {
                graphics.setColor(0);
                graphics.drawLine(x, y + 9, x + 7, y);
            }

            x += 7;
        }
    }

    /**
     * Centers a left cap, as many middle pieces as fit, and a mirrored cap. Width 240, cap 20 and
     * middle 30 give 200 / 30 = 6 pieces and startX (200 - 180) / 2 = 10. Returns bar height plus
     * 2.
     */
    private int paintNameBar(Graphics graphics, int y) {
        int leftWidth = this.nameBackLeft.getWidth();
        int middleWidth = this.nameBackMiddle.getWidth();
        int height = this.nameBackLeft.getHeight();

        graphics.setClip(0, y, Game.screenWidth, height);

        int repeatCount = (Game.screenWidth - 2 * leftWidth) / middleWidth;
        int startX = (Game.screenWidth - 2 * leftWidth - repeatCount * middleWidth) / 2;

        graphics.drawImage(this.nameBackLeft, startX, y, 0);
        int x = startX + leftWidth;

        for (int index = 0; index < repeatCount; index++) {
            graphics.drawImage(this.nameBackMiddle, x, y, 0);
            x += middleWidth;
        }

        graphics.drawRegion(this.nameBackLeft, 0, 0, this.nameBackLeft.getWidth(), height, 2, x, y, 0);
        graphics.setColor(16777215);
        // Anchor 17 is TOP|HCENTER; the title y ignores the y argument, which render passes as 0.
        graphics.drawString(this.title, Game.screenWidth / 2, (this.nameBackLeft.getHeight() - Game.fontHeight) / 2, 17);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

        return height + 2;
    }

    /**
     * Fills the clipped tab area, draws one inset outline per color, then the corner image at
     * top-left and mirrored at top-right. Each outline's bottom edge is at y + h, just outside the
     * clip, so the frame is open at the bottom. The clip stays set; paintTabs restores it.
     */
    private static void fillFrame(Graphics graphics, Image image, int fillColor, int[] outlineColors, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h);

        for (int index = 0; index < outlineColors.length; index++) {
            graphics.setColor(outlineColors[index]);
            graphics.drawRect(x + index, y + index, w - 2 * index - 1, h);
        }

        graphics.drawImage(image, x, y, 0);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + w, y, 24);
    }

    /**
     * Draws the text at all nine offsets within one pixel in shadowColor, then once on top in
     * textColor, giving a 1-pixel outline.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int shadowColor, int textColor, int anchor) {
        graphics.setColor(shadowColor);

        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                graphics.drawString(text, x + dx, y + dy, anchor);
            }
        }

        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    static {
        barColors = new int[] { 16711680, 3125742, 16760611 };
        tabFrameColors = new int[] { 12242898, 5594986, 11121074, 5594986 };
        // Static initializers run in source order, so itemGap is set before rowHeight copies it.
        rowHeight = CardListView.itemGap;
    }
}
