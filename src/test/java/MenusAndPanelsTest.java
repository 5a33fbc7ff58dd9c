import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 11-19 (menus, forms, chat, travel map, card list, rewards, ten-slot panel, selling,
 * transitions) driven by keys on the map against the stand-in, and the rules they rest on.
 */
public class MenusAndPanelsTest {
    @BeforeClass
    public static void enterMap() throws Exception {
        // Entering the map is done once for the class, and every test starts from the map.
        GameHarness.enterMap();
    }

    /** Each test leaves the map with no popup open; -7 backs out of whatever is still on top. */
    @After
    public void closeAll() throws Exception {
        // The loop is capped at ten presses so a screen that never closes cannot hang the
        // teardown; the pause gives the game time to handle each key.
        for (int i = 0; i < 10 && GameHarness.top() != null; i++) {
            GameHarness.key(-7);
            Thread.sleep(300);
        }
    }

    private static int mark() {
        return GameHarness.server.received.size();
    }

    /** Waits for the command the stand-in received since mark, starting with prefix. */
    private static String sentSince(final int mark, final String prefix) throws Exception {
        // A one-element array lets the anonymous Callable hand its result back, since it can only
        // read final locals.
        final String[] found = new String[1];
        GameHarness.waitFor("command " + prefix, new Callable<Boolean>() {
            public Boolean call() {
                synchronized (GameHarness.server.received) {
                    for (String command : GameHarness.server.received.subList(mark, GameHarness.server.received.size())) {
                        if (command.startsWith(prefix)) {
                            // The loop keeps overwriting the slot, so the newest matching command
                            // wins over older ones with the same prefix.
                            found[0] = command;
                        }
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static int count(int mark, String command) {
        int count = 0;
        // The end index is taken as a snapshot of the current size.
        for (String sent : GameHarness.server.received.subList(mark, mark())) {
            count += sent.equals(command) ? 1 : 0;
        }
        return count;
    }

    private static void waitForTop(final Class<?> type) throws Exception {
        GameHarness.waitFor(type.getName() + " on top", new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(GameHarness.top());
            }
        });
    }

    /** Waits for a MenuPanel2 on top whose first line starts with the text; returns it. */
    private static MenuPanel2 waitForMenu(final String first) throws Exception {
        GameHarness.waitFor("menu " + first, new Callable<Boolean>() {
            public Boolean call() {
                Object top = GameHarness.top();
                return top instanceof MenuPanel2 && ((MenuItem)((MenuPanel2)top).items.elementAt(0)).text.startsWith(first);
            }
        });
        return (MenuPanel2)GameHarness.top();
    }

    private static void keys(int... codes) throws Exception {
        for (int code : codes) {
            GameHarness.key(code);
        }
    }

    @Test
    public void shortcutKeyMenuAsksTheServerOnceThenUsesItsCache() throws Exception {
        int mark = mark();
        GameHarness.key('0');
        // the first time in this class (any test) asks the server
        assertEquals("cache 0", sentSince(0, "cache 0"));
        waitForTop(MenuPanel2.class);
        // digit hotkey 2: "sys music", answered by a <msg> line
        GameHarness.key('2');
        sentSince(mark, "sys music");
        GameHarness.waitFor("notice line", new Callable<Boolean>() {
            public Boolean call() {
                return Game.input.notice.count > 0;
            }
        });
        GameHarness.key('0');
        waitForTop(MenuPanel2.class);
        // on the map the soft keys look up FS 0 (-7) and FS 1 (-6), key 3 FS 3
        keys(-7, -7);
        waitForMenu("系统");
        keys(-7, -6);
        waitForMenu("菜单");
        keys(-7, '3');
        waitForMenu("快捷");
        // Exactly one "cache 0" over the whole log, so every later shortcut menu came from the
        // cache.
        assertEquals(1, count(0, "cache 0"));
    }

    @Test
    public void longListPagesAndItsOptionSubMenusAndPopupButtonsSendTheirCommands() throws Exception {
        // 系统 -> 游戏帮助 (level b, prefix "help "): 20 topics, of which 14 fit on the 240x320 screen
        GameHarness.key('0');
        waitForMenu("系统");
        GameHarness.key('1');
        waitForMenu("帮助");
        int mark = mark();
        // Fourteen topics fit on the 240x320 screen, so one page right (-4) lands on topic 15, and
        // -6 picks it.
        keys(-4, -6);
        assertEquals("help 15", sentSince(mark, "help"));
        // the answer is a level-b popup: any key goes back to the level-a menu
        waitForMenu("帮助：15");
        GameHarness.key('5');
        waitForMenu("系统");
        GameHarness.key('1');
        MenuPanel2 help = waitForMenu("帮助");
        // 新手 carries CAN "z": all three (c:) options; a page right and back left, down to 战斗,
        // whose CAN "02" gives options 0 and 2
        GameHarness.key('1');
        assertEquals(3, help.subMenu.items.size());
        keys(-7, -4, -3, -2, -6, -2, -6);
        assertEquals("help 2 k", sentSince(mark, "help 2"));
        // a title + body popup whose left button sends its command after the (x:) prefix
        MenuPanel2 popup = waitForMenu("遇敌");
        assertEquals("战斗指引", popup.titleItem.text);
        GameHarness.key(-6);
        sentSince(mark, "help more");
        // in a list without options, CAN "ab" opens a menu of the keys a and b
        waitForMenu("宠物");
        GameHarness.key('2');
        waitForMenu("小黑");
        GameHarness.key('1');
        assertEquals("topic 8 a", sentSince(mark, "topic"));
        waitForMenu("宠物：");
        GameHarness.key(-6);
        // a popup of many pages: two pages on and one back shows the second page again
        StringBuffer lines = new StringBuffer("<pmg>");
        for (int i = 1; i <= 60; i++) {
            lines.append("第").append(i).append("行\u001a");
        }
        GameHarness.receive(lines.toString());
        MenuPanel2 pages = waitForMenu("第1行");
        GameHarness.key(-4);
        // topIndex after one page down is kept, so a later page down and page up can be compared
        // against it.
        int second = pages.topIndex;
        keys(-4, -3);
        assertEquals(second, pages.topIndex);
    }

    @Test
    public void speakFormSendsTheTypedTextWithAnEmoticon() throws Exception {
        int mark = mark();
        // in the chat, 5 speaks in the channel: an <input(@)> form
        keys('#', '5');
        // The chat screen is taken from the bottom of the stack, below the form.
        ChatChannelScreen chat = (ChatChannelScreen)Game.input.screenStack.elementAt(0);
        waitForTop(MenuScreen.class);
        MenuScreen form = (MenuScreen)GameHarness.top();
        GameHarness.key('5');
        TextBox editor = (TextBox)Game.display.getCurrent();
        editor.setString("你好");
        // The form is driven through commandAction with new Command objects, so it must act on the
        // label rather than on object identity.
        form.commandAction(new Command("表情", Command.SCREEN, 1), editor);
        GameHarness.key('1');
        // The chosen emoticon is appended to the typed text inside braces.
        assertEquals("你好{" + Game.slotNames[0] + "}", editor.getString());
        form.commandAction(new Command("确定", Command.SCREEN, 1), editor);
        GameHarness.key(-6);
        String channel = ChatChannelScreen.channelKeys[chat.selectedChannel];
        assertEquals("say " + channel + " 你好{" + Game.slotNames[0] + "}", sentSince(mark, "say"));
        // a form whose header has text after its last option opens
        GameHarness.receive("<input(c:[ok]确定|[del]返回)zz>名字[8-0:]");
        waitForTop(MenuScreen.class);
    }

    @Test
    public void chatShowsLinesByChannelAddsAFriendAndSwitchesAChannelOff() throws Exception {
        int mark = mark();
        GameHarness.key('#');
        waitForTop(ChatChannelScreen.class);
        final ChatChannelScreen chat = (ChatChannelScreen)GameHarness.top();
        // each map entry: world c1 gets two lines of its own and the f1 line, system c4 one line
        assertTrue(chat.channelMessages[4].size() > 0);
        // For each map entry, world gets its two lines plus the f1 line and system gets one, so
        // world holds three times as many lines.
        assertEquals(3 * chat.channelMessages[4].size(), chat.channelMessages[1].size());
        // the newest line of the combined channel is the f1 line from 掌柜: 4 = add as friend
        keys(-6, '4');
        assertEquals("chatfb 3 掌柜", sentSince(mark, "chatfb"));
        waitForTop(MenuPanel2.class);
        GameHarness.key(-7);
        // a line of the combined channel shows there once; its goods tag comes after an id tag
        final Object last = chat.channelMessages[0].lastElement();
        GameHarness.receive("<chat(chnl:c0)(id:7)(goodsid:草药|103)>甲：收草药");
        GameHarness.waitFor("combined line", new Callable<Boolean>() {
            public Boolean call() {
                return chat.channelMessages[0].lastElement() != last;
            }
        });
        int size = chat.channelMessages[0].size();
        // The last two entries differ, so the combined-channel line was added once, not twice.
        assertTrue(chat.channelMessages[0].elementAt(size - 2) != chat.channelMessages[0].lastElement());
        assertEquals("103\u001bnull\u001b草药", ((ItemChain)chat.channelMessages[0].lastElement()).text);
        // flags stored for more channels than the list has; an entry without a comma is name and
        // key; a trailing separator adds no channel
        Game.savedData.put("channelopen", "1111111");
        GameHarness.receive("<chs>综合,c0|世界,c1|帮派,c2|互动,c3|系统|");
        GameHarness.waitFor("channel list without c4", new Callable<Boolean>() {
            public Boolean call() {
                return "系统".equals(ChatChannelScreen.channelKeys[4]) && ChatChannelScreen.channelNames.length == 5;
            }
        });
        GameHarness.receive("<chs>综合,c0|世界,c1|帮派,c2|互动,c3|系统,c4");
        GameHarness.waitFor("channel list again", new Callable<Boolean>() {
            public Boolean call() {
                // The queue must be empty as well, so the second list has been fully handled
                // before channelEnabled is read.
                return Game.messageQueue.isEmpty() && "c4".equals(ChatChannelScreen.channelKeys[4]);
            }
        });
        assertTrue(ChatChannelScreen.channelEnabled[1]);
        // to the 互动 tab, where the f1 line is too; its menu's 6 is channel settings, there 3 = 帮派
        keys(-4, -4, -4);
        assertEquals(3, chat.selectedChannel);
        boolean wasOn = ChatChannelScreen.channelEnabled[2];
        keys(-6, '6', '3');
        // Skips the prefix "channelswitch " (13 letters plus a space, so 14 characters), which
        // leaves only the flag string.
        String flags = sentSince(mark, "channelswitch").substring(14);
        // Flag index 2 is channel c2 (帮派), which option 3 toggles.
        assertEquals(wasOn ? '0' : '1', flags.charAt(2));
        assertEquals(flags, Game.savedData.get("channelopen", 0));
    }

    @Test
    public void travelMapFetchesItsNodesMovesTheCursorAndRefusesUnexploredPlaces() throws Exception {
        int mark = mark();
        GameHarness.key('9');
        // the cached shortcut names only the map key; its nodes are fetched once
        assertEquals("mps e wm1", GameHarness.sent("mps"));
        waitForTop(MapScreen.class);
        MapScreen map = (MapScreen)GameHarness.top();
        assertEquals(4, map.nodeCount);
        // left from the first node wraps to 山寨, which is not explored yet
        GameHarness.key(-3);
        assertEquals("山寨", map.nodeNames[map.currentIndex]);
        keys(-6, -6);
        waitForTop(MenuPanel2.class);
        assertTrue(((MenuItem)((MenuPanel2)GameHarness.top()).items.elementAt(0)).text.indexOf("尚未探索") >= 0);
        // The unexplored place sends no move request.
        assertFalse(GameHarness.server.received.subList(mark, mark()).toString().contains("map move"));
        GameHarness.key(-7);
        waitForTop(MapScreen.class);
        // a map sent whole, without icons: its nodes are plain squares
        GameHarness.receive("<mps>\u0015九州|2,11300001甲,31300002乙|1131|\u00161|65535|wmx||");
        GameHarness.waitFor("map without icons", new Callable<Boolean>() {
            public Boolean call() {
                return GameHarness.top() instanceof MapScreen && ((MapScreen)GameHarness.top()).nodeCount == 2;
            }
        });
        // Waiting for several more frames shows that nodes without icons can be drawn.
        final int frame = Game.frameCounter;
        GameHarness.waitFor("frames drawn", new Callable<Boolean>() {
            public Boolean call() {
                return Game.frameCounter > frame + 5;
            }
        });
    }

    @Test
    public void cardListOpensFromTheMenuAndClosesOnBack() throws Exception {
        keys('1', '1');
        waitForTop(CardListView.class);
        keys(-4, -7);
        assertFalse(GameHarness.top() instanceof CardListView);
    }

    @Test
    public void rewardPanelSendsItsTwoButtons() throws Exception {
        int mark = mark();
        keys('1', '2');
        waitForTop(RewardPanel.class);
        GameHarness.key(-6);
        // The prefix has a trailing space here; the second search uses "reward d" so the earlier
        // "reward take" cannot match it.
        assertEquals("reward take", sentSince(mark, "reward "));
        waitForTop(MenuPanel2.class);
        GameHarness.key(-7);
        keys('1', '2');
        waitForTop(RewardPanel.class);
        GameHarness.key(-7);
        assertEquals("reward drop", sentSince(mark, "reward d"));
        assertFalse(GameHarness.top() instanceof RewardPanel);
    }

    @Test
    public void tenSlotPanelSendsTheChosenSlot() throws Exception {
        int mark = mark();
        keys('1', '3');
        waitForTop(MenuPanel.class);
        // up from slot 0 wraps to 9, right twice goes on to 1
        keys(-1, -4, -4, -6);
        assertEquals("soul equip 1", sentSince(mark, "soul"));
    }

    @Test
    public void sellingAllOfOneItemAndAnAmountOfAnother() throws Exception {
        int mark = mark();
        keys('7', '2');
        waitForTop(MenuPanel2.class);
        // 木剑: all (a); 布衣: amount (n) 2
        keys(-6, -6);
        waitForTop(MenuPanel2.class);
        keys('2', -2, -6);
        waitForTop(MenuScreen.class);
        GameHarness.key('5');
        TextBox editor = (TextBox)Game.display.getCurrent();
        editor.setString("2");
        ((MenuScreen)GameHarness.top()).commandAction(new Command("确定", Command.SCREEN, 1), editor);
        GameHarness.key(-6);
        waitForTop(MenuPanel2.class);
        // confirm (o) on 草药, then yes in the popup
        keys('3', -1, -6);
        waitForTop(MenuPanel2.class);
        GameHarness.key(-6);
        // Selling everything (木剑, id 101) is sent as amount -1; the typed amount 2 goes with 布衣
        // (id 102).
        assertEquals("sell 101,-1;102,2", sentSince(mark, "sell "));
    }

    @Test
    public void travellingShowsTheLoadingOverlayUntilTheNewMapWipesIn() throws Exception {
        int mark = mark();
        GameHarness.key('9');
        waitForTop(MapScreen.class);
        keys(-4, -4, -6);
        waitForTop(MenuPanel2.class);
        // The overlay is read before the move so the same object is watched through both modes.
        final MysteryShopScreen overlay = Game.instance.overlay;
        // The key is pressed and released directly, so polling can begin at once after the press.
        Game.instance.keyPressed(-6);
        Game.instance.keyReleased(-6);
        boolean loading = false;
        // The test polls every millisecond for up to 5 seconds because mode 1 only lasts until the
        // wipe (mode 5) takes over.
        for (long end = System.currentTimeMillis() + 5000; !loading && System.currentTimeMillis() < end; Thread.sleep(1)) {
            loading = overlay.dirty && overlay.mode == 1;
        }
        assertTrue("loading overlay", loading);
        assertEquals("map move wm1 3", sentSince(mark, "map move"));
        GameHarness.waitFor("wipe onto the new map", new Callable<Boolean>() {
            public Boolean call() {
                return overlay.mode == 5;
            }
        });
    }

    @Test
    public void backingOutOfASubMenuReturnsToItsParentLevel() throws Exception {
        int mark = mark();
        // 神秘商店 (g:a) -> 购买 (g:b)
        keys('7', '1');
        sentSince(mark, "shop buy");
        GameHarness.waitFor("buy menu", new Callable<Boolean>() {
            public Boolean call() {
                return GameHarness.top() instanceof MenuPanel2 && ((MenuPanel2)GameHarness.top()).navLevel == 'b';
            }
        });
        assertEquals(2, Game.commandStack.size());
        GameHarness.key(-7);
        GameHarness.waitFor("shop menu again", new Callable<Boolean>() {
            public Boolean call() {
                return GameHarness.top() instanceof MenuPanel2 && ((MenuPanel2)GameHarness.top()).navLevel == 'a';
            }
        });
        // level b goes back without asking the server; leaving level a sends "?"
        assertFalse(GameHarness.server.received.subList(mark, mark()).contains("?"));
        GameHarness.key(-7);
        sentSince(mark, "?");
        // a level-c frame pushed over [a, b] and then a level b: the stack is [a, b']
        Game.commandStack.removeAllElements();
        Game.updateNavStack("<menu(g:a)>", 'a');
        Game.updateNavStack("<menu(g:c)>", 'c');
        Game.updateNavStack("<menu(g:b)>", 'b');
        assertEquals("[<menu(g:a)>, <menu(g:b)>]", Game.commandStack.toString());
        Game.commandStack.removeAllElements();
    }

    @Test
    public void splitLabelsReadsCommandIconAndLabel() {
        // Each half gives a command in square brackets, then a label after an optional icon in
        // braces; "{del}返回" has no command, so it yields "".
        assertEquals("[ok, 确定, , 返回]", java.util.Arrays.toString(NetworkHelper.splitLabels("[ok]{ok}确定", "{del}返回")));
        // an empty or "null" half has no label
        String[] labels = NetworkHelper.splitLabels("null", "");
        assertEquals("", labels[0]);
        assertEquals(null, labels[1]);
        assertEquals(null, labels[3]);
    }

    @Test
    public void menuItemLayoutBreaksAtSubKeepsTheColourAndAlwaysAdvances() {
        MenuItem item = new MenuItem();
        String text = "\u001b2黄\u001a白";
        int next = item.layout(text, 0, 1000, '0', '0');
        assertEquals(4, next);
        assertEquals('2', MenuItem.lastColour);
        assertEquals("\u001b2黄\u001a", item.text);
        // a unit wider than the line still goes on the line
        assertEquals(1, item.layout("宽", 0, 1, '0', '0'));
        assertTrue(item.width > 1);
    }
}
