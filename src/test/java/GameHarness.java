import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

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
                Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
            }
        };
        phone.setDaemon(true);
        phone.start();
        waitFor("title screen", new Callable<Boolean>() {
            public Boolean call() {
                return Game.currentScreen instanceof LoginScreen && Game.frameCounter > 0;
            }
        });
    }

    /** Waits up to 20 s for the condition, checking every 50 ms; fails with the name otherwise. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Boolean done = condition.call();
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
                return Game.statusTimer < 0 && !Game.inputLocked && Game.pendingKey == -1000;
            }
        });
        Game.instance.keyPressed(keyCode);
        Game.instance.keyReleased(keyCode);
        waitFor("key " + keyCode + " taken", new Callable<Boolean>() {
            public Boolean call() {
                return Game.pendingKey != keyCode;
            }
        });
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
     * From the title screen to the map: Enter game runs the network test, the account form's
     * answer comes back as the form sends it, the popups and the line menu are confirmed, and the
     * first character of the carousel is chosen.
     */
    public static void enterMap() throws Exception {
        start();
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM5);
        sent("tunnel d20f");
        Thread.sleep(1500);
        receive("<logonuser\u001epass");
        for (int i = 0; i < 8 && LoginScreen.screenState != 80; i++) {
            if (top() != null) {
                key(-6);
            }
            Thread.sleep(1000);
        }
        waitFor("character carousel", new Callable<Boolean>() {
            public Boolean call() {
                return LoginScreen.screenState == 80;
            }
        });
        while (top() != null) {
            key(-6);
        }
        receive("selectChar1");
        waitFor("hero on the map", new Callable<Boolean>() {
            public Boolean call() {
                return Game.currentScreen instanceof TileGrid && TileGrid.hero != null;
            }
        });
    }

    /** The popup or panel on top of the dispatcher's stack, or null. */
    public static Object top() {
        return Game.input.screenStack.isEmpty() ? null : Game.input.screenStack.lastElement();
    }
}
