import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * Starts the stand-in server and the program (GameMIDlet in a headless MicroEmulator) once per
 * JVM, in this JVM, so that the tests see the game's own statics; then drives it by keys, taps
 * and messages the way the phone and the server would.
 */
public final class GameHarness {
    public static StandInServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = StandInServer.start(19090, 19091);
        // The server list's placeholder host is reached through the stand-in's HTTP port.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "19091");
        Thread phone = new Thread() {
            public void run() {
                // The system class loader puts GameMIDlet's classes in the tests' own loader, so
                // the tests read the same Game statics. Tap coordinates assume the 240 x 320
                // screen.
                Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
            }
        };
        // As a daemon, the emulator thread does not keep the JVM alive after the tests end.
        phone.setDaemon(true);
        phone.start();
        waitFor("title screen", new Callable<Boolean>() {
            public Boolean call() {
                // frameCounter > 0 requires that at least one frame has run, not only that the
                // screen was set.
                return Game.currentScreen instanceof LoginScreen && Game.frameCounter > 0;
            }
        });
    }

    /** Waits up to 20 s for the condition, checking every 50 ms; fails with the name otherwise. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Boolean done = condition.call();
            // A null answer counts as "not yet".
            if (done != null && done.booleanValue()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Presses and releases a key once input is accepted, and waits until a frame has taken it. */
    public static void key(int keyCode) throws Exception {
        waitFor("input accepted", new Callable<Boolean>() {
            public Boolean call() {
                // pendingKey == -1000 means the previous key has been taken, so this press will
                // not overwrite a waiting one.
                return Game.statusTimer < 0 && !Game.inputLocked && Game.pendingKey == -1000;
            }
        });
        Game.instance.keyPressed(keyCode);
        Game.instance.keyReleased(keyCode);
        waitFor("key " + keyCode + " taken", new Callable<Boolean>() {
            public Boolean call() {
                // The key counts as taken once pendingKey no longer holds this key code.
                return Game.pendingKey != keyCode;
            }
        });
        // The short pause gives the screen time to act on the key before the caller checks the
        // result.
        Thread.sleep(150);
    }

    /** Puts a message in the queue as if the server had sent it. */
    public static void receive(Object message) {
        Game.messageQueue.addElement(message);
    }

    /** Waits until the stand-in has received a command starting with the prefix; returns it. */
    public static String sent(final String prefix) throws Exception {
        final String[] found = new String[1];
        waitFor("command " + prefix, new Callable<Boolean>() {
            public Boolean call() {
                synchronized (server.received) {
                    for (String command : server.received) {
                        // The loop does not stop early, so the last matching command in the log is
                        // returned.
                        if (command.startsWith(prefix)) {
                            found[0] = command;
                        }
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * From the title screen to the map: Enter game runs the network test, its result popup's OK
     * opens the account form, user and password are typed into its two slots and sent, the
     * popups and the server and line menus are confirmed, and the first character is chosen.
     */
    public static void enterMap() throws Exception {
        start();
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM5);
        sent("tunnel d20f");
        waitFor("network test result", new Callable<Boolean>() {
            public Boolean call() {
                return !ConnectionBootstrap.running && top() instanceof MenuPanel2;
            }
        });
        // -6 is the key used throughout these tests as OK.
        key(-6);
        waitFor("account form", new Callable<Boolean>() {
            public Boolean call() {
                return top() instanceof MenuScreen;
            }
        });
        type("user");
        key(Game.instance.getKeyCode(Canvas.DOWN));
        type("pass");
        key(-6);
        // This runs up to 20 rounds of 500 ms. Each round confirms whatever popup or menu is on
        // top, but never while the network test is still running.
        for (int i = 0; i < 20 && LoginScreen.screenState != 80; i++) {
            if (top() != null && !ConnectionBootstrap.running) {
                key(-6);
            }
            Thread.sleep(500);
        }
        waitFor("character carousel", new Callable<Boolean>() {
            public Boolean call() {
                return LoginScreen.screenState == 80;
            }
        });
        // Everything left on the stack is closed before the message is posted.
        while (top() != null) {
            key(-6);
        }
        // The carousel's confirm menu carries an emptied "" label and cannot be chosen by key; its
        // entry would post selectChar1 locally, so that message is posted here instead.
        receive("selectChar1");
        waitFor("hero on the map", new Callable<Boolean>() {
            public Boolean call() {
                return Game.currentScreen instanceof TileGrid && TileGrid.hero != null;
            }
        });
    }

    /** Types text into the form's selected slot as the phone does: FIRE opens its editor, OK keeps the text. */
    public static void type(String text) throws Exception {
        key(Canvas.KEY_NUM5);
        // FIRE puts a TextBox on the display. Its text is set directly instead of being typed key
        // by key.
        TextBox editor = (TextBox) Game.display.getCurrent();
        editor.setString(text);
        ((MenuScreen) top()).commandAction(new Command("\u786e\u5b9a", Command.SCREEN, 1), editor);
    }

    /** The popup or panel on top of the dispatcher's stack, or null. */
    public static Object top() {
        // The stack's last element is the top.
        return Game.input.screenStack.isEmpty() ? null : Game.input.screenStack.lastElement();
    }
}
