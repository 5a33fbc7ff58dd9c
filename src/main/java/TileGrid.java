/*
 * Runs the map view of the game: it decodes a binary map into tile, object, trigger and cell
 * tables, keeps a list of ScriptRunner actors on it, and draws everything each frame through a
 * scrolling double buffer. Server input arrives through handleMessages, which sends byte-array
 * packets to handleBinaryPacket and strings to handleCommand; these place and move actors, patch
 * cells and triggers, load maps and start scripted sequences. handleKey advances a queued script
 * one step per call, updates actors, and turns keys into hero moves or outgoing commands, while
 * handlePointer and followPath do the same for taps through a RoutePlanner route. render reads the
 * shared camera, cell and actor state, and the map layer only appears once renderMap (usually
 * through centerCameraOn) has run after a load, because drawBuffer draws nothing while bufferDirty
 * is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileGrid implements Screen
{
    public int mapLoadTick;

    /**
     * Static, so it survives new TileGrid instances; the constructor treats 0 here as the sign
     * that killCycleTimer still needs its starting value of 200, and then sets this to -200.
     */
    public static int lastEncounterTick;

    /**
     * Set from a "<r>killcycle " command as the given number times 1000 / 150 in integer
     * arithmetic, so 3 becomes 20.
     */
    public static int killCycleTimer;

    /**
     * Map size in tiles, read as signed bytes from map header bytes 18 and 19; cellData and
     * walkGrid are sized from them.
     */
    public byte mapCols;
    public byte mapRows;

    /**
     * Visible map area in pixels: the map size capped at the screen, so a 10-column map gives 160
     * while a 40-column map gives the full 240.
     */
    public static int viewWidth;
    public static int viewHeight;

    /**
     * ScriptRunner actors on the map; render sorts this list by cellY every frame, so an actor's
     * index is not stable between frames.
     */
    public Vector actors;

    /**
     * npcId of the actor that the camera and input follow; set by "<r>walk" and "<r>follow".
     */
    public short heroId;
    /**
     * Frame at which the last direction key was handled, or -1; handleKey uses it both to repeat a
     * held move and to run the hero's command once input stops.
     */
    public volatile int actionDeadline;

    /**
     * Two screen-sized images shared by all instances; drawBuffer draws the scrolled map into this
     * one and then swaps it with frontBuffer, so which image holds the current frame alternates.
     */
    public static Image backBuffer;
    public Graphics backBufferGraphics;

    public static Image frontBuffer;
    /**
     * True until renderMap has drawn the whole front buffer; while it is true drawBuffer draws no
     * map at all.
     */
    public static boolean bufferDirty;
    public Graphics frontBufferGraphics;

    /**
     * 0 lets the hero be moved by keys and taps; "<r>follow" sets -3 and "<r>stop" sets -4, and
     * loadMapAndReset returns any value except -4 to 0.
     */
    public byte heroState;
    /**
     * Set by "<r>monster" and cleared to 0 by every map load.
     */
    public int monsterNum;

    /**
     * Read cursor into the current binary packet; readVarInt and readString move it and callers
     * pass it back in for the next read, so fields must be read in packet order.
     */
    public int parsePos;

    /**
     * Screen margin that centres a map smaller than the screen; 0 on an axis the map fills.
     */
    public int offsetX, offsetY;
    /**
     * Map pixel shown at the top-left of the view, kept inside the map by setCamera.
     */
    public int cameraX, cameraY;
    /**
     * Camera position the front buffer was last drawn for; drawBuffer compares against it to learn
     * how far the map scrolled.
     */
    public int lastCameraX, lastCameraY;

    /**
     * One TileSprite per tile-set index 0..14 taken from the low nibble of a cell's first byte;
     * index 15 means the cell uses the frame table instead.
     */
    public TileSprite[] tileSets;
    /**
     * Eight shared tile sheet images, each an 8 by 8 grid of 16-pixel tiles, picked by tile index
     * >> 6 and loaded once for all instances.
     */
    public static Image[] tileSheets;

    /** 每个图块的动画帧数 */
    public byte[] tileFrameCount;
    /** 每个图块的起始图像索引 */
    public short[] tileFrameBase;

    /**
     * Tile strips stored in the map file for tile indices of 512 and above, each holding 16 tiles
     * side by side in one row.
     */
    public Image[] bigImages;
    /**
     * 12-byte object records: bytes 0..3 arrive as image offset and size, and byte 0 is
     * overwritten on load with an imageCache index; 4..5 and 6..7 are little-endian pixel x and y,
     * 8 width, 9 height, 10 the visible flag and 11 the object id.
     */
    public byte[] objectRecords;

    /**
     * Alternating entries: an Integer image offset into the map data at each even position and the
     * Image decoded from it at the next odd one, so objects that share an offset share one Image.
     */
    public Vector imageCache;

    /** 触发格：x, y, 值(2字节) (4 byte) */
    public byte[] triggerTable;
    /**
     * Pairs of Integer key and String filled by "<r>tns"; lookupSpeech matches trigger value / 100
     * against the keys.
     */
    public Vector textTable = new Vector();

    /** 英雄所在格的提示文字 */
    public String speechText;

    /** 每格4字节：图块集索引(低4位)与高度(高4位)，底层图块，上层图块，标志(0x80 上层，低4位可走) */
    public byte[] cellData;
    /**
     * byte[2] {col, row} for cells whose drawing changes with the frame counter; render repaints
     * just these over the cached map each frame.
     */
    public Vector animatedCells;

    /** 动画对象参数：编号，模式，目标x，目标y */
    public int[] animParams;

    /**
     * Static cache of the actor whose npcId is heroId; several methods refill it with findActor
     * when it is null.
     */
    public static ScriptRunner hero;

    /**
     * Non-null while a scripted sequence runs: it holds the queued "<a>" lines, and while it
     * exists handleKey discards key input.
     */
    public Vector scriptQueue;
    /**
     * Running script action as {type, counter, x, y}; the types are listed in advanceScript, and
     * renderMap clears it too.
     */
    public int[] currentAction;
    /**
     * Id appended to the "storyend" command when the script queue empties; set by an 'n' script
     * line.
     */
    public String endStoryId;
    public Image waitIcon;
    /**
     * When non-null, render blacks out the whole screen after the actors; set by a 't' script line
     * to "tou" plus one character.
     */
    public String overlayName;

    /**
     * Frames left on the "<r>wait" progress bar, or -1 when none runs; waitTotal keeps the
     * starting value that scales the bar.
     */
    public static int waitCountdown = -1;
    public static int waitTotal;

    /**
     * Command to send and title to show for the current wait; render sends the command and clears
     * both when the countdown ends.
     */
    public String pendingMessage;
    public String pendingTitle;

    /**
     * Offset currently applied to Game.backBuffer by a shake action; advanceScript undoes it
     * before applying the next one.
     */
    public int shakeX;
    public int shakeY;

    /**
     * Lets an 'h' script line hide the blinking wait icon; it is set back to true when the script
     * queue empties.
     */
    public boolean waitIconVisible = true;

    public Image titleBarImage;
    public Image partyBarImage;
    public Image monsterBarImage;

    /**
     * Position, avatar id and frame of a portrait set by "<r>flower"; render draws it while
     * flowerTimer is at least 1 and lowers the timer by one every 10 frames.
     */
    private int flowerX;
    private int flowerY;
    private int flowerType;
    private int flowerAnim;
    private int flowerTimer;

    /**
     * Indexed [row][col]: 1 where the low four flag bits of the cell are non-zero, else 0; shared
     * with pathFinder and used to reject blocked targets.
     */
    private int[][] walkGrid;
    private RoutePlanner pathFinder;
    /**
     * Remaining Waypoints of the current route; followPath takes one every other frame.
     */
    private Vector currentPath = new Vector();
    /**
     * Pixel position of the last waypoint taken, compared with the next one to choose a direction.
     */
    private Waypoint pathCursor = new Waypoint();

    /** 英雄正在沿路径移动 */
    public static boolean pathActive = false;

    /**
     * Set when a map-name packet arrives and cleared by renderMap on the first cell it draws.
     */
    public boolean firstFrame = true;

    public Image expBarFrameImage;

    /**
     * Pixels the hero-tile text has scrolled; it grows by one per frame while the text is too wide
     * and resets when no text applies.
     */
    public int textScrollOffset;

    /**
     * Part-id array reused by both HUD card methods; this class writes only slots 0 and 1, so
     * slots 2..6 keep their initial zeros.
     */
    public int[] npcDrawArgs = new int[7];

    /**
     * Strip of digit glyphs spaced 4 pixels apart, cut up by drawDigits.
     */
    public Image digitImage;

    /**
     * Fixes the game screen at 240x320 before the shared buffers are sized from it, loads the HUD
     * images, and marks the buffer dirty so no map is drawn until renderMap runs.
     */
    public TileGrid()
    {
        Game.screenWidth = 240;
        Game.screenHeight = 320;
        this.actors = new Vector();
        this.animatedCells = new Vector();
        // Only the first instance seeds these statics; later instances keep the values already
        // running.
        if (TileGrid.lastEncounterTick == 0)
        {
            TileGrid.killCycleTimer = 200;
            TileGrid.lastEncounterTick = -200;
        }

        this.titleBarImage = Game.loadImage("title");

        this.monsterBarImage = Game.loadImage("b2");
        this.partyBarImage = Game.loadImage("b1");
        Game.loadImage("chat");

        this.digitImage = Game.loadImage("snum");
        this.expBarFrameImage = Game.loadImage("shortmenu");
        // The two buffers are created once and reused by every later instance.
        if (TileGrid.frontBuffer == null)
        {
            TileGrid.frontBuffer = Image.createImage(Game.screenWidth, Game.screenHeight);
        }
        if (TileGrid.backBuffer == null)
        {
            TileGrid.backBuffer = Image.createImage(Game.screenWidth, Game.screenHeight);
        }
        TileGrid.bufferDirty = true;
    }

    /**
     * Loads /d/0.dat to /d/7.dat once, passing each byte array through Game.xorChain with the low
     * byte of its length before decoding it as an image.
     */
    private static void loadTileSheets()
    {
        if (TileGrid.tileSheets == null)
        {
            TileGrid.tileSheets = new Image[8];
            for (int sheetId = 0; sheetId < 8; sheetId++)
            {
                byte[] rawData = Game.readResource("/d/"+sheetId+".dat");
                Game.xorChain(rawData, (byte)(rawData.length & 0xFF));
                TileGrid.tileSheets[sheetId] = Image.createImage(rawData, 0, rawData.length);
            }
        }
    }

    /**
     * Decodes a map file whose header holds little-endian 16-bit table offsets: byte 2 low nibble
     * is the tile-set count, 4..5 the tile-set table, 6 and 8..9 the frame table, 10 and 12..13
     * the objects, 14 and 16..17 the triggers, 18..19 the size, and cell data starts at byte 20.
     * Actors and animated cells of the previous map are dropped first.
     */
    private void loadMap(byte[] mapData)
    {
        int tileSetCount;

        this.mapLoadTick = Game.frameCounter;
        TileGrid.loadTileSheets();
        this.actors.removeAllElements();
        this.animatedCells.removeAllElements();
        this.objectRecords = new byte[0];
        this.imageCache = null;
        tileSetCount = mapData[2] & 0xF;
        // Each tile-set entry is 4 bytes: a 16-bit offset into mapData and a 16-bit second field.
        int tileSetTableOffset = ((mapData[4] & 0xFF) + ((mapData[5] & 0xFF) << 8));
        this.tileSets = new TileSprite[tileSetCount];
        for (int tileSetId = 0; tileSetId < tileSetCount; tileSetId++)
        {
            int tileSetOffset = ((mapData[tileSetTableOffset + 4 * tileSetId] & 0xFF) + ((mapData[tileSetTableOffset + 4 * tileSetId + 1] & 0xFF) << 8));
            int tileId = ((mapData[tileSetTableOffset + 4 * tileSetId + 2] & 0xFF) + ((mapData[tileSetTableOffset + 4 * tileSetId + 3] & 0xFF) << 8));
            // An offset of 0 means the set is not embedded: the second field names /d/<n>.tij,
            // whose first two bytes are skipped.
            if (tileSetOffset == 0)
            {
                // tile set from resource
                byte[] tijData = Game.readResource("/d/"+tileId+".tij");

                this.tileSets[tileSetId] = new TileSprite(tijData, 2, tijData.length - 2);
            }
            else
            {
                // tile set from map
                this.tileSets[tileSetId] = new TileSprite(mapData, tileSetOffset, tileId);
            }
        }

        // Frame table entries are 3 bytes: a frame count, then a 16-bit base tile index.
        int frameCount = mapData[6] & 0xFF;
        int frameTableIndex = ((mapData[8] & 0xFF) + ((mapData[9] & 0xFF) << 8));
        this.tileFrameCount = new byte[frameCount];
        this.tileFrameBase = new short[this.tileFrameCount.length];
        int maxIndex = 0;
        for (int frameId = 0; frameId < frameCount; frameId++)
        {
            this.tileFrameCount[frameId] = mapData[frameTableIndex + frameId * 3];
            this.tileFrameBase[frameId] = (short)(mapData[frameTableIndex + frameId * 3 + 1] & 0xFF);
            this.tileFrameBase[frameId] += (short)((mapData[frameTableIndex + frameId * 3 + 2] & 0xFF) << 8);
            if (this.tileFrameBase[frameId] > maxIndex)
            {
                maxIndex = this.tileFrameBase[frameId];
            }
        }
        // Base indices of 512 and up live in bigImages, and the image count rounds up to whole
        // 16-tile strips: a highest index of 540 covers 29 tiles and so needs 2 images.
        if (maxIndex >= 512)
        {
            int imageCount = (maxIndex - 512 + 1) / 16;
            if ((maxIndex - 512 + 1) % 16 != 0)
            {
                imageCount++;
            }
            this.bigImages = new Image[imageCount];
            // The strip table follows the frame table directly, 4 bytes per strip: offset and size
            // of an encoded image inside mapData.
            int imageTableIndex = frameTableIndex + frameCount * 3;
            for (int imageId = 0; imageId < imageCount; imageId++)
            {
                int imageOffset = ((mapData[imageTableIndex + 4 * imageId] & 0xFF) + ((mapData[imageTableIndex + 4 * imageId + 1] & 0xFF) << 8));
                int imageSize = ((mapData[imageTableIndex + 4 * imageId + 2] & 0xFF) + ((mapData[imageTableIndex + 4 * imageId + 3] & 0xFF) << 8));

                this.bigImages[imageId] = Image.createImage(mapData, imageOffset, imageSize);
            }
        }
        else
        {
            this.bigImages = null;
        }

        // Objects are copied as 12-byte records, and byte 0 of each copy is then replaced by its
        // image's slot in imageCache.
        int objectRecordCount = mapData[10] & 0xFF;
        if (objectRecordCount > 0)
        {
            this.imageCache = new Vector();
            int objectTableOffset = ((mapData[12] & 0xFF) + ((mapData[13] & 0xFF) << 8));
            this.objectRecords = new byte[objectRecordCount * 12];
            System.arraycopy(mapData, objectTableOffset, this.objectRecords, 0, this.objectRecords.length);
            for (int recordId = 0; recordId < objectRecordCount; recordId++)
            {
                int imageOffset = (mapData[objectTableOffset + 12 * recordId] & 0xFF) + ((mapData[objectTableOffset + 12 * recordId + 1] & 0xFF) << 8);
                int imageSize = (mapData[objectTableOffset + 12 * recordId + 2] & 0xFF) + ((mapData[objectTableOffset + 12 * recordId + 3] & 0xFF) << 8);
                boolean found = false;
                // Only even slots, which hold offsets, are compared; a hit stores the odd slot
                // right after it, where that offset's Image sits.
                for (int cacheIndex = 0; cacheIndex < this.imageCache.size(); cacheIndex += 2)
                {
                    if (imageOffset == ((Integer)this.imageCache.elementAt(cacheIndex)).intValue())
                    {
                        this.objectRecords[recordId * 12] = (byte)(cacheIndex + 1);
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    this.imageCache.addElement(new Integer(imageOffset));
                    this.imageCache.addElement(Image.createImage(mapData, imageOffset, imageSize));
                    // After the pair is added, size() - 1 is the new Image's slot, for example 3
                    // for the second distinct image.
                    this.objectRecords[recordId * 12] = (byte)(this.imageCache.size() - 1);
                }
            }
        }

        // Trigger records are 4 bytes each: column, row and a 16-bit value.
        int triggerRecordCount = mapData[14] & 0xFF;
        int triggerTableOffset = ((mapData[16] & 0xFF) + ((mapData[17] & 0xFF) << 8));
        this.triggerTable = new byte[triggerRecordCount * 4];
        System.arraycopy(mapData, triggerTableOffset, this.triggerTable, 0, this.triggerTable.length);
        this.mapCols = mapData[18];
        this.mapRows = mapData[19];
        // Four bytes per cell in row-major order, laid out as described on cellData.
        this.cellData = new byte[this.mapCols * this.mapRows * 4];
        System.arraycopy(mapData, 20, this.cellData, 0, this.cellData.length);
        this.walkGrid = new int[this.mapRows][this.mapCols];
        for (int rowId = 0; rowId < this.mapRows; rowId++)
        {
            for (int colId = 0; colId < this.mapCols; colId++)
            {
                // Non-zero low flag bits make a tile walkable for the route planner.
                this.walkGrid[rowId][colId] = (this.cellData[(rowId * this.mapCols + colId) * 4 + 3] & 0xF) > 0 ? 1 : 0;
            }
        }
        this.pathFinder = new RoutePlanner(this.walkGrid, this.mapCols, this.mapRows);
        // Builds the list of cells render repaints every frame; each cell is listed at most once
        // because the continue statements skip the remaining checks once it is added.
        for (int rowId = 0; rowId < this.mapRows; rowId++)
        {
            for (int colId = 0; colId < this.mapCols; colId++)
            {
                int cellIndex = (rowId * this.mapCols + colId) * 4;
                int tileSetId;
                // Tile-set cells count as animated when their TileSprite has more than one frame;
                // index 15 means the lower byte is a frame-table id, with 255 meaning empty.
                if ((tileSetId = this.cellData[cellIndex] & 0xF) < 15)
                {
                    if (this.tileSets[tileSetId].frameCount > 1)
                    {
                        byte[] cellPos = new byte[2];

                        cellPos[0] = (byte)colId;
                        cellPos[1] = (byte)rowId;
                        this.animatedCells.addElement(cellPos);
                        continue;
                    }
                }
                else
                {
                    int frameId;
                    if ((frameId = this.cellData[cellIndex + 1] & 0xFF) < 255)
                    {
                        // A frame-table lower tile counts as animated when its frame count is
                        // above 0, and only while the upper-layer flag 0x80 is clear.
                        if ((this.cellData[cellIndex + 3] & 0x80) == 0
                            && this.tileFrameCount[frameId] > 0)
                        {
                            byte[] cellPos = new byte[2];

                            cellPos[0] = (byte)colId;
                            cellPos[1] = (byte)rowId;
                            this.animatedCells.addElement(cellPos);
                            continue;
                        }
                    }
                }

                // The upper tile is checked as well, so a cell with a static lower tile but an
                // animated upper tile is still listed.
                int frameId;
                if ((frameId = this.cellData[cellIndex + 2] & 0xFF) < 255)
                {
                    if ((this.cellData[cellIndex + 3] & 0x80) == 0
                        && this.tileFrameCount[frameId] > 0)
                    {
                        byte[] cellPos = new byte[2];

                        cellPos[0] = (byte)colId;
                        cellPos[1] = (byte)rowId;
                        this.animatedCells.addElement(cellPos);
                    }
                }
            }
        }

        TileGrid.viewWidth = (16 * this.mapCols) > Game.screenWidth ? Game.screenWidth : (16 * this.mapCols);
        TileGrid.viewHeight = (16 * this.mapRows) > Game.screenHeight ? Game.screenHeight : (16 * this.mapRows);

        // A smaller map is centred: 12 rows give 192 pixels, so offsetY is (320 - 192) / 2 = 64.
        if (16 * this.mapRows < Game.screenHeight)
        {
            this.offsetY = (Game.screenHeight - 16 * this.mapRows) / 2;
        }
        else
        {
            this.offsetY = 0;
        }
        if (16 * this.mapCols < Game.screenWidth)
        {
            this.offsetX = (Game.screenWidth - 16 * this.mapCols) / 2;
        }
        else
        {
            this.offsetX = 0;
        }

        // Game.backBuffer is a separate Graphics from the static buffers here; it is the one shake
        // actions translate.
        Game.backBuffer.setFont(Game.font);
        Game.backBuffer.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Takes a key code, or -1000 for none, and returns the key still to be handled, or -1000 when
     * it was used. It steps any running script, updates actors, turns the key into a command or
     * hero move, and handles held-key repeat and release.
     */
    public final int handleKey(int keyCode)
    {
        // While a script runs each call advances it once and the key is discarded; a negative
        // result means the script has finished and already sent storyend.
        if (this.scriptQueue != null)
        {
            if (advanceScript() < 0)
            {
                this.scriptQueue = null;
                this.waitIcon = null;
            }
            keyCode = -1000;
        }
        for (int actorId = 0; actorId < this.actors.size(); actorId++)
        {
            ScriptRunner actor = (ScriptRunner)this.actors.elementAt(actorId);
            // Outside battle only ids below 1000 are updated; in battle only ids 800..849 are
            // skipped. A result of 2 from processCommand lets stepActor move the actor one
            // half-tile toward tileX, tileY.
            if ((!Game.inBattle && actor.npcId < 1000)
                || (Game.inBattle && (actor.npcId >= 850 || actor.npcId < 800)))
            {
                if (actor.processCommand(this) == 2)
                {
                    stepActor(actor);
                }
                if (actor.npcId == this.heroId && this.scriptQueue == null)
                {
                    // The camera follows the hero except while a script controls it; actor
                    // positions are in 8-pixel half-tiles, hence the factor 8.
                    setCamera(actor.cellX * 8 - TileGrid.viewWidth / 2, actor.cellY * 8 - TileGrid.viewHeight / 2);
                }
            }
            else if (actor.moving && Game.frameCounter % 40 == 0)
            {
                // Actors not updated above but flagged as moving pick a random frame of 0, 2, 4 or
                // 6 every 40 frames.
                actor.animFrame = (byte)(Math.abs(Game.random.nextInt() % 4) * 2);
            }
        }
        if (keyCode != -1000)
        {
            int mappedKeyCode = Game.mapKeyCode(keyCode);
            if (!Game.inputLocked)
            {
                int numericKey;
                if (((numericKey = keyCode - 48) == 0
                    || numericKey == 1
                    || numericKey == 3
                    || numericKey == 7
                    || numericKey == 9))
                {
                    Game.enqueueCommand(""+(char)28 + numericKey);
                }
                else if (numericKey == 5)
                {
                    Game.enqueueCommand("~" + numericKey);
                }
                else if (keyCode == -6)
                {
                    Game.enqueueCommand("\u001c1");
                }
                else if (keyCode == -7)
                {
                    Game.enqueueCommand("\u001c0");
                }
                else if (mappedKeyCode == 1 || mappedKeyCode == 6
                    || mappedKeyCode == 2 || mappedKeyCode == 5)
                {
                    if (TileGrid.hero == null)
                    {
                        TileGrid.hero = findActor(this.heroId);
                    }
                    // The hero only starts a step when its position equals its target, so a step
                    // already under way is never redirected.
                    if (TileGrid.hero.loaded && this.heroState == 0
                        && TileGrid.hero.cellX == TileGrid.hero.tileX
                        && TileGrid.hero.cellY == TileGrid.hero.tileY)
                    {
                        TileGrid.hero.moveCharacter(mappedKeyCode, this, true, Game.touchDown, false);
                        this.actionDeadline = Game.frameCounter;
                    }
                }
                // Any key reaching this point while input is unlocked counts as used.
                keyCode = -1000;
            }
            else if (Game.input.screenStack.size() == 0)
            {
                // With input locked and no screen open, the player is told they cannot move yet.
                Game.messageQueue.addElement("<pmg>你现在还不能走动");
            }
        }
        // Without Game.touchDown the deadline clears on the first later frame and the hero runs
        // processCommand once, so the repeat below only fires while touchDown stays set.
        if (!Game.touchDown && this.actionDeadline > 0 && Game.frameCounter > this.actionDeadline)
        {
            this.actionDeadline = -1;
            if (TileGrid.hero != null)
            {
                TileGrid.hero.processCommand(this);
            }
            keyCode = -1000;
        }
        if (this.actionDeadline > 0 && this.heroState == 0)
        {
            if (Game.inputLocked)
            {
                this.actionDeadline = -1;
                return keyCode;
            }
            // The repeat starts two frames after the key and only while the hero stands on even
            // half-tile coordinates, exactly on a tile.
            if (Game.frameCounter > this.actionDeadline + 1)
            {
                if (TileGrid.hero == null)
                {
                    TileGrid.hero = findActor(this.heroId);
                }
                if (TileGrid.hero != null && TileGrid.hero.cellX % 2 == 0 && TileGrid.hero.cellY % 2 == 0)
                {
                    // 按住方向键时沿当前方向继续移动
                    TileGrid.hero.moveCharacter(TileGrid.hero.currentDirection, this, true, false, false);
                }
            }
        }

        return keyCode;
    }

    /**
     * Turns a tap into one action and returns null in every case. Checks run in order and the
     * first that applies wins: on-screen keypad, the bottom corners (as keys -6 and -7), a trigger
     * tile, an actor, then a walking route to the tapped tile.
     */
    public final int[] handlePointer(int[] pointerArgs)
    {
        if (pointerArgs != null)
        {
            int heroCellX = TileGrid.hero.cellX / 2;
            int heroCellY = TileGrid.hero.cellY / 2;
            // Screen to tile is (x + cameraX - offsetX) / 16: a tap at (100,150) with the camera
            // at (200,64) and no margins lands on tile (18,13).
            int cellX = (pointerArgs[0] + this.cameraX - this.offsetX) / 16;
            int cellY = (pointerArgs[1] + this.cameraY - this.offsetY) / 16;
            if (Game.handleKeypadTouch(this))
            {
                return null;
            }
            if (Game.hitBottomLeft(pointerArgs))
            {
                handleKey(-6);
                return null;
            }
            if (Game.hitBottomRight(pointerArgs))
            {
                handleKey(-7);
                return null;
            }
            if (checkHotspot(pointerArgs))
            {
                return null;
            }
            if (hitActor(pointerArgs))
            {
                return null;
            }
            // Taps outside the map or on a blocked tile start no route.
            if (cellY < 0 || cellY >= this.walkGrid.length)
            {
                return null;
            }
            if (cellX < 0 || cellX >= this.walkGrid[cellY].length)
            {
                return null;
            }
            if (this.walkGrid[cellY][cellX] == 0)
            {
                Game.messageQueue.addElement("<pmg>此区域不能通过");
                return null;
            }

            Vector routePoints;
            // findPath takes the row before the column for both ends. On success the new route
            // replaces the old one and the cursor starts at the hero's tile in pixels; a null
            // result keeps the previous route.
            if ((routePoints = this.pathFinder.findPath(heroCellY, heroCellX, cellY, cellX)) != null)
            {
                this.currentPath.removeAllElements();
                this.currentPath = routePoints;
                this.pathCursor.pixelX = heroCellX * 16;
                this.pathCursor.pixelY = heroCellY * 16;
            }
            if (TileGrid.hero.cellY * 8 - this.cameraY < Game.screenHeight - 60
                && Game.hitTest(pointerArgs, 0, TileGrid.viewHeight - Game.fontHeight - 5, Game.screenWidth, 30))
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Drives the hero along currentPath: on even frames it takes the next waypoint, chooses the
     * direction from the cursor toward it with the vertical difference checked first, and moves
     * the cursor there. The hero only moves when it is loaded, free (heroState 0) and standing on
     * its target.
     */
    private void followPath()
    {
        int keyCode = -1000;

        // pathActive makes interactAt ignore requests while more than one waypoint remains.
        if (this.currentPath.size() > 1)
        {
            TileGrid.pathActive = true;
        }
        else
        {
            TileGrid.pathActive = false;
        }

        if (Game.frameCounter % 2 == 0 && this.currentPath.size() > 0)
        {
            Waypoint nextNode = (Waypoint)this.currentPath.elementAt(0);

            if (this.pathCursor.pixelY < nextNode.pixelY)
            {
                keyCode = 6;
            }
            else if (this.pathCursor.pixelY > nextNode.pixelY)
            {
                keyCode = 1;
            }
            else if (this.pathCursor.pixelX < nextNode.pixelX)
            {
                keyCode = 5;
            }
            else if (this.pathCursor.pixelX > nextNode.pixelX)
            {
                keyCode = 2;
            }
            else
            {
                keyCode = -1000;
            }
            this.pathCursor.pixelX = nextNode.pixelX;
            this.pathCursor.pixelY = nextNode.pixelY;
            this.currentPath.removeElementAt(0);
        }
        if (keyCode != -1000)
        {
            if (TileGrid.hero == null)
            {
                TileGrid.hero = findActor(this.heroId);
            }
            if (TileGrid.hero.loaded && this.heroState == 0
                && TileGrid.hero.cellX == TileGrid.hero.tileX
                && TileGrid.hero.cellY == TileGrid.hero.tileY)
            {
                TileGrid.hero.moveCharacter(keyCode, this, true, true, false);
            }
        }
    }

    /**
     * Only the first trigger tile under the tap is considered. It fires when the hero is within 2
     * tiles on each axis, the tap was a double tap and the value is not a multiple of 10: 1235
     * sends "t l 1235" and locks input, while 1230 does nothing. Returns true only when a command
     * was sent.
     */
    private boolean checkHotspot(int[] pointerArgs)
    {
        for (int i = 0; i < this.triggerTable.length / 4; i++)
        {
            // Trigger tile to screen position is tile * 16 + margin - camera on each axis.
            if (Game.hitTest(pointerArgs, this.triggerTable[i * 4] * 16 + this.offsetX - this.cameraX, this.triggerTable[i * 4 + 1] * 16 + this.offsetY - this.cameraY, 16, 16))
            {
                if (Math.abs(TileGrid.hero.cellX / 2 - this.triggerTable[i * 4]) < 3
                    && Math.abs(TileGrid.hero.cellY / 2 - this.triggerTable[i * 4 + 1]) < 3
                    && Game.doubleTap)
                {
                    short triggerValue;
                    if ((triggerValue = (short)((this.triggerTable[i * 4 + 2] & 0xFF) + ((this.triggerTable[i * 4 + 3] & 0xFF) << 8))) % 10 != 0)
                    {
                        Game.inputLocked = true;

                        Game.enqueueCommand("t l "+triggerValue);
                        return true;
                    }
                    return false;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Scans from the end of actors, which after render's sort holds the lowest actors drawn on
     * top, and tests a 16x32 box whose top is one tile above the actor's tile. Only ids 1000 and
     * up within 3 tiles react: display text is queued when no screen is open, otherwise "o 1 <id>"
     * is sent with input locked.
     */
    private boolean hitActor(int[] pointerArgs)
    {
        for (int actorId = this.actors.size() - 1; actorId >= 0; actorId--)
        {
            ScriptRunner actor = (ScriptRunner)this.actors.elementAt(actorId);
            if (Game.hitTest(pointerArgs, actor.cellXHalf * 16 + this.offsetX - this.cameraX, actor.cellYHalf * 16 + this.offsetY - this.cameraY - 16, 16, 32))
            {
                if (actor.npcId >= 1000)
                {
                    if (Math.abs(TileGrid.hero.cellX / 2 - actor.cellXHalf) < 4
                        && Math.abs(TileGrid.hero.cellY / 2 - actor.cellYHalf) < 4)
                    {
                        String dialogText = actor.buildDisplayText();

                        Game.activeTouch = null;
                        this.actionDeadline = -1;
                        if (dialogText != null)
                        {
                            if (Game.input.screenStack.size() == 0)
                            {
                                Game.messageQueue.addElement(dialogText);
                            }
                        }
                        else
                        {
                            Game.inputLocked = true;
                            Game.enqueueCommand("o 1 " + actor.npcId);
                            Game.statusTimer = 60;
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Draws one frame in layers: map from the scroll buffer, animated cells, objects, actor bodies
     * sorted by y, the covering tile layer, labels, overlay avatars, then the wait icon, blackout,
     * hero-tile text, wait bar, speech bubbles, HUD and portrait. followPath runs first so a route
     * step is taken before drawing.
     */
    public final void render(Graphics graphics)
    {
        int startCol, startRow, endCol, endRow;

        followPath();
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        // One extra tile on each side covers tiles that are only partly visible at the edges.
        startCol = this.cameraX / 16 - 1;
        endCol = (this.cameraX + TileGrid.viewWidth) / 16 + 1;
        startRow = this.cameraY / 16 - 1;
        endRow = (this.cameraY + TileGrid.viewHeight) / 16 + 1;

        drawBuffer(graphics, startCol, endCol, startRow, endRow);

        redrawAnimatedCells(graphics);

        if (this.objectRecords != null)
        {
            drawObjectImages(graphics);
        }

        // Sorting by cellY makes actors lower on the map draw over those above them.
        sortByY(this.actors);
        for (int actorId = 0; actorId < this.actors.size(); actorId++)
        {
            ScriptRunner actor = (ScriptRunner)this.actors.elementAt(actorId);
            int drawX = actor.cellX * 8 - this.cameraX;
            int drawY = actor.cellY * 8 - this.cameraY;

            // An actor is drawn when it is at most one sprite width left of the view and
            // vertically inside it; bodies are placed 8 pixels right and 3 up from the half-tile
            // position.
            if (drawX >= -actor.spriteWidth
                && drawX <= TileGrid.viewWidth
                && drawY >= 0
                && drawY <= TileGrid.viewHeight)
            {
                drawActorBody(graphics, actor, drawX + this.offsetX + 8, drawY - 3 + this.offsetY);
            }
        }

        // Upper tiles flagged 0x80 go over the actor bodies so actors can pass behind them.
        drawUpperLayer(graphics, startCol, endCol, startRow, endRow);

        for (int actorId = 0; actorId < this.actors.size(); actorId++)
        {
            ScriptRunner actor = (ScriptRunner)this.actors.elementAt(actorId);
            int drawX = actor.cellX * 8 - this.cameraX;
            int drawY = actor.cellY * 8 - this.cameraY;

            if (drawX >= -actor.spriteWidth
                && drawX <= TileGrid.viewWidth
                && drawY >= 0
                && drawY <= TileGrid.viewHeight
                && actor.loaded
                && actor.textLayer != null)
            {
                drawActorLabel(graphics, actor, drawX + this.offsetX, drawY + this.offsetY);
            }
        }
        for (int actorId = 0; actorId < this.actors.size(); actorId++)
        {
            ScriptRunner actor = (ScriptRunner)this.actors.elementAt(actorId);
            int drawX = actor.cellX * 8 - this.cameraX;
            int drawY = actor.cellY * 8 - this.cameraY;
            if (drawX >= -actor.spriteWidth
                && drawX <= TileGrid.viewWidth
                && drawY >= 0
                && drawY <= TileGrid.viewHeight)
            {
                // Overlay avatars sit above the sprite: spriteHeight plus the font height, less 30
                // pixels, above the actor's position.
                drawY += -actor.spriteHeight - Game.fontHeight + 30;

                Avatar avatar;
                if (actor.overlaySpriteId != -1
                    && (avatar = ScriptRunner.loadAvatar(actor.overlaySpriteId)) != null)
                {
                    // An overlayFrame of 127 means the overlay uses the actor's own animFrame.
                    byte frameId = actor.overlayFrame == 127 ? actor.animFrame : actor.overlayFrame;

                    int avatarX = drawX + actor.overlayOffsetX + this.offsetX + 5;
                    int avatarY;
                    if (Game.frameStep == 2)
                    {
                        avatarY = drawY + 10 + this.offsetY;
                    }
                    else
                    {
                        avatarY = drawY + 16 - Game.fontHeight + this.offsetY;
                    }
                    avatar.draw(graphics, actor.partIds, avatarX, avatarY, frameId, Game.frameCounter);
                }
            }
        }

        if (this.animParams != null)
        {
            moveObject(this.animParams, false);
        }
        // The wait icon blinks, shown for 3 frames out of every 6, while a script runs.
        if (this.waitIconVisible && this.scriptQueue != null && Game.frameCounter / 3 % 2 == 0)
        {
            graphics.setClip(Game.screenWidth / 2 - 20, 5, 41, 20);
            graphics.drawImage(this.waitIcon, Game.screenWidth / 2 - 20, 5, 20);
        }
        if (this.overlayName != null)
        {
            Game.fillBlackRect(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        }

        // The hero-tile text is looked up only when the hero stands exactly on a tile, so it stays
        // unchanged while walking between tiles.
        if (TileGrid.hero != null && TileGrid.hero.cellX % 2 == 0 && TileGrid.hero.cellY % 2 == 0)
        {
            this.speechText = lookupSpeech(TileGrid.hero.cellX, TileGrid.hero.cellY);
            if (this.speechText == null)
            {
                this.textScrollOffset = 0;
            }
        }

        if (this.speechText != null)
        {
            int stringWidth;

            // Text wider than the screen minus 30 scrolls left one pixel per frame and wraps by
            // its width: with width 300 and offset 310 it is drawn from 15 - 10 = 5. Shorter text
            // is centred in a frame 26 pixels wider than it.
            if ((stringWidth = Game.font.stringWidth(this.speechText)) > Game.screenWidth - 30)
            {
                this.textScrollOffset++;
                Game.instance.drawPanelFrame(graphics, 0, Game.screenHeight / 3 - Game.fontHeight - 3, Game.screenWidth, Game.fontHeight + 6);
                graphics.setColor(-1);
                graphics.setClip(5, Game.screenHeight / 3 - Game.fontHeight - 3, Game.screenWidth - 10, Game.fontHeight + 6);
                graphics.drawString(this.speechText, 15 - this.textScrollOffset % stringWidth, Game.screenHeight / 3, 36);
            }
            else
            {
                Game.instance.drawPanelFrame(graphics, Game.screenWidth / 2 - stringWidth / 2 - 13, Game.screenHeight / 3 - Game.fontHeight - 3, stringWidth + 26, Game.fontHeight + 6);
                graphics.setColor(-1);
                graphics.drawString(this.speechText, Game.screenWidth >> 1, Game.screenHeight / 3, 33);
            }
        }

        // Each frame of a wait shows the title with '*' replaced by countdown / 10 + 1 and a bar
        // clipped to (total - left) * 87 / total pixels: with total 30 and 15 left the title shows
        // 2 and the bar is 43 pixels wide.
        if (waitCountdown > 0)
        {
            StringBuffer statusBuffer = new StringBuffer(this.pendingTitle);
            int starIndex;
            if ((starIndex = this.pendingTitle.indexOf("*")) != -1)
            {
                statusBuffer.deleteCharAt(starIndex);
                statusBuffer.insert(starIndex, TileGrid.waitCountdown / 10 + 1);
            }
            Game.fillBlackRect(graphics, 0, Game.screenHeight * 3 / 4 - 20, Game.screenWidth, 25);
            graphics.setColor(0);
            graphics.drawString(statusBuffer.toString(), Game.screenWidth / 2 + 1, Game.screenHeight * 3/4 - 2, 33);
            graphics.setColor(-1);
            graphics.drawString(statusBuffer.toString(), Game.screenWidth / 2, Game.screenHeight * 3/4 - 3, 33);
            graphics.drawImage(Game.getCachedImage("jd0"), Game.screenWidth / 2, Game.screenHeight * 3/4, 33);
            graphics.setClip(Game.screenWidth / 2 - 43, 0, (TileGrid.waitTotal - TileGrid.waitCountdown) * 87 / TileGrid.waitTotal, Game.screenHeight);
            graphics.drawImage(Game.getCachedImage("jd1"), Game.screenWidth / 2, Game.screenHeight * 3/4, 33);
            TileGrid.waitCountdown--;
        }
        else if (this.pendingMessage != null)
        {
            // Once the countdown has run out the pending command is sent a single time and input
            // is unlocked; clearing pendingMessage stops this branch from running again.
            TileGrid.waitCountdown = -1;
            Game.enqueueCommand(this.pendingMessage);
            Game.inputLocked = false;
            this.pendingTitle = null;
            this.pendingMessage = null;
        }

        for (int actorId = 0; actorId < this.actors.size(); actorId++)
        {
            ScriptRunner actor = (ScriptRunner)this.actors.elementAt(actorId);
            int drawY;
            drawY = actor.cellY * 8 - this.cameraY + this.offsetY - actor.spriteHeight;

            int drawX;
            if ((drawX = actor.cellX * 8 - this.cameraX + this.offsetX) < -actor.spriteWidth
                || drawX > TileGrid.viewWidth
                || drawY < 0
                || drawY > TileGrid.viewHeight)
            {
                continue;
            }
            // Actors with text layers get a speech bubble: its left edge is kept between 5 and
            // screenWidth - width - 9, it is raised above any overlay avatar, and with two layers
            // its box height is fixed at 40.
            if (actor.layers != null)
            {
                if ((drawX = drawX - actor.layers[0].width / 2 + 8) < 5)
                {
                    drawX = 5;
                }
                if (drawX > Game.screenWidth - actor.layers[0].width - 9)
                {
                    drawX = Game.screenWidth - actor.layers[0].width - 9;
                }
                int textOffset = 0;
                if (actor.overlaySpriteId != -1 && ScriptRunner.loadAvatar(actor.overlaySpriteId) != null)
                {
                    textOffset = textOffset + (ScriptRunner.loadAvatar(actor.overlaySpriteId).height + 2);
                }
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                int bubbleHeight;
                if (actor.layers[1] == null)
                {
                    bubbleHeight = actor.layers[0].height;
                }
                else
                {
                    bubbleHeight = 40;
                }
                graphics.setColor(-1);
                graphics.fillRoundRect(drawX - 4, drawY - textOffset - bubbleHeight - 4, actor.layers[0].width + 8, bubbleHeight + 4, 8, 8);
                graphics.setColor(0);
                graphics.drawRoundRect(drawX - 4, drawY - textOffset - bubbleHeight - 4, actor.layers[0].width + 8, bubbleHeight + 4, 8, 8);
                int textYOffset = 0;
                for (int textLayerId = 0; textLayerId < 2; textLayerId++)
                {
                    if (actor.layers[textLayerId] == null)
                    {
                        break;
                    }
                    actor.layers[textLayerId].draw(graphics, 0xFFFFFF, drawX, drawY - textOffset - bubbleHeight + textYOffset, false);
                    textYOffset += actor.layers[textLayerId].height;
                }
                // The "sa" image is anchored at its top centre (17) on the actor's horizontal
                // centre, at the bubble's bottom edge.
                graphics.drawImage(Game.getCachedImage("sa"), actor.cellX * 8 - this.cameraX + 8 + this.offsetX, drawY - textOffset, 17);
            }
            else
            {
                actor.layers = null;
            }
        }

        drawHud(graphics);
        if (this.flowerTimer >= 1)
        {
            drawPortrait(graphics, this.flowerType, this.flowerX, this.flowerY, this.flowerAnim);
            if (Game.frameCounter % 10 == 0)
            {
                this.flowerTimer--;
            }
        }
    }

    /**
     * Processes queued server messages in order: byte arrays go to handleBinaryPacket and strings
     * to handleCommand. A result of 0 leaves the message queued and moves past it, any other
     * result removes it, and a negative one stops the scan and is returned: -1 while a map
     * download is awaited, -2 after switching to the battle screen.
     */
    public final byte handleMessages(Vector messageQueue)
    {
        int index = 0;
        // While a map download is pending nothing else is processed; once Game holds both the name
        // and the data the map is loaded.
        if (Game.awaitingMapData)
        {
            if (Game.downloadedMapName == null || Game.downloadedMapData == null)
            {
                return -1;
            }
            else
            {
                loadMapAndReset(Game.downloadedMapData);
                Game.sendMapRequest();
                Game.awaitingMapData = false;
            }
        }
        while (index < messageQueue.size())
        {
            Object messageObj = messageQueue.elementAt(index);
            byte handleResult;

            if (messageObj.getClass().isArray())
            {
                handleResult = handleBinaryPacket((byte[])messageObj);
            }
            else
            {
                handleResult = handleCommand((String)messageObj);
            }

            if (handleResult != 0)
            {
                if (messageQueue.size() > index)
                {
                    messageQueue.removeElementAt(index);
                }
                if (handleResult < 0)
                {
                    return handleResult;
                }
                continue;
            }
            index++;
        }

        return 0;
    }

    /**
     * Handles text commands by prefix, the first match winning. Returns 1 when handled, 0 to leave
     * the message queued, and -2 after entering battle; any other "<r>" command is dropped with 1
     * and text without a known prefix stays queued.
     */
    private byte handleCommand(String messagePayload)
    {
        // While the wait bar runs, every command except "<r>walk" stays queued until it ends.
        if (TileGrid.waitCountdown > 0 && !messagePayload.startsWith("<r>walk"))
        {
            return 0;
        }
        // A "<a>" line starts or extends a scripted sequence: the first one sets battle mode,
        // creates the queue and loads the wait icon, and handleKey then runs the lines one by one.
        if (messagePayload.startsWith("<a>"))
        {
            if (this.scriptQueue == null)
            {
                Game.inBattle = true;
                this.scriptQueue = new Vector();
                this.waitIcon = Game.loadImage("dh");
                Game.statusTimer = -1;
            }
            this.scriptQueue.addElement(messagePayload);
            return 1;
        }
        if (messagePayload.startsWith("<cid"))
        {
            // The seed is the sum of the character codes of the id after the first five
            // characters: an id of "ab" gives 97 + 98 = 195.
            Game.lastLoginId = messagePayload.substring(5);
            Game.seed = 0;
            for (int i = 0; i < Game.lastLoginId.length(); i++)
            {
                Game.seed += Game.lastLoginId.charAt(i);
            }
            return 1;
        }
        if (messagePayload.startsWith("<r>bird"))
        {
            return 1;
        }
        if (messagePayload.startsWith("<r>tns"))
        {
            // Replaces the text table with comma-separated "key|text" tokens read from index 7:
            // "12|hello" adds Integer 12 and then "hello".
            this.textTable = new Vector();
            StringUtil.begin(messagePayload, 7, ",");
            String token;
            while ((token = StringUtil.next()) != null)
            {
                int separator = token.indexOf("|");
                this.textTable.addElement(new Integer(Integer.parseInt(token.substring(0, separator))));
                this.textTable.addElement(token.substring(separator + 1));
            }
            return 1;
        }
        if (messagePayload.startsWith("<r>wait"))
        {
            StringUtil.begin(messagePayload, 8, ",");
            // The first number times 10 becomes a frame countdown; the next two tokens are the
            // command sent when it ends and the title shown meanwhile, and input stays locked
            // until then.
            TileGrid.waitCountdown = Integer.parseInt(StringUtil.next()) * 10;
            TileGrid.waitTotal = TileGrid.waitCountdown;
            this.pendingMessage = StringUtil.next();
            this.pendingTitle = StringUtil.next();
            Game.statusTimer = -1;
            Game.inputLocked = true;
            return 1;
        }
        if (messagePayload.equals("<r>stop"))
        {
            this.heroState = -4;
            return 1;
        }
        if (messagePayload.equals("<r>noenter"))
        {
            Game.inputLocked = false;
            Game.statusTimer = -1;
            Game.instance.overlay.startTransitionHold(0, false);
            return 1;
        }
        if (messagePayload.equals("<r>cnt"))
        {
            Game.inputLocked = false;
            Game.statusTimer = -1;
            Game.instance.overlay.dirty = false;
            return 1;
        }
        if (messagePayload.startsWith("<r>intros"))
        {
            ScriptRunner.parseMessages(messagePayload);
            return 1;
        }
        if (messagePayload.startsWith("<r>npc"))
        {
            // The actor id lies between index 7 and the first ':'; text after it becomes
            // sourceText, and an empty tail clears it.
            int separator = messagePayload.indexOf(":");
            ScriptRunner actor;
            if ((actor = findActor(Integer.parseInt(messagePayload.substring(7, separator)))) != null)
            {
                if (separator == messagePayload.length() - 1)
                {
                    actor.sourceText = null;
                }
                else
                {
                    actor.sourceText = messagePayload.substring(separator + 1);
                }
            }
            return 1;
        }
        if (messagePayload.startsWith("<r>auto"))
        {
            // The character at index 8, just after "<r>auto ", turns auto fight on when it is '1'.
            if (messagePayload.charAt(8) == '1')
            {
                Game.autoFight = true;
            }
            else
            {
                Game.autoFight = false;
            }
            return 1;
        }
        if (messagePayload.startsWith("<r>turn"))
        {
            StringUtil.begin(messagePayload, 8, ",");
            String token;
            while ((token = StringUtil.next()) != null)
            {
                ScriptRunner actor;
                if ((actor = findActor(Integer.parseInt(token))) != null)
                {
                    actor.moving = true;
                }
            }
            return 1;
        }
        if (messagePayload.startsWith("<r>walk"))
        {
            // "<r>walk" and "<r>follow" both choose the hero, then recentre and redraw the map
            // around it; walk sets 0, which allows player movement, and follow sets -3, which
            // blocks it.
            this.heroId = (short)Integer.parseInt(messagePayload.substring(8));
            TileGrid.hero = findActor(this.heroId);
            if (TileGrid.hero != null)
            {
                centerCameraOn(TileGrid.hero);
            }
            this.heroState = 0;
            return 1;
        }
        if (messagePayload.startsWith("<r>follow"))
        {
            this.heroId = (short)Integer.parseInt(messagePayload.substring(10));
            TileGrid.hero = findActor(this.heroId);
            if (TileGrid.hero != null)
            {
                centerCameraOn(TileGrid.hero);
            }
            this.heroState = -3;
            return 1;
        }
        if (messagePayload.startsWith("<r>monster"))
        {
            this.monsterNum = Integer.parseInt(messagePayload.substring(11));
            return 1;
        }
        if (messagePayload.startsWith("<r>killcycle "))
        {
            TileGrid.killCycleTimer = Integer.parseInt(messagePayload.substring(13)) * 1000 / 150;
            return 1;
        }
        if (messagePayload.startsWith("<r>combat"))
        {
            // Starts an overlay transition, a random mode from 2 to 4 when the overlay is clean,
            // then builds the battle screen with the player id read from index 10.
            if (!Game.instance.overlay.dirty)
            {
                Game.instance.overlay.startTransitionHold(Math.abs(Game.random.nextInt() % 3) + 2, false);
            }
            else
            {
                Game.statusTimer = -1;
                Game.instance.overlay.startTransitionAt(Game.instance.overlay.mode, 6);
            }
            FightMenu battle = new FightMenu();
            Game.input.topTitle = null;
            battle.playerId = (short)Integer.parseInt(messagePayload.substring(10));
            Graphics graphics = null;
            // The map is redrawn centred on its middle into frontBuffer, with the covering layer
            // on top, and that image becomes the battle background; graphics stays null when the
            // view has no size.
            if (TileGrid.viewWidth > 0 && TileGrid.viewHeight > 0)
            {
                setCamera(this.mapCols / 2 * 16 - TileGrid.viewWidth / 2, this.mapRows / 2 * 16 - TileGrid.viewHeight / 2);
                renderMap(this.cameraX, this.cameraY);
                battle.background = TileGrid.frontBuffer;
                graphics = battle.background.getGraphics();
                drawUpperLayer(graphics, this.cameraX / 16 - 1, (this.cameraX + TileGrid.viewWidth) / 16 + 1, this.cameraY / 16 - 1, (this.cameraY + TileGrid.viewHeight) / 16 + 1);
            }
            Game.fillBlackRect(graphics, this.offsetX, this.offsetY, TileGrid.viewWidth, TileGrid.viewHeight);
            Game.currentScreen = battle;
            // Closes every screen except the root; i-- keeps the index on the element that slid
            // into the removed slot.
            for (int i = 0; i < Game.input.screenStack.size(); i++)
            {
                if (!Game.input.screenStack.elementAt(i).equals(Game.input.rootItem))
                {
                    Game.input.screenStack.removeElementAt(i--);
                }
            }
            // -2 tells handleMessages to stop, since the current screen is now the battle.
            return -2;
        }
        if (messagePayload.startsWith("<r>hide"))
        {
            setObjectVisible(messagePayload, (byte)0);
            return 1;
        }
        if (messagePayload.startsWith("<r>show"))
        {
            setObjectVisible(messagePayload, (byte)1);
            return 1;
        }
        if (messagePayload.startsWith("<r>anim"))
        {
            setAnimParams(messagePayload);
            return 1;
        }
        if (messagePayload.startsWith("<r>exp"))
        {
            StringUtil.begin(messagePayload, 7, ",");
            try
            {
                Integer.parseInt(StringUtil.next());
                Integer.parseInt(StringUtil.next());
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
            return 1;
        }
        if (messagePayload.startsWith("<r>path "))
        {
            // "<r>path x,y" names a target tile; it is checked against walkGrid and routed from
            // the hero's tile exactly like a tap.
            int targetX = Integer.parseInt(messagePayload.substring(messagePayload.indexOf(" ") + 1, messagePayload.indexOf(",")));
            int targetY = Integer.parseInt(messagePayload.substring(messagePayload.indexOf(",") + 1, messagePayload.length()));
            int heroCellX = TileGrid.hero.cellX / 2;
            int heroCellY = TileGrid.hero.cellY / 2;
            if (this.walkGrid == null
                || targetY < 0 || targetY >= this.walkGrid.length
                || targetX < 0 || targetX >= this.walkGrid[targetY].length)
            {
                return 1;
            }
            if (this.walkGrid[targetY][targetX] == 0)
            {
                Game.messageQueue.addElement("<pmg>此区域不能通过");
            }
            else
            {
                Vector routePoints;
                if ((routePoints = this.pathFinder.findPath(heroCellY, heroCellX, targetY, targetX)) != null)
                {
                    this.currentPath.removeAllElements();
                    this.currentPath = routePoints;
                    this.pathCursor.pixelX = heroCellX * 16;
                    this.pathCursor.pixelY = heroCellY * 16;
                }
            }
            return 1;
        }
        if (messagePayload.startsWith("<r>flower"))
        {
            // Fields are avatar type, tile x, tile y, frame, timer and actor id; x and y become
            // pixels.
            StringUtil.begin(messagePayload.substring(10), 0, ",");
            this.flowerType = Integer.parseInt(StringUtil.next());
            this.flowerX = Integer.parseInt(StringUtil.next()) * 16;
            this.flowerY = Integer.parseInt(StringUtil.next()) * 16;
            this.flowerAnim = Integer.parseInt(StringUtil.next());
            this.flowerTimer = Integer.parseInt(StringUtil.next());
            int actorId;
            if ((actorId = Integer.parseInt(StringUtil.next())) != -1 && findActor(actorId) != null)
            {
                // With a known actor the point is pulled in from the screen edges by the actor's
                // sprite size, and otherwise raised by the sprite height: x 0 with width 32
                // becomes 32. A raise from the x case can be followed by a second one from the
                // final else.
                ScriptRunner actor = findActor(actorId);
                // 贴近屏幕边缘时挪回屏幕内
                if (this.flowerX >= 0 && this.flowerX <= actor.spriteWidth)
                {
                    this.flowerX = actor.spriteWidth;
                    this.flowerY -= actor.spriteHeight;
                }
                else if (this.flowerX >= Game.screenWidth - actor.spriteWidth && this.flowerX <= Game.screenWidth)
                {
                    this.flowerX = Game.screenWidth - actor.spriteWidth;
                    this.flowerY -= actor.spriteHeight;
                }
                if (this.flowerY >= 0 && this.flowerY <= actor.spriteHeight)
                {
                    this.flowerY = actor.spriteHeight;
                }
                else if (this.flowerY >= Game.screenHeight - actor.spriteHeight && this.flowerY <= Game.screenHeight)
                {
                    this.flowerY = Game.screenHeight - actor.spriteHeight;
                }
                else
                {
                    this.flowerY -= actor.spriteHeight;
                }
            }
            return 1;
        }
        if (messagePayload.startsWith("<r>"))
        {
            return 1;
        }
        return 0;
    }

    /**
     * Parses one packet: bytes 0..1 give the body length, high byte first, byte 2 the type, and
     * fields from byte 3 are read through parsePos. Types are 1 map, 4 add actors, 5 append steps,
     * 6 remove actors, 7 place an actor, 13 header, 15 place on another actor, 19 parts, 23/25/27
     * cell patches, 29 triggers and 31 overlay. Returns 1, or -1 when the map must be fetched
     * first.
     */
    private byte handleBinaryPacket(byte[] packetData)
    {
        if (packetData.length < 3)
        {
            return 1;
        }
        // The packet must hold its declared body plus the two length bytes: a body of 300 (bytes 1
        // and 44) needs 302 bytes.
        if (packetData.length < packetData[0] * 256 + (packetData[1] & 0xFF) + 2)
        {
            return 1;
        }
        this.parsePos = 3;
        if (packetData[2] == 1)
        {
            if (packetData[this.parsePos] == 0 || packetData.length < 7)
            {
                return 1;
            }
            // The name's length byte carries 128 on top of the length; the trimmed name has its
            // last two characters replaced with "sj" to form the file name, so "abcdxy" becomes
            // "abcdsj".
            String mapName = new String(packetData, 4, (packetData[3] & 0xFF) - 128).trim();
            if ("".equals(mapName))
            {
                return 1;
            }
            this.firstFrame = true;
            this.textTable = new Vector();
            String mapFile = mapName.substring(0, mapName.length() - 2) + "sj";
            byte[] mapData = null;
            if (Game.downloadedMapName != null && Game.downloadedMapData != null)
            {
                if (mapFile.equals(Game.downloadedMapName))
                {
                    mapData = Game.downloadedMapData;
                    Game.sendMapRequest();
                }
            }
            else
            {
                mapData = (byte[])Game.mapFileCache.get(mapFile, Game.frameCounter);
            }
            if (mapData == null)
            {
                Game.enqueueCommand("#map 60 " + mapFile);
                Game.awaitingMapData = true;
                Game.statusTimer = 60;
                return -1;
            }
            loadMapAndReset(mapData);
        }
        else if (packetData[2] == 4)
        {
            // Each record is header string, sprite id, direction, npc id, tile x and tile y, and
            // the loop stops when 6 or fewer bytes remain. A sprite id above 65500 is instead a
            // count of part ids that follow: 65503 means 3 parts, and the first part becomes the
            // sprite id.
            while (this.parsePos < packetData.length - 6)
            {
                int[] partIds = null;
                String header = readString(packetData, this.parsePos);
                int spriteId;
                if ((spriteId = readVarInt(packetData, this.parsePos)) > 65500)
                {
                    int indexCount = spriteId - 65500;
                    partIds = new int[indexCount];
                    for (int k = 0; k < indexCount; k++)
                    {
                        partIds[k] = (short)readVarInt(packetData, this.parsePos);
                    }
                    spriteId = partIds[0];
                }
                byte direction;
                if ((direction = toDirection(readVarInt(packetData, this.parsePos))) == 0)
                {
                    direction = 1;
                }
                short npcId = (short)readVarInt(packetData, this.parsePos);
                int cellX = readVarInt(packetData, this.parsePos);
                int cellY = readVarInt(packetData, this.parsePos);
                if (partIds != null)
                {
                    addActor(header, spriteId, direction, npcId, cellX, cellY, partIds);
                    continue;
                }
                addActor(header, spriteId, direction, npcId, cellX, cellY, null);
            }
        }
        else if (packetData[2] == 5)
        {
            // After one skipped value, pairs of npc id and step value follow; each step is
            // appended as decimal text to that actor's pendingText, so step 3 on "12" gives "123".
            readVarInt(packetData, this.parsePos);
            while (this.parsePos < packetData.length)
            {
                short npcId = (short)readVarInt(packetData, this.parsePos);
                byte step = (byte)readVarInt(packetData, this.parsePos);
                ScriptRunner actor;
                if ((actor = findActor(npcId)) != null)
                {
                    if (actor.pendingText == null)
                    {
                        actor.pendingText = "";
                    }
                    actor.pendingText = actor.pendingText + step;
                }
            }
        }
        else if (packetData[2] == 6)
        {
            while (this.parsePos < packetData.length)
            {
                removeActor(readVarInt(packetData, this.parsePos));
            }
        }
        else if (packetData[2] == 7)
        {
            // Fields are npc id, tile x, tile y, two skipped values and direction. Both
            // coordinates being -1 keeps the position; otherwise the actor is placed there with
            // its step text emptied, and the camera recentres when it is the hero.
            int npcId = readVarInt(packetData, this.parsePos);
            byte cellX = (byte)readVarInt(packetData, this.parsePos);
            byte cellY = (byte)readVarInt(packetData, this.parsePos);
            readVarInt(packetData, this.parsePos);
            readVarInt(packetData, this.parsePos);
            byte direction = toDirection((byte)readVarInt(packetData, this.parsePos));
            ScriptRunner actor;
            if ((actor = findActor(npcId)) != null)
            {
                if (cellX != -1 || cellY != -1)
                {
                    setActorPos(actor, cellX, cellY);
                }
                actor.animFrame = direction;
                if (actor == TileGrid.hero)
                {
                    centerCameraOn(actor);
                }
            }
        }
        else if (packetData[2] == 13)
        {
            ScriptRunner actor;
            if ((actor = findActor(readVarInt(packetData, this.parsePos))) != null)
            {
                actor.parseHeader(readString(packetData, this.parsePos));
            }
        }
        else if (packetData[2] == 15)
        {
            // Puts the first actor on the second actor's tile and sets its frame straight from the
            // raw direction value.
            ScriptRunner actor = findActor(readVarInt(packetData, this.parsePos));
            ScriptRunner target = findActor(readVarInt(packetData, this.parsePos));
            readVarInt(packetData, this.parsePos);
            readVarInt(packetData, this.parsePos);
            byte direction = (byte)readVarInt(packetData, this.parsePos);
            if (actor != null && target != null)
            {
                setActorPos(actor, target.cellXHalf, target.cellYHalf);
                actor.animFrame = direction;
            }
        }
        else if (packetData[2] == 19)
        {
            // Only a count tag above 65500 is accepted; the part ids that follow either become the
            // actor's list or patch it slot by slot, and slot 0 then sets spriteId.
            ScriptRunner actor = findActor(readVarInt(packetData, this.parsePos));
            int countTag = readVarInt(packetData, this.parsePos);
            if (actor != null && countTag > 65500)
            {
                int indexCount = countTag - 65500;
                int[] partIds = new int[indexCount];
                for (int k = 0; k < indexCount; k++)
                {
                    partIds[k] = readVarInt(packetData, this.parsePos);
                }
                if (actor.partIds == null)
                {
                    actor.partIds = partIds;
                }
                else
                {
                    // 0xFFFF 表示保持原值
                    for (int k = 0; k < actor.partIds.length && k < partIds.length; k++)
                    {
                        if ((partIds[k] & 0xFFFF) != 65535)
                        {
                            actor.partIds[k] = partIds[k];
                        }
                    }
                }
                actor.spriteId = (short)actor.partIds[0];
            }
        }
        else if (packetData[2] == 23)
        {
            // Each record rewrites bytes 0 and 1 of one cell; cells outside the map are skipped.
            while (this.parsePos < packetData.length)
            {
                byte col = (byte)readVarInt(packetData, this.parsePos);
                byte row = (byte)readVarInt(packetData, this.parsePos);
                byte tileSetAndHeight = (byte)readVarInt(packetData, this.parsePos);
                byte lowerTile = (byte)readVarInt(packetData, this.parsePos);
                if (isInsideMap(col, row))
                {
                    this.cellData[(row * this.mapCols + col) * 4] = tileSetAndHeight;
                    this.cellData[(row * this.mapCols + col) * 4 + 1] = lowerTile;
                }
            }
        }
        else if (packetData[2] == 25)
        {
            // Each record rewrites the upper tile byte and the flag byte of one cell.
            while (this.parsePos < packetData.length)
            {
                byte col = (byte)readVarInt(packetData, this.parsePos);
                byte row = (byte)readVarInt(packetData, this.parsePos);
                byte upperTile = (byte)readVarInt(packetData, this.parsePos);
                byte flags = (byte)readVarInt(packetData, this.parsePos);
                if (isInsideMap(col, row))
                {
                    this.cellData[(row * this.mapCols + col) * 4 + 2] = upperTile;
                    this.cellData[(row * this.mapCols + col) * 4 + 3] = flags;
                }
            }
        }
        else if (packetData[2] == 27)
        {
            // Each record rewrites only the flag byte of one cell.
            while (this.parsePos < packetData.length)
            {
                byte col = (byte)readVarInt(packetData, this.parsePos);
                byte row = (byte)readVarInt(packetData, this.parsePos);
                byte flags = (byte)readVarInt(packetData, this.parsePos);
                if (isInsideMap(col, row))
                {
                    this.cellData[(row * this.mapCols + col) * 4 + 3] = flags;
                }
            }
        }
        else if (packetData[2] == 29)
        {
            // Each record sets the value of the trigger on its tile, appending a new 4-byte record
            // when that tile has none.
            while (this.parsePos < packetData.length)
            {
                byte col = (byte)readVarInt(packetData, this.parsePos);
                byte row = (byte)readVarInt(packetData, this.parsePos);
                short value = (short)readVarInt(packetData, this.parsePos);
                boolean found = false;
                for (int k = 0; k < this.triggerTable.length / 4; k++)
                {
                    if (this.triggerTable[k * 4] == col && this.triggerTable[k * 4 + 1] == row)
                    {
                        this.triggerTable[k * 4 + 2] = (byte)(value & 0xFF);
                        this.triggerTable[k * 4 + 3] = (byte)(value >> 8 & 0xFF);
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    byte[] grown = new byte[this.triggerTable.length + 4];
                    System.arraycopy(this.triggerTable, 0, grown, 0, this.triggerTable.length);
                    grown[this.triggerTable.length] = col;
                    grown[this.triggerTable.length + 1] = row;
                    grown[this.triggerTable.length + 2] = (byte)(value & 0xFF);
                    grown[this.triggerTable.length + 3] = (byte)(value >> 8 & 0xFF);
                    this.triggerTable = grown;
                }
            }
        }
        else
        {
            ScriptRunner actor;
            // Type 31 sets an actor's overlay avatar, frame and x offset; a packet that ends right
            // after the id clears the overlay with -1.
            if (packetData[2] == 31 && (actor = findActor(readVarInt(packetData, this.parsePos))) != null)
            {
                if (this.parsePos < packetData.length)
                {
                    actor.overlaySpriteId = (short)readVarInt(packetData, this.parsePos);
                    actor.overlayFrame = (byte)readVarInt(packetData, this.parsePos);
                    actor.overlayOffsetX = (byte)readVarInt(packetData, this.parsePos);
                }
                else
                {
                    actor.overlaySpriteId = -1;
                }
            }
        }
        return 1;
    }

    /**
     * Steps the running action once and, when none remains, takes queued lines until one starts an
     * action. Returns 0 while the script continues and -1 once the queue is empty, after sending
     * storyend, leaving battle mode and recentring on the hero. Type 5 has no step here; it ends
     * only when renderMap clears currentAction.
     */
    private byte advanceScript()
    {
        // 动作类型：1 震屏，2 镜头移动，3 等待对话，4 延时，5 等待服务器
        if (this.currentAction != null)
        {
            if (this.currentAction[0] == 1)
            {
                this.currentAction[1]--;
                // The previous offset is undone before a new one in -3..3 is applied, so after the
                // last step Game.backBuffer is back at its original origin.
                Game.backBuffer.translate(-this.shakeX, -this.shakeY);
                this.shakeX = Game.random.nextInt() % 4;
                this.shakeY = Game.random.nextInt() % 4;
                if (this.currentAction[1] != 0)
                {
                    Game.backBuffer.translate(this.shakeX, this.shakeY);
                }
                else
                {
                    this.currentAction = null;
                    this.shakeX = 0;
                    this.shakeY = 0;
                }
            }
            else if (this.currentAction[0] == 2)
            {
                if (this.currentAction[1] <= 0)
                {
                    setCamera(this.currentAction[2], this.currentAction[3]);
                    this.currentAction = null;
                }
                else
                {
                    // Each step covers 1/n of the remaining distance, so the camera lands exactly
                    // on the target: from 0 to 100 in 4 steps it goes 25, 50, 75, 100.
                    setCamera(this.cameraX + (this.currentAction[2] - this.cameraX) / this.currentAction[1], this.cameraY + (this.currentAction[3] - this.cameraY) / this.currentAction[1]);
                    this.currentAction[1]--;
                }
            }
            else if (this.currentAction[0] == 3)
            {
                this.currentAction[1]--;
                if (this.currentAction[1] <= 0)
                {
                    // When the dialog time runs out every screen except the root is closed; the
                    // action also ends early once the player has closed all screens.
                    for (int i = 0; i < Game.input.screenStack.size(); i++)
                    {
                        if (!Game.input.screenStack.elementAt(i).equals(Game.input.rootItem))
                        {
                            Game.input.screenStack.removeElementAt(i--);
                        }
                    }
                    Game.input.waiting = false;
                    this.currentAction = null;
                }
                if (Game.input.screenStack.size() == 0)
                {
                    this.currentAction = null;
                }
            }
            else if (this.currentAction[0] == 4)
            {
                this.currentAction[1]--;
                if (this.currentAction[1] <= 0)
                {
                    this.currentAction = null;
                }
            }
        }
        if (this.currentAction != null)
        {
            return 0;
        }
        if (this.scriptQueue.size() <= 0)
        {
            this.waitIconVisible = true;
            if (this.endStoryId == null)
            {
                Game.enqueueCommand("storyend");
            }
            else
            {
                Game.enqueueCommand("storyend " + this.endStoryId);
                this.endStoryId = null;
            }
            Game.inBattle = false;
            setCamera(TileGrid.hero.cellX * 8 - TileGrid.viewWidth / 2, TileGrid.hero.cellY * 8 - TileGrid.viewHeight / 2);
            return -1;
        }
        // Lines such as 'c', 'd' or 'm' start no action, so several are consumed in one call until
        // a line starts an action or the queue empties.
        do
        {
            String scriptLine = (String)this.scriptQueue.firstElement();
            this.currentAction = parseScriptLine(scriptLine);
            this.scriptQueue.removeElement(scriptLine);
        }
        while (this.currentAction == null && this.scriptQueue.size() > 0);
        return 0;
    }

    /**
     * Script lines are "<a>" plus a type character, a space, and arguments from index 5. Types
     * that take time store an action in currentAction and return it; the others act at once and
     * return null, since currentAction is null on entry.
     */
    private int[] parseScriptLine(String scriptLine)
    {
        char lineType;
        if ((lineType = scriptLine.charAt(3)) == 's')
        {
            int durationEnd = scriptLine.indexOf(" ", 5);
            int duration = Integer.parseInt(scriptLine.substring(5, durationEnd));
            this.currentAction = new int[2];
            this.currentAction[0] = 3;
            // A duration of 0 or less is stored as -1; the text after the duration opens a prompt
            // when it starts with "<pmg" and a dialog otherwise.
            this.currentAction[1] = duration > 0 ? duration : -1;
            String text;
            if ((text = scriptLine.substring(durationEnd + 1)).startsWith("<pmg"))
            {
                Game.input.showPrompt(text);
            }
            else
            {
                Game.input.showDialog(text);
            }
            Game.inputLocked = false;
        }
        else if (lineType == 'k')
        {
            this.currentAction = new int[4];
            this.currentAction[0] = 1;
            // A shake lasts the given number of steps, or 4 when that is below 1.
            this.currentAction[1] = Integer.parseInt(scriptLine.substring(5));
            if (this.currentAction[1] < 1)
            {
                this.currentAction[1] = 4;
            }
            this.shakeX = 0;
            this.shakeY = 0;
            this.currentAction[2] = this.shakeX;
            Game.inputLocked = true;
        }
        else if (lineType != 'f' && lineType != 'z')
        {
            if (lineType == 'c')
            {
                int headerEnd = scriptLine.indexOf(" ", 5);
                String header = scriptLine.substring(5, headerEnd);
                int spriteIdEnd = scriptLine.indexOf(" ", headerEnd + 1);
                int spriteId;
                // Sprite id 0 copies the hero's sprite; the remaining fields are direction, npc
                // id, tile x and tile y.
                if ((spriteId = Integer.parseInt(scriptLine.substring(headerEnd + 1, spriteIdEnd))) == 0)
                {
                    spriteId = TileGrid.hero.spriteId;
                }
                int directionEnd = scriptLine.indexOf(" ", spriteIdEnd + 1);
                int direction = Integer.parseInt(scriptLine.substring(spriteIdEnd + 1, directionEnd));
                int npcIdEnd = scriptLine.indexOf(" ", directionEnd + 1);
                int npcId = Integer.parseInt(scriptLine.substring(directionEnd + 1, npcIdEnd));
                int xEnd = scriptLine.indexOf(" ", npcIdEnd + 1);
                addActor(header, spriteId, direction, npcId, Integer.parseInt(scriptLine.substring(npcIdEnd + 1, xEnd)),
                    Integer.parseInt(scriptLine.substring(xEnd + 1)), null);
            }
            else if (lineType == 'n')
            {
                this.endStoryId = scriptLine.substring(5);
            }
            else if (lineType == 'd')
            {
                removeActor(Integer.parseInt(scriptLine.substring(5)));
            }
            else if (lineType == 'm')
            {
                // The last space splits the actor id from the step text appended to its
                // pendingText.
                int lastSpace = scriptLine.lastIndexOf(' ');
                ScriptRunner actor;
                if ((actor = findActor(Integer.parseInt(scriptLine.substring(5, lastSpace)))) != null)
                {
                    if (actor.pendingText == null)
                    {
                        actor.pendingText = "";
                    }
                    actor.pendingText = actor.pendingText + scriptLine.substring(lastSpace + 1);
                }
                Game.inputLocked = true;
            }
            else if (lineType == 'a')
            {
                // Sends the rest of the line prefixed with "~t l " and waits as action type 5.
                Game.enqueueCommand("~t l " + scriptLine.substring(5));
                Game.inputLocked = true;
                this.currentAction = new int[2];
                this.currentAction[0] = 5;
                Game.statusTimer = 60;
                Game.instance.overlay.startTransitionHold(1, false);
            }
            else if (lineType == 'w')
            {
                this.currentAction = new int[2];
                this.currentAction[0] = 4;
                this.currentAction[1] = Integer.parseInt(scriptLine.substring(5));
                Game.inputLocked = true;
            }
            else if (lineType == 'p')
            {
                if (TileGrid.hero == null)
                {
                    TileGrid.hero = findActor(this.heroId);
                }
                if (TileGrid.hero != null)
                {
                    if (TileGrid.hero.pendingText == null)
                    {
                        TileGrid.hero.pendingText = "";
                    }
                    TileGrid.hero.pendingText = TileGrid.hero.pendingText + scriptLine.substring(5);
                }
                Game.inputLocked = true;
            }
            else if (lineType == 'l')
            {
                Game.inputLocked = false;
            }
            else if (lineType == 't')
            {
                char overlayId;
                // '0' clears the overlay and drops three cached overlay images; any other
                // character selects "tou" followed by it.
                if ((overlayId = scriptLine.charAt(5)) == '0')
                {
                    this.overlayName = null;
                    Game.imageCache.remove("tou3");
                    Game.imageCache.remove("tou7");
                    Game.imageCache.remove("toua");
                }
                else
                {
                    this.overlayName = "tou" + overlayId;
                }
            }
            else if (lineType == 'r')
            {
                Game.enqueueCommand(scriptLine.substring(5));
            }
            else if (lineType == 'h')
            {
                this.waitIconVisible = false;
            }
        }
        else
        {
            // 'f' and 'z' move the camera over n steps, 4 when n is below 1. 'f' centres on a
            // tile, so tile x 20 with a 240-pixel view targets 320 - 120 = 200; 'z' moves by a
            // tile offset from the current camera.
            int durationEnd = scriptLine.indexOf(" ", 5);
            this.currentAction = new int[4];
            this.currentAction[0] = 2;
            this.currentAction[1] = Integer.parseInt(scriptLine.substring(5, durationEnd));
            if (this.currentAction[1] < 1)
            {
                this.currentAction[1] = 4;
            }
            int xEnd = scriptLine.indexOf(" ", durationEnd + 1);
            this.currentAction[2] = Integer.parseInt(scriptLine.substring(durationEnd + 1, xEnd));
            this.currentAction[3] = Integer.parseInt(scriptLine.substring(xEnd + 1));
            if (lineType == 'z')
            {
                this.currentAction[2] = this.currentAction[2] * 16 + this.cameraX;
                this.currentAction[3] = this.currentAction[3] * 16 + this.cameraY;
            }
            else
            {
                this.currentAction[2] = this.currentAction[2] * 16 - TileGrid.viewWidth / 2;
                this.currentAction[3] = this.currentAction[3] * 16 - TileGrid.viewHeight / 2;
            }
            // When the target x differs from the camera, the target y is replaced by the current
            // y, so such a move is horizontal only.
            if (this.currentAction[2] != this.cameraX)
            {
                this.currentAction[3] = this.cameraY;
            }
            Game.inputLocked = true;
        }
        return this.currentAction;
    }

    /**
     * Creates an actor at tile (startX, startY) with half-tile position and step target both set
     * to twice those values, so it starts at rest. Sprite height comes from its avatar or defaults
     * to 32, and width is 32.
     */
    private void addActor(String header, int spriteId, int direction, int npcId, int startX, int startY, int[] partIds)
    {
        ScriptRunner actor = new ScriptRunner();
        actor.loaded = true;
        actor.parseHeader(header);
        actor.spriteId = (short)spriteId;
        if (ScriptRunner.loadAvatar(actor.spriteId) != null)
        {
            actor.spriteHeight = ScriptRunner.loadAvatar(actor.spriteId).height;
        }
        else
        {
            actor.spriteHeight = 32;
        }
        actor.spriteWidth = 32;
        if (partIds != null)
        {
            actor.partIds = partIds;
        }
        actor.animFrame = (byte)direction;
        actor.npcId = (short)npcId;
        actor.cellXHalf = startX;
        actor.cellYHalf = startY;
        actor.cellX = actor.cellXHalf * 2;
        actor.cellY = actor.cellYHalf * 2;
        actor.tileX = actor.cellX;
        actor.tileY = actor.cellY;
        // 高4位是名字颜色
        if (actor.npcId < 0 || actor.npcId > 4096)
        {
            // Ids below 0 or above 4096 carry a colour index in bits 12..15: 0x3005 gives colour 3
            // (0x00FF00) and id 5.
            actor.titleColor = colorOf((actor.npcId >> 12) & 0xF);
            actor.npcId &= 0xFFF;
        }
        this.actors.addElement(actor);
    }

    /**
     * Ids follow index 8, after "<r>hide " or "<r>show "; each sets byte 10 of the first object
     * whose byte 11 equals it.
     */
    private void setObjectVisible(String messagePayload, byte visibleFlag)
    {
        StringUtil.begin(messagePayload, 8, ",");
        String token;
        while ((token = StringUtil.next()) != null)
        {
            int objectId = Integer.parseInt(token);
            for (int i = 0; i < this.objectRecords.length / 12; i++)
            {
                if ((this.objectRecords[12 * i + 11] & 0xFF) == objectId)
                {
                    this.objectRecords[12 * i + 10] = visibleFlag;
                    break;
                }
            }
        }
    }

    /**
     * Reads four numbers after "<r>anim ": object id, mode, target x and target y; render then
     * passes them to moveObject every frame.
     */
    private void setAnimParams(String messagePayload)
    {
        this.animParams = new int[4];
        StringUtil.begin(messagePayload, 8, ",");
        for (int i = 0; i < this.animParams.length; i++)
        {
            this.animParams[i] = Integer.parseInt(StringUtil.next());
        }
    }

    /**
     * Mode 0 moves the object 8 pixels per call on each axis still 8 or more away, so it stops
     * within 8 pixels: x 100 toward 130 goes 108, 116, 124 and stays. Other modes, or immediate,
     * jump to the target. Unknown ids are ignored.
     */
    private void moveObject(int[] params, boolean immediate)
    {
        int recordId = -1;
        for (int i = 0; i < this.objectRecords.length / 12; i++)
        {
            if ((this.objectRecords[i * 12 + 11] & 0xFF) == params[0])
            {
                recordId = i;
                break;
            }
        }
        if (recordId == -1)
        {
            return;
        }
        int base = recordId * 12;
        int x = (this.objectRecords[base + 4] & 0xFF) + ((this.objectRecords[base + 5] & 0xFF) << 8);
        int y = (this.objectRecords[base + 6] & 0xFF) + ((this.objectRecords[base + 7] & 0xFF) << 8);
        if (params[1] == 0 && !immediate)
        {
            // 每帧最多移动8像素
            if (Math.abs(x - params[2]) >= 8)
            {
                x += x > params[2] ? -8 : 8;
            }
            if (Math.abs(y - params[3]) >= 8)
            {
                y += y > params[3] ? -8 : 8;
            }
        }
        else
        {
            x = params[2];
            y = params[3];
        }
        this.objectRecords[base + 4] = (byte)(x & 0xFF);
        this.objectRecords[base + 5] = (byte)(x >> 8 & 0xFF);
        this.objectRecords[base + 6] = (byte)(y & 0xFF);
        this.objectRecords[base + 7] = (byte)(y >> 8 & 0xFF);
        if (Math.abs(x - params[2]) <= 8)
        {
            Math.abs(y - params[3]);
        }
    }

    /**
     * Redraws every visible cell into frontBuffer for the given camera and clears bufferDirty, so
     * drawBuffer can scroll from it afterwards. It also clears a positive statusTimer and the
     * running script action.
     */
    private void renderMap(int viewX, int viewY)
    {
        TileGrid.bufferDirty = false;
        this.frontBufferGraphics = TileGrid.frontBuffer.getGraphics();
        this.frontBufferGraphics.setFont(Game.font);
        this.frontBufferGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        this.frontBufferGraphics.setColor(0);
        this.frontBufferGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        int startCol = viewX / 16 - 1;
        int endCol = (viewX + TileGrid.viewWidth) / 16 + 1;
        int startRow = viewY / 16 - 1;
        int endRow = (viewY + TileGrid.viewHeight) / 16 + 1;
        for (int row = startRow; row < endRow; row++)
        {
            if (row >= 0 && row < this.mapRows)
            {
                int screenY = row * 16 - viewY;
                for (int col = startCol; col < endCol; col++)
                {
                    int screenX;
                    if (col >= 0 && col < this.mapCols && (screenX = col * 16 - viewX) >= -16 && screenX <= TileGrid.viewWidth && screenY >= -16
                        && screenY <= TileGrid.viewHeight)
                    {
                        if (this.firstFrame)
                        {
                            this.firstFrame = false;
                        }
                        drawCell(this.frontBufferGraphics, col, row, screenX + this.offsetX, screenY + this.offsetY);
                    }
                }
            }
        }
        if (Game.statusTimer > 0)
        {
            Game.statusTimer = -1;
        }
        this.currentAction = null;
    }

    /**
     * Draws the map layer. When the camera has moved, the old frame is copied into backBuffer
     * shifted by the movement, only the newly exposed columns and rows are drawn, and the two
     * buffers and their Graphics are swapped.
     */
    private void drawBuffer(Graphics g, int startCol, int endCol, int startRow, int endRow)
    {
        if (TileGrid.bufferDirty)
        {
            return;
        }
        if (this.cameraX != this.lastCameraX || this.cameraY != this.lastCameraY)
        {
            // 复制上一帧并只重画新露出的行列
            this.backBufferGraphics = TileGrid.backBuffer.getGraphics();
            this.backBufferGraphics.setFont(Game.font);
            this.backBufferGraphics = TileGrid.backBuffer.getGraphics();
            // The unclipped copy fills the area outside the view; the clipped one shifts the map
            // by the camera movement.
            this.backBufferGraphics.drawImage(TileGrid.frontBuffer, 0, 0, 20);
            this.backBufferGraphics.setClip(this.offsetX, this.offsetY, TileGrid.viewWidth, TileGrid.viewHeight);
            this.backBufferGraphics.drawImage(TileGrid.frontBuffer, this.lastCameraX - this.cameraX, this.lastCameraY - this.cameraY, 20);
            if (this.cameraX != this.lastCameraX)
            {
                // Camera moved left from 108 to 100: endCol becomes 108 / 16 = 6 and startCol
                // stays 100 / 16 - 1 = 5, so columns 5..6 are redrawn. Moved right from 100 to
                // 108: startCol becomes (100 + 240) / 16 = 21 and endCol stays (108 + 240) / 16 +
                // 1 = 22.
                if (this.lastCameraX - this.cameraX > 0)
                {
                    endCol = this.lastCameraX / 16;
                }
                else
                {
                    startCol = (this.lastCameraX + TileGrid.viewWidth) / 16;
                }
                this.lastCameraX = this.cameraX;
            }
            if (this.cameraY != this.lastCameraY)
            {
                if (this.lastCameraY - this.cameraY > 0)
                {
                    endRow = this.lastCameraY / 16;
                }
                else
                {
                    startRow = (this.lastCameraY + TileGrid.viewHeight) / 16;
                }
                this.lastCameraY = this.cameraY;
            }
            for (int row = startRow; row <= endRow; row++)
            {
                if (row >= 0 && row < this.mapRows)
                {
                    int screenY = row * 16 - this.cameraY;
                    for (int col = startCol; col <= endCol; col++)
                    {
                        int screenX;
                        if (col >= 0 && col < this.mapCols && (screenX = col * 16 - this.cameraX) > -16 && screenX < TileGrid.viewWidth && screenY > -16
                            && screenY < TileGrid.viewHeight)
                        {
                            drawCell(this.backBufferGraphics, col, row, screenX + this.offsetX, screenY + this.offsetY);
                        }
                    }
                }
            }
            Image image = TileGrid.frontBuffer;
            TileGrid.frontBuffer = TileGrid.backBuffer;
            TileGrid.backBuffer = image;
            Graphics graphics = this.frontBufferGraphics;
            this.frontBufferGraphics = this.backBufferGraphics;
            this.backBufferGraphics = graphics;
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.drawImage(TileGrid.frontBuffer, 0, 0, 20);
    }

    /**
     * Draws one cell's lower tile and, unless flag 0x80 moves it to the covering layer, its upper
     * tile. Tile-set cells use drawQuad with the lower byte; index 15 cells draw the frame table's
     * base tile for the lower byte, 255 meaning none.
     */
    private void drawCell(Graphics g, int mapCol, int mapRow, int screenX, int screenY)
    {
        int cellIndex = (mapRow * this.mapCols + mapCol) * 4;
        int tileSetId;
        if ((tileSetId = this.cellData[cellIndex] & 0xF) < 15)
        {
            this.tileSets[tileSetId].drawQuad(g, screenX, screenY, this.cellData[cellIndex + 1], Game.frameCounter);
        }
        else
        {
            g.setClip(screenX, screenY, 16, 16);
            int frameId;
            if ((frameId = this.cellData[cellIndex + 1] & 0xFF) < 255)
            {
                int tileIndex;
                // Indices from 512 pick strip (i - 512) / 16 at column (i - 512) % 16. Lower ones
                // pick sheet i >> 6 and, inside it, column i & 7 and row (i & 63) >> 3, so 75 is
                // sheet 1, column 3, row 1; the image is shifted so that tile lands in the 16x16
                // clip.
                if ((tileIndex = this.tileFrameBase[frameId]) >= 512)
                {
                    tileIndex -= 512;
                    g.drawImage(this.bigImages[tileIndex / 16], screenX - 16 * (tileIndex % 16), screenY, 20);
                }
                else
                {
                    g.drawImage(TileGrid.tileSheets[tileIndex >> 6], screenX - 16 * (tileIndex & 0x3F & 7), screenY - 16 * ((tileIndex & 0x3F) >> 3), 20);
                }
            }
        }
        if ((this.cellData[cellIndex + 3] & 0x80) == 0)
        {
            drawUpperTile(g, mapCol, mapRow, screenX, screenY, Game.frameCounter);
        }
    }

    /**
     * Repaints each listed cell that is in view over the scrolled buffer every frame, so its
     * animation advances without a full redraw.
     */
    private void redrawAnimatedCells(Graphics graphics)
    {
        int count = this.animatedCells.size();
        for (int i = 0; i < count; i++)
        {
            byte[] cellPos = (byte[])this.animatedCells.elementAt(i);
            int screenY = cellPos[1] * 16 - this.cameraY;
            int screenX;
            if ((screenX = cellPos[0] * 16 - this.cameraX) > -16 && screenX < TileGrid.viewWidth && screenY > -16 && screenY < TileGrid.viewHeight)
            {
                drawCell(graphics, cellPos[0], cellPos[1], screenX + this.offsetX, screenY + this.offsetY);
            }
        }
    }

    /**
     * Draws visible objects (byte 10 non-zero) whose box overlaps the view, using the Image at the
     * cache slot stored in byte 0.
     */
    private void drawObjectImages(Graphics graphics)
    {
        for (int i = 0; i < this.objectRecords.length / 12; i++)
        {
            int base = i * 12;
            if (this.objectRecords[base + 10] != 0)
            {
                int screenX = (this.objectRecords[base + 4] & 0xFF) + ((this.objectRecords[base + 5] & 0xFF) << 8) - this.cameraX;
                int screenY = (this.objectRecords[base + 6] & 0xFF) + ((this.objectRecords[base + 7] & 0xFF) << 8) - this.cameraY;
                if (screenX > -(this.objectRecords[base + 8] & 0xFF) && screenX < TileGrid.viewWidth && screenY > -(this.objectRecords[base + 9] & 0xFF) && screenY < TileGrid.viewHeight)
                {
                    graphics.setClip(screenX, screenY, this.objectRecords[base + 8] & 0xFF, this.objectRecords[base + 9] & 0xFF);
                    Image image = (Image)this.imageCache.elementAt(this.objectRecords[base]);
                    graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    graphics.drawImage(image, screenX + this.offsetX, screenY + this.offsetY, 20);
                }
            }
        }
    }

    /**
     * Draws only the upper tiles of cells flagged 0x80, the layer that covers actors; both ranges
     * include their end values.
     */
    private void drawUpperLayer(Graphics graphics, int startCol, int endCol, int startRow, int endRow)
    {
        for (int row = startRow; row < endRow + 1; row++)
        {
            if (row >= 0 && row < this.mapRows)
            {
                int screenY = row * 16 - this.cameraY;
                for (int col = startCol; col < endCol + 1; col++)
                {
                    int screenX;
                    if (col >= 0 && col < this.mapCols && (screenX = col * 16 - this.cameraX) > -16 && screenX < TileGrid.viewWidth && screenY > -16 && screenY < TileGrid.viewHeight
                        && (this.cellData[(row * this.mapCols + col) * 4 + 3] & 0x80) > 0)
                    {
                        drawUpperTile(graphics, col, row, screenX + this.offsetX, screenY + this.offsetY, Game.frameCounter);
                    }
                }
            }
        }
    }

    /**
     * Draws a cell's upper frame-table tile, 255 meaning none. A frame count n above 0 cycles n +
     * 1 consecutive tiles, one every 2 ticks: with n = 3 and base 40, tick 10 shows 40 + 5 % 4 =
     * 41.
     */
    private void drawUpperTile(Graphics graphics, int mapCol, int mapRow, int screenX, int screenY, int tick)
    {
        int cellIndex = (mapRow * this.mapCols + mapCol) * 4;
        int frameId;
        if ((frameId = this.cellData[cellIndex + 2] & 0xFF) == 255)
        {
            return;
        }
        graphics.setClip(screenX, screenY, 16, 16);
        if (this.tileFrameBase[frameId] >= 512)
        {
            if (this.tileFrameCount[frameId] > 0)
            {
                int tileIndex = this.tileFrameBase[frameId] - 512 + tick / 2 % (this.tileFrameCount[frameId] + 1);
                graphics.drawImage(this.bigImages[tileIndex / 16], screenX - 16 * (tileIndex % 16), screenY, 20);
                return;
            }
            int tileIndex = this.tileFrameBase[frameId] - 512;
            graphics.drawImage(this.bigImages[tileIndex / 16], screenX - 16 * (tileIndex % 16), screenY, 20);
            return;
        }
        if (this.tileFrameCount[frameId] > 0)
        {
            int tileIndex = this.tileFrameBase[frameId] + tick / 2 % (this.tileFrameCount[frameId] + 1);
            graphics.drawImage(TileGrid.tileSheets[tileIndex >> 6], screenX - 16 * (tileIndex & 0x3F & 7), screenY - 16 * ((tileIndex & 0x3F) >> 3), 20);
            return;
        }
        short tileIndex = this.tileFrameBase[frameId];
        graphics.drawImage(TileGrid.tileSheets[tileIndex >> 6], screenX - 16 * (tileIndex & 0x3F & 7), screenY - 16 * ((tileIndex & 0x3F) >> 3), 20);
    }

    /**
     * Ground height comes from the high nibble of the cell's first byte, with 12..15 turned into
     * -3..0, and the body is drawn 16 - height pixels lower: height 4 gives 12 and 13 gives 18.
     * When the actor's avatar is not loaded, avatar 20 with fixed parts stands in once 50 frames
     * have passed since the map loaded.
     */
    private void drawActorBody(Graphics graphics, ScriptRunner actor, int screenX, int screenY)
    {
        if (actor.loaded && actor.spriteId != -1)
        {
            int groundHeight;
            if ((groundHeight = this.cellData[(actor.cellXHalf + actor.cellYHalf * this.mapCols) * 4] >> 4 & 0xF) > 11)
            {
                groundHeight -= 15;
            }
            int drawY = screenY + (16 - groundHeight);
            Avatar avatar;
            if ((avatar = ScriptRunner.loadAvatar(actor.spriteId)) != null)
            {
                avatar.draw(graphics, actor.partIds, screenX, drawY, actor.animFrame, Game.frameCounter);
                actor.spriteHeight = avatar.height;
                return;
            }
            // 形象未加载时稍后用默认形象代替
            if (Game.frameCounter > this.mapLoadTick + 50)
            {
                Avatar fallback = ScriptRunner.loadAvatar(20);
                fallback.draw(graphics, new int[]{11, 201, 301, 0, 0, 0, 101}, screenX, drawY, 0, Game.frameCounter);
                actor.spriteHeight = fallback.height;
            }
        }
    }

    /**
     * Draws the name with a 1-pixel black shadow and, for the selected actors, the textLayer above
     * it. With frameStep 0 the hero gets both and ids 1000 and up get the name; with 1 ids below
     * 1000 get both and the others the name; other frameStep values draw nothing.
     */
    private void drawActorLabel(Graphics graphics, ScriptRunner actor, int screenX, int screenY)
    {
        if (this.cellData == null)
        {
            return;
        }
        int groundHeight;
        if ((groundHeight = this.cellData[(actor.cellXHalf + actor.cellYHalf * this.mapCols) * 4] >> 4 & 0xF) > 11)
        {
            groundHeight -= 15;
        }
        int labelY = screenY + (12 - groundHeight) - actor.spriteHeight - Game.fontHeight + 5;
        if (Game.frameStep == 0)
        {
            if (actor == TileGrid.hero)
            {
                if (actor.title != null)
                {
                    Game.drawTextLine(graphics, screenX + 9, labelY + 1, actor.title, 0, 17);
                    Game.drawTextLine(graphics, screenX + 8, labelY, actor.title, actor.titleColor, 17);
                }
                if (actor.textLayer.text != null)
                {
                    actor.textLayer.draw(graphics, 0xFFFFFF, screenX + 8 - actor.textLayer.width / 2, labelY - Game.fontHeight, false);
                    return;
                }
            }
            else if (actor.npcId >= 1000 && actor.title != null)
            {
                Game.drawTextLine(graphics, screenX + 9, labelY + 1, actor.title, 0, 17);
                Game.drawTextLine(graphics, screenX + 8, labelY, actor.title, actor.titleColor, 17);
                return;
            }
        }
        else if (Game.frameStep == 1)
        {
            if (actor.npcId < 1000)
            {
                if (actor.title != null)
                {
                    Game.drawTextLine(graphics, screenX + 9, labelY + 1, actor.title, 0, 17);
                    Game.drawTextLine(graphics, screenX + 8, labelY, actor.title, actor.titleColor, 17);
                }
                if (actor.textLayer.text != null)
                {
                    actor.textLayer.draw(graphics, 0xFFFFFF, screenX + 8 - actor.textLayer.width / 2, labelY - Game.fontHeight, false);
                    return;
                }
            }
            else if (actor.title != null)
            {
                Game.drawTextLine(graphics, screenX + 9, labelY + 1, actor.title, 0, 17);
                Game.drawTextLine(graphics, screenX + 8, labelY, actor.title, actor.titleColor, 17);
            }
        }
    }

    /**
     * Loads the map and resets movement state: heroState returns to 0 unless a stop (-4) is in
     * force, the key repeat is cancelled, input is unlocked and a transition starts.
     */
    private void loadMapAndReset(byte[] mapData)
    {
        loadMap(mapData);
        if (this.heroState != -4)
        {
            this.heroState = 0;
        }
        this.actionDeadline = -1;
        Game.input.selection = null;
        this.monsterNum = 0;
        Game.inputLocked = false;
        Game.instance.overlay.startTransitionHold(5, false);
        this.flowerType = 0;
    }

    /**
     * Moves the actor one half-tile toward tileX, tileY, x before y, stopping at the map edge, and
     * returns 2 on every path. Moving left sets frame 2 and right sets 4; vertical moves keep 4
     * when the frame was 3 or 4 and use 2 otherwise.
     */
    private byte stepActor(ScriptRunner actor)
    {
        if (actor.tileX < actor.cellX)
        {
            if (actor.cellX <= 0)
            {
                return 2;
            }
            actor.cellX--;
            actor.cellXHalf = actor.cellX / 2;
        }
        else
        {
            if (actor.tileX > actor.cellX)
            {
                if (actor.cellX < (this.mapCols - 1) * 2)
                {
                    actor.cellX++;
                    actor.cellXHalf = actor.cellX / 2;
                    actor.animFrame = 4;
                }
                return 2;
            }
            if (actor.tileY < actor.cellY)
            {
                if (actor.cellY > 0)
                {
                    actor.cellY--;
                    actor.cellYHalf = actor.cellY / 2;
                    if (actor.animFrame != 3 && actor.animFrame != 4)
                    {
                        actor.animFrame = 2;
                        return 2;
                    }
                    actor.animFrame = 4;
                }
                return 2;
            }
            if (actor.tileY <= actor.cellY || actor.cellY >= (this.mapRows - 1) * 2)
            {
                return 2;
            }
            actor.cellY++;
            actor.cellYHalf = actor.cellY / 2;
            if (actor.animFrame == 3 || actor.animFrame == 4)
            {
                actor.animFrame = 4;
                return 2;
            }
        }
        actor.animFrame = 2;
        return 2;
    }

    /**
     * Guards the packet cell patches against coordinates outside the map or a missing cellData.
     */
    private boolean isInsideMap(int col, int row)
    {
        return this.cellData != null
            && col >= 0 && col < this.mapCols
            && row >= 0 && row < this.mapRows
            && (row * this.mapCols + col) * 4 + 3 < this.cellData.length;
    }

    /**
     * Puts the actor at rest on tile (x, y): half-tile position and target both become (2x, 2y),
     * and any queued step text is emptied.
     */
    private static byte setActorPos(ScriptRunner actor, int x, int y)
    {
        actor.cellXHalf = x;
        actor.cellYHalf = y;
        actor.tileX = x * 2;
        actor.tileY = y * 2;
        actor.cellX = actor.tileX;
        actor.cellY = actor.tileY;
        if (actor.pendingText != null)
        {
            actor.pendingText = "";
        }
        return 1;
    }

    /**
     * Removes only the first actor with the id.
     */
    private void removeActor(int actorId)
    {
        for (int i = 0; i < this.actors.size(); i++)
        {
            ScriptRunner actor;
            if ((actor = (ScriptRunner)this.actors.elementAt(i)).npcId == actorId)
            {
                this.actors.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Clamps the camera to 0..map size - view size on each axis: a 40-column map with a 240-pixel
     * view allows x up to 400, and a map no larger than the view allows only 0.
     */
    private void setCamera(int newX, int newY)
    {
        this.cameraX = newX;
        this.cameraY = newY;
        if (this.cameraX < 0)
        {
            this.cameraX = 0;
        }
        else if (this.cameraX > this.mapCols * 16 - TileGrid.viewWidth)
        {
            this.cameraX = this.mapCols * 16 - TileGrid.viewWidth;
        }
        if (this.cameraY < 0)
        {
            this.cameraY = 0;
            return;
        }
        if (this.cameraY > this.mapRows * 16 - TileGrid.viewHeight)
        {
            this.cameraY = this.mapRows * 16 - TileGrid.viewHeight;
        }
    }

    /**
     * Centres on the actor's tile, redraws the whole map there and records the camera so
     * drawBuffer starts from no scroll.
     */
    private void centerCameraOn(ScriptRunner actor)
    {
        setCamera(actor.cellXHalf * 16 - TileGrid.viewWidth / 2, actor.cellYHalf * 16 - TileGrid.viewHeight / 2);
        renderMap(this.cameraX, this.cameraY);
        this.lastCameraX = this.cameraX;
        this.lastCameraY = this.cameraY;
    }

    /**
     * Searches from the end, so with duplicate ids the one nearest the end of actors is returned,
     * while removeActor takes the first.
     */
    private ScriptRunner findActor(int actorId)
    {
        for (int i = this.actors.size() - 1; i >= 0; i--)
        {
            ScriptRunner actor;
            if ((actor = (ScriptRunner)this.actors.elementAt(i)).npcId == actorId)
            {
                return actor;
            }
        }
        return null;
    }

    /**
     * Talks to an actor with id 1000 or more on the tile containing half-tile (cellX, cellY), as
     * hitActor does, and does nothing while a route is being walked. Both coordinates must be even
     * unless x or y is 2 or less: (10,6) checks tile (5,3).
     */
    public final boolean interactAt(int cellX, int cellY)
    {
        if (TileGrid.pathActive)
        {
            return false;
        }
        if (cellX % 2 != 1 && cellY % 2 != 1 || cellX <= 2 || cellY <= 2)
        {
            for (int i = 0; i < this.actors.size(); i++)
            {
                ScriptRunner actor;
                if ((actor = (ScriptRunner)this.actors.elementAt(i)).cellXHalf == cellX / 2 && actor.cellYHalf == cellY / 2 && actor.npcId >= 1000)
                {
                    String dialogText = actor.buildDisplayText();
                    Game.activeTouch = null;
                    this.actionDeadline = -1;
                    if (dialogText != null)
                    {
                        if (Game.input.screenStack.size() == 0)
                        {
                            Game.messageQueue.addElement(dialogText);
                        }
                    }
                    else
                    {
                        Game.inputLocked = true;
                        Game.enqueueCommand("o 1 " + actor.npcId);
                        Game.statusTimer = 60;
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the value of the trigger on the tile when it applies, else 0. Values 1001..4999
     * apply in every direction; from 5000 to 19999 the range picks the direction: 5000s for 1,
     * 6000..7999 for 6, 8000..11999 for 2, 12000 and up for 5, so 9000 is returned only for
     * direction 2.
     */
    public final int lookupTriggerValue(int x, int y, int direction)
    {
        if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
        {
            int cellX = x / 2;
            int cellY = y / 2;
            for (int i = 0; i < this.triggerTable.length / 4; i++)
            {
                if (this.triggerTable[i * 4] == cellX && this.triggerTable[i * 4 + 1] == cellY)
                {
                    short value;
                    if ((value = (short)((this.triggerTable[i * 4 + 2] & 0xFF) + ((this.triggerTable[i * 4 + 3] & 0xFF) << 8))) > 1000
                        && value < 5000)
                    {
                        return value;
                    }
                    // 5000 以上的值只在对应方向上生效
                    if (value >= 5000 && value < 20000)
                    {
                        if (direction == 5 && value >= 12000)
                        {
                            return value;
                        }
                        if (direction == 2 && value >= 8000 && value < 12000)
                        {
                            return value;
                        }
                        if (direction == 6 && value >= 6000 && value < 8000)
                        {
                            return value;
                        }
                        if (direction == 1 && value >= 5000 && value < 6000)
                        {
                            return value;
                        }
                    }
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Returns the text whose key equals trigger value / 100 for the trigger on the tile, so value
     * 1234 uses key 12; null when there is no trigger or no text. Uses the same even-position rule
     * as interactAt.
     */
    private String lookupSpeech(int x, int y)
    {
        if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
        {
            int cellX = x / 2;
            int cellY = y / 2;
            if (this.triggerTable == null)
            {
                return null;
            }
            for (int i = 0; i < this.triggerTable.length / 4; i++)
            {
                if (this.triggerTable[i * 4] == cellX && this.triggerTable[i * 4 + 1] == cellY)
                {
                    int value = (this.triggerTable[i * 4 + 2] & 0xFF) + ((this.triggerTable[i * 4 + 3] & 0xFF) << 8);
                    for (int k = 0; k < this.textTable.size(); k += 2)
                    {
                        if (this.textTable.elementAt(k).equals(new Integer(value / 100)))
                        {
                            return (String)this.textTable.elementAt(k + 1);
                        }
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    private int readVarInt(byte[] buf, int offset)
    {
        // 127 后跟两字节小端整数，其余为单字节
        if (buf[offset] == 127)
        {
            // The long form 7F 34 12 gives 0x1234 = 4660 and moves the cursor by 3.
            this.parsePos = offset + 3;
            return ((buf[offset + 2] & 0xFF) << 8) + (buf[offset + 1] & 0xFF);
        }
        // Any other byte is returned as its signed value and takes one byte, so 0x80..0xFF read as
        // -128..-1.
        if (buf[offset] < 127)
        {
            this.parsePos = offset + 1;
            return buf[offset];
        }
        return -1;
    }

    /**
     * The first byte minus 128 is L; the next L - 1 bytes are UTF-8 text and reading resumes at
     * offset + L + 1, so a length byte of 0x85 yields 4 text bytes and moves on by 6. If the copy
     * fails, "" is returned and parsePos is not moved.
     */
    private String readString(byte[] buf, int offset)
    {
        try
        {
            int length = (buf[offset] & 0xFF) - 128;
            byte[] textBytes = new byte[length - 1];
            System.arraycopy(buf, offset + 1, textBytes, 0, length - 1);
            this.parsePos = offset + length + 1;
            return new String(textBytes, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Maps an index to one of eight RGB colours, wrapping with % 8, so 9 gives 0xFFFF00.
     */
    private static int colorOf(int colorIndex)
    {
        int[] colors = new int[]
        { 0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xC0C0C0, 0xFF0000, 0x0000FF };
        return colors[colorIndex % 8];
    }

    /**
     * Selection sort by ascending cellY; actors with equal values may change order between frames.
     */
    private static void sortByY(Vector targets)
    {
        int size = targets.size();
        for (int i = 0; i < size - 1; i++)
        {
            int current = i;
            int minIndex = i;
            ScriptRunner minActor = (ScriptRunner)targets.elementAt(current);
            for (int k = i + 1; k < size; k++)
            {
                ScriptRunner actor = (ScriptRunner)targets.elementAt(k);
                if (minActor.cellY > actor.cellY)
                {
                    minActor = actor;
                    minIndex = k;
                }
            }
            if (current != minIndex)
            {
                ScriptRunner actor = (ScriptRunner)targets.elementAt(current);
                targets.setElementAt(minActor, current);
                targets.setElementAt(actor, minIndex);
            }
        }
    }

    /**
     * Maps 0, 2 and 6 to 3 and 4 to 1; any other value passes through unchanged.
     */
    private static byte toDirection(int n)
    {
        switch (n)
        {
            case 0:
            case 2:
            case 6:
                return 3;
            case 4:
                return 1;
            default:
                return (byte)n;
        }
    }

    /**
     * Draws the top-right title, a zero-padded clock (9:05 becomes "09:05"), the idle label and a
     * blinking notice icon, then party and monster cards. The experience bar and the soft-key
     * labels are skipped while a MenuPanel2 is on the screen stack.
     */
    private void drawHud(Graphics graphics)
    {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        if (Game.input.topTitle != null)
        {
            int stringWidth = Game.font.stringWidth(Game.input.topTitle);
            Game.fillBlackRect(graphics, Game.screenWidth - stringWidth - 6, 0, stringWidth + 6, Game.fontHeight);
            graphics.drawImage(this.titleBarImage, Game.screenWidth - 11 - stringWidth, Game.fontHeight - 6, 0);
            graphics.setColor(0);
            graphics.drawString(Game.input.topTitle, Game.screenWidth - 1, 1, 24);
            graphics.setColor(-1);
            graphics.drawString(Game.input.topTitle, Game.screenWidth - 2, 0, 24);
        }
        String prefix = "";
        if (Game.hour < 10)
        {
            prefix = "0";
        }
        String clock = prefix + Game.hour + ":";
        if (Game.minute < 10)
        {
            clock = clock + "0";
        }
        clock = clock + Game.minute;
        Game.instance.drawNumber(graphics, Game.screenWidth - 37, Game.fontHeight + 5, clock, 0, -1);
        if (Game.input.idleMode)
        {
            graphics.setFont(Game.font);
            graphics.drawString("挂机", Game.screenWidth - 36, 2 * Game.fontHeight + 5, 20);
        }
        if (Game.input.notice.count > 0)
        {
            // Alternates between icons 23 and 42 every 4 frames.
            if (Game.frameCounter % 8 > 3)
            {
                Game.instance.drawIcon(graphics, Game.screenWidth - 27, Game.fontHeight + 10, 23);
            }
            else
            {
                Game.instance.drawIcon(graphics, Game.screenWidth - 27, Game.fontHeight + 10, 42);
            }
        }
        boolean dialogOpen = false;
        for (int i = 0; i < Game.input.screenStack.size(); i++)
        {
            if (Game.input.screenStack.elementAt(i) instanceof MenuPanel2)
            {
                dialogOpen = true;
                break;
            }
        }
        if (Game.input.partyNames != null)
        {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            if (Game.input.partyNames[0].length() > 0)
            {
                drawPartyCard(graphics, 0, 0, Game.input.partyStats[0][0], Game.input.partyStats[0][1],
                    "" + Game.input.partyStats[0][2],
                    Game.input.partyStats[0][3], Game.input.partyStats[0][4]);
            }
            // The second card has no part id and its stats start one column earlier: sprite,
            // level, hp, mp.
            if (Game.input.partyNames.length > 1 && Game.input.partyNames[1] != null)
            {
                drawPartyCard(graphics, 80, 0, Game.input.partyStats[1][0], -1,
                    "" + Game.input.partyStats[1][1],
                    Game.input.partyStats[1][2], Game.input.partyStats[1][3]);
            }
            int cardOffset = 0;
            // Rows from 2 on are monster cards stacked 35 pixels apart, starting at y 50.
            for (int i = 2; i < Game.input.partyStats.length; i++)
            {
                drawMonsterCard(graphics, 0, 50 + cardOffset, Game.input.partyStats[i][0], Game.input.partyStats[i][1],
                    "" + Game.input.partyStats[i][2],
                    Game.input.partyStats[i][3], Game.input.partyStats[i][4]);
                cardOffset += 35;
            }
            if (dialogOpen)
            {
                return;
            }
            int expPercent;
            // The bar needs a known percentage (not -1), a hero, chat hidden, and the hero above
            // the bottom 60 pixels of the screen.
            if ((expPercent = Game.input.partyStats[0][5]) != -1 && TileGrid.hero != null && !ChatWindow.visible
                && TileGrid.hero.cellY * 8 - this.cameraY < Game.screenHeight - 60)
            {
                graphics.drawImage(this.expBarFrameImage, (Game.screenWidth - this.expBarFrameImage.getWidth()) / 2,
                    Game.screenHeight - this.expBarFrameImage.getHeight(), 20);
                // 经验条位置随底栏图片宽度而定
                if (this.expBarFrameImage.getWidth() == 320)
                {
                    // Full bar length depends on the frame image width: 210, 86, 110 or 130
                    // pixels, so 50% on the 176-wide frame is 43 pixels.
                    int barWidth = expPercent * 210 / 100;
                    graphics.setClip((Game.screenWidth - this.expBarFrameImage.getWidth()) / 2 + 63,
                        Game.screenHeight - this.expBarFrameImage.getHeight() + 2, barWidth, 3);
                    graphics.drawImage(Game.loadImage("expbar"), (Game.screenWidth - this.expBarFrameImage.getWidth()) / 2 + 63,
                        Game.screenHeight - this.expBarFrameImage.getHeight() + 2, 20);
                    for (int i = 0; i < barWidth; i++)
                    {
                        graphics.setColor(0xB8700C);
                        graphics.drawLine(63 + i * 21, Game.screenHeight - 33, 63 + i * 21, Game.screenHeight - 33 + 6);
                    }
                }
                else if (this.expBarFrameImage.getWidth() == 176)
                {
                    int barWidth = expPercent * 86 / 100;
                    graphics.setClip((Game.screenWidth - this.expBarFrameImage.getWidth()) / 2 + 45,
                        Game.screenHeight - this.expBarFrameImage.getHeight() + 4, barWidth, 3);
                    graphics.drawImage(Game.loadImage("expbar"), (Game.screenWidth - this.expBarFrameImage.getWidth()) / 2 + 45,
                        Game.screenHeight - this.expBarFrameImage.getHeight() + 4, 20);
                    for (int i = 0; i < barWidth; i++)
                    {
                        graphics.setColor(0xB8700C);
                        graphics.drawLine(45 + i * 9, Game.screenHeight - 28, 45 + i * 9, Game.screenHeight - 28 + 6);
                    }
                }
                else if (this.expBarFrameImage.getWidth() == 208)
                {
                    int barWidth = expPercent * 110 / 100;
                    graphics.setClip((Game.screenWidth - this.expBarFrameImage.getWidth()) / 2 + 52,
                        Game.screenHeight - this.expBarFrameImage.getHeight() + 3, barWidth, 3);
                    graphics.drawImage(Game.loadImage("expbar"), (Game.screenWidth - this.expBarFrameImage.getWidth()) / 2 + 52,
                        Game.screenHeight - this.expBarFrameImage.getHeight() + 3, 20);
                    for (int i = 0; i < barWidth; i++)
                    {
                        graphics.setColor(0xB8700C);
                        graphics.drawLine(53 + i * 11, Game.screenHeight - 29, 53 + i * 11, Game.screenHeight - 29 + 6);
                    }
                }
                else
                {
                    int barWidth = expPercent * 130 / 100;
                    graphics.setClip((Game.screenWidth - this.expBarFrameImage.getWidth()) / 2 + 59,
                        Game.screenHeight - this.expBarFrameImage.getHeight() + 3, barWidth, 3);
                    graphics.drawImage(Game.loadImage("expbar"), (Game.screenWidth - this.expBarFrameImage.getWidth()) / 2 + 59,
                        Game.screenHeight - this.expBarFrameImage.getHeight() + 3, 20);
                    for (int i = 0; i < barWidth; i++)
                    {
                        graphics.setColor(0xB8700C);
                        graphics.drawLine(59 + i * 13, Game.screenHeight - 30, 59 + i * 13, Game.screenHeight - 30 + 6);
                    }
                }
            }
        }
        if (!dialogOpen && Game.input != null && Game.input.partyStats == null)
        {
            Game.instance.drawSoftKeys(graphics, "菜单", "系统", false);
        }
    }

    /**
     * Portrait 0 means none, and nothing is drawn while the avatar is not loaded.
     */
    private static void drawPortrait(Graphics graphics, int portraitId, int drawX, int drawY, int anim)
    {
        if (portraitId != 0)
        {
            Avatar avatar = ScriptRunner.loadAvatar(portraitId);
            if (avatar != null)
            {
                avatar.draw(graphics, null, drawX, drawY, anim, Game.frameCounter);
            }
        }
    }

    /**
     * Pads the level to three digits ("7" becomes "007"), draws the avatar with the part id in
     * slot 1 when one is given, then the level digits and the hp and mp bar covers.
     */
    private void drawPartyCard(Graphics graphics, int cardX, int cardY, int spriteId, int partId, String level, int hpPercent, int mpPercent)
    {
        while (level.length() < 3)
        {
            level = "0" + level;
        }
        graphics.drawImage(this.partyBarImage, cardX, cardY, 0);
        Avatar avatar;
        if ((avatar = ScriptRunner.loadAvatar(spriteId)) != null)
        {
            if (partId != -1)
            {
                this.npcDrawArgs[0] = spriteId;
                this.npcDrawArgs[1] = partId;
                avatar.draw(graphics, this.npcDrawArgs, cardX + 20, cardY + 35, 0, 0);
            }
            else
            {
                avatar.draw(graphics, null, cardX + 20, cardY + 35, 0, 0);
            }
        }
        drawDigits(graphics, cardX + 30, cardY + 35, level);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(0);
        // 用黑条盖住已失去的部分
        int hpGap = (100 - hpPercent) * 29 / 100;
        // At 50% hp, (100 - 50) * 29 / 100 = 14 pixels are covered, from x + 49 to x + 63.
        graphics.fillRect(cardX + 63 - hpGap, cardY + 20, hpGap, 3);
        int mpGap = (100 - mpPercent) * 26 / 100;
        graphics.fillRect(cardX + 60 - mpGap, cardY + 28, mpGap, 3);
    }

    /**
     * Same layout as drawPartyCard on the monster frame, with a 26-pixel hp bar ending at x + 53
     * and a 22-pixel mp bar ending at x + 49.
     */
    private void drawMonsterCard(Graphics graphics, int cardX, int cardY, int spriteId, int partId, String level, int hpPercent, int mpPercent)
    {
        while (level.length() < 3)
        {
            level = "0" + level;
        }
        graphics.drawImage(this.monsterBarImage, cardX, cardY, 0);
        Avatar avatar;
        if ((avatar = ScriptRunner.loadAvatar(spriteId)) != null)
        {
            if (partId != -1)
            {
                this.npcDrawArgs[0] = spriteId;
                this.npcDrawArgs[1] = partId;
                avatar.draw(graphics, this.npcDrawArgs, cardX + 12, cardY + 27, 0, 0);
            }
            else
            {
                avatar.draw(graphics, null, cardX + 12, cardY + 27, 0, 0);
            }
        }
        drawDigits(graphics, cardX + 26, cardY + 4, level);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(0);
        int hpGap = (100 - hpPercent) * 26 / 100;
        graphics.fillRect(cardX + 53 - hpGap, cardY + 14, hpGap, 2);
        int mpGap = (100 - mpPercent) * 22 / 100;
        graphics.fillRect(cardX + 49 - mpGap, cardY + 21, mpGap, 2);
    }

    /**
     * Each character c is drawn through a 4x5 clip with the strip shifted 4 * (c - '0') pixels
     * left, then x moves on by 5: in "042" the '4' is drawn from x - 16.
     */
    private void drawDigits(Graphics graphics, int x, int y, String digits)
    {
        for (int i = 0; i < digits.length(); i++)
        {
            graphics.setClip(x, y, 4, 5);
            graphics.drawImage(this.digitImage, x - 4 * (digits.charAt(i) - 48), y, 0);
            x += 5;
        }
    }

}
