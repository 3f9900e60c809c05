/*
 * Fights the monsters in the room south of the hall and lets them hit the player, reached through
 * faceAMonster. That helper seeds SceneRenderer.rng with 3 so its random numbers repeat from run
 * to run. The tests read the level's arrays: the low four bits of tileOwner hold a unit number
 * counted from 1, and the high four a trigger number. Bit 2 of tileFlags marks a corpse and bit 1
 * an item. The last test restarts the MIDlet and checks that Continue rebuilds ownership and
 * trigger numbering in a fresh level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The monsters behind the door south of the hall: fighting them and being hit by them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonstersTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /** Opens the monster room, steps into its doorway and waits until a monster stands in front. */
    static void faceAMonster() throws Exception {
        Phone.newGame();
        SceneRenderer.rng = new Random(3);
        Phone.keys("RUUUURF");
        // The route faces door index 2, the same door PlayTest opens, and opens it with fire.
        Phone.waitFor("the door to open", () -> GameView.level.doorState[2] == 16);
        Phone.keys("U");
        Phone.waitFor("a monster in front", () -> GameView.messageIndex == StringTable.LABEL_ATTACK);
    }

    @Test
    public void a_fightKillsAMonsterThatLeavesACorpse() throws Exception {
        faceAMonster();
        SceneRenderer level = GameView.level;
        int x = GameView.playerX, y = GameView.playerY + 1;
        level.effectTimers[0] = 127; // the monsters hold still, so none steps onto the corpse
        // Presses fire at most 80 times, stopping as soon as bit 2 shows on the square in front.
        for (int i = 0; i < 80 && (level.tileFlags[x][y] & 2) == 0; i++) Phone.fire();
        assertTrue("a corpse", (level.tileFlags[x][y] & 2) != 0);
        assertTrue(GameView.damageDisplay >= 0);
        // A low nibble of 0 means the dead unit no longer owns its square.
        assertEquals(0, level.tileOwner[x][y] & 15);
        // Either of the first two units may be the one in front: unit 0 is taken only when it
        // stands on (x,y) with state 0, otherwise unit 1.
        int unit = level.posX[0] == x && level.posY[0] == y && level.unitState[0] == 0 ? 0 : 1;
        assertEquals(0, level.unitState[unit]);
        int drop = level.dropIndex[unit];
        // A dropIndex of -1 means no drop and no item bit; any other index must lie on the
        // corpse's square, compared as x + 32 * y.
        assertEquals(drop != -1, (level.tileFlags[x][y] & 1) != 0);
        if (drop != -1) assertEquals(x + 32 * y, level.itemX[drop] + 32 * level.itemY[drop]);
        // the corpse is still there after a full save and Load Game
        Phone.keys("##*");
        while (GameView.menuSelection != 4) Phone.down();
        Phone.fire(); // Save Game, back to the map
        Phone.keys("*");
        while (GameView.menuSelection != 3) Phone.down();
        Phone.fire();
        // stateTicks above 1 makes sure the loaded level has run before its tiles are read.
        Phone.waitFor("the loaded game", () -> GameView.state == 3 && GameView.level != null && GameView.stateTicks > 1);
        assertTrue("a corpse after loading", (GameView.level.tileFlags[x][y] & 2) != 0);
    }

    @Test
    public void b_monstersHitThePlayerUntilDeathAndTheOfferLeadsToTheTitle() throws Exception {
        faceAMonster();
        int full = GameView.health;
        Phone.waitFor("a hit", () -> GameView.health < full);
        // Health 1 lets the next hit kill, so the wait for state 7 stays short.
        GameView.health = 1;
        Phone.waitFor("death", () -> GameView.state == 7);
        assertEquals(0, GameView.health);
        // After death the menu entry at index 4, which the save in a_ selects as Save Game, is
        // off.
        assertFalse(GameView.menuEnabled[4]);
        Phone.waitFor("the death screen", () -> GameView.stateTicks > 20);
        Phone.fire();
        // Fire on the death screen leads to purchase page 3 and state 15, the same offer as at the
        // demo end.
        Phone.form(3);
        assertEquals(15, GameView.state);
        Phone.command(PurchaseForm.noCommand);
        Phone.waitFor("the title", () -> GameView.state == 9 && Phone.current() == Phone.game);
    }

    @Test
    public void c_withoutAMediaPlayerDoorsAndFightsGoOn() throws Exception {
        SoundPlayer sound = GameView.sound;
        GameView.sound = null; // a phone without the media Player class
        try {
            faceAMonster();
            Phone.fire();
            int full = GameView.health;
            Phone.waitFor("a hit", () -> GameView.health < full);
            int ticks = GameView.stateTicks;
            Phone.waitFor("play to go on", () -> GameView.stateTicks > ticks + 2);
        } finally {
            // Restoring in finally hands the later tests the same player even when a wait times
            // out.
            GameView.sound = sound;
        }
    }

    @Test
    public void d_continueAfterDeathLoadsTheQuickSaveIntoAFreshLevel() throws Exception {
        faceAMonster();
        // After destroyApp the level is cleared, and Phone.start keeps the same home because
        // midlet is already set, so Continue must read the quick save from the record store.
        MIDletBridge.getMIDletAccess(Phone.midlet).destroyApp(true);
        GameView.level = null;
        Phone.start();
        // The first round continues, dies, declines the offer and returns to the title; the second
        // continues again, so a load after a death is also checked.
        for (int round = 0; round < 2; round++) {
            while (GameView.menuSelection != 0) Phone.up();
            Phone.fire(); // Continue
            Phone.waitFor("the saved game", () -> GameView.state == 3 && GameView.level != null && GameView.stateTicks > 1);
            if (round == 1) break;
            GameView.health = 1;
            Phone.waitFor("death", () -> GameView.state == 7);
            Phone.waitFor("the death screen", () -> GameView.stateTicks > 20);
            Phone.fire();
            Phone.form(3);
            Phone.command(PurchaseForm.noCommand);
            Phone.waitFor("the title", () -> GameView.state == 9 && Phone.current() == Phone.game);
        }
        SceneRenderer level = GameView.level;
        level.effectTimers[0] = 127; // the monsters hold still while their squares are read
        // One tick after freezing lets any step in progress finish before the squares are read.
        Phone.tick();
        int trigger = 0;
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                int owner = level.tileOwner[x][y] & 255;
                // Scanning row by row, the nth square with bit 0x80 in levelBytes must hold n in
                // tileOwner's high nibble: the first one found needs 1, the second 2.
                if ((level.levelBytes[x + 32 * y] & 0x80) != 0) assertEquals("trigger at " + x + "," + y, ++trigger, owner >> 4);
                int unit = owner & 15;
                // Every unit number u in a low nibble must match posX[u - 1] and posY[u - 1], so
                // no ownership remains from the previous level.
                if (unit != 0) assertEquals("monster at " + x + "," + y, x + 32 * y, level.posX[unit - 1] + 32 * level.posY[unit - 1]);
            }
        }
    }
}
