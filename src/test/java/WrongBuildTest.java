/*
 * Starts the phone from a JAD with sizes of 128, then checks that the title disables every entry
 * but Exit and scrolls a wrong-version warning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The JAD of the 160 build on a screen narrower than 160. */
public class WrongBuildTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("test.jad", "128", "128");
    }

    @Test
    public void theTitleWarnsAndOffersOnlyExit() throws Exception {
        for (int n = 0; n < 5; n++) assertFalse(GameView.menuEnabled[n]);
        assertEquals(5, GameView.menuSelection);
        assertTrue(GameUtils.scrollText.toString().contains("wrong version"));
        int x = GameUtils.scrollX;
        // One tick moves the scroll left, and down stays on 5 because no other entry is enabled.
        Phone.tick();
        assertTrue("the warning scrolls", GameUtils.scrollX < x);
        Phone.down();
        assertEquals(5, GameView.menuSelection);
    }
}
