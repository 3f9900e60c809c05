import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Play on a smaller screen, from a JAD built for it: each subclass starts the MIDlet on one screen size. */
public abstract class LayoutTest {
    @Test
    public void playWalksTakesOpensTheItemsMapAndMenuFightsAndDies() throws Exception {
        Phone.newGame();
        assertEquals(GameView.screenHeight >= 128, GameView.hasPanel);
        Phone.keys("UUF");
        assertEquals(1, GameView.inventory[0]);
        Phone.keys("TFFT");
        assertEquals(1, GameView.inventory[12]);
        assertEquals(13, GameView.state);
        MonstersTest.faceAMonster(); // a new game through the in-game menu
        Phone.keys("FFF");
        GameView.health = 1;
        Phone.waitFor("death", () -> GameView.state == 7);
        Phone.waitFor("the death screen", () -> GameView.stateTicks > 20);
    }
}
