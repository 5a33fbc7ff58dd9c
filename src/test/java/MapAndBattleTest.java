import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 6-10 (world map, NPC talk, cut-scenes, triggers and encounters, battle) driven by keys and
 * taps against the stand-in, and the A* and battle-command rules they rest on.
 */
public class MapAndBattleTest {

    @Test
    public void worldMapIsEnteredWalkedByKeysAndByTap() throws Exception {
        // The first call enters the map from the title screen; later calls reuse the same game.
        TileGrid grid = onMap();
        assertEquals("#map 60 t1.sj", GameHarness.sent("#map 60 "));
        assertEquals(3, grid.actors.size());
        // The HUD: the player's card with its exp bar, and the map's title
        waitFor("HUD", () -> Game.input.partyStats != null);
        assertEquals("少侠 35 新手村", Game.input.partyNames[0] + " " + Game.input.partyStats[0][5] + " " + Game.input.topTitle);
        // NPC 1002's sprite 30 is not bundled: the client downloads it.
        GameHarness.sent("#ch 60 s30");
        waitFor("sprite 30 cached", () -> ScriptRunner.loadAvatar(30) != null);
        walkTo(11, 9);
        // This marks the log length, so sentSince looks only at commands sent after this point.
        int from = GameHarness.server.received.size();
        // Tile coordinates count half-cells: column 11 is tileX 22, and one step east is 24. A
        // second press comes only if the first left the hero on 22.
        for (int i = 0; i < 2 && TileGrid.hero.tileX == 22; i++) {
            GameHarness.key('6');
        }
        assertEquals(24, TileGrid.hero.tileX);
        sentSince(from, "#4");
        walkTo(9, 8);
        sentSince(from, "#3");
        // a flower beside an actor who is not on the map, its sprite still downloading
        GameHarness.receive("<r>flower 77,2,2,0,3,99");
        goesOn();
    }

    @Test
    public void npcTalkOpensTheLocalMenuAndTheServersAnswer() throws Exception {
        TileGrid grid = onMap();
        faceElder();
        assertEquals("npc 1001 talk", ((MenuItem) ((MenuPanel2) GameHarness.top()).items.elementAt(1)).code);
        int from = GameHarness.server.received.size();
        GameHarness.key('1');
        sentSince(from, "npc 1001 talk");
        waitFor("elder's answer", () -> topText().contains("后山有山贼出没"));
        closePopups();
        // NPC 1002 has no <r>npc text: tapping it shows one of the <r>intros lines.
        walkTo(13, 7);
        // The x is the cell's centre on screen (column * 16, plus the offset, minus the camera,
        // plus 8). The y has no + 8, so it is the top edge of row 6.
        tap(14 * 16 + grid.offsetX - grid.cameraX + 8, 6 * 16 + grid.offsetY - grid.cameraY);
        // Either idle line is accepted, since which one appears is not fixed.
        waitFor("idle line", () -> topText().matches(".*}村民\u001d(今天|听说).*"));
        closePopups();
    }

    @Test
    public void cutSceneRunsItsLinesAndEndsWithStoryend() throws Exception {
        final TileGrid grid = onMap();
        faceElder();
        int from = GameHarness.server.received.size();
        GameHarness.key('2');
        sentSince(from, "npc 1001 story");
        boolean banditAppeared = false;
        // This runs up to 60 rounds of 300 ms. Each round presses OK while a popup or script line
        // waits, and records whether a fourth actor appeared along the way.
        for (int i = 0; i < 60 && !isSentSince(from, "storyend 1"); i++) {
            banditAppeared |= grid.actors.size() == 4;
            Thread.sleep(300);
            if (GameHarness.top() != null || grid.scriptQueue != null) {
                GameHarness.key(-6);
            }
        }
        assertTrue(banditAppeared);
        sentSince(from, "storyend 1");
        waitFor("closing line", () -> topText().contains("全靠你了"));
        // After the scene, the cast is back to the map's three actors.
        assertEquals(3, grid.actors.size());
        closePopups();
        // an animation of an actor whose sprite is still downloading
        final int again = GameHarness.server.received.size();
        // All four lines are queued at once. The scene must still send storyend and leave three
        // actors.
        Game.messageQueue.addAll(Arrays.asList("<a>c 客 77 1 1006 10 7", "<a>m 1006 c0500", "<a>w 5", "<a>d 1006"));
        sentSince(again, "storyend");
        assertEquals(3, grid.actors.size());
        closePopups();
    }

    @Test
    public void triggerCellShowsItsBannerAndGathersAfterTheCountdown() throws Exception {
        final TileGrid grid = onMap();
        walkTo(12, 8);
        waitFor("tns banner", () -> "后山入口".equals(grid.speechText));
        int from = GameHarness.server.received.size();
        // tileX 24 is column 12, the trigger cell. A second press comes only if the first did not
        // move the hero.
        for (int i = 0; i < 2 && TileGrid.hero.tileX == 24; i++) {
            GameHarness.key('4');
        }
        sentSince(from, "t l 4011");
        waitFor("wait countdown", () -> TileGrid.waitCountdown > 0);
        sentSince(from, "t l 4012");
        waitFor("gathered", () -> topText().contains("草药"));
        closePopups();
    }

    @Test
    public void battleFromARandomEncounterToTheRoundEndAndBackToTheMap() throws Exception {
        final TileGrid grid = onMap();
        faceElder();
        int from = GameHarness.server.received.size();
        GameHarness.key('4');
        waitFor("encounter rate", () -> grid.monsterNum == 8);
        closePopups();
        // This makes up to 120 presses, two '8' then two '2', which keeps the hero pacing back and
        // forth until an encounter opens the battle.
        for (int i = 0; i < 120 && !(Game.currentScreen instanceof FightMenu); i++) {
            GameHarness.key(i % 4 < 2 ? '8' : '2');
        }
        sentSince(from, "kill");
        waitFor("command bar", () -> Game.currentScreen instanceof FightMenu && FightMenu.actors.size() == 2
                && ((FightMenu) Game.currentScreen).cursor == 0);
        final FightMenu fight = (FightMenu) Game.currentScreen;
        // lines naming an actor who is not in the battle change no one; an actor without a group
        // does not keep the next one from being drawn
        Game.messageQueue.addAll(Arrays.asList("<r>lm 99,7,9", "<r>effect 99,3"));
        final ScriptRunner hero = (ScriptRunner) FightMenu.actors.elementAt(0);
        final ScriptRunner bandit = (ScriptRunner) FightMenu.actors.elementAt(1);
        int group = hero.spriteId;
        // With the hero's group removed and the bandit's height set negative, the wait needs a
        // frame that restores the bandit's height and empties the queue.
        hero.spriteId = -1;
        bandit.spriteHeight = -5;
        waitFor("bandit drawn", () -> bandit.spriteHeight > 0 && Game.messageQueue.isEmpty());
        // The hero's group is restored before any more frames rely on it.
        hero.spriteId = group;
        // 7 is the hp value of the lm line for actor 99; neither combatant may have taken it.
        assertTrue(hero.hpPercent != 7 && bandit.hpPercent != 7);
        // Three steps right and then OK choose the option that sends recovery.
        GameHarness.key('6');
        GameHarness.key('6');
        GameHarness.key('6');
        GameHarness.key(-6);
        sentSince(from, "recovery");
        sentSince(from, "eft ");
        waitFor("next round", () -> fight.cursor == 0);
        GameHarness.key('9');
        sentSince(from, "f9");
        assertTrue(Game.autoFight);
        final int offAt = GameHarness.server.received.size();
        GameHarness.key('9');
        // The second f9 switches auto fight off at once, before the server answers.
        assertTrue(!Game.autoFight);
        // the command bar comes back with the server's <r>fmenu answer to the second f9
        sentSince(offAt, "f9");
        // The pause lets the server's fmenu answer reach the queue before the queue is checked for
        // empty.
        Thread.sleep(300);
        waitFor("command bar again", () -> fight.cursor == 0 && Game.messageQueue.isEmpty());
        GameHarness.key(-6);
        assertEquals("attack ", fight.actionPrefix);
        GameHarness.key(-6);
        sentSince(from, "attack 201");
        waitFor("floating damage text", () -> fight.floatingTexts.size() > 0);
        waitFor("back on the map", () -> Game.currentScreen instanceof TileGrid && TileGrid.hero != null);
    }

    @Test
    public void battleActionsSkillItemFleeAndPetTurn() throws Exception {
        onMap();
        walkTo(5, 16);
        int from = GameHarness.server.received.size();
        for (int i = 0; i < 2 && !(Game.currentScreen instanceof FightMenu); i++) {
            GameHarness.key('6');
        }
        waitFor("command bar", () -> Game.currentScreen instanceof FightMenu && FightMenu.actors.size() == 4
                && ((FightMenu) Game.currentScreen).cursor == 0);
        final FightMenu fight = (FightMenu) Game.currentScreen;
        // Skill: its menu's entry chooses an enemy; up and down cycle the three bandits, -7 shows the bar again
        pick(fight, "6", "火球术");
        // actionPrefix keeps its trailing space, so "skill 3 " + " " + 1 reads "skill 3  1".
        assertEquals("skill 3  1", fight.actionPrefix + " " + fight.targetIndex);
        GameHarness.key('2');
        // Among three enemies, '2' wraps from 1 to 3 and '8' wraps from 3 back to 1.
        assertEquals(3, fight.targetIndex);
        GameHarness.key('8');
        assertEquals(1, fight.targetIndex);
        GameHarness.key(-7);
        waitFor("bar again", () -> fight.cursor == 0 && fight.selectMode == -1);
        pick(fight, "6", "火球术");
        GameHarness.key(-6);
        // The sent command is the prefix followed by the chosen target's id, 201.
        sentSince(from, "skill 3 201");
        nextRound(fight, 2);
        // Item on the hero: the heal floats up; then the bag is empty
        pick(fight, "66", "金疮药");
        GameHarness.key(-6);
        sentSince(from, "item 7 1");
        // floatingTexts is copied to an array first, so the check can run while the game changes
        // the vector.
        waitFor("heal text", () -> Arrays.stream(fight.floatingTexts.toArray()).anyMatch(text -> "50".equals(((TextEffect) text).text)));
        nextRound(fight, 3);
        // With the bag empty, the item option shows a warning instead of the item menu.
        GameHarness.key('6');
        GameHarness.key('6');
        GameHarness.key(-6);
        waitFor("empty bag", () -> topText().contains("你查看了行囊"));
        GameHarness.key(-6);
        waitFor("bar after the warning", () -> fight.cursor == 0 && GameHarness.top() == null);
        // Defending hands the turn to the pet (<r>petfmenu): its attack chooses a target, its skill is used
        GameHarness.key('4');
        GameHarness.key('4');
        GameHarness.key(-6);
        sentSince(from, "recovery");
        waitFor("pet bar", () -> fight.petMenu && fight.cursor == 0);
        GameHarness.key(-6);
        assertEquals("peta ", fight.actionPrefix);
        GameHarness.key(-7);
        waitFor("pet bar again", () -> fight.petMenu && fight.cursor == 0);
        pick(fight, "6", "撕咬");
        GameHarness.key(-6);
        sentSince(from, "pets 5 201");
        nextRound(fight, 4);
        GameHarness.key('4');
        GameHarness.key(-6);
        sentSince(from, "escape");
        waitFor("back on the map", () -> Game.currentScreen instanceof TileGrid && TileGrid.hero != null);
    }

    @Test
    public void routePlannerFindsPathsAndFallsBackToTheNearestCellAtItsExpansionLimit() {
        int[][] open = new int[30][30];
        for (int[] row : open) {
            Arrays.fill(row, 1);
        }
        // cells prints (pixelY / 16, pixelX / 16), and findPath's four arguments follow the grid's
        // two indices. The start is left out and the goal kept: three steps down, then four
        // across.
        assertEquals("(3,3)(4,3)(5,3)(5,4)(5,5)(5,6)(5,7)", cells(new RoutePlanner(open, 30, 30).findPath(2, 3, 5, 7)));
        // A walled-in goal in a wide area: after 200 expansions, the path to the nearest cell.
        open[25][15] = open[24][15] = open[26][15] = open[25][14] = open[25][16] = 0;
        // The wall keeps out the goal and the cell above it, so the path stops at (23,15), the
        // nearest open cell reached.
        assertTrue(cells(new RoutePlanner(open, 30, 30).findPath(2, 15, 25, 15)).endsWith("(22,15)(23,15)"));
        // A walled-in start: the open list runs dry and there is no path at all.
        int[][] room = new int[5][5];
        // (1,1) joins only (1,2) and (2,1); (3,3) is cut off from them.
        room[1][1] = room[1][2] = room[2][1] = room[3][3] = 1;
        assertNull(new RoutePlanner(room, 5, 5).findPath(1, 1, 3, 3));
        // A winding corridor: the near end is reached in full, the far end only up to the limit.
        int[][] corridor = new int[21][21];
        // Even rows are fully open. Each odd row opens at one end, alternating column 20 and
        // column 0, so the corridor snakes back and forth.
        for (int row = 0; row < 21; row += 2) {
            Arrays.fill(corridor[row], 1);
            if (row < 20) {
                corridor[row + 1][row % 4 == 0 ? 20 : 0] = 1;
            }
        }
        assertTrue(cells(new RoutePlanner(corridor, 21, 21).findPath(0, 0, 4, 0)).endsWith("(3,0)(4,0)"));
        // The far end is never reached. The path ends at row 16, the nearest point found within
        // the limit.
        assertTrue(cells(new RoutePlanner(corridor, 21, 21).findPath(0, 0, 20, 0)).endsWith("(15,0)(16,0)"));
    }

    @Test
    public void battleCommandLinesAreParsedByType() {
        ScriptCommand damage = act("<r>act0,4,201,-120");
        // startTick is the base 100, plus the second field, plus 10: 4 gives 114 and 3 gives 113.
        assertEquals("0 114 201 -120 null null -1 -1", damage.type + " " + damage.startTick + " " + damage.actorId + " " + damage.label
                + " " + damage.mark + " " + damage.text + " " + damage.actorAnim + " " + damage.effectSpriteId);
        ScriptCommand guard = act("<r>act0,0,1,,防御");
        assertEquals("null 防御", guard.label + " " + guard.mark);
        ScriptCommand charge = act("<r>act1,2,201,1");
        assertEquals("201 1", charge.actorId + " " + charge.targetId);
        ScriptCommand heal = act("<r>act2,0,1,7,,2,+50");
        assertEquals("7 -1 2 +50", heal.actorAnim + " " + heal.effectSpriteId + " " + heal.effectAnim + " " + heal.label);
        ScriptCommand spell = act("<r>act3,0,1,201,,,,火球术");
        assertEquals("1 201 火球术", spell.actorId + " " + spell.targetId + " " + spell.text);
        ScriptCommand banner = act("<r>act7,10,胜利！,0");
        assertEquals("胜利！ 0", banner.text + " " + banner.extra);
        ScriptCommand popup = act("<r>act8,3,<pmg>a,b");
        assertEquals("113 <pmg>a,b", popup.startTick + " " + popup.text);
        ScriptCommand rest = act("<r>actr,3,,5");
        // An empty actor field parses as -1.
        assertEquals("-1 5", rest.actorId + " " + rest.extra);
    }

    @Test
    public void tileQuartersTakeTheColumnsOfTheirOwnTwoEdges() throws Exception {
        GameHarness.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        // The PNG starts at offset 22. The bytes before it stay zero, and TileSprite gets the
        // whole buffer.
        byte[] data = new byte[22 + png.size()];
        System.arraycopy(png.toByteArray(), 0, data, 22, png.size());
        TileSprite tile = new TileSprite(data, 0, data.length);
        Graphics g = Image.createImage(16, 16).getGraphics();
        // Edge 2 is the up edge and edge 1 the left edge; each must yield its own cornerIndex.
        tile.drawQuad(g, 0, 0, (byte) 2, 0);
        assertEquals("up edge", "[4, 9, 2, 3]", Arrays.toString(tile.cornerIndex));
        tile.drawQuad(g, 0, 0, (byte) 1, 0);
        assertEquals("left edge", "[8, 1, 6, 3]", Arrays.toString(tile.cornerIndex));
    }

    /** The game loop goes on: its queue is taken and more frames are drawn. */
    private static void goesOn() throws Exception {
        final int frame = Game.frameCounter;
        // More than five frames must pass and the queue must be empty, so the queued lines were
        // taken without the loop stopping.
        waitFor("five more frames", () -> Game.frameCounter > frame + 5 && Game.messageQueue.isEmpty());
    }

    /** Moves the bar right, opens the option's menu and takes its entry: the target choice starts. */
    private static void pick(final FightMenu fight, String rights, String entry) throws Exception {
        for (char right : rights.toCharArray()) {
            GameHarness.key(right);
        }
        GameHarness.key(-6);
        waitFor(entry, () -> topText().contains(entry));
        GameHarness.key(-6);
        waitFor("target of " + entry, () -> fight.selectMode >= 0);
    }

    /** The round has ended (eft) and the bar is open for the next one. */
    private static void nextRound(final FightMenu fight, final int round) throws Exception {
        // delayTimer < 0 together with cursor 0 means the bar is open and no delay is still
        // running.
        waitFor("round " + round, () -> fight.roundNumber == round && fight.cursor == 0 && fight.delayTimer < 0);
    }

    private static ScriptCommand act(String line) {
        ScriptCommand command = new ScriptCommand();
        command.parseCommand(line, 100);
        return command;
    }

    private static String cells(Vector path) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < path.size(); i++) {
            Waypoint step = (Waypoint) path.elementAt(i);
            // The row is printed first and the column second.
            text.append("(").append(step.pixelY / 16).append(",").append(step.pixelX / 16).append(")");
        }
        return text.toString();
    }

    /**
     * This is static, so the map is entered from the title only once per JVM, whichever test runs
     * first.
     */
    private static boolean entered;

    /** The map with no popup open: entered from the title once per JVM. */
    private static TileGrid onMap() throws Exception {
        if (!entered) {
            entered = true;
            GameHarness.enterMap();
        }
        waitFor("map", () -> Game.currentScreen instanceof TileGrid && TileGrid.hero != null);
        settle();
        return (TileGrid) Game.currentScreen;
    }

    /** Lets a gathering started by a path over the trigger cell (12,8) finish, and closes popups. */
    private static void settle() throws Exception {
        // A path that crosses the trigger cell starts a gathering; the next test must not begin
        // until it ends.
        waitFor("no countdown", () -> TileGrid.waitCountdown <= 0 && ((TileGrid) Game.currentScreen).pendingMessage == null);
        Thread.sleep(500);
        closePopups();
    }

    private static void closePopups() throws Exception {
        for (int i = 0; i < 10 && GameHarness.top() != null; i++) {
            GameHarness.key(-6);
        }
    }

    private static void tap(int x, int y) throws Exception {
        waitFor("touch accepted", () -> Game.statusTimer < 0 && !Game.inputLocked);
        Game.instance.pointerPressed(x, y);
        Game.instance.pointerReleased(x, y);
    }

    /** Taps the cell and waits until the hero stands on it. */
    private static void walkTo(final int col, final int row) throws Exception {
        // The hero is standing when the cell and tile coordinates agree; a tap while it moves
        // could be lost.
        waitFor("hero standing", () -> TileGrid.hero.cellX == TileGrid.hero.tileX && TileGrid.hero.cellY == TileGrid.hero.tileY);
        TileGrid grid = (TileGrid) Game.currentScreen;
        tap(col * 16 + grid.offsetX - grid.cameraX + 8, row * 16 + grid.offsetY - grid.cameraY + 8);
        // Both cell and tile coordinates count half-cells, so column 9 is 18.
        waitFor("hero at " + col + "," + row, () -> TileGrid.hero.cellX == col * 2 && TileGrid.hero.cellY == row * 2
                && TileGrid.hero.tileX == col * 2 && TileGrid.hero.tileY == row * 2);
        settle();
    }

    /** Walks next to the elder (NPC 1001 at 8,6) and into him: his local menu opens. */
    private static void faceElder() throws Exception {
        walkTo(9, 6);
        // A second press comes only if the first opened no menu.
        for (int i = 0; i < 2 && GameHarness.top() == null; i++) {
            GameHarness.key('4');
        }
        waitFor("elder's menu", () -> topText().contains("长老"));
    }

    private static String topText() {
        Object top = GameHarness.top();
        StringBuffer text = new StringBuffer();
        if (top instanceof MenuPanel2) {
            for (int i = 0; i < ((MenuPanel2) top).items.size(); i++) {
                text.append(((MenuItem) ((MenuPanel2) top).items.elementAt(i)).text);
            }
        }
        return text.toString();
    }

    private static void sentSince(final int from, final String command) throws Exception {
        waitFor("command " + command, () -> isSentSince(from, command));
    }

    private static boolean isSentSince(int from, String command) {
        synchronized (GameHarness.server.received) {
            // Only commands after the mark are searched, and they must match in full, unlike the
            // prefix match in GameHarness.sent.
            return GameHarness.server.received.subList(from, GameHarness.server.received.size()).contains(command);
        }
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        GameHarness.waitFor(what, condition);
    }
}
