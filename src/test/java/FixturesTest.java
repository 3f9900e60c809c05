/*
 * Walks fixed key routes from a new game on level 1 and checks what each fixture changes in
 * GameView.level: door states, blocked squares, the socket's carried item and the fired trigger.
 * Door states read 9 before and are awaited until 16, because a door moves over several ticks
 * rather than at once. Each test starts with Phone.newGame, so no position or level state carries
 * over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levers, the gem socket, floor triggers and a message spot on level 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FixturesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void a_leversUnlockADoorAndMoveAWall() throws Exception {
        Phone.newGame();
        Phone.keys("RUUUUUUUUUUUUL");
        PlayTest.assertAt(14, 10, 0);
        // Pulling the lever sets messageTimer to 3 at once, while door 1, index 0, needs the wait
        // below to reach 16.
        Phone.fire();
        assertEquals(3, GameView.messageTimer);
        Phone.waitFor("door 1 to open", () -> GameView.level.doorState[0] == 16);
        // (20,9) is still blocked after the first lever; the walk onto (20,8) after the second
        // lever shows the wall has moved.
        assertTrue(GameView.level.isBlocked(20, 9));
        Phone.keys("RUUUUUL");
        Phone.fire();
        assertEquals(3, GameView.messageTimer);
        Phone.keys("RULUU");
        PlayTest.assertAt(20, 8, 0);
    }

    @Test
    public void b_socketTakesTheGemAndOpensItsDoor() throws Exception {
        Phone.newGame();
        Phone.keys("UURUUUUF");
        assertEquals(5, GameView.inventory[0]); // the gem
        Phone.keys("RUULUUUUUUL");
        PlayTest.assertAt(12, 10, 0);
        assertEquals(StringTable.LABEL_ATTACK + 6, GameView.messageIndex); // Insert
        // The socket's door, index 3, stays at 9 until the gem goes in; then the gem leaves
        // backpack slot 0 and carried[0] holds item 5.
        assertEquals(9, GameView.level.doorState[3]);
        Phone.fire();
        assertEquals(0, GameView.inventory[0]);
        assertEquals(5, GameView.level.carried[0]);
        Phone.waitFor("door 4 to open", () -> GameView.level.doorState[3] == 16);
        assertEquals(StringTable.LABEL_ATTACK + 7, GameView.messageIndex); // Remove
        Phone.fire();
        assertEquals(5, GameView.inventory[0]);
        // Taking the gem back fills slot 0 again and leaves kindOf[0] at 1.
        assertEquals(1, GameView.level.kindOf[0]);
    }

    @Test
    public void c_floorTriggersAndAMessageSpot() throws Exception {
        Phone.newGame();
        Phone.keys("RUUUUUUUUUUUUU");
        // Walking over the floor trigger turns the player to facing 1, fires trigger 0, sets
        // messageTimer 6 and starts door 5, index 4, from state 9.
        PlayTest.assertAt(15, 10, 1);
        assertEquals(6, GameView.messageTimer);
        assertEquals(1, GameView.level.triggerFired[0]);
        assertEquals(9, GameView.level.doorState[4]);
        Phone.keys("UUU");
        assertEquals(3, GameView.messageTimer);
        Phone.waitFor("door 5 to open", () -> GameView.level.doorState[4] == 16);
        Phone.keys("RUULUU");
        PlayTest.assertAt(20, 12, 0); // the spinner turned the player
        assertEquals(4, GameView.messageTimer);
        assertTrue(GameView.level.isBlocked(21, 13));
        Phone.keys("LULU");
        PlayTest.assertAt(19, 13, 2);
        // (21,13) opens only after the walk back to (19,13); the final steps then reach it.
        assertFalse(GameView.level.isBlocked(21, 13));
        Phone.keys("LUU");
        PlayTest.assertAt(21, 13, 1);
    }
}
