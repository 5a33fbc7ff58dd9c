import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

//   Main game loop / MIDlet canvas — login, framebuffer, resource I/O, rendering, command queue.

public final class Game extends Canvas implements Runnable {

    // ── Overlay screen ────────────────────────────────────────────────────────
    public MysteryShopScreen overlay;

    // ── Display / layout ──────────────────────────────────────────────────────
    public static Game                instance;
    public static GameSession         sessionState;
    public static Displayable         currentDisplayable;
    public static Font                font;
    public static int                 fontHeight;
    public static Graphics            backBuffer;        // draws into screenBuffer
    public static int                 screenWidth;
    public static int                 screenHeight;
    public static int                 titleWidth;
    public static volatile int        frameCounter = 0;  // main-loop ticks
    public static MIDlet              midlet;
    public static Display             display;
    public static String              proxyAddress;
    public static int                 loginStep = 0;

    // ── Command string queues ─────────────────────────────────────────────────
    public static Vector    messageQueue = new Vector();
    public static Vector    commandQueue = new Vector();

    // ── Input routing ─────────────────────────────────────────────────────────
    public static volatile int    pendingKey;
    /**
     * -1 means no countdown. The main loop counts it down by one per frame and shows it divided by
     * 10.
     */
    public static int             countdownTimer = -1;
    public static volatile boolean touchDown    = false;
    public static volatile int[]  touchPoint;

    // ── Pointer / tap state ───────────────────────────────────────────────────
    public static volatile int[]  activeTouch;
    public static volatile int[]  lastTapPoint  = new int[2];
    public static volatile boolean doubleTap    = false;
    /**
     * Starts high so the first tap can never count as a double tap. The main loop raises it by one
     * per frame up to 21.
     */
    public static volatile int    tapCooldown   = 1000;
    public static volatile int    holdTicks     = 1000;
    public static KeyedStore      mapFileCache = new KeyedStore(16);

    // ── Root UI ───────────────────────────────────────────────────────────────
    public static Screen          currentScreen;

    // ── Login ─────────────────────────────────────────────────────────────────
    public LoginScreen            loginScreen;

    // ── Network / status ──────────────────────────────────────────────────────
    public static NetworkHelper   input;
    public static String          statusText = "";
    public static TunnelSession   networkThread;

    // ── Misc ──────────────────────────────────────────────────────────────────
    public static Random          random;
    public static volatile boolean inputLocked;
    public static Stack           commandStack;
    public static KeyedStore      savedData;
    /**
     * Key and pointer presses are accepted only while this is negative. A positive value also
     * drives the scrolling progress bar.
     */
    public static int             statusTimer = -1;
    public static KeyedStore      sessionCache;
    public static KeyedStore      imageCache;
    public static KeyedStore      mapHeaderCache = new KeyedStore(20);
    public static int             menuState = 0;
    public static volatile byte[] dataBuffer;

    // ── Panel border colours, outermost first ────────────────────────────────
    public static final int[]     frameColors = {12900056, 2700353, 13756650, 2700609};

    // ── Phone key map: index 0-9=digits, 10=*, 11=# ──────────────────────────
    public static final int[]     keyCodes = {
        49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35
    };

    // ── UI Assets ─────────────────────────────────────────────────────────────
    public static Image           screenBuffer;           // back buffer image
    public static Image           cornerImage;
    public static Image           cornerImageBottom;
    public static Image           cardArrowImage;
    public static Image           rollImage;
    public        Image           arrowImage;
    public        Image           iconImage;
    public        Image           numberImage;
    public        Image           sliderImage;
    public static boolean         awaitingMapData        = false;
    public static byte            frameStep    = 0;
    public static boolean         paused       = false;
    public static boolean         loggedIn     = false;
    public static String          downloadedMapName;
    public static byte[]          downloadedMapData;
    public        Vector          pendingLines;

    public static volatile long   seed = 1L;

    // ── Data lookup tables ────────────────────────────────────────────────────
    public static String[]        hostNames;
    public static String[]        sessionNames;
    public static String[]        roleNames;
    public static String[]        itemNames;
    public static String[]        slotNames;
    public static String[]        skillNames;

    // ── Preferences / session flags ───────────────────────────────────────────
    public static boolean         configured   = false;
    public static boolean         stopped      = false;
    public static int             connectionType       = 0;
    public static String          lastLoginId;
    public static int             loginProgress = 0;
    public static int             shakeFrames;            // screen shake counter
    public static int             shakeDelay;
    public static int             shakeX;
    public static int             shakeY;
    /**
     * -1 means no '*' hold is in progress. From 1, it counts frames while the key or cell is held.
     */
    public static int             keyHoldCount = -1;
    public static int             heldKey;
    public static String          errorInfo;              // shown in the crash alert
    public static int             minute;
    public static int             hour;
    public static boolean         autoFight, inBattle, hideNames, fastMode, menuActive;
    public static Avatar          activeAvatar;
    public static MapData         activeMap;
    public static int             pendingTarget;
    public static Vector          tips = new Vector();

    // ── Constructor ───────────────────────────────────────────────────────────
    public Game(MIDlet app, Display display) {
        setFullScreenMode(true);
        this.overlay      = new MysteryShopScreen();
        savedData    = new KeyedStore();
        sessionCache = new KeyedStore();
        sessionState = new GameSession();
        midlet   = app;
        Game.display = display;
        // This must be set before the first loadImage call, because readResource loads through
        // instance.getClass().
        instance = this;
        currentDisplayable = this;

        // ── Font ──────────────────────────────────────────────────────────────
        font       = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();

        // ── Screen dimensions ─────────────────────────────────────────────
        screenWidth  = 240;
        screenHeight = 320;
        titleWidth   = font.stringWidth("博学");

        // ── Create the off-screen back buffer ─────────────────────────────────
        screenBuffer = Image.createImage(screenWidth, screenHeight);
        backBuffer       = screenBuffer.getGraphics();
        backBuffer.setFont(font);

        // ── Asset caches ─────────────────────────────────────────────────────
        imageCache   = new KeyedStore();
        commandQueue = new Vector();
        commandStack = new Stack();
        random       = new Random();
        pendingLines = new Vector();

        // -1000 marks "no key pending"; handlers return it to consume a key.
        pendingKey = -1000;
        dataBuffer = new byte[4];

        // ── Preload UI assets ─────────────────────────────────────────────────
        loadImage("p");
        sliderImage  = loadImage("si");
        cornerImage  = loadImage("corner1");
        cornerImageBottom = loadImage("corner3");
        rollImage    = loadImage("roll");
        cardArrowImage    = loadImage("cardArr");
        getCachedImage("tou7");

        // ── Start the render / logic thread ───────────────────────────────────
        new Thread(this).start();
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Canvas overrides
    // ═════════════════════════════════════════════════════════════════════════

    /** Called by the system to repaint the screen. */
    public final void paint(Graphics g) {
        // A positive shakeDelay postpones the shake by one paint per count before shakeFrames
        // starts counting down.
        if (shakeDelay > 0) {
            shakeDelay--;
        } else if (shakeFrames > 0) {
            shakeFrames--;
            // Undoes the previous frame's offset before choosing a new one. nextInt() can be
            // negative, so each offset is in -3..3.
            g.translate(-shakeX, -shakeY);
            shakeX = random.nextInt() % 4;
            shakeY = random.nextInt() % 4;
            // On the last shake frame the offset is cleared rather than applied, so the image
            // returns to 0,0.
            if (shakeFrames != 0) {
                g.translate(shakeX, shakeY);
            } else {
                shakeX = 0;
                shakeY = 0;
            }
        }
        g.drawImage(screenBuffer, 0, 0, 0);
        // The overlay paints straight onto the screen on top of the back buffer and leaves
        // screenBuffer unchanged.
        if (overlay.dirty) {
            overlay.paint(g);
        }
    }

    public final void keyPressed(int keyCode) {
        if (statusTimer < 0 && frameCounter > 0 && !inputLocked) {
            // '*' is not delivered on press. Instead it starts a hold count, and keyReleased or
            // run() decide between a short press and a long hold.
            if (keyCode != Canvas.KEY_STAR) {
                pendingKey = keyCode;
            }
            touchDown = true;
            if (keyCode == Canvas.KEY_STAR) {
                keyHoldCount = 1;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        touchDown = false;
        if (keyCode == Canvas.KEY_STAR) {
            // A count of 1..9 at release, under about a second at 100 ms per frame, is a short
            // press. A count of 14 is handled as a long hold in run(), which resets the count to
            // -1, so no press follows.
            if (keyHoldCount < 10 && keyHoldCount > 0) {
                pendingKey = Canvas.KEY_STAR;
            }
            keyHoldCount = -1;
        }
    }

    /** Touch / pointer down. */
    public final void pointerPressed(int x, int y) {
        if (statusTimer < 0 && frameCounter > 0 && !inputLocked) {
            touchPoint    = new int[]{x, y};
            activeTouch = touchPoint;
            touchDown    = true;
            holdTicks    = 0;

            // Detect double-tap (≤ 5px movement + cooldown ≤ 10 ticks)
            if (Math.abs(touchPoint[0] - lastTapPoint[0]) <= 5
                    && Math.abs(touchPoint[1] - lastTapPoint[1]) <= 5
                    && tapCooldown <= 10) {
                // This fires within 5 px of the last recorded tap and at most 10 frames later.
                // lastTapPoint and tapCooldown stay unchanged, so further taps are still measured
                // from the first one.
                doubleTap = true;
                return;
            }
            lastTapPoint[0] = touchPoint[0];
            lastTapPoint[1] = touchPoint[1];
            doubleTap    = false;
            tapCooldown = 0;
        }
    }

    /** Touch / pointer up. */
    public final void pointerReleased(int x, int y) {
        touchDown  = false;
        activeTouch = null;
        // heldKey is set only by the '*' keypad cell in handleKeypadTouch. The count grows in
        // run() while touchDown is true.
        if (heldKey == Canvas.KEY_STAR) {
            if (keyHoldCount < 10 && keyHoldCount > 0) {
                if (currentScreen instanceof FightMenu) {
                    currentScreen.handleKey(Canvas.KEY_STAR);
                } else {
                    input.processKey(Canvas.KEY_STAR);
                }
            }
            heldKey      = -1;
            keyHoldCount = -1;
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Touch / hit-testing helpers
    // ═════════════════════════════════════════════════════════════════════════

    /** Touch is inside the rectangle [x, y, x+w, y+h]. */
    public static boolean hitTest(int[] touch, int x, int y, int w, int h) {
        // Edges are inclusive, so a width of 50 covers 51 columns (x..x+50).
        return touch[0] >= x && touch[0] <= x + w && touch[1] >= y && touch[1] <= y + h;
    }

    /**
     * Bottom-left soft-key hit test.
     * Region: [0, screenHeight - fontHeight - 5, 50, 30]
     */
    public static boolean hitBottomLeft(int[] touch) {
        return hitTest(touch, 0, screenHeight - fontHeight - 5, 50, 30);
    }

    /**
     * Bottom-right soft-key hit test.
     * Region: [screenWidth - 50, screenHeight - fontHeight - 5, 50, 30]
     */
    public static boolean hitBottomRight(int[] touch) {
        return hitTest(touch, screenWidth - 50, screenHeight - fontHeight - 5, 50, 30);
    }

    /**
     * Phone-keypad touch handler.
     * Divides the keypad area below the screen into 40×30 px cells and
     * dispatches the key code to {@link Screen#handleKey}.
     */
    public static boolean handleKeypadTouch(Screen screen) {
        for (int i = 0; i < keyCodes.length; ++i) {
            // Indices 0–5 (keys 1–6) form the top row and 6–11 (7, 8, 9, 0, *, #) the second. Each
            // cell is 40×30 px, with x from 0 to 200.
            int rowOffset = (i < 6) ? 0 : 30; // second row starts 30 px lower
            // keypad cell: x = colIndex*40 (0..200), y = screenHeight + rowOffset
            if (hitTest(touchPoint,
                        0 + (i % 6) * 40,
                        screenHeight + rowOffset,
                        40, 30)) {
                int keyCode = keyCodes[i];
                if (i == 10) {
                    // '*' cell — hold behaviour
                    heldKey      = keyCode;
                    keyHoldCount = 1;
                    if (currentScreen instanceof FightMenu) {
                        input.processKey(keyCode);
                    }
                } else if (i == 11) {
                    // '#' cell — single press
                    input.processKey(keyCode);
                } else {
                    screen.handleKey(keyCode);
                }
                // Clearing touchPoint consumes the touch so that later handlers in the frame
                // ignore it.
                touchPoint = null;
                return true;
            }
        }
        return false;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Display
    // ═════════════════════════════════════════════════════════════════════════

    /** Switch to a new displayable. */
    public static void showDisplayable(Displayable d) {
        display.setCurrent(d);
        currentDisplayable = d;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  RMS persistence (savedData  ↔  RecordStore)
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Serialise all entries of {@link #savedData} to RecordStore id 1.
     * Format: "key:value\n" records, UTF-8, terminated by 0x0A.
     *
     * @return true on success
     */
    public static boolean saveRecords() {
        RecordStore store = null;
        try {
            // Everything goes into one record. In a new store the first addRecord gets id 1, which
            // later saves overwrite and loadRecords reads.
            store = RecordStore.openRecordStore("ndshx", true);
            byte[] data = new byte[0];

            Enumeration keys = savedData.keys();
            while (keys.hasMoreElements()) {
                String key   = (String) keys.nextElement();
                // Values are cast to String, so savedData may hold only strings. Keys must not
                // contain ':', and neither keys nor values may contain 0x0A, or loadRecords splits
                // them differently. Values may contain ':'; {"usr" → "a:b"} is written as
                // "usr:a:b\n".
                String value = (String) savedData.get(key, frameCounter);
                byte[] encoded = (key + ":" + value).getBytes("UTF-8");
                // The buffer grows per entry, and each line gets its own trailing 0x0A, so the
                // data always ends with one.
                byte[] merged  = new byte[data.length + encoded.length + 1];
                System.arraycopy(data,    0, merged, 0,             data.length);
                System.arraycopy(encoded, 0, merged, data.length,   encoded.length);
                merged[merged.length - 1] = 0xA; // newline delimiter
                data = merged;
            }
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Deserialise RecordStore id 1 back into {@link #savedData}.
     * Records are separated by 0x0A, each line is "key:value".
     */
    public static void loadRecords() {
        RecordStore store = null;
        if (savedData == null) {
            savedData = new KeyedStore();
        }
        try {
            store = RecordStore.openRecordStore("ndshx", true);
            if (store.getNumRecords() > 0) {
                // Loaded entries are put over what is already in savedData, so they override the
                // defaults from list.dat loaded just before in run().
                byte[] data = store.getRecord(1);
                int start = 0; // start of the current line
                for (int i = 0; i < data.length; ++i) {
                    // A final line without a trailing 0x0A is dropped, and empty lines are
                    // skipped.
                    if (data[i] == 0xA) {
                        if (i > start) {
                            byte[] line = new byte[i - start];
                            System.arraycopy(data, start, line, 0, line.length);
                            String text = new String(line, "UTF-8");
                            // This splits at the first ':' only. A line without one throws in
                            // substring; the catch ends loading and keeps the entries already
                            // read.
                            int sep = text.indexOf(":"); // separator
                            savedData.put(
                                    text.substring(0, sep),
                                    text.substring(sep + 1));
                        }
                        start = i + 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception ignored) {}
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Resource I/O
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Read an entire resource as a byte array.
     *
     * @param path classpath-relative resource path (e.g. "/c/12.spt")
     * @return bytes or {@code null} on error
     */
    public static byte[] readResource(String path) {
        InputStream is = null;
        try {
            byte[] buf = new byte[1024];
            is = instance.getClass().getResourceAsStream(path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int n;
            // Any failure, including a missing resource, ends in the catch and returns null.
            while ((n = is.read(buf)) != -1) {
                baos.write(buf, 0, n);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Load static name/string tables from /t/list.dat into their arrays.
     * Format: blocks of newline-delimited strings, each block ended by an
     * empty line.  Each block is assigned to the next static table in order:
     *   [0] itemNames  [1] roleNames  [2] slotNames
     *   [3] skillNames [4] savedData (key-value pairs)
     */
    private static void loadDataFiles() throws Exception {
        byte[] data = readResource("/t/list.dat");
        // Undoes the running XOR of xorEncodeBytes using the length-derived seed, the same way as
        // for /csys assets.
        xorChain(data, (byte)(data.length & 0xFF));

        int pos = 0;
        Vector parsed   = new Vector();
        int tableIdx = 0;
        // Each pass reads one line from i; pos ends past its newline and becomes the next
        // i.
        for (int i = 0; i < data.length; i = pos) {
            pos = i;
            // advance until next newline
            while (pos < data.length && data[pos] != 0xA) {
                ++pos;
            }
            // An empty line closes a block. Blocks after the fifth are read but not stored, and a
            // last block with no closing empty line is never stored.
            if (pos == i) {
                // empty line → end of current block, store the table
                ++pos;
                switch (tableIdx) {
                    case 0:
                        itemNames  = new String[parsed.size()];
                        parsed.copyInto(itemNames);
                        break;
                    case 1:
                        roleNames  = new String[parsed.size()];
                        parsed.copyInto(roleNames);
                        break;
                    case 2:
                        int base = parsed.size();
                        // Pads the listed names with 28 generated ones, where entry j gets "x" +
                        // (j - 51); index 60 becomes "x9".
                        slotNames  = new String[parsed.size() + 28];
                        parsed.copyInto(slotNames);
                        for (int j = base; j < slotNames.length; ++j) {
                            slotNames[j] = "x" + (j - 51);
                        }
                        break;
                    case 3:
                        skillNames = new String[parsed.size()];
                        parsed.copyInto(skillNames);
                        break;
                    case 4:
                        // flat key-value pairs for savedData
                        for (int j = 0; j < parsed.size(); j += 2) {
                            savedData.put(
                                    (String)parsed.elementAt(j),
                                    (String)parsed.elementAt(j + 1));
                        }
                        break;
                }
                parsed.removeAllElements();
                ++tableIdx;
            } else {
                byte[] chunk = new byte[pos - i];
                System.arraycopy(data, i, chunk, 0, chunk.length);
                parsed.addElement(new String(chunk, "UTF-8"));
                ++pos; // skip the newline
            }
        }
    }

    /**
     * Load an image asset from {@code /csys/<name>.dat}.
     * Applies XOR-chain decryption before wrapping in an Image.
     */
    public static Image loadImage(String name) {
        try {
            String path = "/csys/" + name + ".dat";
            byte[] data = readResource(path);
            // Returns null on any failure, including a missing file.
            xorChain(data, (byte)(data.length & 0xFF));
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cached image retrieval: return the cached version if present,
     * otherwise {@link #loadImage} and store it.
     */
    public static Image getCachedImage(String name) {
        // Each name is loaded once; later calls reuse the cached Image.
        Image cached = (Image)imageCache.get(name, frameCounter);
        if (cached == null) {
            cached = loadImage(name);
            imageCache.put(name, cached);
        }
        return cached;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Map / protocol helpers
    // ═════════════════════════════════════════════════════════════════════════

    /** Queue the "#maps" request listing all known keys. */
    public static void sendMapRequest() {
        StringBuffer buf = new StringBuffer();
        // Builds "k1,k2,...," from the known keys. downloadedMapName is appended, without a trailing
        // comma, only when it is new.
        Enumeration known = mapFileCache.keys();
        while (known.hasMoreElements()) {
            buf.append((String) known.nextElement());
            buf.append(",");
        }
        if (!mapFileCache.containsKey(downloadedMapName)) {
            buf.append(downloadedMapName);
        }
        // The pending downloadedMapData is stored under downloadedMapName before both are cleared
        // below.
        mapFileCache.put(downloadedMapName, downloadedMapData);
        String appConfig = (String)savedData.get("#maps", frameCounter);
        // "60" is the default when no "#maps" value is saved, the same default submitLogin uses.
        if (appConfig == null) appConfig = "60";
        enqueueCommand("#maps " + appConfig + " " + buf.toString());
        downloadedMapName = null;
        downloadedMapData  = null;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Public UI drawing methods (called from other screen classes)
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Draw a 16×16 icon.
     * @param iconId index into the icon spritesheet, -1 = skip
     */
    public final void drawIcon(Graphics g, int x, int y, int iconId) {
        if (iconImage == null) {
            iconImage = loadImage("ico");
        }
        if (iconId > -1) {
            g.setClip(x, y, 16, 16);
            // The sheet holds 9 icons per row at 16 px. iconId 11 is column 2, row 1, so the image
            // shifts by (32, 16). 0x14 is TOP|LEFT.
            g.drawImage(iconImage, x - iconId % 9 * 16, y - iconId / 9 * 16, 0x14);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draw a 9×9 slider cell.
     * @param offset frame index in the slider strip
     */
    public final void drawSlider(Graphics g, int x, int y, int offset) {
        g.setClip(x, y, 9, 9);
        // The clip is left at the 9×9 cell. Frame n sits at x = 9n in the strip.
        g.drawImage(sliderImage, x - offset * 9, y, 0x14);
    }

    /**
     * Draw a 17×10 arrow / chevron.
     * @param direction frame selector: 1 = first frame, 0 = second frame
     */
    public final void drawArrow(Graphics g, int x, int y, int direction) {
        if (arrowImage == null) {
            arrowImage = loadImage("arr");
        }
        g.setClip(x, y, 17, 10);
        // Direction 1 shifts by 0 (first frame) and direction 0 by 17 (second frame).
        g.drawImage(arrowImage, x - (1 - direction) * 17, y, 0x14);
    }

    /** Draw a 7×11 number/symbol marker. */
    public final void drawMarker(Graphics g, int x, int y, int index) {
        g.setClip(x, y, 7, 11);
        // Frame n sits at x = 7n in the n5 image.
        g.drawImage(getCachedImage("n5"), x - index * 7, y, 0x14);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draw the two soft-key action buttons at the bottom of the screen.
     * @param left  text on the left soft-key (may be null)
     * @param right text on the right soft-key (may be null)
     * @param enabled whether both keys share one full-width bar
     */
    public final void drawSoftKeys(Graphics g, String left, String right, boolean enabled) {
        g.setClip(0, 0, screenWidth, screenHeight);

        // The keys share one bar only when both labels are present and enabled is true. Otherwise
        // each present label gets its own panel sized to its text.
        if (left == null || right == null || !enabled) {
            if (left != null) {
                int panelW = font.stringWidth(left);
                drawPanel(g, 0, screenHeight - (fontHeight + 7),
                          panelW + 20, fontHeight + 5);
                g.setColor(0x140901);
                drawOutlinedText(g, left, 10, screenHeight - (fontHeight + 5), 0x14);
            }
            if (right != null) {
                int panelW = font.stringWidth(right);
                drawPanel(g, screenWidth - panelW - 20,
                          screenHeight - (fontHeight + 7), panelW + 20, fontHeight + 5);
                g.setColor(0x140901);
                drawOutlinedText(g, right, screenWidth - panelW - 10,
                                 screenHeight - (fontHeight + 5), 0x14);
            }
        } else {
            drawPanel(g, 0, screenHeight - (fontHeight + 10),
                      screenWidth, fontHeight + 5);
            drawOutlinedText(g, left,  8,               screenHeight - (fontHeight + 8), 0x14);
            // 0x18 is TOP|RIGHT, so the right label ends 8 px from the right edge.
            drawOutlinedText(g, right, screenWidth - 8, screenHeight - (fontHeight + 8), 0x18);
        }
    }

    /** Fill a rectangle with solid black, then reset the clip to the full screen. */
    public static void fillBlackRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(0x0);
        g.fillRect(x, y, w, h);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draw a black panel with nested rounded borders and corner images.
     * Used as the base frame for dialogs, tooltips, etc.
     */
    public final void drawPanelFrame(Graphics g,
                                int x, int y, int w, int h) {
        // The frame extends 2 px above and below the requested box.
        y -= 2;
        h += 4;
        g.setClip(x, y, w, h);
        fillBlackRect(g, x + 3, y + 3, w - 6, h - 6);
        // Each of the four borders is inset 1 px at left and top and is 2 px smaller overall, with
        // arcs shrinking by 2. For the w and h passed in, the first border is (w-1)×(h+3) with
        // arcs 15×10 and the last is (w-7)×(h-3) with arcs 9×4.
        int curX = x, curY = y, curW = w + 1, curH = h + 1;
        int curArcW = 17, curArcH = 12;
        for (int i = 0; i < frameColors.length; i++) {
            g.setColor(frameColors[i]);
            curW  -= 2;
            curH  -= 2;
            curArcW -= 2;
            curArcH -= 2;
            StringUtil.drawRoundedBorder(g, curX++, curY++, curW, curH, curArcW, curArcH);
        }
        StringUtil.drawCorners(g, cornerImage, x, y, w, h);
    }

    /** Same borders as {@link #drawPanelFrame} without clip or black fill. */
    public static void drawPlainPanel(Graphics g,
                                int x, int y, int w, int h) {
        y -= 2;
        h += 4;
        int curX = x, curY = y, curW = w + 1, curH = h + 1;
        int curArcW = 17, curArcH = 12;
        for (int i = 0; i < frameColors.length; i++) {
            g.setColor(frameColors[i]);
            curW  -= 2;
            curH  -= 2;
            curArcW -= 2;
            curArcH -= 2;
            StringUtil.drawRoundedBorder(g, curX++, curY++, curW, curH, curArcW, curArcH);
        }
        StringUtil.drawCorners(g, cornerImage, x, y, w, h);
    }

    /**
     * Same as drawPanelFrame, but with soft-key borders and the bottom corner image.
     */
    private void drawPanel(Graphics g,
                           int x, int y, int w, int h) {
        y -= 2;
        h += 4;
        g.setClip(x, y, w, h);
        fillBlackRect(g, x + 3, y + 3, w - 6, h - 6);
        int curX = x, curY = y, curW = w + 1, curH = h + 1;
        int curArcW = 17, curArcH = 12;
        for (int i = 0; i < frameColors.length; i++) {
            g.setColor(frameColors[i]);
            curW  -= 2;
            curH  -= 2;
            curArcW -= 2;
            curArcH -= 2;
            StringUtil.drawSoftKeyBorder(g, curX++, curY++, curW, curH, curArcW, curArcH);
        }
        StringUtil.drawCorners(g, cornerImageBottom, x, y, w, h);
    }

    /**
     * Draw a numeric string using the number-sprite atlas.
     * @param text   string of digits / +/- / :
     * @param row    row of the number atlas to draw from
     * @param align  if &gt; 0, number of character cells to right-align the text in
     */
    public final void drawNumber(Graphics g,
                                 int x, int y, String text, int row, int align) {
        if (align > 0) {
            // Right-aligns using 8 px per cell, although glyphs advance 7 px. With align 5 and
            // "42", x moves by 24.
            x += (align - text.length()) * 8;
        }
        if (numberImage == null) {
            numberImage = loadImage("num");
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            g.setClip(x, y, 8, 11);
            if (ch >= '0' && ch <= '9') {
                // Glyphs are 8×11 cells in row `row`. Digit d is at x = 8d, '-' at 80, '+' at 88
                // and ':' at 96. Other characters leave a 7 px gap.
                g.drawImage(numberImage, x - 8 * (ch - '0'), y - 11 * row, 0x14);
            } else if (ch == '-') {
                g.drawImage(numberImage, x - 80, y - 11 * row, 0x14);
            } else if (ch == '+') {
                g.drawImage(numberImage, x - 88, y - 11 * row, 0x14);
            } else if (ch == ':') {
                g.drawImage(numberImage, x - 96, y - 11 * row, 0x14);
            }
            // Advancing 7 px for an 8 px cell overlaps adjacent glyphs by 1 px.
            x += 7;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Static drawing helpers
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Draw a single text line clipped to one full-width text row.
     * @param y top edge of the row
     */
    public static void drawTextLine(Graphics g,
                                    int x, int y, String text, int color, int anchor) {
        // Leaves the clip at this row for whatever is drawn next.
        g.setClip(0, y, screenWidth, fontHeight);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Draw a character avatar at ({@code x}, y). */
    public static int drawCharacter(Graphics g,
                                    int x, int y, int headId, int bodyId, boolean face) {
        if (face) {
            // headId 0 draws the hero with its own part ids. Otherwise only slots 0 and 1 of
            // the seven are set and the rest stay 0.
            if (headId == 0) {
                // draw from TileGrid.hero part ids
                Avatar avatar = ScriptRunner.loadAvatar(TileGrid.hero.spriteId);
                if (avatar != null) {
                    avatar.draw(g, TileGrid.hero.partIds, x, y, 0,
                                              frameCounter);
                }
            } else {
                Avatar avatar = ScriptRunner.loadAvatar(headId);
                if (avatar != null) {
                    int[] parts = new int[7];
                    parts[0] = headId;
                    parts[1] = bodyId;
                    avatar.draw(g, parts, x, y, 0, frameCounter);
                }
            }
        }
        // Always returns 0.
        return 0;
    }

    /**
     * Parse a named section ("name_" up to the next "#") of '|' separated
     * tokens; tokens starting with 'h' go to hostNames, 's' to sessionNames.
     *
     * Returns true if the section was found.
     */
    public static boolean parseSection(String data, String section) {
        // Section names are matched with a trailing '_'.
        if (!section.endsWith("_")) {
            section = section + "_";
        }
        int start = data.indexOf(section);
        if (start < 0) return false;

        // The search starts two characters into the header, so the section runs to the next '#' or
        // to the end of data.
        int end = data.indexOf("#", start + 2); // "#" = next section header
        if (end < 0) end = data.length();

        String sectionData = data.substring(start + section.length(), end);
        Vector sessions = new Vector();
        Vector hosts  = new Vector();
        StringUtil.begin(sectionData, 0, "|"); // separator

        String token;
        while ((token = StringUtil.next()) != null) {
            // Tokens that do not start with 's' or 'h' are ignored.
            char prefix = token.charAt(0);
            String value = token.substring(1);
            if (prefix == 's') {
                sessions.addElement(value);
            } else if (prefix == 'h') {
                hosts.addElement(value);
            }
        }
        // Both arrays are replaced whenever the section is found, even if empty. Otherwise they
        // keep their old contents.
        hostNames = new String[hosts.size()];
        hosts.copyInto(hostNames);
        sessionNames = new String[sessions.size()];
        sessions.copyInto(sessionNames);
        return true;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Network / game logic
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Enqueue a command to be sent to the server.
     * Handles special command prefixes:
     *   ESC (0x1B) — put the rest straight into the message queue
     *   FS  (0x1C) — look up cached/saved data; if missing, queue a "cache" request
     *   '~'        — queue and show the status bar (timer 60)
     *   '`'        — queue and show the status bar (timer 201)
     */
    public static void enqueueCommand(String command) {
        // An empty command throws StringIndexOutOfBoundsException here.
        char prefix = command.charAt(0);
        // ESC text goes straight to messageQueue as if it had been received, and is never sent.
        if (prefix == '\u001b') {
            if (command.length() > 1) {
                messageQueue.addElement(command.substring(1));
            }
            return;
        }
        if (prefix == '\u001c') {
            // Cache lookup: check sessionCache, then savedData (RMS)
            String cached = (String)sessionCache.get(
                    command.substring(1), frameCounter);
            if (cached == null) {
                cached = (String)savedData.get(
                        command.substring(1), frameCounter);
            }
            if (cached != null) {
                messageQueue.addElement(cached);
                return;
            }
            // Not in cache — send cache-request to server
            commandQueue.addElement(
                    "cache " + command.substring(1));
            // Setting the timer blocks key and pointer input and starts the progress bar.
            statusTimer = 60;
        } else if (prefix == '~') {
            commandQueue.addElement(command.substring(1));
            statusTimer = 60;
        } else if (prefix == '`') {
            commandQueue.addElement(command.substring(1));
            // 201 starts the bar further along; it wraps to 5 after screenWidth + 60.
            statusTimer = 201;
        } else {
            commandQueue.addElement(command);
        }
        // Start network thread if not already running
        if (networkThread == null && commandQueue.size() > 0) {
            String proxyData = (String)savedData.get("newproxy", frameCounter);
            // The part of proxyAddress from the '#' on, with '_' added, names the section of
            // "newproxy" that refreshes hostNames and sessionNames. The thread is started either
            // way.
            int nameEnd = proxyAddress != null ? proxyAddress.indexOf("#") : -1;
            if (nameEnd <= 0
                    || !parseSection(proxyData, proxyAddress.substring(nameEnd))) {
                networkThread = new TunnelSession();
                networkThread.start();
                return;
            }
            networkThread = new TunnelSession();
            networkThread.start();
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  drawOutlinedText
    //  Draws text with a black outline stroke + white fill.
    // ═════════════════════════════════════════════════════════════════════════

    public static void drawOutlinedText(Graphics g, String text,
                                        int x, int y, int anchor) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // black outline: 4 directions
        g.setColor(0x0);
        // Four 1 px offsets form the outline. The fill is drawn last so it sits on top.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        // white fill
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  run()  — main game loop (runs in its own thread)
    // ═════════════════════════════════════════════════════════════════════════

    public final void run() {
        try {
            // ── Splash screen ────────────────────────────────────────────────
            backBuffer.setClip(0, 0, screenWidth, screenHeight);
            // /csys/first.dat
            Image splash = loadImage("first");
            // The result is discarded.
            loadImage("logo");

            // Centred horizontally and 19 px above the vertical middle.
            backBuffer.drawImage(splash,
                                 screenWidth / 2 - splash.getWidth() / 2,
                                 screenHeight / 2 - splash.getHeight() / 2 - 19,
                                 0x14);
            repaint();
            serviceRepaints();
            Thread.sleep(1000L);

            // ── Load data tables ─────────────────────────────────────────────
            loadDataFiles();
            loadRecords();
            String cfgStr;
            if ((cfgStr = (String)savedData.get("setting", frameCounter)) != null) {
                connectionType = Integer.parseInt(cfgStr);
            }

            input = new NetworkHelper();
            loginScreen = new LoginScreen();
            currentScreen = loginScreen;

            // ── Main loop ────────────────────────────────────────────────────
            while (!stopped) {
                // Hold-timer logic
                if (tapCooldown <= 20) ++tapCooldown;
                // Counts frames while a pointer is down.
                if (activeTouch != null) ++holdTicks;
                else                     holdTicks = 0;

                if (keyHoldCount > 0) {
                    // The count grows only while the key or cell is still held. At 14 it is a long
                    // hold.
                    if (touchDown) ++keyHoldCount;
                    if (keyHoldCount >= 14) {
                        if (!(currentScreen instanceof FightMenu)) {
                            enqueueCommand("lltz client");
                        }
                        keyHoldCount = -1;
                    }
                }

                // Frame / time update (clock shifted by 8 hours)
                ++frameCounter;
                long now = System.currentTimeMillis();
                // Takes minutes since the epoch within the day, shifted by 8 hours. 23:30 UTC is
                // minute 1410, giving hour (23 + 8) % 24 = 7 and minute 30.
                hour   = ((int)(now / 60000L) % 1440 / 60 + 8) % 24;
                minute = (int)(now / 60000L) % 1440 % 60;

                // Input processing: NetworkHelper first, then top-level screen
                byte consumed = 0; // non-zero skips further input handling
                if (touchPoint != null || activeTouch != null) {
                    // The NetworkHelper sees the touch and the key first. What it returns replaces
                    // them, so returning null or -1000 consumes the input.
                    touchPoint = input.processPointer(touchPoint);
                }
                if (pendingKey != -1000) {
                    pendingKey = input.processKey(pendingKey);
                }
                if (currentScreen != null) {
                    // A non-zero result skips screen input and the message flush for this frame.
                    // touchPoint and pendingKey are kept for the next frame.
                    consumed = currentScreen.handleMessages(messageQueue);
                    if (consumed == 0) {
                        touchPoint = currentScreen.handlePointer(touchPoint);
                    }
                    if (consumed == 0) {
                        pendingKey = currentScreen.handleKey(pendingKey);
                    }
                }

                // Message flush
                if (consumed == 0) {
                    input.processMessages(messageQueue);
                }

                // Paint
                if (currentDisplayable == this) {
                    // For the overlay's first 10 steps the back buffer is not redrawn, so the
                    // overlay paints over the last frame.
                    if (!overlay.dirty || overlay.step > 10) {
                        backBuffer.setClip(0, 0, screenWidth, screenHeight);
                        if (currentScreen != null) {
                            currentScreen.render(backBuffer);
                        }
                        input.draw(backBuffer);
                    }
                    String infoStr = "";
                    if (statusTimer > 0) {
                        // Scrolling progress bar
                        MysteryShopScreen.paintProgressBar(
                                backBuffer, 49, screenHeight - 50, statusTimer);
                        // The bar advances 5 px per frame and wraps once it passes screenWidth +
                        // 60 (300).
                        statusTimer += 5;
                        if (statusTimer > screenWidth + 60) {
                            statusTimer = 5; // reset to left edge
                        }
                        if (loginProgress >= 0 && connectionType == 0) {
                            // loginProgress counts down by one per frame. Above 133 the retry text
                            // shows; otherwise it shows loginProgress / 10, so 120 shows 12.
                            if (loginProgress > 133) {
                                infoStr = "再次尝试登录！"; // retry login
                            } else if (loginProgress >= 0) {
                                infoStr = "登录中...." // logging in
                                        + loginProgress * 100 / 1000;
                            }
                            drawOutlinedText(backBuffer, infoStr,
                                    screenWidth / 2, screenHeight * 3 / 4 + 6, 0x11);
                            if (loginProgress > 0) --loginProgress;
                        }
                        if (countdownTimer >= 0) {
                            // The countdown is shown in tenths; at 100 ms per frame, 35 frames
                            // shows "3".
                            drawOutlinedText(backBuffer,
                                    "" + countdownTimer / 10,
                                    screenWidth / 2, screenHeight * 3 / 4 + 6, 0x11);
                            --countdownTimer;
                        }
                    } else {
                        // With no status bar, both counters drop to -1, which hides them.
                        loginProgress = -1;
                        countdownTimer     = -1;
                    }
                }
                repaint();
                serviceRepaints();
                if (overlay.dirty) ++overlay.step;

                // Frame-rate limiter (target 100 ms per frame)
                long elapsed = System.currentTimeMillis() - now;
                // Pads each frame to 100 ms. A slow frame still sleeps 10 ms to yield to other
                // threads.
                if (elapsed < 100L) {
                    Thread.sleep(100L - elapsed);
                } else {
                    Thread.sleep(10L);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Alert alert = new Alert("show");
            alert.setTimeout(Alert.FOREVER);
            alert.setString("  Core.run error: " + errorInfo + "   "
                    + e.toString());
            display.setCurrent(alert, this);
        }
        networkThread = null;
        midlet.notifyDestroyed();
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  submitLogin()  — main login entry point
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Full login pipeline:
     *   1. Reset network state.
     *   2. Read credentials from sessionCache or savedData.
     *   3. Build the version + credential command string.
     *   4. Reset the ScriptRunner session.
     *   5. Enqueue the login command and start network thread.
     */
    public static void submitLogin() {
        String loginId = lastLoginId;
        // loginId is never null after this, so "|" + loginId is always appended below, with an
        // empty id when none is set.
        if (loginId == null) loginId = "";

        // Clearing this makes enqueueCommand start a new TunnelSession.
        networkThread = null;
        input.connected = false;
        // After this, the next "#maps" request lists no known keys.
        mapFileCache.clear();
        commandQueue.removeAllElements();
        input.waiting = false;

        String username = (String)sessionCache.get("usr", 0);
        if (username == null) username = (String)savedData.get("usr", 0);
        String password = (String)sessionCache.get("pwd", 0);
        if (password == null) password = (String)savedData.get("pwd", 0);

        // The credentials line is: version "." ver, GS (0x1D), client code, GS, flag, "|", login
        // id.
        String credentials = buildVersionString(null)
                + "." + (String)savedData.get("ver", frameCounter)
                + "\u001d" + input.clientInfo.clientCode;
        String command = "new";
        if (username != null && password != null) {
            // Cached or saved credentials become usr US (0x1F) pwd RS (0x1E) "ds". Without both,
            // "new" plus the register code is sent.
            command = username + "\u001f" + password + "\u001eds";
        } else {
            command = command + " " + LoginScreen.serverChoice;
        }

        credentials += "\u001d";
        // The flag is 1 when the login id is set and differs from the last id, or when the user
        // differs from the last user (a missing user differs from a stored one).
        if (loginId != null && !loginId.equals("")
                && (!loginId.equals(savedData.get("lastID", frameCounter))
                        || (username == null ? savedData.get("lastUsr", frameCounter) != null
                                : !username.equals(savedData.get("lastUsr", frameCounter))))) {
            credentials += "1";
        } else {
            credentials += "0";
        }
        if (!"".equals(loginId)) {
            // These are stored in savedData only; they reach RMS on the next saveRecords.
            savedData.put("lastID", loginId);
            savedData.put("lastUsr", username);
        }
        if (loginId != null) {
            credentials = credentials + "|" + loginId;
        }

        // The lines are the login command, the credentials, "#maps <cfg>" and "#chs", all queued
        // as one command.
        command = command + "\n" + credentials;
        String config = (String)savedData.get("#maps", frameCounter);
        if (config == null) config = "60";
        command = command + "\n#maps " + config + "\n#chs";
        statusText = "";
        loginStep   = 0;

        sessionState.reset();
        enqueueCommand(command);
        // enqueueCommand does not set the timer for a plain command, so it is set here.
        statusTimer = 60;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  buildVersionString
    //  Reads /csys/ver.dat, splits into version components,
    //  optionally overrides the "uaver" RMS key.
    // ═════════════════════════════════════════════════════════════════════════

    public static String buildVersionString(String versionOverride) {
        byte[] data = readResource("/csys/ver.dat");
        xorChain(data, (byte)(data.length & 0xFF));

        // The bytes are decoded with the platform default charset.
        String version = new String(data).trim();
        int dotCount  = 0;
        int fourthDot = -1;
        int fifthDot = -1;
        for (int i = 0; i < version.length(); ++i) {
            if (version.charAt(i) == '.') {
                dotCount++;
                if (dotCount == 4) fourthDot = i;
                // Only the first five dots matter; components after the fifth are copied
                // unchanged.
                if (dotCount == 5) { fifthDot = i; break; }
            }
        }
        if (versionOverride != null) {
            // An override is saved in savedData and used from then on.
            savedData.put("uaver", versionOverride);
        }
        String ua = (String)savedData.get("uaver", dotCount);
        String result;
        // The fifth component is replaced by uaver. "1.2.3.4.5.6" becomes "1.2.3.4.<uaver>.6".
        // With exactly four dots everything after the fourth is replaced, and with fewer dots
        // uaver is appended.
        if (fourthDot > 0 && fifthDot > 0) {
            result = version.substring(0, fourthDot) + "." + ua + version.substring(fifthDot);
        } else if (fourthDot > 0 && fifthDot < 0) {
            result = version.substring(0, fourthDot) + "." + ua;
        } else {
            result = version + "." + ua;
        }
        return result;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Codec helpers  (XOR-chain)
    //  xorChain(data, seed)  — in-place XOR where each byte is XORed with the previous one.
    // ═════════════════════════════════════════════════════════════════════════

    public static byte[] xorEncodeBytes(byte[] data) {
        // This is a running XOR: each byte is XORed with the previous output byte, starting from
        // the low byte of the length. It is the inverse of xorChain with the same seed, so {0x10,
        // 0x37, 0x17} with length 3 gives back {0x15, 0x22, 0x35}.
        byte seed = (byte)(data.length & 0xFF);
        for (int i = 0; i < data.length; ++i) {
            data[i] ^= seed;
            seed = data[i];
        }
        return data;
    }

    public static void xorChain(byte[] data, byte seed) {
        // Runs from the end so that data[j - 1] is still the original byte: out[j] = in[j] ^
        // in[j-1] and out[0] = in[0] ^ seed. For example, {0x15, 0x22, 0x35} with seed 0x05
        // becomes {0x10, 0x37, 0x17}.
        for (int j = data.length - 1; j > 0; --j) {
            data[j] = (byte)(data[j] ^ data[j - 1]);
        }
        // A zero-length array is left unchanged. The seed comes from the length, so the length
        // must be the same when encoding and decoding.
        if (data.length > 0) {
            data[0] = (byte)(data[0] ^ seed);
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Navigation stack helpers
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Push/replace a navigation frame in {@link #commandStack}.
     * {@code level} is compared with the character after "(g:" in the top
     * frame (default 'a'); level 'a' clears the stack and replaces it.
     */
    public static void updateNavStack(String command, char level) {
        if (commandStack.empty()) {
            commandStack.addElement(command);
            return;
        }
        // Level 'a' resets the stack to just this frame.
        if (level == 'a') {
            // level 'a' = absolute — clear stack and start fresh
            commandStack.removeAllElements();
            commandStack.addElement(command);
            return;
        }
        while (true) {
            if (commandStack.empty()) break;
            String top = (String) commandStack.peek();
            char topLevel;
            int gIdx;
            if ((gIdx = top.indexOf("(g:")) != -1) {
                // The level letter follows "(g:" in each frame. Frames without it count as 'a'.
                topLevel = top.charAt(gIdx + 3);
            } else {
                topLevel = 97; // default: level 'a'
            }
            // A higher level pushes, an equal level replaces the top, and a lower level pops and
            // checks the next frame. For example, stack [a, c] with level 'b' pops c and pushes b,
            // giving [a, b].
            if (level > topLevel) {
                commandStack.push(command);
            } else if (level == topLevel) {
                commandStack.pop();
                commandStack.push(command);
            } else {
                commandStack.pop();
            }
            if (level >= topLevel) break;
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Asset loaders (sprite / image-set)
    // ═════════════════════════════════════════════════════════════════════════

    /** Load a character sprite from /c/<id>.spt. */
    public static Avatar loadSprite(int id) {
        byte[] data = readResource("/c/" + id + ".spt");
        // /c resources are passed on as read, without the XOR decoding used for /csys.
        if (data != null) {
            return new Avatar(id, data);
        }
        return null;
    }

    /**
     * Load an image-set from /c/<id>.img.
     */
    public static MapData loadImageSet(int id) {
        byte[] data = readResource("/c/" + id + ".img");
        if (data != null) {
            return new MapData(id, data);
        }
        return null;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Key-code normalisation
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Map raw key codes to semantic codes, falling back to the system
     * game-action for other keys.
     */
    public static int mapKeyCode(int keyCode) {
        try {
            switch (keyCode) {
                // These digits act like the matching game actions.
                case Canvas.KEY_NUM2: // '2' → up
                    return Canvas.UP;
                case Canvas.KEY_NUM4: // '4' → left
                    return Canvas.LEFT;
                case Canvas.KEY_NUM6: // '6' → right
                    return Canvas.RIGHT;
                case Canvas.KEY_NUM8: // '8' → down
                    return Canvas.DOWN;
                case Canvas.KEY_NUM5: // '5' → fire
                    return Canvas.FIRE;
                case -7: // right soft-key
                case -6: // left  soft-key
                    // Soft keys have no game action, so their raw codes pass through.
                    return keyCode;
                default:
                    return instance.getGameAction(keyCode);
            }
        } catch (Exception ignored) {
            // getGameAction throws IllegalArgumentException for invalid key codes; -1 then means
            // no action.
            return -1;
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Static UI sprite helpers
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Draw a vertical scroll-bar: rounded-rect outer border, then the
     * roll image placed proportionally to the position.
     *
     * @param x            left edge
     * @param y            top edge
     * @param h            total height of the track
     * @param positionCount number of positions (nothing drawn if &lt;= 1)
     * @param position      current position
     */
    public static void drawScrollbar(Graphics g,
                                     int x, int y, int h, int positionCount, int position) {
        // Needs at least two positions, which also avoids dividing by zero below.
        if (positionCount > 1) {
            g.setColor(0x97BBC3);
            g.drawRoundRect(x, y, 8, h, 8, 8);
            g.setColor(0x0);
            g.drawRoundRect(x + 1, y + 2, 6, h - 5, 2, 2);
            // Position 0 puts the thumb 6 px below the top and the last position 6 px above the
            // bottom. With h 100, an 8 px thumb and 5 positions, position 4 gives y + 6 + 4 * 80 /
            // 4 = y + 86.
            int thumbY = y + 6 + position * (h - 12 - rollImage.getHeight()) / (positionCount - 1);
            g.drawImage(rollImage, x + 2, thumbY, 0);
        }
    }

    /**
     * Draw a sprite moving back and forth (7 px per step, 28-step cycle).
     */
    public static void drawSpriteFrame(Graphics g, int loopCount, Avatar spt) {
        if (spt != null) {
            // Phases 0–14 move right from x 70 to 168, and phases 15–27 move back from 161 to 77.
            int walkPhase = loopCount % 28;
            if (walkPhase > 14) {
                spt.draw(g, null,
                                          70 + 7 * (28 - walkPhase), 260, 2, frameCounter);
            } else {
                spt.draw(g, null,
                                          70 + 7 * walkPhase, 260, 4, frameCounter);
            }
        }
    }

}
