/*
 * Parses a map description string into per-node byte records, names, notes, edge coordinates and
 * optional icon numbers. It then fits the map's grid onto the screen and shows the map as the
 * current screen. loadMapData must succeed before render, handleKey or handlePointer run, since
 * they index the arrays it fills and the layout values computeLayout sets. Keys and touches move
 * currentIndex or open a node menu into the menu field. handleMapCommand turns the menu's chosen
 * string into a queued command carrying mapKey and the selected node's id, then clears menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen implements Screen {
   /**
    * Fallback cell size, set in loadMapData to fontHeight*8/3 (a font height of 12 gives 32), used
    * when the fitted cell would be under 5 pixels.
    */
   public int minCellSize;
   public static Image iconSheet;
   // six bytes per node: x, y, color, flags, id high byte, id low byte
   public byte[] nodeData;
   /**
    * One icon number per node, or -1 for a node drawn as a coloured square; stays null when the
    * map carries no icon field.
    */
   public int[] nodeIcons;
   public String[] nodeNames;
   /**
    * Four hex digits per edge, taken one per character, so its length divided by 4 is the number
    * of lines render draws.
    */
   public byte[] edgeData;
   public String[] notes;
   public int nodeCount;
   public int currentIndex;
   public String mapKey;
   public int targetIndex = -1;
   public int altTargetIndex = -1;
   public String title;
   public int minX;
   public int minY;
   public int maxX;
   public int maxY;
   public int cellSize;
   public int originX;
   public int originY;
   /**
    * Height left for the grid after the bottom text line and a 12-pixel margin; computeLayout
    * divides it by the row count.
    */
   public int viewHeight;
   public MenuPanel2 menu;
   public boolean simpleMode;
   public String nodeMarkers;
   /**
    * Indexed by the low four bits of a node's colour byte when render fills its square.
    */
   public int[] colorPalette = new int[]{16777215, 447400, 11134740, 15678762, 15987469, 12632256, 16220418};
   public MenuPanel2 tooltip;
   /**
    * Node the current tooltip was built for; starts at -1 so the first render builds one.
    */
   public int tooltipIndex;
   public boolean tooltipEnabled;
   public Image cityIcon;
   public Image cursorImage;

   public MapScreen() {
      this.nodeMarkers = null;
      this.tooltipIndex = -1;
      this.tooltipEnabled = true;
   }

   /**
    * Scans every node for the x and y bounds, then picks the largest cell that fits both the
    * screen width and viewHeight, capped at 32. For example, x 2..5 and y 1..3 give 4 columns and
    * 3 rows; a width of 240 and viewHeight of 300 give min(60, 100) = 60, capped to 32. originX is
    * then 120 - 4*32/2 = 56, which centres the grid. A cell under 5 falls back to minCellSize and
    * returns false without moving the origin.
    */
   private boolean computeLayout() {
      this.minX = 100;
      this.maxX = 0;
      this.minY = 100;
      this.maxY = 0;

      for(int node = 0; node < this.nodeCount; ++node) {
         if (this.minX > this.nodeData[node * 6]) {
            this.minX = this.nodeData[node * 6];
         }

         if (this.maxX < this.nodeData[node * 6]) {
            this.maxX = this.nodeData[node * 6];
         }

         if (this.minY > this.nodeData[node * 6 + 1]) {
            this.minY = this.nodeData[node * 6 + 1];
         }

         if (this.maxY < this.nodeData[node * 6 + 1]) {
            this.maxY = this.nodeData[node * 6 + 1];
         }
      }

      int columns = this.maxX - this.minX + 1;
      int rows = this.maxY - this.minY + 1;
      this.cellSize = Game.screenWidth / columns;
      if (this.cellSize > this.viewHeight / rows) {
         this.cellSize = this.viewHeight / rows;
      }

      this.cellSize = this.cellSize > 32 ? 32 : this.cellSize;
      if (this.cellSize < 5) {
         this.cellSize = this.minCellSize;
         return false;
      } else {
         this.originX = Game.screenWidth / 2 - columns * this.cellSize / 2;
         this.originY = (Game.screenHeight - Game.fontHeight) / 2 - rows * this.cellSize / 2;
         return true;
      }
   }

   // Moves to the nearest node on another row, searching backwards when going up.
   private void moveSelection(boolean up) {
      // On the top row going up the selection jumps to the last node, and on the bottom row going
      // down to the first, instead of searching.
      if (this.nodeData[this.currentIndex * 6 + 1] == this.minY && up) {
         this.currentIndex = this.nodeCount - 1;
      } else if (this.nodeData[this.currentIndex * 6 + 1] == this.maxY && !up) {
         this.currentIndex = 0;
      } else {
         int[] distances = new int[this.nodeCount];

         for(int node = 0; node < this.nodeCount; ++node) {
            // Squared grid distance from the current node, so no square root is needed to compare
            // candidates.
            distances[node] = (this.nodeData[node * 6] - this.nodeData[this.currentIndex * 6]) * (this.nodeData[node * 6] - this.nodeData[this.currentIndex * 6]) + (this.nodeData[node * 6 + 1] - this.nodeData[this.currentIndex * 6 + 1]) * (this.nodeData[node * 6 + 1] - this.nodeData[this.currentIndex * 6 + 1]);
         }

         int best = 10000;
         int candidate = this.currentIndex;

         int bestIndex;
         // Walks from the node after (or before) the current one to the array end, keeping the
         // closest node whose row differs; bestIndex stays 0 if none is found.
         for(bestIndex = 0; (candidate += up ? -1 : 1) >= 0 && candidate < this.nodeCount; ) {
            if (best > distances[candidate] && this.nodeData[candidate * 6 + 1] != this.nodeData[this.currentIndex * 6 + 1]) {
               bestIndex = candidate;
               best = distances[candidate];
            }
         }

         this.currentIndex = bestIndex;
      }
   }

   /**
    * Shows one 16-pixel-wide frame of iconSheet by clipping to a 16x16 box and shifting the sheet
    * left by frame*16. Anchor 20 is TOP|LEFT in MIDP Graphics. Callers reset the clip afterwards.
    */
   private static void drawIconSprite(Graphics g, int x, int y, int frame) {
      g.setClip(x, y, 16, 16);
      g.drawImage(iconSheet, x - frame * 16, y, 20);
   }

   /**
    * Returns true only when the map was parsed and pushed as the current screen. It returns false
    * when the header must first be fetched, when the node count is out of range, or when any parse
    * step throws.
    */
   public final boolean loadMapData(String data) {
      this.viewHeight = Game.screenHeight - Game.fontHeight - 12;
      this.minCellSize = Game.fontHeight * 8 / 3;
      boolean inline = false;

      try {
         // A leading character code 21 marks a self-contained header, which skips the cache below.
         if (data.charAt(0) == 21) {
            data = data.substring(1);
            inline = true;
         }

         // Character code 22 splits header from details, and code 23 splits an optional cache key
         // from the header body.
         int splitIndex = data.indexOf("\u0016");
         String header = data.substring(0, splitIndex);
         String details = data.substring(splitIndex + 1);
         int keyIndex = header.indexOf("\u0017");
         if (!inline) {
            // A keyed header is stored under its key and used at once. A bare key is looked up
            // instead; if it is not cached, a fetch command is queued and the load gives up until
            // the header arrives.
            if (keyIndex >= 0) {
               Game.mapHeaderCache.put(header.substring(0, keyIndex), header = header.substring(keyIndex + 1));
            } else {
               String cacheKey = header;
               header = (String)Game.mapHeaderCache.get(cacheKey, Game.frameCounter);
               if (!Game.mapHeaderCache.containsKey(cacheKey)) {
                  Game.enqueueCommand("mps e " + cacheKey);
                  return false;
               }
            }
         }

         // Header fields are title|nodes|edges|icons. Details fields are
         // targetId|altTargetId|mapKey|mode|nodeMarkers|iconOverride.
         StringUtil.begin(header, 0, "|");
         String titleField = StringUtil.next();
         String nodeField = StringUtil.next();
         String edgeField = StringUtil.next();
         String iconField = StringUtil.next();
         StringUtil.begin(details, 0, "|");
         int targetId = Integer.parseInt(StringUtil.next());
         int altTargetId = Integer.parseInt(StringUtil.next());
         this.mapKey = StringUtil.next();
         String mode = StringUtil.next();
         if (mode != null && mode.equals("s")) {
            this.simpleMode = true;
         } else {
            this.simpleMode = false;
         }

         this.nodeMarkers = StringUtil.next();
         String iconOverride = StringUtil.next();
         if (iconOverride != null && !"".equals(iconOverride)) {
            iconField = iconOverride;
         }

         this.title = titleField;
         StringUtil.begin(nodeField, 0, ",");
         // The first comma item is the node count in hex; a count above the field's length is
         // rejected before arrays are sized by it.
         int count = Integer.parseInt(StringUtil.next(), 16);
         if (count < 0 || count > nodeField.length()) {
            return false;
         }

         this.nodeCount = count;
         this.nodeData = new byte[this.nodeCount * 6];
         this.nodeNames = new String[this.nodeCount];
         this.edgeData = new byte[edgeField.length()];
         this.notes = new String[this.nodeCount];

         int offset;
         String node;
         // Each node entry is read as follows: four single hex digits (x, y, colour, flags), two
         // hex pairs for the id, then the name. For example, "3A1000FFInn$note" gives x 3, y 10,
         // colour 1, flags 0, id 0x00FF = 255, name "Inn" and note "note". Without '$' the whole
         // remainder is the name and a fixed default note is used.
         for(offset = 0; (node = StringUtil.next()) != null; offset += 6) {
            for(int digit = 0; digit < 4; ++digit) {
               this.nodeData[offset + digit] = (byte)Integer.parseInt(String.valueOf(node.charAt(digit)), 16);
            }

            this.nodeData[offset + 4] = (byte)Integer.parseInt(node.substring(4, 6), 16);
            this.nodeData[offset + 5] = (byte)Integer.parseInt(node.substring(6, 8), 16);
            int nodeId = (this.nodeData[offset + 5] & 255) + ((this.nodeData[offset + 4] & 255) << 8);
            // An id of 65535 is never matched, so that value leaves a target index unset.
            if (nodeId == targetId && targetId != '\uffff') {
               this.targetIndex = offset / 6;
            }

            if (nodeId == altTargetId && altTargetId != '\uffff') {
               this.altTargetIndex = offset / 6;
            }

            int noteIndex;
            String note;
            if ((noteIndex = node.indexOf("$")) != -1) {
               this.nodeNames[offset / 6] = node.substring(8, noteIndex);
               note = node.substring(noteIndex + 1);
            } else {
               this.nodeNames[offset / 6] = node.substring(8);
               note = "没有相关信息";
            }

            this.notes[offset / 6] = note;
         }

         // One hex digit per character. render reads them in groups of four: x1, y1, x2, y2.
         for(int edge = 0; edge < edgeField.length(); ++edge) {
            this.edgeData[edge] = (byte)Integer.parseInt(String.valueOf(edgeField.charAt(edge)), 16);
         }

         // The selection starts on the alternate target if it was found, else on the target, else
         // it keeps its previous value.
         if (this.altTargetIndex != -1) {
            this.currentIndex = this.altTargetIndex;
         } else if (this.targetIndex != -1) {
            this.currentIndex = this.targetIndex;
         }

         this.computeLayout();
         if (iconSheet == null) {
            iconSheet = Game.loadImage("mp");
         }

         // The screen that was current is taken off the stack before this one is pushed, so the
         // map replaces it rather than stacking over it.
         if (Game.input.currentScreen != null) {
            Game.input.screenStack.removeElement(Game.input.currentScreen);
         }

         if (iconField != null && !"".equals(iconField)) {
            StringUtil.begin(iconField, 0, "&");
            this.nodeIcons = new int[this.nodeCount];

            String entry;
            String trimmed;
            // Icon entries are separated by '&' in node order. A blank entry gives -1, otherwise
            // the first two characters are dropped and the rest is read as decimal, so "ab12"
            // gives icon 12.
            for(int index = 0; (entry = StringUtil.next()) != null; ++index) {
               this.nodeIcons[index] = -1;
               if ((trimmed = entry.trim()).length() > 0) {
                  this.nodeIcons[index] = Integer.parseInt(trimmed.substring(2));
               }
            }
         }

         Game.input.currentScreen = this;
         Game.input.screenStack.addElement(this);
         Game.statusTimer = -1;
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Always returns -1000. While a node menu is open every key is ignored here, since the menu
    * handles its own keys.
    */
   public final int handleKey(int keyCode) {
      if (keyCode == -1000) {
         return -1000;
      } else if (this.menu != null) {
         return -1000;
      } else {
         int action;
         if ((action = Game.mapKeyCode(keyCode)) == 2) {
            // Left and right step through nodes in array order and wrap at both ends.
            --this.currentIndex;
            if (this.currentIndex < 0) {
               this.currentIndex = this.nodeCount - 1;
            }
         } else if (action == 5) {
            ++this.currentIndex;
            if (this.currentIndex > this.nodeCount - 1) {
               this.currentIndex = 0;
            }
         } else if (action == 1) {
            this.moveSelection(true);
         } else if (action == 6) {
            this.moveSelection(false);
         } else if (keyCode == 42) {
            // Key code 42, the MIDP star key, toggles tooltip display.
            this.tooltipEnabled = !this.tooltipEnabled;
         } else if (action != 8 && keyCode != -6) {
            if (keyCode == -7) {
               if (this.menu != null) {
                  Game.input.screenStack.removeElement(this.menu);
               }

               // Closing takes the menu and this screen off the stack and clears currentScreen.
               Game.input.screenStack.removeElement(this);
               Game.input.currentScreen = null;
            }
         } else {
            // Any existing node menu is removed before a new one opens, so only one sits on the
            // stack.
            if (this.menu != null) {
               Game.input.screenStack.removeElement(this.menu);
            }

            this.menu = Game.input.openScreen(Game.input.nodeMenuMarkup, true);
         }

         return -1000;
      }
   }

   /**
    * Passes each string event to handleMapCommand. A nonzero result removes that event, and a
    * negative result stops at once and is returned. Array events return 0 and are left in place.
    */
   public final byte handleMessages(Vector events) {
      int index = 0;

      while(index < events.size()) {
         Object event = events.elementAt(index);
         byte result = 0;
         if (!event.getClass().isArray()) {
            result = this.handleMapCommand((String)event);
         }

         if (result != 0) {
            if (events.size() > index) {
               events.removeElementAt(index);
            }

            if (result < 0) {
               return result;
            }
         } else {
            ++index;
         }
      }

      return 0;
   }

   /**
    * Always returns 1, so handleMessages consumes every string event, and the node menu is cleared
    * whatever the command was.
    */
   public final byte handleMapCommand(String command) {
      if (command.startsWith("map move")) {
         // A node whose flags value is exactly 5 refuses a move and only queues a message.
         if (this.nodeData[this.currentIndex * 6 + 3] == 5) {
            Game.messageQueue.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
         } else {
            int nodeId = ((this.nodeData[this.currentIndex * 6 + 4] & 255) << 8) + (this.nodeData[this.currentIndex * 6 + 5] & 255);
            // The command goes out as "~", the command, mapKey and the node id; "map look" with
            // key "k1" on id 258 gives "~map look k1 258".
            Game.enqueueCommand("~" + command + " " + this.mapKey + " " + nodeId);
            Game.instance.overlay.startTransitionHold(1, false);
         }
      } else if (command.startsWith("map ") && !command.endsWith(" ?")) {
         int nodeId = ((this.nodeData[this.currentIndex * 6 + 4] & 255) << 8) + (this.nodeData[this.currentIndex * 6 + 5] & 255);
         Game.enqueueCommand("~" + command + " " + this.mapKey + " " + nodeId);
      }

      this.menu = null;
      return 1;
   }

   public final void render(Graphics g) {
      Game.fillBlackRect(g, 0, 0, Game.screenWidth, Game.screenHeight);
      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      g.setColor(16777215);

      for(int edge = 0; edge < this.edgeData.length / 4; ++edge) {
         // Each edge end sits a third of a cell into its grid cell, so lines meet the squares near
         // their upper-left area.
         int startX = this.cellSize * (this.edgeData[edge * 4] - this.minX) + this.cellSize / 3;
         int startY = this.cellSize * (this.edgeData[edge * 4 + 1] - this.minY) + this.cellSize / 3;
         int endX = this.cellSize * (this.edgeData[edge * 4 + 2] - this.minX) + this.cellSize / 3;
         int endY = this.cellSize * (this.edgeData[edge * 4 + 3] - this.minY) + this.cellSize / 3;
         g.drawLine(this.originX + startX, this.originY + startY, this.originX + endX, this.originY + endY);
      }

      for(int node = 0; node < this.nodeCount; ++node) {
         int x = this.cellSize * (this.nodeData[node * 6] - this.minX) + this.originX;
         int y = this.cellSize * (this.nodeData[node * 6 + 1] - this.minY) + this.originY;
         if (!this.simpleMode) {
            if (this.nodeIcons == null || this.nodeIcons[node] == -1) {
               // Flag bit 4 overrides the palette colour with a fixed colour.
               if ((this.nodeData[node * 6 + 3] & 4) > 0) {
                  g.setColor(12632256);
               } else {
                  g.setColor(this.colorPalette[this.nodeData[node * 6 + 2] & 15]);
               }

               g.fillRect(x, y, this.cellSize * 3 / 4, this.cellSize * 3 / 4);
               g.setColor(0);
               g.drawRect(x, y, this.cellSize * 3 / 4, this.cellSize * 3 / 4);
            } else {
               this.drawCityIcon(g, x, y, this.nodeIcons[node]);
               g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            }
         }

         // Flag bit 1 adds sprite frame 1 at the centre of the node's cell.
         if ((this.nodeData[node * 6 + 3] & 1) > 0) {
            drawIconSprite(g, x + this.cellSize / 2, y + this.cellSize / 2, 1);
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
         }

         if (this.nodeMarkers != null && !"".equals(this.nodeMarkers)) {
            // nodeMarkers holds two characters per node. 'n' ends that node's markers, '?' leaves a
            // slot blank, and a digit picks the marker. With two characters the marks go at x+4
            // and x+11.
            String markers = this.nodeMarkers.substring(node * 2, node * 2 + 2);

            for(int pos = 0; pos < markers.length(); ++pos) {
               char mark = markers.charAt(pos);
               if (mark == 'n') {
                  break;
               }

               if (mark != '?') {
                  // With one character the mark goes at x+11; each further character shifts the
                  // group 7 pixels left.
                  Game.instance.drawMarker(g, x + 18 - 7 * markers.length() + pos * 7, y + 8, Integer.parseInt("" + markers.charAt(pos)));
               }
            }
         }
      }

      this.drawCursor(g, this.cellSize * (this.nodeData[this.currentIndex * 6] - this.minX) + this.originX, this.cellSize * (this.nodeData[this.currentIndex * 6 + 1] - this.minY) + this.originY);
      if (this.targetIndex >= 0) {
         int x = this.cellSize * (this.nodeData[this.targetIndex * 6] - this.minX) + this.originX;
         int y = this.cellSize * (this.nodeData[this.targetIndex * 6 + 1] - this.minY) + this.originY;
         drawIconSprite(g, x + this.cellSize / 4 + 4, y + this.cellSize / 2 - 8, 0);
      }

      if (this.altTargetIndex >= 0) {
         int x = this.cellSize * (this.nodeData[this.altTargetIndex * 6] - this.minX) + this.originX;
         int y = this.cellSize * (this.nodeData[this.altTargetIndex * 6 + 1] - this.minY) + this.originY;
         drawIconSprite(g, x + this.cellSize / 2 - 12, y + this.cellSize / 2 - 8, 2);
      }

      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      g.setColor(0);
      // Title and node name are drawn in black one pixel down and right, then in white, giving a
      // shadow. Anchor 17 is TOP|HCENTER, which centres the name.
      g.drawString(this.title, 1, 1, 20);
      g.setColor(16777215);
      g.drawString(this.title, 0, 0, 20);
      int nameY = Game.screenHeight - Game.fontHeight - 2;
      g.setColor(0);
      g.drawString(this.nodeNames[this.currentIndex], Game.screenWidth / 2 + 1, nameY + 1, 17);
      g.setColor(16777215);
      g.drawString(this.nodeNames[this.currentIndex], Game.screenWidth / 2, nameY, 17);
      if (this.menu == null) {
         Game.instance.drawSoftKeys(g, "选择", "退出", false);
      }

      if (!this.simpleMode) {
         drawIconSprite(g, Game.screenWidth - 24, 8, 4);
      }

      // The tooltip is rebuilt only when the selection changes, and dropped for a node without a
      // note. tooltipIndex remembers which node it was built for.
      if (this.tooltipIndex != this.currentIndex && this.notes[this.currentIndex] != null && this.notes[this.currentIndex].length() > 0) {
         this.tooltip = new MenuPanel2(40);
         this.tooltip.width = Game.screenWidth - 14;
         this.tooltip.totalHeight += this.tooltip.parseItems(this.notes[this.currentIndex], '0', this.tooltip.width);
         this.tooltip.frameStyle = 0;
         this.tooltip.left = 7;
         this.tooltipIndex = this.currentIndex;
      } else if (this.tooltipIndex != this.currentIndex) {
         this.tooltip = null;
      }

      if (this.tooltip != null && this.tooltipEnabled) {
         // A node in the upper half of the rows puts the tooltip near the bottom of the screen;
         // one in the lower half puts it at y 20, so it does not cover the selection.
         if (this.nodeData[this.currentIndex * 6 + 1] <= (this.minY + this.maxY) / 2) {
            this.tooltip.drawTop = Game.screenHeight - 45 - this.tooltip.totalHeight;
            this.tooltip.bottom = Game.screenHeight - 40;
         } else {
            this.tooltip.drawTop = 20;
            this.tooltip.bottom = this.tooltip.drawTop + this.tooltip.totalHeight;
         }

         this.tooltip.render(g);
      }

   }

   /**
    * Returns null when the touch was used and the touch itself otherwise. The bottom corners act
    * as the two soft keys.
    */
   public final int[] handlePointer(int[] touch) {
      if (touch != null && Game.hitBottomLeft(touch)) {
         this.handleKey(-6);
         return null;
      } else if (touch != null && Game.hitBottomRight(touch)) {
         this.handleKey(-7);
         return null;
      } else {
         for(int node = 0; node < this.nodeCount; ++node) {
            int x = this.cellSize * (this.nodeData[node * 6] - this.minX) + this.originX;
            int y = this.cellSize * (this.nodeData[node * 6 + 1] - this.minY) + this.originY;
            if (touch != null) {
               if (Game.hitTest(touch, x, y, 18, 18)) {
                  // A tap on an unselected node only selects it; a tap on the selected node opens
                  // its menu and passes key -6 to it at once.
                  if (this.currentIndex != node) {
                     this.currentIndex = node;
                     return null;
                  }

                  if (this.menu != null) {
                     Game.input.screenStack.removeElement(this.menu);
                  }

                  this.menu = Game.input.openScreen(Game.input.nodeMenuMarkup, true);
                  this.menu.handleKey(-6);
                  return null;
               }
            } else if (Game.activeTouch != null && Game.hitTest(Game.activeTouch, x, y, 18, 18) && Game.holdTicks > 7) {
               if (this.menu != null) {
                  Game.input.screenStack.removeElement(this.menu);
               }

               this.menu = Game.input.openScreen(Game.input.nodeMenuMarkup, true);
               this.menu.handleKey(-6);
               Game.activeTouch = null;
               return null;
            }
         }

         if (touch != null && Game.handleKeypadTouch(this)) {
            return null;
         } else {
            return touch;
         }
      }
   }

   /**
    * City icons are 22-pixel cells on a sheet of two rows. Icon 12 is column 2 of the second row,
    * drawn with the sheet at x-44 and y-22 under a 22x22 clip.
    */
   private void drawCityIcon(Graphics g, int x, int y, int icon) {
      g.setClip(x, y, 22, 22);
      if (this.cityIcon == null) {
         this.cityIcon = Game.loadImage("cityIcon");
      }

      // icons 0-9 sit on the sheet's first row, the rest on the second
      if (icon < 10) {
         g.drawImage(this.cityIcon, x - icon * 22, y, 0);
      } else {
         g.drawImage(this.cityIcon, x - (icon - 10) * 22, y - 22, 0);
      }
   }

   /**
    * Draws the sheet's first 24x14 cell at the node. Then it draws the second 24-pixel column
    * above the node, which moves between 14 and 16 pixels up each time frameCounter/2 changes
    * parity, that is every two frames.
    */
   private void drawCursor(Graphics g, int x, int y) {
      if (this.cursorImage == null) {
         this.cursorImage = Game.loadImage("curson");
      }

      g.setClip(x, y, 24, 14);
      g.drawImage(this.cursorImage, x, y, 0);
      if (Game.frameCounter / 2 % 2 == 0) {
         g.setClip(x, y - 14, 24, 16);
         g.drawImage(this.cursorImage, x - 24, y - 14, 0);
      } else {
         g.setClip(x, y - 16, 24, 16);
         g.drawImage(this.cursorImage, x - 24, y - 16, 0);
      }

   }
}
