import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * With the stand-in's socket port closed and its HTTP port answering nothing: the network test's
 * fall-back order, then the title's Exit, which ends the game and so needs a JVM
 * of its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTestFallBackAndExitTest {

    @Test
    public void networkTestFallsBackFromTheSocketToBothFetchesThenFails() throws Exception {
        GameHarness.start();
        GameHarness.server.stop();
        System.setProperty("standin.content", "/dev/null");
        StandInServer http = null;
        // the stopped port is let go once its accepting thread has left accept()
        for (int i = 0; http == null; i++) {
            try {
                http = StandInServer.start(0, 19091);
            } catch (java.net.BindException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // a login id equal to the last one, and no user name stored
        Game.lastLoginId = "77";
        Game.savedData.put("lastID", "77");
        Game.savedData.remove("usr");
        GameHarness.key(Canvas.KEY_NUM8);
        GameHarness.key(Canvas.KEY_NUM5);
        // The watchdog retries the socket for 3 x 20 s before the two server-list fetches
        List<Integer> attempts = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 90000;
        while (ConnectionBootstrap.running && System.currentTimeMillis() < end) {
            int attempt = ConnectionBootstrap.attemptOrder[ConnectionBootstrap.attemptIndex];
            if (attempts.isEmpty() || attempts.get(attempts.size() - 1) != attempt) {
                attempts.add(attempt);
            }
            Thread.sleep(10);
        }
        // attempt 2 can fail within the frame it starts in: the second GET shows it
        assertEquals("[0, 1]", attempts.subList(0, 2).toString());
        assertEquals(3, ConnectionBootstrap.fallbackAttempts);
        assertEquals(2, http.received.size());
        assertTrue(http.received.get(1).startsWith("GET /listdshx2/idxds2.jsp?ver="));
        GameHarness.waitFor("failure popup", new Callable<Boolean>() {
            public Boolean call() {
                Object top = GameHarness.top();
                return top instanceof MenuPanel2 && ((MenuItem) ((MenuPanel2) top).items.elementAt(0)).text.indexOf("联网配置失败") >= 0;
            }
        });
        assertEquals("0", Game.savedData.get("setting", 0));
    }

    @Test
    public void titleExitEndsTheProgram() throws Exception {
        GameHarness.key(-6);
        GameHarness.key(Canvas.KEY_NUM2);
        GameHarness.key(Canvas.KEY_NUM2);
        assertEquals(4, LoginScreen.selectedIndex);
        GameHarness.key(Canvas.KEY_NUM5);
        final int[] frame = { Game.frameCounter };
        Thread.sleep(500);
        GameHarness.waitFor("main loop ended", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int last = frame[0];
                frame[0] = Game.frameCounter;
                Thread.sleep(500);
                return last == Game.frameCounter;
            }
        });
        assertTrue(Game.stopped);
    }
}
