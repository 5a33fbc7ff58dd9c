/*
 * Implements a Screen that shows a scrolling menu or text panel. parseItems lays text out into
 * MenuItem rows and adds up their heights. render draws an optional title and frame, then the
 * fixed header rows, then as many rows from topIndex as fit between drawTop and bottom. handleKey
 * and handlePointer move the selection, scroll the page, or turn the chosen row into a command
 * string for Game.enqueueCommand or Game.messageQueue. A row sits at items index selectedIndex
 * plus headerCount. Taps are tested against positions that the last render saved (itemsTop,
 * visibleRows and the arrow positions), so render must run before pointer input is handled. An
 * open subMenu takes over navigation and confirmation, and static fields hold the server line
 * status used by the line-menu helpers.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The input layer keeps instances on Game.input.screenStack, and each exit path below removes the
 * panel from that stack itself.
 */
public final class MenuPanel2 implements Screen {
   /**
    * Behaviour switch: 3 and 31 make a selectable list with a highlighted row, and other values
    * make a page that scrolls by whole items. Modes 2, 4, 5 and 6 also change closing, input
    * waiting, corner taps and arrows, as the methods below show.
    */
   public int mode = 0;
   /**
    * MenuItem rows in display order; the first headerCount entries are fixed headers drawn above
    * the scrolling part.
    */
   public Vector items;
   /**
    * Index into items, headers included, of the first scrolling row; render only starts there when
    * it lies past the headers.
    */
   public int topIndex;
   /**
    * Items index of the last row the last render drew in full (during the reveal, simply the last
    * item); paging and the down arrow compare it with items.size() - 1.
    */
   public int lastVisibleIndex;
   /**
    * Pixel height drawn by the last render; each render resets it before measuring.
    */
   public int contentHeight;
   /**
    * Sum of every height added by parseItems; the arrows and one-row scrolling only work when it
    * exceeds bottom - drawTop.
    */
   public int totalHeight;
   /**
    * When set, render keeps row states instead of clearing them, and parseItems marks new rows
    * with state 2. A key press while it is set is swallowed and only clears it.
    */
   public boolean keepSelection = false;
   /**
    * While true, render reveals rows one at a time and counts them in animCount; any key press
    * stops the reveal.
    */
   public boolean animating = false;
   /**
    * Starts at 2, so the first render adds a row at once; after each added row render resets it to
    * 0.
    */
   public int animTimer = 2;
   public int animCount;
   /**
    * Top of the scrolling area in pixels; the title is drawn titleOffset pixels above it.
    */
   public int drawTop;
   /**
    * Inner width, 20 pixels narrower than the screen by default; the frames reach 15 pixels past
    * it on each side.
    */
   public int width;
   public int left;
   /**
    * -1 draws no body frame, -3 a plain panel and 100 a filled, outlined rectangle; other values
    * draw the framed panel.
    */
   public int frameStyle;
   public int bottom;
   public String footerText;
   /**
    * Four entries: 1 and 3 are the labels drawn for the two soft keys, and 0 and 2 are the
    * commands that key codes -6 and -7 run.
    */
   public String[] softKeyLabels;
   /**
    * Count of leading rows in items that stay fixed and are never selected.
    */
   public int headerCount;
   /**
    * Y where the first scrolling row was drawn; pointer hits measure rows downward from it.
    */
   public int itemsTop;
   /**
    * Prepended to item and soft-key commands before they are queued.
    */
   public String prefix = "";
   /**
    * Group letter of this menu, used by jumpToGroup; appendItemLinks tags child menus with the
    * next letter.
    */
   public char navLevel;
   public MenuItem titleItem;
   /**
    * When set, item markers and the -6 soft key open these strings as a subMenu instead of acting
    * at once.
    */
   public String[] menuOptions;
   public byte softKeyStyle;
   public String leftAction;
   public String rightAction;
   /**
    * Rows per page in navigate; it is raised to the largest page seen and never lowered there.
    */
   public int pageStep;
   /**
    * Selected row, counted from the first non-header item.
    */
   public int selectedIndex;
   public boolean showHalfPhoto;
   public boolean lineMenu;
   public char titleAlign;
   /**
    * Makes sure titleOffset is added to drawTop once, on the first render with a title.
    */
   public boolean titleOffsetApplied;
   /**
    * Options panel drawn over this one; while it is set, the confirm and navigation keys act on
    * it.
    */
   public MenuPanel2 subMenu;
   public int titleOffset;
   /**
    * Rows drawn in full after the headers in the last render.
    */
   public int visibleRows;
   public boolean touchEnabled;
   public String tag;
   /**
    * One status digit per server line, shared by all panels; position i-1 holds line i.
    */
   public static String lineStatus;
   public boolean standalone;
   /**
    * Indexed by status digit, like LINE_COLOURS.
    */
   public static final String[] LINE_STATUS_NAMES = new String[]{"列表服务器", "繁忙", "爆满", "良好", "维护中"};
   /**
    * Colour characters written after an escape character in front of each line label, indexed by
    * status digit.
    */
   public static final char[] LINE_COLOURS = new char[]{97, 58, 49, 56, 60};
   /**
    * Comma-separated statuses; selectItem reads the entry at the chosen row's items index.
    */
   public static String lineStatusList;
   /**
    * When it is 11, the '0' key selects the tenth row.
    */
   public int lastKey;
   /**
    * Y of the up and down scroll arrows from the last render, or -1000 when they were not drawn,
    * so a tap counts only where an arrow was shown.
    */
   public int upArrowY;
   public int downArrowY;
   /**
    * Loaded once on first use and shared by all panels.
    */
   public static Image halfPhotoImage;
   public static Avatar footerIcon;

   /**
    * Starts with no title, no tag and alignment 109 ('m'), which matches none of the alignment
    * cases in render, so the title keeps the panel's left edge and width.
    */
   public MenuPanel2(int mode) {
      this.mode = mode;
      this.titleItem = null;
      this.titleAlign = 109;
      this.titleOffsetApplied = false;
      this.width = Game.screenWidth - 20;
      this.tag = null;
      this.items = new Vector();
   }

   /**
    * Draws in layers: title and outer frame, body frame, header and scrolling rows, footer, scroll
    * arrows, soft keys, then the subMenu on top and the half photo last. It also records
    * contentHeight, lastVisibleIndex, visibleRows, itemsTop and the arrow positions that key and
    * pointer handling read afterwards.
    */
   public final void render(Graphics graphics) {
      if(this.titleItem != null) {
         this.titleItem.state = 0;
         // Done once because drawTop persists between frames; adding the offset on every frame
         // would push the list further down each time.
         if(!this.titleOffsetApplied) {
            this.drawTop += this.titleOffset;
            this.titleOffsetApplied = true;
         }

         graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
         int titleWidth = this.width;
         int titleX = this.left;
         // 99 ('c') centres the title, and 108 ('l') and 114 ('r') place it 3 pixels in from
         // either edge.
         switch(this.titleAlign) {
         case 99:
            titleWidth = this.width;
            titleX = this.left + (this.width - this.titleItem.width) / 2;
            break;
         case 108:
            titleWidth = this.titleItem.width;
            titleX = this.left + 3;
            break;
         case 114:
            titleWidth = this.titleItem.width;
            titleX = this.left + (this.width - this.titleItem.width) - 3;
         }

         // With a title, the frame is stretched up by titleOffset to enclose it, which is why the
         // plain framed case further down only applies without a title.
         if(this.frameStyle != -1 && this.frameStyle != -3) {
            Game.instance.drawPanelFrame(graphics, this.left - 15, this.drawTop - this.titleOffset - 2, this.width + 30, this.bottom - this.drawTop + this.titleOffset + 4);
         }

         // Two arrows beside the title that shift by up to 3 pixels with the frame counter;
         // handlePointer treats taps in boxes above drawTop at either side as leftAction and
         // rightAction.
         if(this.touchEnabled) {
            Game.instance.drawArrow(graphics, 30 + Game.frameCounter % 4, this.drawTop - this.titleOffset, 0);
            Game.instance.drawArrow(graphics, Game.screenWidth - (30 + Game.frameCounter % 4) - 15, this.drawTop - this.titleOffset, 1);
         }

         // A title wider than the panel is clamped to the panel width, drawn from the left edge
         // and passed true as the last argument; otherwise it is placed by the alignment.
         if(this.titleItem.width > this.width) {
            this.titleItem.maxWidth = this.width;
            this.titleItem.draw(graphics, 16777215, this.left, this.drawTop - this.titleOffset, true);
         } else {
            this.titleItem.maxWidth = titleWidth;
            this.titleItem.draw(graphics, 16777215, titleX, this.drawTop - this.titleOffset, false);
         }
      }

      // Style 100 draws a filled rectangle with an outline, 5 pixels wider than the text area on
      // each side.
      if(this.frameStyle == 100) {
         graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
         graphics.setColor(5786911);
         graphics.fillRect(this.left - 5, this.drawTop - 2, this.width + 10, this.bottom - this.drawTop + 2);
         graphics.setColor(16710297);
         graphics.drawRect(this.left - 5, this.drawTop - 2, this.width + 10, this.bottom - this.drawTop + 2);
      } else if(this.frameStyle == -3) {
         Game.drawPlainPanel(graphics, this.left, this.drawTop - 2, this.width, this.bottom - this.drawTop + 2);
      } else if(this.frameStyle != -1 && this.titleItem == null) {
         Game.instance.drawPanelFrame(graphics, this.left - 15, this.drawTop - 2, this.width + 30, this.bottom - this.drawTop + 4);
      }

      // Reset here so that both branches below measure only this frame's rows.
      this.contentHeight = 0;
      if(this.animating) {
         // Reveal one more item per tick until the list is full
         ++this.animTimer;
         // Because the timer is reset to 0 and incremented before the check, a row is added on
         // each render; a negative value would hold back the next row for that many renders.
         if(this.animTimer >= 0) {
            if(this.animCount < this.items.size()) {
               if(this.contentHeight <= this.bottom - this.drawTop) {
                  ++this.animCount;
               }
            } else {
               // Once every row has been revealed, the flag drops and the next render uses the
               // normal scrolling layout.
               this.animating = false;
            }

            this.animTimer = 0;
         }

         // During the reveal, rows are drawn from index 0 in state 1, ignoring topIndex and
         // headers, and drawing stops at the first row that would cross bottom.
         for(int index = 0; index < this.animCount; ++index) {
            MenuItem item;
            (item = (MenuItem)this.items.elementAt(index)).state = 1;
            item.animTime = 1000;
            item.maxWidth = this.width;
            if(this.contentHeight + item.height > this.bottom - this.drawTop) {
               break;
            }

            item.draw(graphics, 0, this.left, this.drawTop + this.contentHeight, index == this.selectedIndex + this.headerCount && this.mode == 3 && item.width > this.width);
            this.contentHeight += item.height;
         }

         // Reports the last item as visible during the reveal, even when it did not fit.
         this.lastVisibleIndex = this.items.size() - 1;
      } else {
         this.itemsTop = -1000;

         int index;
         // Header rows are drawn first in white and never scroll; each one gets true as the last
         // argument when it is wider than its maxWidth.
         for(index = 0; index < this.headerCount; ++index) {
            MenuItem item = (MenuItem)this.items.elementAt(index);
            graphics.setClip(this.left, this.drawTop, this.width, this.bottom - this.drawTop);
            item.draw(graphics, 16777215, this.left, this.drawTop + this.contentHeight, item.width > item.maxWidth);
            this.contentHeight += item.height;
         }

         // Scrolling rows start here; handlePointer measures taps downward from this y.
         this.itemsTop = this.drawTop + this.contentHeight;
         // topIndex counts the headers too, so a value at or below headerCount just starts right
         // after them.
         if(index < this.topIndex) {
            index = this.topIndex;
         }

         boolean hasHighlight = false;
         this.visibleRows = 0;
         boolean reachedEnd = false;

         // Each pass either draws one row or breaks. A row that would cross bottom is counted in
         // visibleRows but not drawn, and the decrement after the loop undoes that count.
         while(this.contentHeight <= this.bottom - this.drawTop) {
            if(index == this.items.size()) {
               reachedEnd = true;
               break;
            }

            ++this.visibleRows;
            MenuItem item = (MenuItem)this.items.elementAt(index);
            // Without keepSelection, each visible row is reset to state 0 every frame. With it,
            // the first visible row in state 2 becomes the highlighted state 1, unless a row
            // already in state 1 came earlier.
            if(!this.keepSelection) {
               item.state = 0;
            }

            if(item.state == 1) {
               hasHighlight = true;
            }

            if(item.state == 2 && !hasHighlight) {
               item.state = 1;
               hasHighlight = true;
            }

            if(this.drawTop + this.contentHeight + item.height > this.bottom) {
               break;
            }

            graphics.setClip(this.left, this.drawTop, this.width, this.bottom - this.drawTop);
            // In modes 3 and 31, the selected row at items index selectedIndex + headerCount gets
            // a filled background before its text is drawn.
            if(index == this.selectedIndex + this.headerCount && (this.mode == 3 || this.mode == 31)) {
               graphics.setColor(11112142);
               graphics.fillRect(this.left, this.drawTop + this.contentHeight, this.width, item.height);
            }

            item.maxWidth = this.width;
            item.draw(graphics, 0, this.left, this.drawTop + this.contentHeight, index == this.selectedIndex + this.headerCount && this.mode == 3 && item.width > item.maxWidth);
            this.contentHeight += item.height;
            this.lastVisibleIndex = index;
            ++index;
         }

         // Only when the loop stopped on an overflowing row; reaching the end of items means each
         // counted row was drawn.
         if(!reachedEnd) {
            --this.visibleRows;
         }

         // If no visible row ended up highlighted, keepSelection is dropped so that the next key
         // press is not swallowed.
         if(!hasHighlight) {
            this.keepSelection = false;
         }
      }

      // Footer strip below bottom: a frame, a filled bar one font height tall and the text centred
      // on the screen (anchor 17 is HCENTER | TOP).
      if(this.footerText != null) {
         Game.instance.drawPanelFrame(graphics, this.left - 15, this.bottom + 7, this.width + 30, Game.fontHeight + 6);
         graphics.setColor(14180222);
         graphics.fillRect(this.left, this.bottom + 10, this.width, Game.fontHeight);
         graphics.setColor(16777215);
         graphics.drawString(this.footerText, Game.screenWidth / 2, this.bottom + 10, 17);
         // The icon is loaded on the first footer render and only drawn from the next one on.
         if(footerIcon == null) {
            footerIcon = ScriptRunner.loadAvatar(203);
         } else {
            footerIcon.draw(graphics, null, Game.screenWidth - 33, this.bottom + 22, 1, Game.frameCounter);
         }
      }

      // Cleared every frame so that handlePointer ignores arrow taps unless this render drew the
      // arrow.
      this.upArrowY = -1000;
      this.downArrowY = -1000;
      // Arrows appear only when the laid-out text is taller than the panel, outside mode 6 and not
      // during the reveal; the 0 to 3 pixel bounce follows the frame counter.
      if(this.totalHeight > this.bottom - this.drawTop && this.mode != 6) {
         int bounce = Game.frameCounter % 4;
         if(!this.animating) {
            if(this.topIndex > this.headerCount) {
               this.upArrowY = this.drawTop - bounce + 3;
               Game.instance.drawSlider(graphics, this.width, this.upArrowY, 2);
            }

            if(this.lastVisibleIndex < this.items.size() - 1) {
               this.downArrowY = this.bottom - 12 + bounce;
               Game.instance.drawSlider(graphics, this.width, this.downArrowY, 3);
            }
         }
      }

      if(this.softKeyLabels != null) {
         // Labels 1 and 3 are drawn; entries 0 and 2 hold the commands that handleKey runs.
         Game.instance.drawSoftKeys(graphics, this.softKeyLabels[1], this.softKeyLabels[3], this.softKeyStyle == 2);
      }

      // Drawn after this panel so that the options list sits on top.
      if(this.subMenu != null) {
         this.subMenu.render(graphics);
      }

      if(this.showHalfPhoto) {
         if(halfPhotoImage == null) {
            halfPhotoImage = Game.loadImage("halfPhoto");
         }

         graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
         // Anchor 40 is RIGHT | BOTTOM, so the image ends 10 pixels from the right edge and 4
         // pixels above drawTop.
         graphics.drawImage(halfPhotoImage, Game.screenWidth - 10, this.drawTop - 4, 40);
      }
   }

   /**
    * Returns -1000 on every path. A pending keepSelection or reveal consumes the key. After that,
    * an open subMenu, the page modes and the list modes 3 and 31 each get their own handling. In
    * the subMenu and the list modes, key code -6 or action 8 confirms and -7 backs out.
    */
   public final int handleKey(int keyCode) {
      int action = Game.mapKeyCode(keyCode);
      if(this.keepSelection) {
         this.keepSelection = false;
         return -1000;
      }

      if(this.animating) {
         this.animating = false;
         return -1000;
      }

      if(this.subMenu != null) {
         // -7 only closes the options panel; this panel stays open.
         if(keyCode == -7) {
            this.subMenu = null;
         } else if(keyCode != -6 && action != 8) {
            this.navigate(this.subMenu, action);
         } else {
            // Builds the prefix, then in mode 3 the selected row's code, then the chosen option's
            // expanded code; it queues the result and closes both panels.
            String command = this.prefix;
            if(this.mode == 3) {
               MenuItem item = (MenuItem)this.items.elementAt(this.selectedIndex + this.headerCount);
               command = command + item.code;
            }

            MenuItem option;
            (option = (MenuItem)this.subMenu.items.elementAt(this.subMenu.selectedIndex + this.subMenu.headerCount)).code = expandPlaceholders(option.code);
            Game.enqueueCommand(command + option.code);
            this.subMenu = null;
            Game.input.waiting = false;
            Game.input.screenStack.removeElement(this);
         }
      } else if(this.mode != 3 && this.mode != 31) {
         // Page modes: actions 1 and 6 scroll by one row, but only when the content is taller than
         // the panel.
         if(action == 1) {
            if(this.totalHeight > this.bottom - this.drawTop && this.topIndex > 0) {
               --this.topIndex;
            }
         } else if(action == 6) {
            if(this.totalHeight > this.bottom - this.drawTop && this.lastVisibleIndex < this.items.size() - 1) {
               ++this.topIndex;
            }
         } else if(action == 2) {
            // Example: a panel 100 pixels high with 20-pixel rows and topIndex 10. Rows 9 to 5 add
            // up to exactly 100, and row 4 brings the total to 120, so topIndex becomes 5.
            if(this.topIndex > 0) {
               // Walk back from the current top until a page worth of height is collected
               this.lastVisibleIndex = this.topIndex - 1;
               int pageHeight = 0;
               // Adds up item heights backwards from the row above the old top; the first item
               // that overflows the panel sets the new top one row below it.
               do {
                  if(this.lastVisibleIndex < 0) {
                     return -1000;
                  }

                  if((pageHeight += ((MenuItem)this.items.elementAt(this.lastVisibleIndex)).height) > this.bottom - this.drawTop) {
                     this.topIndex = this.lastVisibleIndex + 1;
                     return -1000;
                  }

                  --this.lastVisibleIndex;
               } while(this.lastVisibleIndex >= 0);

               this.topIndex = 0;
               return -1000;
            }

            // On the first page, action 2 leaves through leftAction when one is set and closes the
            // panel; without one, nothing happens.
            if(this.leftAction != null) {
               Game.enqueueCommand(this.leftAction);
               this.leftAction = null;
               Game.input.screenStack.removeElement(this);
               Game.input.waiting = false;
            }
         } else if(action == 5) {
            if(this.lastVisibleIndex < this.items.size() - 1) {
               this.topIndex = this.lastVisibleIndex + 1;
               // Clamps the next page so that the last page still fills the height already drawn,
               // estimated in whole lines; for example, 20 items with 5 lines shown cap topIndex
               // at 15.
               if(this.topIndex > this.items.size() - this.contentHeight / Game.fontHeight) {
                  this.topIndex = this.items.size() - this.contentHeight / Game.fontHeight;
               }
            } else if(this.rightAction != null) {
               Game.enqueueCommand(this.rightAction);
               this.leftAction = null;
               Game.input.screenStack.removeElement(this);
               Game.input.waiting = false;
            }
         } else if(this.softKeyLabels == null && this.mode == 2) {
            if(this.navLevel > '\0') {
               jumpToGroup(this, this.navLevel);
            }

            Game.input.screenStack.removeElement(this);
            Game.input.waiting = false;
         } else if(this.softKeyLabels != null) {
            // With menuOptions, key code -6 opens them as a subMenu; otherwise soft-key commands 0
            // and 2 run through executeCommand with the prefix.
            if(this.softKeyLabels[1] != null && keyCode == -6) {
               if(this.menuOptions != null) {
                  this.subMenu = Game.input.openScreen(this.buildOptionsString(), false);
               } else {
                  this.executeCommand(this.prefix + this.softKeyLabels[0]);
               }
            } else if(this.softKeyLabels[3] != null && keyCode == -7) {
               this.executeCommand(this.prefix + this.softKeyLabels[2]);
            }
         }
      } else if(keyCode == -7) {
         // Leaves through jumpToGroup unless the panel is standalone, or it is a line menu with
         // a navigation level of 'a' or below.
         if(!this.standalone && (!this.lineMenu || this.lineMenu && this.navLevel > 97)) {
            jumpToGroup(this, this.navLevel);
            Game.input.screenStack.removeElement(this);
         } else {
            Game.input.screenStack.removeElement(this);
         }
      } else if(keyCode >= 48 && keyCode <= 57) {
         int index;
         if(this.lastKey == 11 && keyCode == 48) {
            index = 9;
         } else {
            index = keyCode - 49;
         }

         this.selectItem(index);
      } else if(keyCode != -6 && action != 8) {
         this.navigate(this, action);
      } else {
         // A standalone panel resets LoginScreen.screenState and sets Game.statusTimer to 60
         // before confirming.
         if(this.standalone) {
            LoginScreen.screenState = 0;
            Game.statusTimer = 60;
         }

         this.selectItem(this.selectedIndex);
      }

      return -1000;
   }

   /**
    * Returns null on every path, because points is handed back only when it is null. Taps are
    * checked in this order: the touch arrows above the panel, the bottom corners (ignored in mode
    * 5) as key codes -6 and -7, the scroll arrows, then the rows.
    */
   public final int[] handlePointer(int[] points) {
      if(points != null) {
         // Boxes 30 wide and 35 tall, just above drawTop at the panel's left and right edges, run
         // leftAction and rightAction.
         if(this.touchEnabled && Game.hitTest(points, this.left, this.drawTop - 35, 30, 35)) {
            if(this.leftAction != null) {
               Game.enqueueCommand(this.leftAction);
               this.leftAction = null;
               Game.input.screenStack.removeElement(this);
               Game.input.waiting = false;
            }

            return null;
         }

         if(this.touchEnabled && Game.hitTest(points, this.left + this.width - 30, this.drawTop - 35, 30, 35)) {
            if(this.rightAction != null) {
               Game.enqueueCommand(this.rightAction);
               this.leftAction = null;
               Game.input.screenStack.removeElement(this);
               Game.input.waiting = false;
            }

            return null;
         }

         if(Game.hitBottomLeft(points) && this.mode != 5) {
            Game.touchPoint = null;
            this.handleKey(-6);
            return null;
         }

         if(Game.hitBottomRight(points) && this.mode != 5) {
            Game.touchPoint = null;
            this.handleKey(-7);
            return null;
         }

         // The arrow boxes start at x = width, where render draws the sliders, and begin 10 pixels
         // above the arrow's y.
         if(this.upArrowY >= 0 && Game.hitTest(points, this.width, this.upArrowY - 10, 40, 28)) {
            this.handleKey(Game.instance.getKeyCode(2));
            Game.touchPoint = null;
            return null;
         }

         if(this.downArrowY >= 0 && Game.hitTest(points, this.width, this.downArrowY - 10, 40, 38)) {
            this.handleKey(Game.instance.getKeyCode(5));
            Game.touchPoint = null;
            return null;
         }

         // In mode 2, any other tap is passed to handleKey as key code 53.
         if(this.mode == 2 && this.subMenu == null) {
            this.handleKey(53);
            return null;
         }

         if(this.mode != 3 && this.mode != 31 || this.itemsTop < 0 || this.subMenu != null) {
            if(this.subMenu != null) {
               int offset = 0;

               // Same select-then-confirm rule for the options panel, measured from its own
               // itemsTop.
               for(int index = 0; index < this.subMenu.items.size(); ++index) {
                  MenuItem item = (MenuItem)this.subMenu.items.elementAt(index);
                  if(Game.hitTest(points, 0, this.subMenu.itemsTop + offset, this.subMenu.width, item.height)) {
                     if(this.subMenu.selectedIndex != index) {
                        this.subMenu.selectedIndex = index;
                     } else {
                        this.handleKey(-6);
                     }

                     return null;
                  }

                  offset += item.height;
               }
            }
         } else {
            int offset = 0;
            // Maps the tapped row back to selectedIndex. With no headers and topIndex 3, the
            // second visible row (loop index 1) gives base -3 and selectedIndex 4. A tap on an
            // unselected row only selects it, and tapping the selected row again confirms it.
            int base = this.headerCount == this.topIndex?this.headerCount:this.headerCount - this.topIndex;

            for(int index = this.headerCount; index < this.headerCount + this.visibleRows; ++index) {
               MenuItem item = (MenuItem)this.items.elementAt(index);
               if(Game.hitTest(points, 0, this.itemsTop + offset, Game.screenWidth, item.height)) {
                  if(this.selectedIndex != index - base) {
                     this.selectedIndex = index - base;
                     return null;
                  }

                  this.handleKey(-6);
                  return null;
               }

               offset += item.height;
            }
         }

         // Unhandled taps go to the shared keypad handler; null is returned either way.
         if(Game.handleKeypadTouch(this)) {
            return null;
         }

         return null;
      }

      // Long press: a held touch over a row confirms it only once Game.holdTicks exceeds 7, and
      // the touch is then cleared so that it fires once.
      if(Game.activeTouch != null) {
         if(this.mode != 3 && this.mode != 31 || this.itemsTop < 0 || this.subMenu != null) {
            if(this.subMenu != null) {
               int offset = 0;

               for(int index = 0; index < this.subMenu.items.size(); ++index) {
                  MenuItem item = (MenuItem)this.subMenu.items.elementAt(index);
                  if(Game.hitTest(Game.activeTouch, 0, this.subMenu.itemsTop + offset, this.subMenu.width, item.height) && Game.holdTicks > 7) {
                     this.handleKey(-6);
                     Game.activeTouch = null;
                     return null;
                  }

                  offset += item.height;
               }
            }
         } else {
            int offset = 0;

            for(int index = this.headerCount; index < this.items.size(); ++index) {
               MenuItem item = (MenuItem)this.items.elementAt(index);
               if(Game.hitTest(Game.activeTouch, 0, this.itemsTop + offset, Game.screenWidth, item.height) && Game.holdTicks > 7) {
                  this.handleKey(-6);
                  Game.activeTouch = null;
                  return null;
               }

               offset += item.height;
            }
         }

         return null;
      }

      return points;
   }

   /**
    * Works on panel, which is this panel or its subMenu, but the leftAction, rightAction and stack
    * entry it uses are this panel's. Actions 1 and 6 move the selection with wrap-around, while 2
    * and 5 shift topIndex, lastVisibleIndex and selectedIndex together by pageStep. The closing
    * loops then scroll just enough to show the selection.
    */
   private void navigate(MenuPanel2 panel, int action) {
      int shownRows = panel.lastVisibleIndex - panel.topIndex + 1;
      if(panel.pageStep < shownRows) {
         panel.pageStep = shownRows;
      }

      if(action == 1) {
         if(panel.selectedIndex > 0) {
            --panel.selectedIndex;
         } else {
            // Moving up from the first row wraps to the last non-header row.
            panel.selectedIndex = panel.items.size() - panel.headerCount - 1;
         }
      } else if(action == 6) {
         if(panel.selectedIndex < panel.items.size() - panel.headerCount - 1) {
            ++panel.selectedIndex;
         } else {
            panel.selectedIndex = 0;
         }
      } else if(action == 2) {
         // Example: headerCount 1, topIndex 3 and pageStep 5 give topIndex -2, which is clamped to
         // 1; selectedIndex is floored at 0.
         if(panel.topIndex > panel.headerCount) {
            panel.topIndex -= panel.pageStep;
            panel.lastVisibleIndex -= panel.pageStep;
            panel.selectedIndex -= panel.pageStep;
            if(panel.topIndex < panel.headerCount) {
               panel.topIndex = panel.headerCount;
            }

            if(panel.selectedIndex < 0) {
               panel.selectedIndex = 0;
            }
         } else if(this.leftAction != null) {
            Game.enqueueCommand(this.leftAction);
            this.leftAction = null;
            Game.input.screenStack.removeElement(this);
         }
      } else if(action == 5) {
         if(panel.lastVisibleIndex < panel.items.size() - 1) {
            panel.topIndex += panel.pageStep;
            panel.lastVisibleIndex += panel.pageStep;
            panel.selectedIndex += panel.pageStep;
            int overflow;
            // Example: 20 items, topIndex 16 and pageStep 6 make topIndex 22; the overflow of 19 -
            // 22 = -3 brings it back to 19. selectedIndex is capped the same way at the last
            // non-header row.
            if((overflow = panel.items.size() - 1 - panel.topIndex) < 0) {
               panel.topIndex += overflow;
            }

            if((overflow = panel.items.size() - 1 - panel.headerCount - panel.selectedIndex) < 0) {
               panel.selectedIndex += overflow;
            }
         } else if(this.rightAction != null) {
            Game.enqueueCommand(this.rightAction);
            this.leftAction = null;
            Game.input.screenStack.removeElement(this);
         }
      }

      // Keep the selection inside the visible range
      while(panel.topIndex > panel.selectedIndex + panel.headerCount) {
         --panel.topIndex;
      }

      // Adds the distance by which the selection lies below the last row shown: lastVisibleIndex 7
      // and a selected items index of 10 raise topIndex by 3. lastVisibleIndex itself is left for
      // the next render to recompute.
      for(int step = 0; panel.lastVisibleIndex + step < panel.selectedIndex + panel.headerCount; ++step) {
         ++panel.topIndex;
      }
   }

   /**
    * Acts on the row at items index index + headerCount; out-of-range indices, including -1 from
    * the '0' key, do nothing. A character 24 in the row text after position 0 turns the row into a
    * link list or an options menu. Otherwise a line menu handles server-line rows, and other menus
    * queue the prefix plus the row's code.
    */
   private void selectItem(int index) {
      if(index >= 0 && index + this.headerCount < this.items.size()) {
         this.selectedIndex = index;
         MenuItem item;
         (item = (MenuItem)this.items.elementAt(this.selectedIndex + this.headerCount)).code = expandPlaceholders(item.code);
         int markerIndex;
         // A marker at position 0 is not treated as one, because indexOf must return more than 0.
         if((markerIndex = item.text.indexOf(24)) > 0) {
            if(this.menuOptions == null) {
               this.appendItemLinks(item, markerIndex);
               Game.input.screenStack.removeElement(this);
               return;
            }

            // After the marker: 'z' lists all options, otherwise each char (0-9, a-z) is an option index
            StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");
            if(item.text.charAt(markerIndex + 1) == 122) {
               for(int optionIndex = 0; optionIndex < this.menuOptions.length; ++optionIndex) {
                  buffer.append('|');
                  buffer.append(this.menuOptions[optionIndex]);
               }
            } else {
               for(int position = markerIndex + 1; position < item.text.length(); ++position) {
                  char digit = item.text.charAt(position);
                  char optionIndex;
                  if(digit >= 97) {
                     optionIndex = (char)(digit - 97 + 10);
                  } else {
                     optionIndex = (char)(digit - 48);
                  }

                  // Only 0 to 35 pass: '0'-'9' map to 0-9 and 'a'-'z' to 10-35, while characters
                  // below '0' wrap to large char values and are skipped.
                  if(optionIndex >= '\0' && optionIndex < '$') {
                     buffer.append('|');
                     buffer.append(this.menuOptions[optionIndex]);
                  }
               }
            }

            this.subMenu = Game.input.openScreen(buffer.toString(), false);
            return;
         }

         if(this.lineMenu) {
            // In a line menu a leading '1' means a server line entry: the rest of the text becomes
            // the selected line, and the status at the same list position decides where control
            // goes next.
            if(item.code.charAt(0) == 49) {
               Game.proxyAddress = item.code.substring(1);
               lineStatus = StringUtil.split(lineStatusList, ",")[this.selectedIndex + this.headerCount];
               // A status of exactly "0" logs in right away, using the prefix as the login id. Any
               // other status stores the server name found after the first '.' and shows the line
               // menu again.
               if(lineStatus.length() == 1 && lineStatus.charAt(0) == 48) {
                  Game.lastLoginId = this.prefix;
                  Game.loginProgress = 133;
                  Game.submitLogin();
                  Game.input.screenStack.removeElement(this);
                  return;
               }

               LoginScreen.serverName = item.text.substring(item.text.indexOf(".") + 1).trim();
               showLineMenu(null);
               Game.input.screenStack.removeElement(this);
               return;
            }

            // Codes starting with character 28 or 27 are queued without the prefix; any other code
            // in a line menu leaves the panel open and does nothing.
            if(item.code.charAt(0) == 28 || item.code.charAt(0) == 27) {
               Game.enqueueCommand(item.code);
               Game.input.screenStack.removeElement(this);
               return;
            }
         } else {
            String command;
            // Empty commands are not queued, but the panel closes either way.
            if((command = this.prefix + item.code).length() > 0) {
               Game.enqueueCommand(command);
            }

            Game.input.screenStack.removeElement(this);
         }
      }
   }

   /**
    * Returns the "<menu(s)(nonum)>" header followed by each option after a '|'; with no options,
    * only the header.
    */
   private String buildOptionsString() {
      StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");

      for(int index = 0; index < this.menuOptions.length; ++index) {
         buffer.append('|');
         buffer.append(this.menuOptions[index]);
      }

      return buffer.toString();
   }

   /**
    * A command that is exactly the escape character returns to the menu group instead of being
    * queued; otherwise a result that is empty after expansion is dropped. The panel always closes,
    * and modes 2 and 4 also end input waiting.
    */
   private void executeCommand(String command) {
      if(command.equals("\u001b")) {
         jumpToGroup(this, this.navLevel);
      } else {
         String expanded;
         if((expanded = expandPlaceholders(command)).length() > 0) {
            Game.enqueueCommand(expanded);
         }
      }

      if(this.mode == 2 || this.mode == 4) {
         Game.input.waiting = false;
      }

      Game.input.screenStack.removeElement(this);
   }

   /**
    * Replaces everything from the first "mps" onward with each value of Game.mapHeaderCache
    * followed by a comma, in the table's enumeration order, so any text after the marker is lost.
    * Example: "list mps" with values X and Y becomes "list X,Y," or "list Y,X,". Text without the
    * marker comes back unchanged.
    */
   private static String expandPlaceholders(String text) {
      int markerIndex;
      if((markerIndex = text.indexOf("mps")) > -1) {
         StringBuffer buffer = new StringBuffer(text.substring(0, markerIndex));
         Enumeration values = Game.mapHeaderCache.values();
         while(values.hasMoreElements()) {
            buffer.append((String)values.nextElement());
            buffer.append(",");
         }

         text = buffer.toString();
      }

      return text;
   }

   /**
    * Unwinds Game.commandStack to the nearest entry whose "(g:" letter is below group, or that has
    * no tag, discarding the entries popped on the way. The surviving entry is queued on
    * Game.messageQueue and pushed back. Example: entries tagged 'a' and then 'c' on top, with
    * group 'c', discard the 'c' entry and restore the 'a' one. When the stack empties, prefix plus
    * "?" is queued and Game.menuActive is cleared.
    */
   public static void jumpToGroup(MenuPanel2 panel, char group) {
      String entry;
      int tagIndex;
      // Pop menus until one without a group tag or with a lower group is found
      for(entry = null; !Game.commandStack.empty() && (tagIndex = (entry = (String)Game.commandStack.pop()).indexOf("(g:")) >= 0
            && entry.charAt(tagIndex + 3) >= group; entry = null) {
      }

      if(entry != null) {
         Game.messageQueue.addElement(entry);
         Game.commandStack.push(entry);
         // Only odd-offset groups strictly between 'a' and 'y' ('c', 'e', ..., 'w') also send a
         // "?" after restoring the entry; for those, a line menu sends nothing.
         if(group > 'a' && group < 'y' && (group - 97) % 2 == 0) {
            if(panel == null) {
               Game.enqueueCommand("?");
               return;
            }

            if(!panel.lineMenu) {
               Game.enqueueCommand(panel.prefix + "?");
               return;
            }
         }
      } else {
         if(panel != null) {
            Game.enqueueCommand(panel.prefix + "?");
         } else {
            Game.enqueueCommand("?");
         }

         Game.menuActive = false;
      }
   }

   /**
    * Handles a row whose text holds the marker at markerIndex. An 's' after the marker queues a
    * direct select message. Otherwise the text becomes a new menu message, titled with the part
    * between the first '.' and the marker, whose entries come from the ';'-separated parts after
    * the marker.
    */
   private void appendItemLinks(MenuItem item, int markerIndex) {
      if(item.text.charAt(markerIndex + 1) == 115) {
         int end;
         String target;
         // The target runs up to the next '|', or to the end when trimmed. Example: the marker
         // followed by "s12|x", with code "use" and an empty prefix, gives "<r>select12,use".
         if((end = item.text.indexOf("|", markerIndex + 2)) == -1) {
            target = item.text.substring(markerIndex + 2).trim();
         } else {
            target = item.text.substring(markerIndex + 2, end);
         }

         String command = "<r>select" + target + ",";
         if(this.prefix != null) {
            command = command + this.prefix;
         }

         Game.messageQueue.addElement(command + item.code);
         return;
      }

      StringBuffer buffer = new StringBuffer("<menu");
      // Child menus are tagged one group letter above this one, and jumpToGroup reads that letter
      // back.
      if(this.navLevel >= 97) {
         buffer.append("(g:");
         buffer.append((char)(this.navLevel + 1));
         buffer.append(")");
      }

      // The first three characters of tag are dropped.
      if(this.tag != null) {
         buffer.append("(tou:");
         buffer.append(this.tag.substring(3));
         buffer.append(")");
      }

      buffer.append(">");
      buffer.append(item.text.substring(item.text.indexOf(".") + 1, markerIndex));
      if(item.text.indexOf(";", markerIndex + 1) < 0) {
         item.text.length();
      }

      String[] parts = StringUtil.split(item.text.substring(markerIndex + 1), ";");

      for(int partIndex = 0; partIndex < parts.length; ++partIndex) {
         if(parts[partIndex].length() > 0) {
            char first = parts[partIndex].charAt(0);
            parts[partIndex] = parts[partIndex].trim();
            // The test uses the first character before trimming, so a part with leading spaces
            // takes the bracket branch. Example: part "ab" with code "use" adds "|[use a]" and
            // "|[use b]", each followed by a label.
            if(first >= 97 && first < 115) {
               // Each letter is a key whose label comes from the bindings or the default names
               for(int position = 0; position < parts[partIndex].length(); ++position) {
                  char key = parts[partIndex].charAt(position);
                  String label;
                  // A label stored in Game.savedData under the key letter wins; a missing or empty
                  // one falls back to Game.itemNames, with 'a' at index 0.
                  if((label = (String)Game.savedData.get(String.valueOf(key), Game.frameCounter)) == null || label.equals("")) {
                     label = Game.itemNames[key - 97];
                  }

                  buffer.append("|[");
                  if(this.prefix != null) {
                     buffer.append(this.prefix);
                  }

                  buffer.append(item.code);
                  buffer.append(" ");
                  buffer.append(key);
                  buffer.append("]");
                  buffer.append(label);
               }
            } else {
               // Other parts are read as one opening character, a value up to ']' and the label
               // after it: "[x]Go" adds "|[use x]Go" for code "use".
               String part = parts[partIndex];
               int close = part.indexOf("]");
               buffer.append("|[");
               if(this.prefix != null) {
                  buffer.append(this.prefix);
               }

               buffer.append(item.code);
               buffer.append(" ");
               buffer.append(part.substring(1, close));
               buffer.append("]");
               buffer.append(part.substring(close + 1));
            }
         }
      }

      Game.messageQueue.addElement(buffer.toString());
   }

   /**
    * Ignores the data and returns 0.
    */
   public final byte handleMessages(Vector data) {
      return 0;
   }

   /**
    * Parsing continues from where the previous segment ended, and each segment takes its colour
    * from the one before it. The return value is the height added by this call, and totalHeight
    * grows by the same amount.
    */
   public final int parseItems(String text, char colour, int lineWidth) {
      int position = 0;
      int addedHeight = 0;
      char baseColour = colour;

      // MenuItem.layout returns the position where the next row starts; an empty text adds no rows
      // and returns 0.
      while(position < text.length()) {
         MenuItem item;
         position = (item = new MenuItem()).layout(text, position, lineWidth, colour, baseColour);
         colour = MenuItem.lastColour;
         addedHeight += item.height;
         this.totalHeight += item.height;
         // Rows added while keepSelection is set get state 2, and render later promotes the first
         // visible one.
         if(this.keepSelection) {
            item.state = 2;
         }

         this.items.addElement(item);
      }

      return addedHeight;
   }

   /**
    * Without any line status, the menu is skipped and login is submitted directly. Otherwise it
    * queues a group-'a' menu message holding the title, one entry per line ordered by status code
    * and a final refresh entry.
    */
   public static void showLineMenu(String title) {
      if(lineStatus != null && lineStatus.length() != 0) {
         if(title == null) {
            title = "选线列表:";
         }

         StringBuffer buffer;
         (buffer = new StringBuffer("<menu(g:a)(b)>")).append(title);
         // lineNumbers lists the lines in status order; lineStatus keeps one code per line, so
         // the loop reads each line's own code.
         int[] lineNumbers = sortLineCodes();

         for(int index = 0; index < lineStatus.length(); ++index) {
            // Each status character must be '0' to '4'; it indexes both LINE_COLOURS and
            // LINE_STATUS_NAMES, so any other digit throws ArrayIndexOutOfBoundsException.
            buffer.append("|[\u001bselectLine" + lineNumbers[index] + "]\u001b"
                  + LINE_COLOURS[lineStatus.charAt(lineNumbers[index] - 1) - 48] + lineNumbers[index] + "线("
                  + LINE_STATUS_NAMES[lineStatus.charAt(lineNumbers[index] - 1) - 48] + ")");
         }

         buffer.append("|[\u001bupdateLine]刷新各线状态");
         Game.messageQueue.addElement(buffer.toString());
         return;
      }

      Game.submitLogin();
   }

   // Sorts the status codes ascending and returns the matching 1-based line numbers
   private static int[] sortLineCodes() {
      // Works on a char copy and leaves lineStatus as it is, so each showing pairs the same codes
      // with the same lines. Example: for "312" the method returns {2, 3, 1}.
      char[] codes = lineStatus.toCharArray();
      int[] numbers = new int[lineStatus.length()];

      for(int index = 0; index < numbers.length; ++index) {
         numbers[index] = index + 1;
      }

      // Holds numbers[minIndex] for the current minimum, so that the swap below moves each line
      // number together with its code.
      int swapNumber = 1;

      // Selection sort: each pass finds the smallest code from position index onward and swaps it,
      // with its line number, into place.
      for(int index = 0; index < codes.length; ++index) {
         int minIndex = index;
         char min = codes[index];

         for(int other = index + 1; other < codes.length; ++other) {
            if(codes[other] < min) {
               minIndex = other;
               swapNumber = numbers[other];
               min = codes[other];
            }
         }

         if(minIndex != index) {
            char swap = codes[index];
            codes[index] = codes[minIndex];
            codes[minIndex] = swap;
            int previous = numbers[index];
            numbers[index] = swapNumber;
            numbers[minIndex] = previous;
         }
      }

      return numbers;
   }
}
