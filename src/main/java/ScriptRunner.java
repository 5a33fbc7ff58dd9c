/*
 * Tracks one map character that runs a short command script, and keeps static caches of avatars
 * and image sets shared by all characters. processCommand reads one command from pendingText per
 * call, but only after the character has reached its target tile. Movement commands go to
 * moveCharacter. It reads TileGrid cell flags, moves tileX/tileY, and for the hero queues server
 * commands through Game.enqueueCommand. loadAvatar and loadImageSet ask the server for missing
 * data once per id, and cacheAvatar/cacheImageSet store the reply. The text methods turn
 * sourceText, the parsed header and fallbackMessages into menu markup strings.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScriptRunner {
    /**
     * The primary caches hold what Game.loadSprite and Game.loadImageSet return. The secondary
     * caches hold data the server delivers through cacheAvatar and cacheImageSet. Every lookup
     * passes Game.frameCounter.
     */
    public static SimpleHashtable primaryAvatarCache;
    public static SimpleHashtable primaryImageSetCache;
    public static SimpleHashtable secondaryAvatarCache;
    public static SimpleHashtable secondaryImageSetCache;
    /**
     * Ids already requested from the server. cacheAvatar and cacheImageSet remove an id once its
     * data arrives, so a missing id is requested at most once until then.
     */
    public static IntArrayList requestedAvatarIds;
    public static IntArrayList requestedImageSetIds;
    /**
     * Set by parseMessages. pickFallbackMessage uses it when sourceText is null.
     */
    public static String[] fallbackMessages;

    public int spriteId;
    public int overlaySpriteId;
    public short npcId;
    public int spriteWidth;
    public int restFrame;
    public byte animFrame;
    public int[] partIds;
    public MenuItem[] layers;
    public int bubbleTimer;
    public int animStep;
    public int animType;
    public int bubbleX;
    public int bubbleY;
    public MenuItem textLayer;
    public String title;
    public int titleColor;
    /**
     * cellX and cellY halved, used as the column and row into grid.cellData.
     */
    public int cellXHalf;
    public int cellYHalf;
    public int cellX;
    public int cellY;
    /**
     * Target position, in the same units as cellX/cellY (two per cell). While it differs from
     * cellX/cellY, processCommand treats the character as moving and returns 2 without reading a
     * command.
     */
    public int tileX;
    public int tileY;
    public boolean loaded;
    /**
     * Command script consumed from the front by processCommand, one command per call.
     */
    public String pendingText;
    /**
     * Semicolon-separated option segments that buildDisplayText turns into menu markup.
     */
    public String sourceText;
    public boolean moving;
    public int currentDirection;
    public int previousDirection;
    public byte overlayOffsetX;
    public byte overlayFrame;
    public byte side;
    public byte facing;
    public int hpPercent;
    public int mpPercent;
    public boolean fallen;
    public boolean paused;
    public boolean highlighted;

    public int offsetX;
    public int offsetY;
    public int damageSum;
    public int spriteHeight;
    public int fadeLevel;
    public boolean reversed;
    /**
     * Records the first command character processed. The constructor sets it to ' ', which
     * processCommand treats as not yet set.
     */
    public char firstChar;

    /**
     * Search order: primary cache, then secondary cache, then Game.loadSprite. A loaded avatar
     * goes into the primary cache, followed by a stale sweep. On a full miss it returns null. Id 0
     * returns null at once, and negative ids are never requested from the server.
     */
    public static Avatar loadAvatar(int id) {
        if (id == 0) return null;
        Avatar avatar = null;

        if ((avatar = (Avatar) primaryAvatarCache.lookup(id, Game.frameCounter)) != null) {
            return avatar;
        }
        if ((avatar = (Avatar) secondaryAvatarCache.lookup(id, Game.frameCounter)) != null) {
            return avatar;
        }

        if ((avatar = Game.loadSprite(id)) != null) {
            primaryAvatarCache.put(id, avatar);
            primaryAvatarCache.evictStale(Game.frameCounter);
        } else {
            // Request the missing avatar from the server only once
            if (!requestedAvatarIds.contains(id) && id > 0) {
                requestedAvatarIds.add(id);
                // For example, id 42 queues "#ch 60 s42".
                Game.enqueueCommand("#ch 60 s" + id);
            }
        }
        return avatar;
    }

    /**
     * Same lookup order and caching as loadAvatar. Unlike loadAvatar, there is no positive-id
     * check, so negative ids are requested too.
     */
    public static MapData loadImageSet(int id) {
        if (id == 0) return null;
        MapData imageSet = null;
        if ((imageSet = (MapData) primaryImageSetCache.lookup(id, Game.frameCounter)) != null) {
            return imageSet;
        } else if ((imageSet = (MapData) secondaryImageSetCache.lookup(id, Game.frameCounter)) != null) {
            return imageSet;
        } else if ((imageSet = Game.loadImageSet(id)) != null) {
            primaryImageSetCache.put(id, imageSet);
            primaryImageSetCache.evictStale(Game.frameCounter);
            return imageSet;
        } else {
            if (!requestedImageSetIds.contains(id)) {
                requestedImageSetIds.add(id);
                // Image sets use the "i" prefix, so id 42 queues "#ch 60 i42".
                Game.enqueueCommand("#ch 60 i" + id);
            }
            return null;
        }
    }

    /**
     * Builds the avatar from server bytes and clears its request mark, so a later miss could
     * request it again. It is stored only in the secondary cache.
     */
    public static void cacheAvatar(short id, byte[] data) {
        Avatar avatar = new Avatar(id, data);
        requestedAvatarIds.remove(id);
        secondaryAvatarCache.put(id, avatar);

        // The secondary caches are bounded at 20 avatars and 40 image sets by evicting the oldest
        // entry once the limit is passed.
        if (secondaryAvatarCache.count > 20) {
            secondaryAvatarCache.evictOldest(Game.frameCounter);
        }
    }

    /**
     * Image-set counterpart of cacheAvatar, with its own request list and cache.
     */
    public static void cacheImageSet(short id, byte[] data) {
        MapData imageSet = new MapData(id, data);
        requestedImageSetIds.remove(id);
        secondaryImageSetCache.put(id, imageSet);

        if (secondaryImageSetCache.count > 40) {
            secondaryImageSetCache.evictOldest(Game.frameCounter);
        }
    }

    /**
     * A value of -1 in spriteId and overlaySpriteId marks no sprite. The bubble starts at -1000,
     * and animStep at -1.
     */
    public ScriptRunner() {
        this.spriteId = -1;
        this.overlaySpriteId = -1;
        this.animStep = -1;
        this.layers = null;
        this.bubbleX = -1000;
        this.bubbleY = -1000;
        this.fadeLevel = -1;
        this.firstChar = ' ';
    }

    /**
     * Returns 0 only when there is no script and the character stands on its target; otherwise it
     * returns 2. Commands: 'a'/'b' turn, '1'-'8' move, "cNN.." plays animation frame NN, "dNN"
     * sets frame NN. Other characters are dropped one at a time. Digits pass through mapDirection,
     * so '5' and '1' both mean direction 1 (5 % 4 == 1).
     */
    public final int processCommand(TileGrid grid) {
        // Pads frames below 10 so every queued "dNN" command is exactly three characters.
        char zeroPad = '0';
        boolean animateMove = true;
        if (this.pendingText == null || this.pendingText.length() <= 0) {
            // At rest with no commands, odd frames are kept and even frames step back by one, so
            // an animation settles on a standing frame. Low sprite ids also collapse frames 5 and
            // above (except 25 and 26) to 1 or 3.
            if (this.cellX == this.tileX && this.cellY == this.tileY) {
                if (this.spriteId < 500) {
                    if (this.animFrame < 5 || this.animFrame == 26 || this.animFrame == 25) {
                        if (this.animFrame != 0 && this.animFrame % 2 != 1) {
                            --this.animFrame;
                        }
                    } else if (this.animFrame % 2 == 1) {
                        this.animFrame = 1;
                    } else {
                        this.animFrame = 3;
                    }
                } else if (this.animFrame != 0 && this.animFrame % 2 != 1) {
                    --this.animFrame;
                }
                return 0;
            } else {
                return 2;
            }
        } else if (this.cellX != this.tileX || this.cellY != this.tileY) {
            return 2;
        } else {
            // Characters to strip after the switch. It stays 1 for single-character commands,
            // becomes 3 for "dNN", and 0 for 'c', which trims the script itself.
            int consumed = 1;
            char c = this.pendingText.charAt(0);

            if (this.firstChar == ' ') {
                this.firstChar = c;
            }

            Object turnCommand = null;
            switch (c) {
                case 97:
                    turnCommand = "13";
                    break;
                case 98:
                    turnCommand = "16";
            }

            // Only the hero tells the server about the turn. Other characters just change frame.
            if (turnCommand != null && this.npcId == grid.heroId) {
                Game.enqueueCommand("#" + turnCommand);
            }

            if (c >= 97 && c <= 98) {
                this.setDirectionFromChar(c);
            } else if (c >= 53 && c <= 56) {
                if (this.npcId == grid.heroId) {
                    if (Game.fastMode) {
                        this.moveCharacter(mapDirection(c - 48), grid, true, true, false);
                    } else {
                        this.moveCharacter(mapDirection(c - 48), grid, true, true, true);
                    }
                } else {
                    // Non-hero characters use playerMove false, so no server commands, trigger
                    // checks or encounters happen for them.
                    this.moveCharacter(mapDirection(c - 48), grid, false, animateMove, true);
                }
            } else if (c == 99) {
                // The 'c' command takes five characters: 'c', two digits, and two more that are
                // dropped here.
                this.animFrame = Byte.parseByte(this.pendingText.substring(1, 3));
                consumed = 0;
                this.pendingText = this.pendingText.substring(5);
                // loadAvatar returns null on a cache miss while the server request is pending; the
                // frame is then shown once. animFrame must index avatar.frames.
                Avatar avatar = loadAvatar(this.spriteId);
                int frameTotal = avatar == null ? 1 : avatar.frames[this.animFrame].length;

                // Queue one "dNN" command per remaining frame of the animation
                int k;
                // Queues frameTotal-1 "dNN" commands, so the frame is held for frameTotal calls in
                // all. For example, frame 7 with 4 sub-frames prepends "d07d07d07".
                if (this.animFrame < 10) {
                    for (k = 0; k < frameTotal - 1; ++k) {
                        this.pendingText = "d" + zeroPad + this.animFrame + this.pendingText;
                    }
                } else {
                    for (k = 0; k < frameTotal - 1; ++k) {
                        this.pendingText = "d" + this.animFrame + this.pendingText;
                    }
                }
            } else if (c == 100) {
                // Sets the frame from the two digits after 'd'. The three consumed characters
                // remove the whole command.
                this.animFrame = Byte.parseByte(this.pendingText.substring(1, 3));

                consumed = 3;
            }else if (c >= '1' && c <= '4'){
                if (this.npcId == grid.heroId) {
                    this.moveCharacter(mapDirection(c - 48), grid, animateMove, animateMove, false);
                } else {
                    this.moveCharacter(mapDirection(c - 48), grid, false, animateMove, false);
                }
            }

            // For 'c' this strips nothing, because pendingText was already trimmed above.
            this.pendingText = this.pendingText.substring(consumed);
            return 2;
        }
    }

    /**
     * Moves one cell (two tile units) in direction 1, 2, 5 or 6. cellX/cellY snap to the current
     * tile first, so tileX/tileY become the new target. When a non-silent call changes direction,
     * it may turn without stepping; it returns early unless both stepOnTurn and playerMove are
     * set.
     */
    public final void moveCharacter(int direction, TileGrid grid, boolean playerMove, boolean stepOnTurn, boolean silent) {
        // The old direction is saved before it is overwritten, so the check below can detect a
        // turn.
        this.previousDirection = this.currentDirection;
        this.currentDirection = direction;
        this.cellX = this.tileX;
        this.cellY = this.tileY;
        this.cellXHalf = (byte) (this.cellX / 2);
        this.cellYHalf = (byte) (this.cellY / 2);
        // Directions 1 and 6 keep the side given by reversed (frame 3 if reversed, else 1).
        // Direction 2 sets frame 1 and reversed false; direction 5 sets frame 3 and reversed true.
        if (!silent && this.currentDirection != this.previousDirection) {
            if (this.currentDirection == 1) {
                if (this.reversed) {
                    this.animFrame = 3;
                } else {
                    this.animFrame = 1;
                }
            } else if (this.currentDirection == 6) {
                if (this.reversed) {
                    this.animFrame = 3;
                } else {
                    this.animFrame = 1;
                }
            } else if (this.currentDirection == 2) {
                this.reversed = false;
                this.animFrame = 1;
            } else if (this.currentDirection == 5) {
                this.reversed = true;
                this.animFrame = 3;
            }

            // Turn codes sent to the server: 2 sends #13, 5 sends #16, 1 sends #7, 6 sends #10.
            if (playerMove) {
                if (this.currentDirection == 2) {
                    Game.enqueueCommand("#13");
                } else if (this.currentDirection == 5) {
                    Game.enqueueCommand("#16");
                } else if (this.currentDirection == 1) {
                    Game.enqueueCommand("#7");
                } else if (this.currentDirection == 6) {
                    Game.enqueueCommand("#10");
                }
            }

            if (!stepOnTurn || !playerMove) {
                return;
            }
        }

        // Each cell has four flag bytes; index the last one of the current cell
        int cellIndex = grid.mapCols * this.cellYHalf + this.cellXHalf;
        // For example, with mapCols 10, cellXHalf 3 and cellYHalf 2: (10*2+3)*4+3 = 95. The west
        // and east neighbours' bytes are at ±4, and north and south at ±mapCols*4.
        cellIndex *= 4;
        cellIndex += 3;

        int triggerValue;
        // Trigger values between 4000 and 20000 that are not multiples of ten send a server
        // message. Values in 4001..4099 only report the value; other such values report once, play
        // effect 1 and clear the active avatar and map, ending the move.
        if (playerMove && (triggerValue = grid.lookupTriggerValue(this.cellX, this.cellY, this.currentDirection)) > 4000 && triggerValue < 20000 && triggerValue % 10 != 0) {
            if (triggerValue > 4000 && triggerValue < 4100) {
                if (!Game.inputLocked) {
                    Game.enqueueCommand("t l " + triggerValue);
                }
            } else if (triggerValue % 10 != 0) {
                if (!Game.inputLocked) {
                    Game.inputLocked = true;
                    Game.enqueueCommand("t l " + triggerValue);
                    Game.instance.overlay.startTransitionHold(1, false);
                }

                // These are cleared even when input was already locked, so the move always ends
                // here for such values.
                Game.activeAvatar = null;
                Game.activeMap = null;
                return;
            }
        }

        // Stays null when every candidate is blocked. tileX/tileY are then unchanged and no step
        // command is sent.
        Object stepCommand = null;
        if (this.currentDirection == 2) {
            // While pathActive is set, the step skips the edge, blocking and flag checks.
            if (TileGrid.pathActive) {
                this.tileX -= 2;
                stepCommand = "#3";
            } else {
                // Within each direction, the straight step is tried first, then the diagonal
                // detours guarded by bits 16 and 32 of the current cell. Each candidate checks the
                // edge and the neighbour's entry bit, and only the first that matches is taken
                // because the later ones test stepCommand == null.
                if (this.cellXHalf == 0) {
                    // At the left map edge the character only turns.
                    return;
                }

                // If interactAt returns true, the step is cancelled. Only player moves test this.
                if (playerMove && grid.interactAt(this.cellX - 2, this.cellY)) {
                    return;
                }

                // A straight step west needs bit 4 in the west neighbour's last byte. Detours
                // north and south need bit 8 and bit 1 in those neighbours.
                if ((grid.cellData[cellIndex - 4] & 4) > 0) {
                    this.tileX -= 2;
                    stepCommand = "#3";
                }

                if (stepCommand == null && (grid.cellData[cellIndex] & 16) > 0 && this.cellYHalf > 0 && (grid.cellData[cellIndex - grid.mapCols * 4] & 8) > 0) {
                    this.tileY -= 2;
                    stepCommand = "#11";
                }

                if (stepCommand == null && (grid.cellData[cellIndex] & 32) > 0 && this.cellYHalf < grid.mapRows - 1 && (grid.cellData[cellIndex + grid.mapCols * 4] & 1) > 0) {
                    this.tileY += 2;
                    stepCommand = "#12";
                }
            }
        } else if (this.currentDirection == 5) {
            if (TileGrid.pathActive) {
                this.tileX += 2;
                stepCommand = "#4";
            } else {
                if (this.cellXHalf == grid.mapCols - 1) {
                    return;
                }

                if (playerMove && grid.interactAt(this.cellX + 2, this.cellY)) {
                    return;
                }

                // A straight step east needs bit 2 in the east neighbour's last byte.
                if ((grid.cellData[cellIndex + 4] & 2) > 0) {
                    this.tileX += 2;
                    stepCommand = "#4";
                }

                if (stepCommand == null && (grid.cellData[cellIndex] & 16) > 0 && this.cellYHalf > 0 && (grid.cellData[cellIndex - grid.mapCols * 4] & 8) > 0) {
                    this.tileY -= 2;
                    stepCommand = "#14";
                }

                if (stepCommand == null && (grid.cellData[cellIndex] & 32) > 0 && this.cellYHalf < grid.mapRows - 1 && (grid.cellData[cellIndex + grid.mapCols * 4] & 1) > 0) {
                    this.tileY += 2;
                    stepCommand = "#15";
                }
            }
        } else if (this.currentDirection == 1) {
            if (TileGrid.pathActive) {
                this.tileY -= 2;
                stepCommand = "#1";
            } else {
                if (this.cellYHalf == 0) {
                    return;
                }

                if (playerMove && grid.interactAt(this.cellX, this.cellY - 2)) {
                    return;
                }

                // A straight step north needs bit 8 in the north neighbour's last byte.
                if ((grid.cellData[cellIndex - grid.mapCols * 4] & 8) > 0) {
                    this.tileY -= 2;
                    stepCommand = "#1";
                }

                if (stepCommand == null && (grid.cellData[cellIndex] & 16) > 0 && this.cellXHalf > 0 && (grid.cellData[cellIndex - 4] & 4) > 0) {
                    this.tileX -= 2;
                    stepCommand = "#5";
                    // Sideways detours on north or south moves also set reversed, so the character
                    // faces the way it actually went: false for west, true for east.
                    this.reversed = false;
                }

                if (stepCommand == null && (grid.cellData[cellIndex] & 32) > 0 && this.cellXHalf < grid.mapCols - 1 && (grid.cellData[cellIndex + 4] & 2) > 0) {
                    this.tileX += 2;
                    stepCommand = "#6";
                    this.reversed = true;
                }
            }
        } else if (this.currentDirection == 6) {
            if (TileGrid.pathActive) {
                this.tileY += 2;
                stepCommand = "#2";
            } else {
                // At the bottom row the character only turns.
                if (this.cellYHalf == grid.mapRows - 1) {
                    return;
                }

                if (playerMove && grid.interactAt(this.cellX, this.cellY + 2)) {
                    return;
                }

                if ((grid.cellData[cellIndex + grid.mapCols * 4] & 1) > 0 || TileGrid.pathActive) {
                    this.tileY += 2;
                    stepCommand = "#2";
                }

                if (stepCommand == null && (grid.cellData[cellIndex] & 16) > 0 && this.cellXHalf > 0 && (grid.cellData[cellIndex - 4] & 4) > 0) {
                    this.tileX -= 2;
                    stepCommand = "#8";
                    this.reversed = false;
                }

                if (stepCommand == null && (grid.cellData[cellIndex] & 32) > 0 && this.cellXHalf < grid.mapCols - 1 && (grid.cellData[cellIndex + 4] & 2) > 0) {
                    this.tileX += 2;
                    stepCommand = "#9";
                    this.reversed = true;
                }
            }
        }

        // Only player moves report steps and roll for encounters. A silent move does neither.
        if (playerMove) {
            if (stepCommand != null && !silent) {
                Game.enqueueCommand((String) stepCommand);
            }

            // Encounters need a positive monsterNum, at least killCycleTimer ticks since the last
            // one, and a roll where nextInt() % monsterNum is 0. Because the remainder can be
            // negative, the chance is close to 1/monsterNum.
            if (grid.monsterNum > 0 && Game.frameCounter - TileGrid.lastEncounterTick > TileGrid.killCycleTimer && Game.random.nextInt() % grid.monsterNum == 0 && !silent) {
                TileGrid.lastEncounterTick = Game.frameCounter;
                // Only reached while statusTimer is negative; lastEncounterTick still updates
                // otherwise, so the gap restarts either way.
                if (Game.statusTimer < 0) {
                    Game.enqueueCommand("kill");
                    Game.inputLocked = true;
                    // Math.abs(nextInt() % 3) is 0 to 2, so the hold argument is 2, 3 or 4.
                    Game.instance.overlay.startTransitionHold(Math.abs(Game.random.nextInt() % 3) + 2, true);
                }
            }
        }
    }

    /**
     * Only called with 'a' or 'b': 'a' gives frame 1 and 'b' gives frame 3.
     */
    private void setDirectionFromChar(char c) {
        if (c == 97) {
            this.animFrame = 1;
        } else {
            this.animFrame = 3;
        }
    }

    // Maps a script digit onto one of the movement directions 1, 6, 2 or 5
    private static int mapDirection(int digit) {
        // Works modulo 4: digits 1/5 give 1, 2/6 give 6, 3/7 give 2, and 4/8 give 5.
        return digit % 4 == 1 ? 1 : (digit % 4 == 2 ? 6 : (digit % 4 == 3 ? 2 : 5));
    }

    /**
     * A null sourceText uses a fallback message. Text starting with "<pmg" is returned unchanged,
     * and text starting with "x" returns "x". Otherwise it builds a menu: header, sprite, title,
     * then one option per key. For example, npcId 7 and segment "[go]Leave" append "|[npc 7
     * go]Leave".
     */
    public final String buildDisplayText() {
        if (this.sourceText == null) {
            return this.pickFallbackMessage();
        } else if (this.sourceText.startsWith("\u003cpmg")) {
            return this.sourceText;
        } else if (this.sourceText.startsWith("x")) {
            return "x";
        } else {
            StringBuffer buffer;
            (buffer = new StringBuffer("\u003cmenu(g:a)\u003e{.")).append(this.spriteId);
            buffer.append("|32}");
            buffer.append(this.title);
            String[] segments = StringUtil.split(this.sourceText, ";");

            for (int i = 0; i < segments.length; ++i) {
                if (segments[i].length() > 0) {
                    char firstChar;
                    String glyph;
                    // Segments starting with 'a' to 'r' become one option per character. Each
                    // option is labelled from savedData, keyed by that character, or from
                    // itemNames.
                    if ((firstChar = segments[i].charAt(0)) >= 97 && firstChar < 115) {
                        for (int j = 0; j < segments[i].length(); ++j) {
                            char ch = segments[i].charAt(j);
                            buffer.append("|[npc ");
                            buffer.append(this.npcId);
                            buffer.append(" ");
                            buffer.append(ch);
                            buffer.append("]");
                            if ((glyph = (String) Game.savedData.get("" + ch, Game.frameCounter)) != null && !glyph.equals("")) {
                                buffer.append(glyph);
                            } else {
                                // Letters a..r index itemNames from 0 to 17; an empty override
                                // falls back to this table.
                                buffer.append(Game.itemNames[ch - 97]);
                            }
                        }
                    } else {
                        // Other segments must contain a "[key]" before their label. A leading '~'
                        // in the key is removed and switches the tag to "[~npc".
                        int open = segments[i].indexOf("[", 0);
                        int close = segments[i].indexOf("]", 0);
                        glyph = segments[i].substring(open + 1, close);
                        if (glyph.charAt(0) == 126) {
                            buffer.append("|[~npc ");
                            glyph = glyph.substring(1);
                        } else {
                            buffer.append("|[npc ");
                        }

                        buffer.append(this.npcId);
                        buffer.append(" ");
                        buffer.append(glyph);
                        buffer.append("]");
                        buffer.append(segments[i].substring(close + 1));
                    }
                }
            }

            return buffer.toString();
        }
    }

    public final void parseHeader(String content) {
        int separator;
        if ((separator = content.indexOf("\u001f")) != -1) {
            this.parseLayers(content.substring(separator + 1));
            content = content.substring(0, separator);
        } else {
            this.layers = null;
        }

        this.textLayer = new MenuItem();
        byte part = 0;
        StringUtil.begin(content, 0, "\u001d");

        String segment;
        while ((segment = StringUtil.next()) != null) {
            if (part == 0) {
                if ((separator = segment.indexOf("\u001e")) > 0) {
                    this.title = segment.substring(0, separator);
                    this.titleColor = Integer.parseInt(segment.substring(separator + 1), 16);
                } else {
                    this.title = segment;
                    this.titleColor = 16777215;
                }
            } else if (part == 1) {
                if ((separator = segment.indexOf("\u001e")) > 0) {
                    int color = Integer.parseInt(segment.substring(separator + 1), 16);
                    byte colorIndex = 0;
                    // Converts the colour to its index in MenuItem.colorCodes, passed as '0' plus
                    // the index. For example, index 2 gives '2'. A colour not in the table uses
                    // index 0.
                    for (int i = 0; i < MenuItem.colorCodes.length; i++) {
                        if (MenuItem.colorCodes[i] == color) { colorIndex = (byte) i; break; }
                    }
                    this.textLayer.layout(segment.substring(0, separator), 0, 1000, (char) (colorIndex + 48), '0');
                } else {
                    this.textLayer.layout(segment, 0, 1000, '0', '0');
                }
            }

            // Stops once two parts have been read.
            if (++part > 1) {
                break;
            }
        }
    }

    public static void parseMessages(String content) {
        if (content.charAt(10) != 60) {
            return;
        }
        StringUtil.begin(content, 10, "\u001f");

        String segment;
        Vector messages = new Vector();

        while ((segment = StringUtil.next()) != null) {
            messages.addElement(segment);
        }

        fallbackMessages = new String[messages.size()];
        messages.copyInto(fallbackMessages);
    }

    private String pickFallbackMessage() {
        String line = null;
        if (fallbackMessages == null) {
            line = "\u003cpmg\u003e我正在思考问题，你去找别人吧。";
        } else if (fallbackMessages.length == 0) {
            line = "\u003cpmg\u003e我正在思考问题，你去找别人吧。";
        } else {
            line = fallbackMessages[Game.frameCounter % fallbackMessages.length];
        }

        int gt = line.indexOf(">");
        StringBuffer header;
        (header = new StringBuffer()).append(line.substring(0, gt));
        header.append("(t:l)(w)\u003e{.");
        header.append(this.spriteId);
        header.append("|32}");
        header.append(this.title);
        header.append("\u001d");
        header.append(line.substring(gt + 1));
        return header.toString();
    }

    /**
     * Fills up to two fixed MenuItems, each reading from where the previous layout call stopped.
     * If the content runs out first, layers[1] stays null.
     */
    public final void parseLayers(String content) {
        this.layers = new MenuItem[2];
        int offset = 0;

        for (int index = 0; offset < content.length() && index < 2; ++index) {
            this.layers[index] = new MenuItem();
            this.layers[index].fixed = true;
            offset = this.layers[index].layout(content, offset, Game.titleWidth * 4, ';', 'u');
        }
    }

    /**
     * Draws two size-by-size clips of one image on either side of screenX, pushed apart by offset.
     * Shifting the image by (animType*2+1)*size picks its columns. With animType 1 and size 20,
     * the left clip shows image columns 40-59 and the right shows 60-79. Step 2 switches to the
     * 15-pixel "sWord"; other values keep the defaults.
     */
    public final void drawIndicator(Graphics g, int screenX, int screenY) {
        int offset = 0;
        int size = 20;
        String imageName = "bWord";
        switch (this.animType) {
            case 0:
                switch (this.animStep) {
                    case 0:
                        --screenY;
                        break;
                    case 1:
                    default:
                        break;
                    case 2:
                        size = 15;
                        imageName = "sWord";
                        offset = 10;
                }
                break;
            case 1:
                switch (this.animStep) {
                    case 0:
                        offset = 6;
                        break;
                    case 1:
                        offset = 2;
                        break;
                    case 2:
                        size = 15;
                        imageName = "sWord";
                }
                break;
            case 2:
                switch (this.animStep) {
                    case 0:
                        screenY -= 2;
                        break;
                    case 1:
                        screenY -= 10;
                        break;
                    case 2:
                        size = 15;
                        imageName = "sWord";
                }
        }

        g.setClip(screenX - offset - size, screenY, size, size);
        g.drawImage(Game.getCachedImage(imageName), screenX - offset - (this.animType * 2 + 1) * size, screenY, 0);
        g.setClip(screenX + offset, screenY, size, size);
        g.drawImage(Game.getCachedImage(imageName), screenX + offset - (this.animType * 2 + 1) * size, screenY, 0);
        // Counts down once per call, so the next call draws the next step.
        --this.animStep;
    }

    static {
        // Created at class load, so the caches and request lists exist before any loadAvatar or
        // cacheAvatar call.
        primaryAvatarCache = new SimpleHashtable();
        primaryImageSetCache = new SimpleHashtable();
        secondaryAvatarCache = new SimpleHashtable();
        secondaryImageSetCache = new SimpleHashtable();
        requestedAvatarIds = new IntArrayList();
        requestedImageSetIds = new IntArrayList();
    }
}
