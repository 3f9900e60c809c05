import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Unlicensed, the demo ends at square (23,10) of level 1 and offers the full game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoEndTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    static void walkToTheDemoEnd() throws Exception {
        Phone.newGame();
        Phone.keys("RUUUUUUUUUUUUUUUUUUUUU");
        Phone.form(3);
        assertEquals(15, GameView.state);
        assertFalse(GameView.menuEnabled[4]);
    }

    @Test
    public void a_declinedOfferReturnsToTheTitle() throws Exception {
        walkToTheDemoEnd();
        Phone.command(PurchaseForm.noCommand);
        Phone.waitFor("the title", () -> GameView.state == 9 && Phone.current() == Phone.game);
    }

    @Test
    public void b_acceptedOfferWithNoServerReturnsToTheTitle() throws Exception {
        walkToTheDemoEnd();
        Phone.command(PurchaseForm.yesCommand);
        Phone.waitFor("the title", () -> GameView.state == 9 && Phone.current() == Phone.game);
        assertFalse(PurchaseManager.itemsLoaded);
        assertFalse(PurchaseManager.licensed);
    }
}
