import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1 to 5 and 20 the way a player goes from the title to the map (one game per JVM, so each
 * test goes on from where the one before it left the game), then the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndLoginTest {

    @Test
    public void job01TitleMenuCyclesFiveItemsAndShowsTheAccountInfo() throws Exception {
        GameHarness.start();
        // list.dat's tables and defaults are loaded
        assertEquals(":-)", Game.slotNames[0]);
        assertEquals("#3_hlocalhost:19090|s0", Game.savedData.get("newproxy", 0));
        GameHarness.key(Canvas.KEY_NUM2);
        assertEquals(4, LoginScreen.selectedIndex);
        GameHarness.key(Canvas.KEY_NUM8);
        assertEquals(0, LoginScreen.selectedIndex);
        GameHarness.key(Canvas.KEY_NUM5);
        waitForPopup("您当前的连接方式是");
        GameHarness.key(-6);
        assertEquals(null, GameHarness.top());
    }

    @Test
    public void job02NetworkTestReachesTheServerAndSavesTheSocketType() throws Exception {
        GameHarness.key(Canvas.KEY_NUM8);
        GameHarness.key(Canvas.KEY_NUM5);
        assertEquals("tunnel d20f#3", GameHarness.sent("tunnel"));
        GameHarness.sent("#chs");
        waitForPopup("联网成功,将您的联网方式设置为\u001b3高速");
        assertEquals("0", Game.savedData.get("setting", 0));
    }

    @Test
    public void job03AccountFormSendsTheLogonAndLogsInAgain() throws Exception {
        // The result popup's OK sends userwt, which opens the two-slot account form
        GameHarness.key(-6);
        GameHarness.waitFor("account form", new Callable<Boolean>() {
            public Boolean call() {
                return GameHarness.top() instanceof MenuScreen;
            }
        });
        GameHarness.type("user");
        GameHarness.key(Game.instance.getKeyCode(Canvas.DOWN));
        GameHarness.type("pass");
        GameHarness.key(-6);
        GameHarness.waitFor("second login record", new Callable<Boolean>() {
            public Boolean call() {
                return count("#chs") >= 2;
            }
        });
        assertTrue(LoginScreen.uaRequested);
        assertTrue(count("tunnel d20f#3") >= 2);
    }

    @Test
    public void job04ServerAndLineSelectionLeadsToTheLogin() throws Exception {
        GameHarness.waitFor("server menu", new Callable<Boolean>() {
            public Boolean call() {
                return GameHarness.top() instanceof MenuPanel2 && ((MenuPanel2) GameHarness.top()).lineMenu;
            }
        });
        GameHarness.key(-6);
        waitForPopup("选线列表");
        // its last entry shows the list again; Back then leaves no popup of the local command
        final Object list = GameHarness.top();
        GameHarness.key(Game.instance.getKeyCode(Canvas.UP));
        GameHarness.key(-6);
        GameHarness.waitFor("refreshed line list", new Callable<Boolean>() {
            public Boolean call() {
                return GameHarness.top() != list && shown().indexOf("选线列表") >= 0;
            }
        });
        GameHarness.key(-7);
        assertEquals(-1, shown().indexOf("updateLine"));
        GameHarness.receive("updateLine");
        waitForPopup("选线列表");
        GameHarness.key(-6);
        // shown again, the list still names line 4 first, as the first showing did
        assertEquals("tunnel d214#3", GameHarness.sent("tunnel d21"));
        assertEquals("一区", LoginScreen.serverName);
        // line 10 and up are letters from 'a' in the city id
        GameHarness.receive("selectLine10");
        GameHarness.sent("tunnel d21a#3");
    }

    @Test
    public void job05CharacterCarouselAndCreationEnterTheMap() throws Exception {
        GameHarness.waitFor("character carousel", new Callable<Boolean>() {
            public Boolean call() {
                return LoginScreen.screenState == 80;
            }
        });
        assertEquals("少侠", Game.instance.loginScreen.characters[0].title);
        while (GameHarness.top() != null) {
            GameHarness.key(-6);
        }
        // FIRE on a character asks for confirmation; -7 keeps the carousel
        GameHarness.key(-6);
        assertTrue(GameHarness.top() instanceof MenuPanel2);
        GameHarness.key(-7);
        // FIRE on the empty third slot opens creation; right picks the second figure
        GameHarness.key(Canvas.KEY_NUM4);
        GameHarness.key(Canvas.KEY_NUM5);
        assertEquals(60, LoginScreen.screenState);
        GameHarness.key(Canvas.KEY_NUM6);
        // The name request is an emptied literal: the name form's loopback is posted as it comes
        GameHarness.receive("<name阿青");
        assertEquals("<create>2:阿青", GameHarness.sent("<create>"));
        GameHarness.waitFor("hero on the map", new Callable<Boolean>() {
            public Boolean call() {
                return Game.currentScreen instanceof TileGrid && TileGrid.hero != null;
            }
        });
    }

    @Test
    public void job20SettingsAndCachedValuesAreKeptInTheRecordStore() throws Exception {
        GameHarness.receive("<cache>tip:hello");
        GameHarness.waitFor("record saved", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return record().indexOf("\ntip:hello\n") >= 0;
            }
        });
        assertTrue(record().indexOf("\nsetting:0\n") >= 0);
        // as on the next start: the records override the defaults
        Game.savedData.put("tip", "old");
        Game.savedData.remove("setting");
        Game.loadRecords();
        assertEquals("hello", Game.savedData.get("tip", 0));
        assertEquals("0", Game.savedData.get("setting", 0));
    }

    @Test
    public void rulesLoginRecordCarriesCredentialsOrNewAndTheLoginIdFlag() throws Exception {
        Game.sessionCache.put("usr", "ann");
        Game.sessionCache.put("pwd", "pw");
        Game.lastLoginId = "77";
        GameHarness.server.received.clear();
        Game.submitLogin();
        GameHarness.sent("#chs");
        // the record's lines are found by their start: map traffic may come in between
        assertEquals("ann\u001fpw\u001eds", GameHarness.sent("ann"));
        assertTrue(GameHarness.sent("v1.").endsWith("\u001d1|77"));
        assertEquals(1, count("#maps 60"));
        // the same id and user again: flag 0; no credentials: a new-user login
        Game.sessionCache.remove("pwd");
        GameHarness.server.received.clear();
        Game.submitLogin();
        GameHarness.sent("#chs");
        assertEquals("new 1", GameHarness.sent("new "));
        assertTrue(GameHarness.sent("v1.").endsWith("\u001d0|77"));
        // the same id with no user at all: the stored user differs
        Game.sessionCache.remove("usr");
        Game.savedData.remove("usr");
        GameHarness.server.received.clear();
        Game.submitLogin();
        GameHarness.sent("#chs");
        assertTrue(GameHarness.sent("v1.").endsWith("\u001d1|77"));
    }

    @Test
    public void rulesXorCodingRoundTripsWithTheLengthAsSeed() throws Exception {
        byte[] plain = new byte[300];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (i * 7);
        }
        byte[] coded = Game.xorEncodeBytes(plain.clone());
        Game.xorChain(coded, (byte) (coded.length & 0xFF));
        assertArrayEquals(plain, coded);
        byte[] empty = new byte[0];
        Game.xorChain(Game.xorEncodeBytes(empty), (byte) 0);
        assertEquals(0, empty.length);
        byte[] list = Game.readResource("/t/list.dat");
        Game.xorChain(list, (byte) (list.length & 0xFF));
        assertTrue(new String(list, "UTF-8").indexOf("\nnewproxy\n#3_hlocalhost:19090|s0\n") > 0);
    }

    private static int count(String command) {
        int n = 0;
        synchronized (GameHarness.server.received) {
            for (String c : GameHarness.server.received) {
                n += c.equals(command) ? 1 : 0;
            }
        }
        return n;
    }

    private static String record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ndshx", false);
        try {
            return "\n" + new String(store.getRecord(1), "UTF-8");
        } finally {
            store.closeRecordStore();
        }
    }

    /** Waits until the panel on top shows the text. */
    private static void waitForPopup(final String text) throws Exception {
        GameHarness.waitFor("popup " + text, new Callable<Boolean>() {
            public Boolean call() {
                return shown().indexOf(text) >= 0;
            }
        });
    }

    private static String shown() {
        StringBuffer text = new StringBuffer();
        Object top = GameHarness.top();
        if (top instanceof MenuPanel2) {
            for (int i = 0; i < ((MenuPanel2) top).items.size(); i++) {
                for (MenuItem m = (MenuItem) ((MenuPanel2) top).items.elementAt(i); m != null; m = m.next) {
                    text.append(m.text);
                }
            }
        }
        return text.toString();
    }
}
