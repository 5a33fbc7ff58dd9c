import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game.input: the message dispatcher and popup stack. Game.run hands it every key and tap before
 * the current screen, every message the current screen leaves, and lets it draw last.
 *
 * The stack (screenStack) holds the popups and overlays; the top one gets the keys and taps, and
 * all of them are drawn bottom to top. Each one takes itself off the stack (MenuPanel2 when an
 * entry or soft key is chosen or on -7, CardListView on -7, RewardPanel on -6/-7, MenuPanel on -7,
 * ChatChannelScreen on -7 or '#', MapScreen on -7); a MenuScreen form is taken off here after -6
 * (submit) or -7 (cancel). While the stack is not empty, keys and taps go no further.
 *
 * Messages handled here (what the current screen left in Game.messageQueue):
 *   a header holding (chnl:key)  a chat line, to ChatChannelScreen.onMessage, e.g.
 *                       "<chat(chnl:c7)(name:Bob)>Bob: hi"; the text follows findSeparator
 *   <chs>name,key|...   the channel list (ChatChannelScreen.loadChannels); '#' then opens the chat
 *   <pmg(opts)>text     popup: MenuPanel2 mode 2. (x:prefix) goes before the chosen command,
 *                       (c:[cmd]{icon}label|[cmd]{icon}label) the two soft keys, the chosen command
 *                       goes to Game.enqueueCommand; without (c:) any key closes it and sends
 *                       nothing. (g:x) the navigation level to go back to on closing, (i) the text
 *                       is title GS body. While one popup waits for a key (waiting), later <pmg
 *                       messages stay queued.
 *   <menu(opts)>title|[cmd]label|...   MenuPanel2 list (mode 3), entries numbered "1." unless
 *                       (nonum); without entries a text panel (mode 2). (x:prefix), (g:x) (also
 *                       Game.updateNavStack), (b) standalone, (c:[cmd]label|...) the entries'
 *                       options (a text panel: its soft keys), (line:s,s,...) line-status list
 *                       (a line menu), (tou:n) portrait tag
 *   <msg>text           a notice line shown for 3 seconds over the screen, not modal
 *   <input(opts)>prompt, <input2(opts)>prompt, <form(opts)>text   MenuScreen form. (x:title)
 *                       goes before the typed values; <input> gets one slot ((num) digits, (@)
 *                       with emoticons), <input2> one slot per (N-T) option (N characters, type T),
 *                       when the text holds no [..] slot itself
 *   <mps>data           MapScreen.loadMapData (the travel map; its node menu is nodeMenuMarkup)
 *   <card(opts)>{rows}entries        CardListView
 *   <rewards(opts)>{groups}          RewardPanel
 *   <soulpanel(opts)>{blocks}        MenuPanel
 *   <sell(opts)>title|[id]name|...   SellHandler.parseMenu; the SellHandler is currentScreen
 *   <getua>N            network test: ConnectionBootstrap mode N
 *   <cache>key:value, <cach?>key:value   stored in savedData (e) or sessionCache (other), as
 *                       ConnectionBootstrap stores them, then the value is shown as a message
 *   <setv>              Game.saveRecords
 *   <ua>...             the line-status refresh is done: the line menu again
 *   channelsSet, channelSet<i>        the chat channel settings menu and its toggles
 *   <party>rows, <title>text, <idle>0|1   the map HUD: party and monster cards with the exp bar
 *                       (setParty), the top-right title, the idle badge
 *   <tip>text           one more loading-screen tip (Game.tips)
 *   <r>walk, <r>follow or a scene packet (byte[]) while LoginScreen is current: Game.currentScreen
 *                       becomes a new TileGrid and the message stays queued for it
 * Any other String goes to currentScreen (MapScreen's map commands, SellHandler's sell
 * commands); plain text nobody takes is shown as a popup, except a back request ("?" or ending in
 * " ?") that came back locally; everything else is dropped.
 */
public final class NetworkHelper {
   public static final class ClientInfo {
      public String clientCode;
   }

   public static final class Notice {
      // <msg> lines still to be shown
      public int count;
   }

   public Vector screenStack = new Vector();
   // The stack entry that survives when the stack is cleared; none is kept (null)
   public Object rootItem;
   // The panel that handles local commands (MapScreen, SellHandler)
   public Screen currentScreen;
   // A popup (MenuPanel2 mode 2) is open; further <pmg messages wait in the queue
   public boolean waiting;
   public boolean connected;
   public ClientInfo clientInfo = new ClientInfo();
   // The menu MapScreen opens for the selected node; its first entry is the one a tap runs
   public String nodeMenuMarkup = "<menu(x:\u001bmap )>|[move]\u524d\u5f80";
   // HUD fields TileGrid draws
   public String topTitle;
   public Object selection;
   public boolean idleMode;
   public Notice notice = new Notice();
   public String[] partyNames;
   public int[][] partyStats;
   // ChatChannelScreen clears it when it closes
   public int pendingKey;

   private ChatChannelScreen chat;
   private Vector noticeLines = new Vector();
   private MenuItem noticeItem;
   private int noticeTimer;

   public NetworkHelper() {
      // The property is null when the device does not set it; "" keeps clientCode non-null.
      this.clientInfo.clientCode = System.getProperty("microedition.platform");
      if (this.clientInfo.clientCode == null) {
         this.clientInfo.clientCode = "";
      }
   }

   public final int[] processPointer(int[] point) {
      if (this.screenStack.isEmpty()) {
         // Nothing is open, so the point goes back to the caller to pass on; null means the top
         // screen took it.
         return point;
      }

      ((Screen)this.screenStack.lastElement()).handlePointer(point);
      return null;
   }

   public final int processKey(int keyCode) {
      if (this.screenStack.isEmpty()) {
         // '#' opens the chat once the channel list has come
         if (keyCode == Canvas.KEY_POUND && this.chat != null) {
            this.chat.scrollToEnd();
            this.screenStack.addElement(this.chat);
            // -1000 in place of the key code means the key goes no further.
            return -1000;
         }

         return keyCode;
      }

      Screen top = (Screen)this.screenStack.lastElement();
      top.handleKey(keyCode);
      // A form sends its text on -6 and "cancel" on -7 but stays; it is closed here unless the
      // key only went back to its text editor.
      if (top instanceof MenuScreen && (keyCode == -6 || keyCode == -7) && Game.display.getCurrent() == Game.instance) {
         this.screenStack.removeElement(top);
      }

      return -1000;
   }

   public final void processMessages(Vector messages) {
      // Once no text panel is left on the stack, held <pmg messages are let through in this same
      // pass.
      if (this.waiting && !this.popupOpen()) {
         this.waiting = false;
      }

      int index = 0;
      // index moves only past a held <pmg and every other message is removed, so the loop ends and
      // held messages keep their order.
      while (index < messages.size()) {
         Object message = messages.elementAt(index);
         // A scene packet arrives as byte[].
         if (message.getClass().isArray()) {
            if (Game.currentScreen instanceof LoginScreen) {
               this.enterMap();
               // Returning here leaves this message and all after it in the queue for the new
               // TileGrid.
               return;
            }

            // Only TileGrid reads scene packets, and it has taken its own already
            messages.removeElementAt(index);
         } else {
            String text = (String)message;
            if ((text.startsWith("<r>walk") || text.startsWith("<r>follow")) && Game.currentScreen instanceof LoginScreen) {
               this.enterMap();
               return;
            }

            // Held in place, not removed; messages behind it are still handled.
            if (this.waiting && text.startsWith("<pmg")) {
               ++index;
            } else {
               messages.removeElementAt(index);
               this.handleMessage(text);
            }
         }
      }
   }

   public final void draw(Graphics g) {
      for (int i = 0; i < this.screenStack.size(); ++i) {
         // Each screen starts with the full-screen clip, since a screen may leave a narrower one
         // (Avatar.draw does).
         g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
         ((Screen)this.screenStack.elementAt(i)).render(g);
      }

      if (this.noticeLines.size() > 0) {
         if (this.noticeItem == null) {
            this.noticeItem = new MenuItem();
            this.noticeItem.layout((String)this.noticeLines.elementAt(0), 0, Game.screenWidth - 10, '0', '0');
            // One line shows at a time; the timer falls once per draw call, so each line stays for
            // 30 draws.
            this.noticeTimer = 30;
         }

         // The banner sits two thirds of the way down the screen.
         int y = Game.screenHeight * 2 / 3;
         Game.fillBlackRect(g, 0, y, Game.screenWidth, this.noticeItem.height + 2);
         this.noticeItem.draw(g, 0, (Game.screenWidth - this.noticeItem.width) / 2, y + 1, false);
         if (--this.noticeTimer <= 0) {
            this.noticeLines.removeElementAt(0);
            this.noticeItem = null;
         }

         // Kept equal to the number of lines still queued, counting the one showing.
         this.notice.count = this.noticeLines.size();
      }
   }

   /**
    * Builds a MenuPanel2 from <menu…> or <pmg…> markup (see the top of the class) and, with push,
    * puts it on the stack. Without push it is a sub-menu its caller draws.
    */
   public final MenuPanel2 openScreen(String markup, boolean push) {
      MenuPanel2 panel = new MenuPanel2(2);
      // The frame reaches 15 pixels past the text on each side, so it fills the screen width
      panel.width = Game.screenWidth - 30;
      panel.left = 15;
      boolean popup = markup.startsWith("<pmg");
      boolean numbered = true;
      boolean titled = false;
      String choices = null;
      int end = markup.indexOf('>');
      String body = end < 0 ? "" : markup.substring(end + 1);
      int close;
      // Only options before the first '>' are read, and a '(' in the body is text. With no '>' no
      // option is read and the body is empty.
      for (int i = markup.indexOf('('); i >= 0 && i < end; i = markup.indexOf('(', close)) {
         close = markup.indexOf(')', i);
         if (close < 0) {
            break;
         }

         String option = markup.substring(i + 1, close);
         if (option.startsWith("x:")) {
            panel.prefix = option.substring(2);
         } else if (option.startsWith("c:")) {
            choices = option.substring(2);
         } else if (option.startsWith("g:") && option.length() > 2) {
            // The character itself is kept: (g:2) stores '2', so any level character counts as
            // above 0.
            panel.navLevel = option.charAt(2);
         } else if (option.startsWith("tou:")) {
            // Example: (tou:3) gives tag "tou3".
            panel.tag = "tou" + option.substring(4);
         } else if (option.startsWith("line:")) {
            // Static, so the latest (line:) list replaces the one before for every panel.
            MenuPanel2.lineStatusList = option.substring(5);
            panel.lineMenu = true;
         } else if (option.equals("nonum")) {
            numbered = false;
         } else if (option.equals("b")) {
            panel.standalone = true;
         } else if (option.equals("i")) {
            titled = true;
         }
      }

      // A popup is one block of text even if it holds "|[". A menu's later entries are read as
      // cmd]label.
      String[] entries = popup ? new String[]{body} : StringUtil.split(body, "|[");
      // Without a GS the (i) option does nothing and the whole text is the body.
      if (titled && entries[0].indexOf('\u001d') >= 0) {
         panel.titleItem = new MenuItem();
         panel.titleItem.layout(entries[0].substring(0, entries[0].indexOf('\u001d')), 0, panel.width, '0', '0');
         panel.titleAlign = 'c';
         panel.titleOffset = panel.titleItem.height + 4;
         entries[0] = entries[0].substring(entries[0].indexOf('\u001d') + 1);
      }

      panel.totalHeight += panel.parseItems(entries[0], '0', panel.width);
      if (entries.length > 1) {
         panel.mode = 3;
         // The items so far are the header lines, and the cursor starts on the first entry.
         panel.headerCount = panel.items.size();
         panel.topIndex = panel.headerCount;
         for (int i = 1; i < entries.length; ++i) {
            int bracket = entries[i].indexOf(']');
            MenuItem item = new MenuItem();
            // i counts entries from 1, so "[buy]Buy" as the first entry shows "1.Buy". Width 1000
            // keeps each entry on one line. An entry without ']' shows whole, with command "".
            item.layout((numbered ? i + "." : "") + entries[i].substring(bracket + 1), 0, 1000, '0', '0');
            item.code = bracket < 0 ? "" : entries[i].substring(0, bracket);
            panel.items.addElement(item);
            panel.totalHeight += item.height;
         }

         if (choices != null) {
            panel.menuOptions = StringUtil.split(choices, "|");
         }

         // A list always gets these two soft keys; its (c:) list becomes menuOptions instead.
         panel.softKeyLabels = labelsOf("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
      } else if (choices != null) {
         panel.softKeyLabels = labelsOf(choices);
      }

      // Centred between the title row and the soft keys, scrolling when taller
      int height = panel.totalHeight + panel.titleOffset;
      // Example: a 320-pixel screen with a 16-pixel font caps the panel at 258 pixels.
      if (height > Game.screenHeight - 2 * Game.fontHeight - 30) {
         height = Game.screenHeight - 2 * Game.fontHeight - 30;
      }

      panel.drawTop = (Game.screenHeight - height) / 2;
      panel.bottom = panel.drawTop + height;
      // Popups never touch the nav stack.
      if (!popup && panel.navLevel > 0) {
         Game.updateNavStack(markup, panel.navLevel);
      }

      if (push) {
         this.screenStack.addElement(panel);
         // Only a text panel holds back later <pmg messages; a list does not.
         if (panel.mode == 2) {
            this.waiting = true;
         }
      }

      return panel;
   }

   public final void showPrompt(String text) {
      this.openScreen(text, true);
   }

   // Markup goes through the dispatcher, plain text is shown as a popup
   public final void showDialog(String text) {
      // Text starting with '<' goes through as markup; empty text reaches handleMessage and is
      // dropped.
      if (text.length() > 0 && text.charAt(0) != '<') {
         text = "<pmg>" + text;
      }

      this.handleMessage(text);
   }

   /**
    * {leftCommand, leftLabel, rightCommand, rightLabel} from two "[cmd]{icon}label" halves. A
    * missing command is "", an empty half (or "null") has a null label; the {icon} is left out of
    * the label.
    */
   public static String[] splitLabels(String left, String right) {
      String[] labels = new String[4];
      splitLabel(left, labels, 0);
      splitLabel(right, labels, 2);
      return labels;
   }

   private static void splitLabel(String half, String[] labels, int at) {
      labels[at] = "";
      if (half == null || half.length() == 0 || half.equals("null")) {
         return;
      }

      int close = half.indexOf(']');
      // A half without a leading "[...]", like "ok", keeps command "" and is all label.
      if (half.charAt(0) == '[' && close > 0) {
         labels[at] = half.substring(1, close);
         half = half.substring(close + 1);
      }

      // Only an icon right at the start (after any command) is cut.
      if (half.startsWith("{") && half.indexOf('}') > 0) {
         half = half.substring(half.indexOf('}') + 1);
      }

      labels[at + 1] = half;
   }

   // A (c:..) value: the halves meet at the first '|' that is followed by '['
   private static String[] labelsOf(String choices) {
      int bar = choices.indexOf('|');
      // Example: "[a]x|y|[b]z" skips the bar before 'y' and splits into "[a]x|y" and "[b]z". Only
      // one such bar is skipped. With no bar, or a bar at index 0, the whole value is the left
      // half.
      if (bar > 0 && bar < choices.length() - 1 && choices.charAt(bar + 1) != '[') {
         bar = choices.indexOf('|', bar + 1);
      }

      return bar > 0 ? splitLabels(choices.substring(0, bar), choices.substring(bar + 1)) : splitLabels(choices, "");
   }

   /** Where a chat line's header ends: its text starts after this index (-1 without header). */
   public static int findSeparator(String raw) {
      // Example: "<chat(chnl:c7)(name:Bob)>Bob: hi" gives 24, so the text is "Bob: hi".
      return raw.indexOf('>');
   }

   private void handleMessage(String text) {
      int separator = findSeparator(text);
      if (text.length() == 0) {
         return;
      } else if (separator > 0 && text.indexOf("(chnl:") > 0 && text.indexOf("(chnl:") < separator) {
         if (this.chat != null) {
            this.chat.onMessage(text);
         }
      } else if (text.startsWith("<chs>")) {
         if (this.chat == null) {
            // Made once on the first list and reused; later lists reload the same screen.
            this.chat = new ChatChannelScreen();
         }

         this.chat.loadChannels(text.substring(5));
      } else if (text.startsWith("<pmg") || text.startsWith("<menu")) {
         this.openScreen(text, true);
         this.opened();
      } else if (text.startsWith("<msg>")) {
         this.noticeLines.addElement(text.substring(5));
         this.notice.count = this.noticeLines.size();
      } else if (text.startsWith("<input") || text.startsWith("<form")) {
         this.openForm(text);
         this.opened();
      } else if (text.startsWith("<mps>")) {
         new MapScreen().loadMapData(text.substring(5));
      } else if (text.startsWith("<card")) {
         this.screenStack.addElement(new CardListView(text));
         this.opened();
      } else if (text.startsWith("<rewards")) {
         this.screenStack.addElement(new RewardPanel(text));
         this.opened();
      } else if (text.startsWith("<soulpanel")) {
         this.screenStack.addElement(new MenuPanel(text));
         this.opened();
      } else if (text.startsWith("<sell")) {
         SellHandler seller = new SellHandler();
         this.currentScreen = seller;
         seller.parseMenu(text);
         this.opened();
      } else if (text.startsWith("<getua>")) {
         // A value that is not a whole number after trimming throws NumberFormatException out of
         // handleMessage.
         ConnectionBootstrap.mode = Integer.parseInt(text.substring(7).trim());
         new ConnectionBootstrap();
      } else if (text.startsWith("<cach")) {
         // "<cache>" and "<cach?>" are both 7 characters, so the key starts at 7. "<cache>gold:5"
         // stores "gold" = "5" in savedData.
         int colon = text.indexOf(':', 7);
         if (colon > 0) {
            if (text.charAt(5) == 'e') {
               Game.savedData.put(text.substring(7, colon), text.substring(colon + 1));
            } else {
               Game.sessionCache.put(text.substring(7, colon), text.substring(colon + 1));
            }

            // Queued, not done now: the save and the value's display go through the dispatcher
            // like any other message, and a value starting with '<' is read as markup.
            Game.messageQueue.addElement("<setv>");
            Game.messageQueue.addElement(text.substring(colon + 1));
         }

         // Keys unblock even when the line has no ':' and nothing is stored.
         Game.statusTimer = -1;
      } else if (text.startsWith("<setv>")) {
         Game.saveRecords();
      } else if (text.startsWith("<ua>")) {
         MenuPanel2.showLineMenu(null);
      } else if (text.startsWith("channelsSet")) {
         ChatChannelScreen.showChannelSettings();
      } else if (text.startsWith("channelSet")) {
         ChatChannelScreen.toggleChannel(text);
      } else if (text.startsWith("<party>")) {
         this.setParty(text.substring(7));
      } else if (text.startsWith("<title>")) {
         // "<title>" with nothing after it clears the title.
         this.topTitle = text.length() > 7 ? text.substring(7) : null;
      } else if (text.startsWith("<idle>")) {
         // Any value but 1 turns the badge off.
         this.idleMode = text.startsWith("<idle>1");
      } else if (text.startsWith("<tip>")) {
         Game.tips.addElement(text.substring(5));
      } else if (this.currentScreen instanceof MapScreen) {
         // The travel map takes every other message
         ((MapScreen)this.currentScreen).handleMapCommand(text);
      } else if (this.currentScreen instanceof SellHandler && ((SellHandler)this.currentScreen).handleCommand(text) != 0) {
         return;
      } else if (text.charAt(0) != '<' && !text.equals("?") && !text.endsWith(" ?")) {
         // A back request ("?", "<prefix> ?") that came back locally is dropped
         this.openScreen("<pmg>" + text, true);
         this.opened();
      }
   }

   // The HUD cards: rows "name,n,n,..." split by '|'. Row 0 the player (sprite, part, level, hp %,
   // mp %, exp %), row 1 a companion (sprite, level, hp %, mp %), further rows monsters (sprite,
   // part, level, hp %, mp %). An empty list is no party: TileGrid then draws the map soft keys.
   private void setParty(String list) {
      if (list.length() == 0) {
         this.partyNames = null;
         this.partyStats = null;
         return;
      }

      String[] rows = StringUtil.split(list, "|");
      String[] names = new String[rows.length];
      int[][] stats = new int[rows.length][];
      for (int i = 0; i < rows.length; ++i) {
         String[] fields = StringUtil.split(rows[i], ",");
         names[i] = fields[0];
         // A row with only a name gets no stats. Every later field must be an int, or
         // Integer.parseInt throws.
         stats[i] = new int[fields.length - 1];
         for (int j = 1; j < fields.length; ++j) {
            stats[i][j - 1] = Integer.parseInt(fields[j]);
         }
      }

      // Both fields are set only after every row is parsed, so a bad number leaves the previous
      // party shown.
      this.partyStats = stats;
      this.partyNames = names;
   }

   // A form: MenuScreen reads the options from index 5, so the tag becomes the 4-letter "<form"
   private void openForm(String text) {
      int end = text.indexOf('>');
      // A '(' after '>' belongs to the body, and then the form has no options.
      int options = text.indexOf('(');
      if (options < 0 || options > end) {
         options = end;
      }

      String body = text.substring(end + 1);
      // A body with its own [..] slot gets no slot added.
      if (body.indexOf('[') < 0) {
         if (text.startsWith("<input2")) {
            // one slot per (N-T) option: N characters of type T
            int close;
            for (int i = text.indexOf('(', options); i >= 0 && i < end; i = text.indexOf('(', close)) {
               close = text.indexOf(')', i);
               if (close < 0) {
                  break;
               }

               String option = text.substring(i + 1, close);
               // Only options starting with a digit and holding a '-' make slots:
               // "<input2(24-0)(24-1)>Log in" gets body "Log in" SUB "[24-0]" SUB "[24-1]".
               if (option.indexOf('-') > 0 && option.charAt(0) >= '0' && option.charAt(0) <= '9') {
                  body = body + "\u001a[" + option + "]";
               }
            }
         } else if (text.startsWith("<input")) {
            String spec = "24-0";
            // Searching back from '>' finds options in the header only; (num) wins over (@).
            if (text.lastIndexOf("(num)", end) > 0) {
               spec = "24-2";
            } else if (text.lastIndexOf("(@)", end) > 0) {
               spec = "24-3";
            }

            body = body + "\u001a[" + spec + "]";
         }
      }

      MenuScreen form = new MenuScreen(Game.display);
      // Example: "<input(num)>Amount" becomes "<form(num)>Amount" SUB "[24-2]".
      form.loadLayout("<form" + text.substring(options, end) + ">" + body);
      this.screenStack.addElement(form);
   }

   // Keys were blocked while a request was pending; a screen that wants them unblocks them,
   // except during the network test, whose progress bar runs on
   private void opened() {
      if (!ConnectionBootstrap.running) {
         Game.statusTimer = -1;
      }
   }

   private boolean popupOpen() {
      for (int i = 0; i < this.screenStack.size(); ++i) {
         if (this.screenStack.elementAt(i) instanceof MenuPanel2 && ((MenuPanel2)this.screenStack.elementAt(i)).mode == 2) {
            return true;
         }
      }

      return false;
   }

   // The map is entered while the title screens are current: TileGrid takes over and reads the
   // message that started it
   private void enterMap() {
      // Popups, the held <pmg state and the local-command screen all go, and TileGrid.hero is
      // cleared before the new TileGrid is built.
      this.screenStack.removeAllElements();
      this.waiting = false;
      this.currentScreen = null;
      TileGrid.hero = null;
      Game.currentScreen = new TileGrid();
   }
}
