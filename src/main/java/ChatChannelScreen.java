/*
 * Keeps a capped message history for each chat channel and shows it as a tabbed, scrolling list.
 * loadChannels parses the channel list, creates the per-channel arrays when channelEnabled is
 * still null, and restores the enable flags. onMessage turns each incoming raw line into an
 * ItemChain and files it into one or more channel Vectors through addMessage. handleKey and
 * handlePointer move the shared selectedChannel, scrollOffset and cursorIndex state, which render
 * draws and the confirm path turns into a menu string on Game.messageQueue. loadChannels must run
 * before the other methods, since they index the arrays it fills.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ChatChannelScreen implements Screen {

    /**
     * History cap per channel index, enforced in addMessage; channels at index 6 or above are
     * capped at 20.
     */
    public static final int[] maxMessages = { 80, 40, 30, 20, 40, 50 };
    /**
     * channelNames, channelKeys and channelEnabled are parallel arrays indexed by channel, filled
     * by loadChannels and shared by all instances.
     */
    public static String[] channelNames;
    public static String[] channelKeys;
    public static boolean[] channelEnabled;

    public int selectedChannel;
    /**
     * Index of the first message drawn; cursorIndex is the row within the visible window, so the
     * selected message is scrollOffset + cursorIndex.
     */
    public int[] scrollOffset;
    public int[] cursorIndex;
    /**
     * One Vector of ItemChain per channel, oldest first; addMessage drops from index 0.
     */
    public Vector[] channelMessages;
    /**
     * Filled from the selected message's packed text on confirm and read by buildMenu.
     */
    public String goodsId;
    public String goodsName;
    public String chatTarget;
    public int listTop = Game.fontHeight + 10;
    public int listBottom = Game.screenHeight - 40 - Game.fontHeight;
    /**
     * drawTabs splits this at length / 2: the first five colours paint the selected tab's nested
     * layers, the last five paint the other tabs.
     */
    public static final int[] tabColors = { 12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015,
            6382439, 6975604 };
    /**
     * visibleTabs tabs are drawn starting at channel firstTab; tabCursor is the position within
     * that strip, kept so that firstTab + tabCursor matches selectedChannel.
     */
    public int visibleTabs;
    public int firstTab;
    public int tabCursor;
    /**
     * Must equal the divisor used for visibleTabs in loadChannels.
     */
    public static final int tabWidth = Game.titleWidth / 2 + 16;

    public final int handleKey(int keyCode) {
        int action = Game.mapKeyCode(keyCode);
        // Removing this screen does not return early, so the same key still goes through the
        // branches below.
        if (keyCode == -7 || keyCode == 35) {
            Game.input.screenStack.removeElement(this);
            Game.input.pendingKey = 0;
        }
        if (keyCode == 53) {
            Game.enqueueCommand("\u001c" + channelKeys[selectedChannel]);
        } else if (action == 1) {
            // Moves the cursor up a row, or scrolls the view back one message when the cursor is
            // already on the top row.
            if (cursorIndex[selectedChannel] > 0) {
                cursorIndex[selectedChannel] = cursorIndex[selectedChannel] - 1;
            } else if (scrollOffset[selectedChannel] > 0) {
                scrollOffset[selectedChannel] = scrollOffset[selectedChannel] - 1;
            }
            // The count is taken again from the new scrollOffset, because scrolling changes how
            // many messages fit; for example a cursor of 4 with only 3 fitting messages becomes 2.
            if (cursorIndex[selectedChannel] >= countVisibleLines(listBottom - listTop, true)) {
                cursorIndex[selectedChannel] = countVisibleLines(listBottom - listTop, true) - 1;
            }
        } else if (action == 6) {
            // Moves down while the cursor is above the last fitting row, otherwise scrolls while a
            // message remains past the window; with 10 messages, offset 4 and 5 fitting, 4 + 5 <
            // 10 so the offset becomes 5.
            int visibleCount = countVisibleLines(listBottom - listTop, true);
            if (cursorIndex[selectedChannel] < visibleCount - 1) {
                cursorIndex[selectedChannel] = cursorIndex[selectedChannel] + 1;
            } else if (scrollOffset[selectedChannel] + visibleCount < channelMessages[selectedChannel].size()) {
                scrollOffset[selectedChannel] = scrollOffset[selectedChannel] + 1;
            }
            if (cursorIndex[selectedChannel] >= countVisibleLines(listBottom - listTop, true)) {
                cursorIndex[selectedChannel] = countVisibleLines(listBottom - listTop, true) - 1;
            }
        } else if (keyCode != -6 && action != 8) {
            if (action == 2) {
                // Moving left past the first channel wraps to the last one, with the strip showing
                // the final visibleTabs tabs.
                if (tabCursor > 0) {
                    tabCursor = tabCursor - 1;
                } else if (firstTab > 0) {
                    firstTab = firstTab - 1;
                } else {
                    // With 8 channels and 5 visible tabs this gives firstTab 3 and tabCursor 4,
                    // which selects channel 7.
                    tabCursor = visibleTabs - 1;
                    firstTab = channelNames.length - visibleTabs;
                }
                if (selectedChannel > 0) {
                    selectedChannel = selectedChannel - 1;
                } else {
                    selectedChannel = channelNames.length - 1;
                }
                // Each tab change puts the newly chosen channel's view on its newest message.
                scrollToEnd();
            } else if (action == 5) {
                // Moving right past the last channel wraps to channel 0 and resets the strip to
                // its start.
                if (tabCursor < visibleTabs - 1) {
                    tabCursor = tabCursor + 1;
                } else if (firstTab + tabCursor < channelNames.length - 1) {
                    firstTab = firstTab + 1;
                }
                if (selectedChannel < channelNames.length - 1) {
                    selectedChannel = selectedChannel + 1;
                } else {
                    selectedChannel = 0;
                    firstTab = 0;
                    tabCursor = 0;
                }
                scrollToEnd();
            } else if (keyCode == 48) {
                scrollToEnd();
            }
        } else {
            ItemChain msg;
            int index = scrollOffset[selectedChannel] + cursorIndex[selectedChannel];
            if (index < channelMessages[selectedChannel].size()) {
                msg = (ItemChain) channelMessages[selectedChannel].elementAt(index);
                StringUtil.begin(msg.text, 0, "\u001b");
                goodsId = StringUtil.next();
                chatTarget = StringUtil.next();
                goodsName = StringUtil.next();
            } else {
                // An empty channel or a cursor past the end clears all three, so buildMenu adds no
                // target or goods entries.
                goodsId = null;
                chatTarget = null;
                goodsName = null;
            }
            String menu = buildMenu();
            if (menu != null) {
                Game.messageQueue.addElement(menu);
            }
        }
        if (scrollOffset[selectedChannel] < 0) {
            scrollOffset[selectedChannel] = 0;
        }
        return -1000;
    }

    public final void render(Graphics g) {
        int top = this.scrollOffset[this.selectedChannel];
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.fillBlackRect(g, 0, 0, Game.screenWidth, Game.screenHeight);
        int usedHeight = 0;
        drawTabs(g);
        int rendered = 0;
        // Messages stack down from scrollOffset by totalHeight. The height check runs before
        // drawing, so the last message drawn can run past listBottom: with a 100 px band and 40 px
        // messages, rows start at 0, 40 and 80, and the loop stops at 120.
        for (int i = top; i < this.channelMessages[this.selectedChannel].size(); i++) {
            ItemChain msg = (ItemChain) this.channelMessages[this.selectedChannel].elementAt(i);
            if (usedHeight > this.listBottom - this.listTop) {
                break;
            }
            // The highlight is drawn only behind the row at the cursor position.
            if (rendered == this.cursorIndex[this.selectedChannel]) {
                g.setClip(0, this.listTop + usedHeight, Game.screenWidth - 13, msg.totalHeight);
                g.setColor(2196636);
                g.fillRect(5, this.listTop + usedHeight, Game.screenWidth - 13, msg.totalHeight);
            }
            msg.paintItems(g, 5, this.listTop + usedHeight);
            usedHeight += msg.totalHeight;
            rendered++;
        }
        // A scrollbar appears only when some messages were not drawn; its position is the selected
        // message's index in the whole history.
        if (rendered < this.channelMessages[this.selectedChannel].size()) {
            Game.drawScrollbar(g, Game.screenWidth - 11, this.listTop + 4, this.listBottom - this.listTop - 10,
                    this.channelMessages[this.selectedChannel].size(),
                    this.scrollOffset[this.selectedChannel] + this.cursorIndex[this.selectedChannel]);
        }
        Game.instance.drawSoftKeys(g, "\u4e92\u52a8", "\u53d6\u6d88", false);
        Game.instance.drawPanelFrame(g, (Game.screenWidth - 2 * Game.titleWidth - 14) / 2, Game.screenHeight - Game.fontHeight - 10,
                2 * Game.titleWidth + 14, Game.fontHeight + 5);
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(16777215);
        // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM.
        g.drawString("5\u952e\u53d1\u8a00", Game.screenWidth / 2, Game.screenHeight - 8, 33);
    }

    /**
     * Returns null when the tap was used here, otherwise the point unchanged so the caller can
     * handle it.
     */
    public final int[] handlePointer(int[] point) {
        int[] result = point;
        if (result != null) {
            if (Game.handleKeypadTouch(this)) {
                return null;
            }
            // These hot zones move with Game.frameCounter % 4 so they stay on the animated arrows.
            // Taps are turned into key codes and passed to handleKey.
            if (Game.hitTest(result, Game.screenWidth - 20, 20 - Game.frameCounter % 4, 20, 20)) {
                // Key codes 50 and 56 are the '2' and '8' keys; what they do depends on
                // Game.mapKeyCode.
                handleKey(50);
                return null;
            }
            if (Game.hitTest(result, Game.screenWidth - 20, Game.screenHeight - 20 + Game.frameCounter % 4, 20, 20)) {
                handleKey(56);
                return null;
            }
            if (result[1] > this.listTop && result[1] < this.listBottom) {
                // Adds message heights from scrollOffset until they pass the tap, so lineIndex - 1
                // is the tapped row; with 20 px rows, a tap 45 px below listTop stops at lineIndex
                // 3, which is row 2.
                int lineY = 0;
                int lineIndex = 0;
                while (result[1] > lineY + this.listTop) {
                    // A tap below the last message leaves lineIndex - 1 equal to the number of
                    // remaining messages, which is not under the fitting count, so the view jumps
                    // to the end.
                    if (this.scrollOffset[this.selectedChannel] + lineIndex >= this.channelMessages[this.selectedChannel]
                            .size()) {
                        lineIndex = lineIndex + 1;
                        break;
                    }
                    lineY = lineY + ((ItemChain) this.channelMessages[this.selectedChannel]
                            .elementAt(this.scrollOffset[this.selectedChannel] + lineIndex)).totalHeight;
                    lineIndex = lineIndex + 1;
                }
                if (lineIndex - 1 < countVisibleLines(this.listBottom - this.listTop, true)) {
                    // The first tap on a row only moves the cursor; a second tap on the same row
                    // confirms it, like key -6.
                    if (this.cursorIndex[this.selectedChannel] == lineIndex - 1) {
                        handleKey(-6);
                    } else {
                        this.cursorIndex[this.selectedChannel] = lineIndex - 1;
                    }
                } else {
                    scrollToEnd();
                }
                return null;
            }
            if (result[1] < this.listTop && result[0] > 15 && result[0] < 15 + this.visibleTabs * tabWidth) {
                // Tab column is (x - 15) / tabWidth; with tabWidth 40, a tap at x 100 gives (100 -
                // 15) / 40 = 2.
                this.tabCursor = (result[0] - 15) / tabWidth;
                this.selectedChannel = this.firstTab + this.tabCursor;
                scrollToEnd();
                return null;
            }
            // The bottom 30 px act as three buttons: the left end as key -6, the right end as key
            // -7, and the centre as the '5' send key.
            if (result[1] > Game.screenHeight - 30 && result[1] < Game.screenHeight
                    && result[0] < Game.titleWidth * 2 + 5) {
                handleKey(-6);
                return null;
            }
            if (result[1] > Game.screenHeight - 30 && result[1] < Game.screenHeight
                    && result[0] > Game.screenWidth - Game.titleWidth * 2 - 5) {
                handleKey(-7);
                return null;
            }
            if (result[1] > Game.screenHeight - 30 && result[1] < Game.screenHeight
                    && result[0] > Game.screenWidth / 2 - Game.titleWidth
                    && result[0] < Game.screenWidth / 2 + Game.titleWidth) {
                handleKey(53);
                return null;
            }
        }
        return result;
    }

    public final byte handleMessages(Vector unused) {
        return 0;
    }

    /**
     * channelList is entries separated by '|'. Each entry is name,key split at its first comma
     * (char 44); an entry without a comma is both name and key. A trailing '|' adds no entry.
     */
    public final void loadChannels(String channelList) {
        Vector list = new Vector();
        int start = 0;
        int i = 0;
        while (i < channelList.length()) {
            if (channelList.charAt(i) == '|') {
                list.addElement(channelList.substring(start, i));
                start = i + 1;
            }
            i = i + 1;
        }
        if (start < channelList.length()) {
            list.addElement(channelList.substring(start));
        }
        // Channel i is position i in the list, and every per-channel array and stored flag string
        // uses that index.
        channelNames = new String[list.size()];
        channelKeys = new String[list.size()];
        list.copyInto(channelNames);
        i = 0;
        while (i < channelNames.length) {
            // Without a comma, indexOf returns -1, so the key is substring(0); for "World,w" the
            // key is "w" and the name becomes "World".
            channelKeys[i] = channelNames[i].substring(channelNames[i].indexOf(44) + 1);
            if (channelNames[i].indexOf(44) >= 0) {
                channelNames[i] = channelNames[i].substring(0, channelNames[i].indexOf(44));
            }
            i = i + 1;
        }
        // These arrays are built only when channelEnabled is null, so a later call keeps the
        // existing histories and flags with their first sizes.
        if (channelEnabled == null) {
            channelEnabled = new boolean[channelNames.length];
            scrollOffset = new int[channelNames.length];
            cursorIndex = new int[channelNames.length];
            channelMessages = new Vector[channelNames.length];
            i = 0;
            while (i < channelMessages.length) {
                channelMessages[i] = new Vector();
                i = i + 1;
            }
        }
        // Counts the tabs that fit between 15 px margins on each side, matching the tab x start of
        // 15 in drawTabs; at width 240 with tabWidth 40, 210 / 40 gives 5, capped at the channel
        // count.
        visibleTabs = (Game.screenWidth - 30) / (Game.titleWidth / 2 + 16);
        visibleTabs = visibleTabs > channelNames.length ? channelNames.length : visibleTabs;
        loadChannelFlags();
    }

    /**
     * Writes one '0' or '1' per channel under "channelopen" and then calls Game.saveRecords, the
     * format loadChannelFlags reads back.
     */
    private static void saveChannelFlags() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < channelEnabled.length; i++) {
            buf.append(channelEnabled[i] ? "1" : "0");
        }
        Game.savedData.put("channelopen", buf.toString());
        Game.saveRecords();
    }

    private static void loadChannelFlags() {
        // The stored string is one '0' or '1' per channel index; flags past the current channels
        // are ignored. With nothing stored, every channel starts enabled.
        String saved = (String) Game.savedData.get("channelopen", 0);
        // A stored string shorter than the channel count leaves the remaining flags at their
        // current value, which is false in a new array.
        if (saved != null) {
            for (int i = 0; i < saved.length() && i < channelEnabled.length; i++) {
                if (saved.charAt(i) == '1') {
                    channelEnabled[i] = true;
                } else {
                    channelEnabled[i] = false;
                }
            }
        } else {
            for (int i = 0; i < channelEnabled.length; i++) {
                channelEnabled[i] = true;
            }
        }
    }

    /**
     * Builds a menu string as a header followed by "|[command]label" entries, or returns null when
     * no entry was added.
     */
    private String buildMenu() {
        String menu = "<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c";
        if (channelNames[selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
            menu = menu + "|[\u001cc7]\u9891\u9053\u53d1\u8a00";
        }
        // Both "a" and the text "null" count as no target; "null" comes from onMessage joining
        // null fields into msg.text.
        if (!("a".equals(chatTarget) || chatTarget == null || chatTarget.equals("null"))) {
            menu = menu + "|[\u001b<input(@)(x:chatfb 1 " + chatTarget + " )>"
                    + "\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a"
                    + "]\u8ddf\u4ed6\u79c1\u804a" + "|[chatfb 2 " + chatTarget + "]\u67e5\u770b\u8d44\u6599" + "|[chatfb 3 "
                    + chatTarget + "]\u52a0\u4e3a\u597d\u53cb" + "|[chatfb 4 " + chatTarget + "]\u5c4f\u853d\u6b64\u4eba";
        }
        if (!(goodsId == null || goodsId.equals("null"))) {
            menu = menu + "|[chatgoods check " + goodsId + "]\u67e5\u770b" + goodsName;
        }
        if (channelNames[selectedChannel].indexOf("\u4e92\u52a8") >= 0) {
            menu = menu + "|[\u001bchannelsSet]\u8bbe\u5b9a\u9891\u9053";
        }
        if (channelNames[selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
            menu = menu + "|[\u001cf1]\u5723\u65e8\u804a\u5929";
        }
        // The header alone is 18 characters (13 for the tag and 5 for the title), so any shorter
        // result means no entry was added.
        if (menu.length() < 20) {
            return null;
        }
        return menu;
    }

    /**
     * Lists one toggle entry and its current state for each channel whose name contains neither
     * marker substring, and posts the menu to Game.messageQueue; each entry's command ends in the
     * channel index that toggleChannel reads.
     */
    public static void showChannelSettings() {
        StringBuffer buf = new StringBuffer("<menu(tou:5)>\u8bbe\u7f6e\u5404\u4e2a\u9891\u9053\u5f00\u5173");
        for (int i = 0; i < channelEnabled.length; i++) {
            if (channelNames[i].indexOf("\u4e92\u52a8") < 0 && channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
                buf.append("|[\u001bchannelSet" + i + "]\u4fee\u6539");
                buf.append(channelNames[i]).append("<");
                if (channelEnabled[i]) {
                    buf.append("\u001b3\u63a5\u6536\u4e2d\u001ba");
                } else {
                    buf.append("\u001b1\u4e0d\u63a5\u6536\u001ba");
                }
                buf.append(">");
            }
        }
        Game.messageQueue.addElement(buf.toString());
    }

    public static void toggleChannel(String raw) {
        // A trailing '?' leaves every flag unchanged.
        if (raw.endsWith("?")) {
            return;
        }
        // Only the last character is read, so the index is one digit: "channelSet5" gives 5.
        int index = raw.charAt(raw.length() - 1) - 48;
        channelEnabled[index] = !channelEnabled[index];
        // Sends the whole flag set, for example "channelswitch 101" for three channels with the
        // second one off, stores it, and then reuses the buffer for the notice.
        StringBuffer cmd = new StringBuffer("channelswitch ");
        for (int i = 0; i < channelEnabled.length; i++) {
            if (channelEnabled[i]) {
                cmd.append('1');
            } else {
                cmd.append('0');
            }
        }
        Game.enqueueCommand(cmd.toString());
        saveChannelFlags();
        cmd.setLength(0);
        cmd.append("<pmg>\u4f60\u5f00\u59cb");
        if (channelEnabled[index]) {
            cmd.append("\u001b3\u63a5\u6536\u001ba");
        } else {
            cmd.append("\u001b1\u8fc7\u6ee4\u001ba");
        }
        cmd.append(channelNames[index]);
        cmd.append("\u7684\u4fe1\u606f\u4e86");
        Game.messageQueue.addElement(cmd.toString());
    }

    public final void onMessage(String raw) {
        // Display text is everything after the separator that NetworkHelper.findSeparator finds.
        String content = raw.substring(NetworkHelper.findSeparator(raw) + 1);
        String channel = parseChannel(raw);
        int index = indexOfChannel(channel);
        // Lines with an unknown channel key are dropped, except for the key "f1", which goes to
        // many channels below.
        if (index == -1 && !"f1".equals(channel)) {
            return;
        }
        if (index >= 0 && index < channelNames.length && !channelEnabled[index]) {
            return;
        }
        String goodsId = null;
        String goodsName = null;
        String chatTarget = null;
        if (channelKeys != null) {
            raw.indexOf("(id:");
            if (raw.indexOf("(goodsid:") != -1) {
                int pipe;
                // The value is expected as name|id, with goodsName before the pipe and goodsId
                // after it; without a pipe it is the id alone.
                String ids = raw.substring(raw.indexOf("(goodsid:") + 9, raw.indexOf(")", raw.indexOf("(goodsid:")));
                pipe = ids.indexOf("|");
                // Without a pipe, pipe is -1, so goodsName is empty and goodsId is substring(0),
                // the whole value.
                goodsName = ids.substring(0, pipe < 0 ? 0 : pipe);
                goodsId = ids.substring(pipe + 1);
            }
            if (raw.indexOf("(name:") != -1) {
                // Searches for "name:" rather than "(name:", so the first "name:" anywhere in the
                // line is used.
                chatTarget = raw.substring(raw.indexOf("name:") + 5, raw.indexOf(")", raw.indexOf("name:")));
            }
        }
        int pos = 0;
        char fmt = '9';
        int maxW = Game.screenWidth - 16;
        // Wraps the content into MenuItems no wider than screenWidth - 16, handing the format
        // character left by each item to the next one's layout.
        ItemChain msg = new ItemChain('9', this.listBottom);
        msg.text = goodsId + "\u001b" + chatTarget + "\u001b" + goodsName;
        while (pos < content.length()) {
            MenuItem item = new MenuItem();
            pos = item.layout(content, pos, maxW, fmt, '9');
            fmt = MenuItem.lastColour;
            msg.append(item);
        }
        // Messages with key "f1" are added to every channel whose name lacks the marker substring,
        // and all those Vectors hold the same ItemChain object.
        if ("f1".equals(channel)) {
            int i = 0;
            while (i < channelNames.length) {
                if (channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
                    addMessage(msg, i);
                }
                i = i + 1;
            }
        } else if (index >= 0 && index < channelNames.length) {
            if (this.channelMessages != null) {
                addMessage(msg, index);
            }
            // Messages from other non-marker channels are also mirrored into channel 0.
            if (index != 0 && channelNames[index].indexOf("\u7cfb\u7edf") < 0) {
                addMessage(msg, 0);
            }
        }
    }

    /**
     * Appends the message and, once the cap is passed, drops the oldest one.
     */
    private void addMessage(ItemChain msg, int ch) {
        this.channelMessages[ch].addElement(msg);
        int cap = ch >= maxMessages.length ? 20 : maxMessages[ch];
        if (this.channelMessages[ch].size() > cap) {
            this.channelMessages[ch].removeElementAt(0);
            // Shifting back by one keeps the selection on the same message: offset 3 with cursor 2
            // selects index 5, which becomes index 4, now offset 2 with cursor 2.
            if (this.selectedChannel == ch) {
                if (this.scrollOffset[this.selectedChannel] > 0) {
                    this.scrollOffset[this.selectedChannel] = this.scrollOffset[this.selectedChannel] - 1;
                } else if (this.cursorIndex[this.selectedChannel] > 0) {
                    this.cursorIndex[this.selectedChannel] = this.cursorIndex[this.selectedChannel] - 1;
                }
            }
        }
        // If the selection was on the previous newest message, now at size - 2, the view follows
        // to the new end; with 10 messages and index 9 selected, adding one makes 9 equal 11 - 2.
        if (this.selectedChannel == ch && this.scrollOffset[this.selectedChannel] + this.cursorIndex[this.selectedChannel] == this.channelMessages[this.selectedChannel]
                .size() - 2) {
            scrollToEnd();
        }
    }

    private static String parseChannel(String raw) {
        int start = raw.indexOf("(chnl:");
        int end = raw.indexOf(")", start + 1);
        // A tag at position 0 is also rejected, since start must be above 0.
        if (start <= 0 || end <= start) {
            return null;
        }
        return raw.substring(start + 6, end);
    }

    /**
     * Returns the first channel whose key matches, or -1 when none matches or loadChannels has not
     * run.
     */
    private static int indexOfChannel(String key) {
        if (channelKeys != null && key != null) {
            for (int i = 0; i < channelKeys.length; i++) {
                if (channelKeys[i] != null && key.equals(channelKeys[i])) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    private void drawTabs(Graphics g) {
        Game.instance.drawPanelFrame(g, 0, this.listTop - 5, Game.screenWidth,
                Game.screenHeight - this.listTop - Game.fontHeight - 12);
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        int tabX = 15;
        int colorCount = tabColors.length / 2;
        int i = this.firstTab;
        while (i < this.firstTab + this.visibleTabs) {
            int layer = 0;
            // Each tab is colorCount nested rectangles, each layer 1 px narrower on each side and
            // 2 px shorter; the selected tab takes the first half of tabColors.
            while (layer < colorCount) {
                if (this.selectedChannel == i) {
                    g.setColor(tabColors[layer]);
                } else {
                    g.setColor(tabColors[layer + colorCount]);
                }
                g.fillRect(tabX + layer, 0, tabWidth - 2 * layer, Game.fontHeight + 4 - 2 * layer);
                layer++;
            }
            if (this.selectedChannel == i) {
                g.setColor(16777215);
                // Only the first character of the name is drawn, 1 px lower on the selected tab.
                g.drawString(channelNames[i].substring(0, 1), tabX + 8, 2, 0);
            } else {
                g.setColor(12829635);
                g.drawString(channelNames[i].substring(0, 1), tabX + 8, 1, 0);
            }
            tabX += tabWidth;
            i++;
        }
        // A 0 to 3 px offset that moves the two cursor arrows out and in with Game.frameCounter.
        int offset = Game.frameCounter & 3;
        // The left arrow sits 5 px left of the cursor tab and the mirrored arrow 5 px right of its
        // right edge, both moved outward by the offset.
        g.drawImage(Game.cardArrowImage, 15 + this.tabCursor * tabWidth - offset - 5, this.listTop - 10,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawRegion(Game.cardArrowImage, 0, 0, Game.cardArrowImage.getWidth(), Game.cardArrowImage.getHeight(),
                Sprite.TRANS_MIRROR, 15 + (this.tabCursor + 1) * tabWidth + offset + 5, this.listTop - 10,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Counts how many whole messages fit in height: when fromTop is true, from scrollOffset
     * downward; otherwise from the newest message backward. For 30 px messages in 100 px, the sums
     * reach 30, 60, 90 and then 120, so the result is 3. If every message fits, the result is all
     * of them.
     */
    private int countVisibleLines(int height, boolean fromTop) {
        int total = 0;
        if (fromTop) {
            int i = this.scrollOffset[this.selectedChannel];
            while (i < this.channelMessages[this.selectedChannel].size()) {
                total += ((ItemChain) this.channelMessages[this.selectedChannel].elementAt(i)).totalHeight;
                if (total > height) {
                    return i - this.scrollOffset[this.selectedChannel];
                }
                i++;
            }
            return this.channelMessages[this.selectedChannel].size() - this.scrollOffset[this.selectedChannel];
        }
        int i = this.channelMessages[this.selectedChannel].size() - 1;
        while (i >= 0) {
            total += ((ItemChain) this.channelMessages[this.selectedChannel].elementAt(i)).totalHeight;
            if (total > height) {
                return this.channelMessages[this.selectedChannel].size() - 1 - i;
            }
            i--;
        }
        return this.channelMessages[this.selectedChannel].size();
    }

    /**
     * Sets the cursor on the last of the newest messages that fit and offsets so that offset +
     * cursor = size - 1; with 12 messages and 4 fitting, the cursor is 3 and the offset 8. An
     * empty channel gets 0 and 0.
     */
    public final void scrollToEnd() {
        int visibleCount = countVisibleLines(this.listBottom - this.listTop, false);
        if (visibleCount == 0) {
            this.cursorIndex[this.selectedChannel] = 0;
            this.scrollOffset[this.selectedChannel] = 0;
            return;
        }
        this.cursorIndex[this.selectedChannel] = visibleCount - 1;
        this.scrollOffset[this.selectedChannel] = this.channelMessages[this.selectedChannel].size() - 1
                - this.cursorIndex[this.selectedChannel];
    }
}
