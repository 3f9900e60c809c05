/*
 * Covers level 1 from the chapter text through moving, doors, the map and in-game menu, saving,
 * loading, pausing and restarting, then the record stores and text wrapping in GameUtils. Tests
 * run in name order on one MIDlet started once for the class. a_ presses fire on the title menu as
 * Phone.start leaves it, and every later test begins with Phone.newGame. assertAt is shared with
 * the other test classes. With facing 0 a step lowers y, 1 raises x, 2 raises y and 3 lowers x, as
 * the walks below show.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** A new game on level 1: chapter text, moving, doors, the map, the in-game menu, saving and loading. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * Checks x, y and facing in that order, so a failure names the first value that differs.
     */
    static void assertAt(int x, int y, int facing) {
        assertEquals("x", x, GameView.playerX);
        assertEquals("y", y, GameView.playerY);
        assertEquals("facing", facing, GameView.facing);
    }

    /**
     * Reads the running game's menuOpen field by reflection, with setAccessible so Java access
     * checks do not block the read.
     */
    static boolean menuOpen() throws Exception {
        Field f = GameView.class.getDeclaredField("menuOpen");
        f.setAccessible(true);
        return f.getBoolean(Phone.game);
    }

    @Test
    public void a_newGameShowsTheChapterTextThenLevelOne() throws Exception {
        Phone.fire();
        Phone.waitFor("the chapter text", () -> GameView.state == 3 && GameView.overlayText != null);
        assertEquals(1, GameView.chapter);
        assertTrue(GameView.overlayText.toString().startsWith("Chapter 1"));
        // The text has more lines than fit, so one down press moves scrollTop from 0 to 1.
        assertTrue("the text scrolls", GameUtils.lineCount > GameUtils.visibleLines);
        Phone.down();
        assertEquals(1, GameUtils.scrollTop);
        Phone.fire();
        assertEquals(null, GameView.overlayText);
        assertEquals(3, GameView.state);
        assertAt(2, 10, 0);
        assertEquals(StringTable.LABEL_ITEMS, GameView.statusIndex);
    }

    @Test
    public void b_walkTurnStrafeAndBlocking() throws Exception {
        Phone.newGame();
        Phone.keys("1");
        assertAt(2, 10, 0); // rock to the west
        // From (2,10) facing 0, 3 then U reach (3,9), D and 7 return to (2,10), and 9 then L reach
        // (3,10) facing 3, the keypad keys moving sideways without turning.
        Phone.keys("3U");
        assertAt(3, 9, 0);
        Phone.keys("D7");
        assertAt(2, 10, 0);
        Phone.keys("9L");
        assertAt(3, 10, 3);
        Phone.keys("RRUUU");
        assertAt(6, 10, 1);
        Phone.keys("RU");
        assertAt(6, 10, 2); // the closed door to the south
        // Against the closed door, 7 and 9 leave both square and facing unchanged.
        Phone.keys("79");
        assertAt(6, 10, 2);
    }

    @Test
    public void c_doorsOpenAndCloseAndALockedOneSaysSo() throws Exception {
        Phone.newGame();
        GameView.level.effectTimers[0] = 127; // the monsters behind the door hold still
        Phone.keys("RUUUUR");
        assertEquals(StringTable.LABEL_MENU + 1, GameView.messageIndex); // Open
        Phone.fire();
        Phone.waitFor("the door to open", () -> GameView.level.doorState[2] == 16);
        assertEquals(StringTable.LABEL_MENU + 2, GameView.messageIndex); // Close
        Phone.keys("UD");
        assertAt(6, 10, 2);
        Phone.fire();
        // A closed door reads 8 and an open one 16, while the locked door 1 below stays at 9 with
        // messageTimer 1.
        Phone.waitFor("the door to close", () -> GameView.level.doorState[2] == 8);
        // door 1 at (16,9) is locked until its lever is pulled
        Phone.keys("LUUUUUUUUUUL");
        assertAt(16, 10, 0);
        Phone.fire();
        assertEquals(1, GameView.messageTimer);
        assertEquals(9, GameView.level.doorState[0]);
        Phone.up();
        assertAt(16, 10, 0);
    }

    @Test
    public void d_mapShowsExploredSquaresAndOpensTheMenu() throws Exception {
        Phone.newGame();
        Phone.keys("##");
        assertEquals(13, GameView.state);
        assertEquals(StringTable.LABEL_MENU, GameView.messageIndex);
        assertEquals(StringTable.LABEL_BACK, GameView.statusIndex);
        // Bit 4 of tileFlags marks explored squares: the start (2,10) and (2,8) in view from it
        // are set, the far (27,13) is not.
        assertTrue((GameView.level.tileFlags[2][10] & 4) != 0);
        assertTrue((GameView.level.tileFlags[2][8] & 4) != 0);
        assertFalse((GameView.level.tileFlags[27][13] & 4) != 0);
        // The left soft key opens the menu on entry 0, and fire on it closes the menu without
        // leaving the map.
        Phone.keys("S");
        assertTrue(menuOpen());
        assertEquals(0, GameView.menuSelection);
        Phone.fire(); // Continue
        assertFalse(menuOpen());
        Phone.keys("T");
        assertEquals(3, GameView.state);
    }

    @Test
    public void e_newGameFromTheInGameMenuStartsAfresh() throws Exception {
        Phone.newGame();
        Phone.keys("UR");
        assertAt(2, 9, 1);
        Phone.newGame(); // through the map's menu
        // Back at (2,10) facing 0 after being at (2,9) facing 1 shows the level was set up again,
        // not continued.
        assertAt(2, 10, 0);
        Phone.keys("U");
        assertAt(2, 9, 0);
    }

    @Test
    public void f_saveThenLoadGameRestoresPlayerAndMonsters() throws Exception {
        Phone.newGame();
        Phone.keys("UU##*");
        // Load Game is menu index 3 and Save Game index 4, and the save switches Load Game on.
        assertFalse("Load Game is off before a full save", GameView.menuEnabled[3]);
        while (GameView.menuSelection != 4) Phone.down();
        Phone.fire(); // Save Game
        assertTrue("Load Game shows after a full save", GameView.menuEnabled[3]);
        // T leaves the map and DD walks the player off (2,8), so only the load can put him back
        // there.
        Phone.keys("TDD");
        assertAt(2, 10, 0);
        Phone.keys("##*");
        while (GameView.menuSelection != 3) Phone.down();
        Phone.fire(); // Load Game
        Phone.waitFor("the loaded game", () -> GameView.state == 3 && GameView.level != null && GameView.stateTicks > 1);
        assertAt(2, 8, 0);
        SceneRenderer level = GameView.level;
        // the third monster is far beyond the view window
        assertEquals(3, level.tileOwner[level.posX[2]][level.posY[2]] & 15);
        // Unit 3 stands at x 26 or more and still owns its square after loading.
        assertTrue(level.posX[2] >= 26);
    }

    @Test
    public void g_hiddenDuringPlayTheGameStopsAndReturnsToTheMenu() throws Exception {
        Phone.newGame();
        MIDletAccess phone = MIDletBridge.getMIDletAccess(Phone.midlet);
        // While paused, stateTicks must not move; after startApp the game shows the menu on
        // Continue instead of resuming play.
        phone.pauseApp();
        int ticks = GameView.stateTicks;
        Phone.tick();
        assertEquals(ticks, GameView.stateTicks);
        phone.startApp();
        Phone.tick();
        assertTrue(menuOpen());
        assertEquals(0, GameView.menuSelection);
        Phone.fire(); // Continue
        assertFalse(menuOpen());
        Phone.keys("U");
        assertAt(2, 9, 0);
    }

    @Test
    public void h_closedDuringPlayTheNextStartContinuesOnTheSameSquare() throws Exception {
        Phone.newGame();
        Phone.keys("UUR");
        assertAt(2, 8, 1);
        MIDletBridge.getMIDletAccess(Phone.midlet).destroyApp(true);
        // the next start has none of the game in memory
        GameView.level = null;
        // Clearing the player fields means the square checked after Continue can come only from
        // what destroyApp stored.
        GameView.playerX = GameView.playerY = GameView.facing = 0;
        Phone.start();
        assertTrue("Continue is offered", GameView.menuEnabled[0]);
        while (GameView.menuSelection != 0) Phone.up();
        Phone.fire();
        Phone.waitFor("the saved game", () -> GameView.state == 3 && GameView.level != null && GameView.stateTicks > 1);
        assertAt(2, 8, 1);
    }

    /**
     * Opens the store without creating it, so a missing store throws, reads one record and closes
     * the store again.
     */
    static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(id);
        rs.closeRecordStore();
        return data;
    }

    @Test
    public void i_aSaveOrLoadThatFailsLeavesTheOtherStoresRight() throws Exception {
        Phone.newGame();
        Phone.keys("U##*"); // paused in the menu
        StringBuffer flags = new StringBuffer("DUNS");
        GameUtils.saveGame(true, Phone.game, GameView.level);
        // The bytes of the good save are kept to compare against after the failing save.
        byte[] saved = record("DUNQUIK", 1);
        // closing the game while a level loads saves with no level
        try {
            GameUtils.saveGame(true, Phone.game, null);
            fail();
        } catch (IllegalArgumentException e) {
        }
        assertFalse("Continue is off", GameUtils.getRecordFlag(GameUtils.quickRecordId, flags));
        // The failing save throws IllegalArgumentException, clears the Continue flag, and leaves
        // DUNQUIK record 1 byte for byte as it was.
        assertArrayEquals("the saved game stays", saved, record("DUNQUIK", 1));

        // a save record too short to load
        RecordStore rs = RecordStore.openRecordStore("DUNQUIK", false);
        // Cuts the save record to 30 bytes, so loading it throws IllegalArgumentException.
        rs.setRecord(1, saved, 0, 30);
        rs.closeRecordStore();
        GameUtils.setRecordFlag(GameUtils.soundRecordId, true, flags);
        try {
            GameUtils.loadGame(true, Phone.game, GameView.level, true);
            fail();
        } catch (IllegalArgumentException e) {
        }
        // The sound flag set before the failed load must still read true; it is then set back to
        // false so the stored flag is as before.
        assertTrue("the flags are read from their own store", GameUtils.getRecordFlag(GameUtils.soundRecordId, flags));
        GameUtils.setRecordFlag(GameUtils.soundRecordId, false, flags);
    }

    /** The lines drawWrappedText draws in a clip of the given width. */
    static List<String> wrapped(StringBuffer text, int width) {
        // The Graphics subclass records each drawString in order and gives a clip of the given
        // width and 1000 pixels height; scrollTop and lineCount are reset so earlier scrolling and
        // counts do not carry in.
        List<String> lines = new ArrayList<>();
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) { lines.add(s); }
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return width; }
            public int getClipHeight() { return 1000; }
        };
        GameUtils.scrollTop = 0;
        GameUtils.lineCount = 0;
        GameUtils.drawWrappedText(g, GameView.font, GameView.fontHeight, text);
        return lines;
    }

    @Test
    public void j_chapterTextDrawsEveryCharacterOnTheLinesItCounts() throws Exception {
        byte[] bytes = new byte[512];
        try (DataInputStream in = new DataInputStream(GameView.class.getResourceAsStream("/1.txt"))) {
            // Reads up to 512 bytes of the chapter 1 text resource into the buffer.
            in.read(bytes);
        }
        StringBuffer text = new StringBuffer(StringTable.decodeUtf8(bytes));
        List<String> lines = wrapped(text, GameView.screenWidth - 24);
        // With spaces and '|' removed from both sides, every other character must be drawn once
        // and in order, and the lines drawn must match lineCount.
        assertEquals(text.toString().replaceAll("[ |]", ""), String.join("", lines).replace(" ", ""));
        assertEquals(GameUtils.lineCount, lines.size());
        // a '|' reached when the line is already too wide
        int width = GameView.font.stringWidth("one two") + 1;
        assertEquals(Arrays.asList("one two", "three", "four"), wrapped(new StringBuffer("one two three|four"), width));
        assertEquals(3, GameUtils.lineCount);
    }
}
