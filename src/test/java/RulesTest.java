/*
 * Checks the game rules on level 1 by setting fields of the live level and of GameView directly,
 * then calling the rule methods. The tests run in name order on one shared level, so each puts
 * back what it changes. The random source is swapped for one with a fixed draw so that damage is
 * predictable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules play rests on, checked on level 1 with the game paused by its menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    static SceneRenderer level;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.keys("##*");
        level = GameView.level;
    }

    /** A random source whose every draw is the given number. */
    static Random always(int n) {
        // Only the no-argument nextInt is replaced; other Random draws, such as nextInt with a
        // bound, still come from the real generator.
        return new Random() {
            public int nextInt() {
                return n;
            }
        };
    }

    @Test
    public void a_wallsClosedDoorsAndLivingMonstersBlock() {
        assertTrue(level.isBlocked(1, 10));
        assertFalse(level.isBlocked(2, 9));
        assertTrue(level.isBlocked(6, 11));
        assertTrue("locked", level.isBlocked(16, 9));
        // Door 2 at 16 opens the square at 6,11; setting it back to 8 closes it again for later
        // tests.
        level.doorState[2] = 16;
        assertFalse(level.isBlocked(6, 11));
        level.doorState[2] = 8;
        assertTrue(level.isBlocked(level.posX[0], level.posY[0]));
        // A monster with state 0 no longer blocks its square; state 1 is put back afterwards.
        level.unitState[0] = 0;
        assertFalse(level.isBlocked(level.posX[0], level.posY[0]));
        level.unitState[0] = 1;
    }

    @Test
    public void b_potionEffectsChangeTheDamageRoll() {
        SceneRenderer.rng = always(0);
        assertEquals(0, GameView.computeDamage(12, 0, 6, 10, true, false));
        level.effectTimers[2] = 50; // strength: half the gap is added to both ends
        assertEquals(3, GameView.computeDamage(12, 0, 6, 10, true, false));
        level.effectTimers[2] = 0;
        SceneRenderer.rng = always(5);
        assertEquals(5, GameView.computeDamage(12, 0, 6, 10, false, true));
        level.effectTimers[1] = 50; // protection: defense counts one and a half times
        assertEquals(2, GameView.computeDamage(12, 0, 6, 10, false, true));
        level.effectTimers[1] = 0;
    }

    @Test
    public void c_aMonsterDiesAtZeroAndDropsItsItem() {
        int x = level.posX[0], y = level.posY[0];
        GameView.facing = 2;
        level.hitPoints[0] = 4;
        SceneRenderer.rng = always(4);
        // A hit of 4 against 4 hit points leaves exactly 0, which kills monster 0, marks its tile
        // with flag 2 and places item 29 on that square.
        assertEquals(4, level.attackAt(x, y - 1, GameView.attack, GameView.dexterity, false));
        assertEquals(0, level.unitState[0]);
        assertEquals(2, level.tileFlags[x][y] & 2);
        assertEquals(x, level.itemX[29]);
        assertEquals(y, level.itemY[29]);
    }

    @Test
    public void d_thePlayerDiesAtExactlyZero() {
        GameView.health = 3;
        SceneRenderer.rng = always(2);
        // Health 3 less a hit of 2 leaves 1 with state 13; the same hit taken from 1 is expected
        // to stop at 0, not below, and switch to state 7.
        GameView.takeDamage(0, 8, 7, 0);
        assertEquals(1, GameView.health);
        assertEquals(13, GameView.state);
        GameView.takeDamage(0, 8, 7, 0);
        assertEquals(0, GameView.health);
        assertEquals(7, GameView.state);
    }
}
