/*
 * Picks the third title entry, reaches purchase page 3 in state 16 and accepts with nothing on the
 * purchase port; the failed request sets state 14 and asks the MIDlet to exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exit from the title, with no purchase server to reach. */
public class OfferTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.down();
        Phone.down();
        Phone.fire();
        Phone.form(3);
        assertEquals(16, GameView.state);
    }

    @Test
    public void failedRequestEndsTheGame() throws Exception {
        Phone.command(PurchaseForm.yesCommand);
        Phone.waitFor("the exit", () -> Phone.game.exitRequested);
        assertEquals(14, GameView.state);
        assertFalse(PurchaseManager.itemsLoaded);
        // A nonzero responseCode records the failed request.
        assertFalse(PurchaseManager.responseCode == 0);
    }
}
