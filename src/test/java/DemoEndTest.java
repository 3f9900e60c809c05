/*
 * Drives the unlicensed demo to its end on level 1 and checks the three ways out of the purchase
 * offer. The offer can be declined, accepted with nothing on the purchase port, or accepted while
 * a socket holds that port open. Each test reaches the offer through walkToTheDemoEnd. Name order
 * keeps the tests a, b, c on the one MIDlet started once for the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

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

    /**
     * Ends on purchase page 3 with state 15 and menu entry 4 switched off, so each caller starts
     * from the offer form.
     */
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

    @Test
    public void c_theRightSoftKeyWhileThePurchaseWaitsOpensNoMenu() throws Exception {
        // The socket binds port 18088 and never reads or writes, so the yes command leaves the
        // game waiting in state 17 instead of returning at once as in b_.
        try (ServerSocket silent = new ServerSocket(18088)) { // a purchase server that does not answer
            walkToTheDemoEnd();
            Phone.command(PurchaseForm.yesCommand);
            Phone.waitFor("the wait for the list", () -> GameView.state == 17 && Phone.current() == Phone.game);
            Phone.keys("T");
            int ticks = GameView.stateTicks;
            // Three further ticks after the right soft key show the loop still runs; the wait for
            // the title comes only after the socket is closed.
            Phone.waitFor("the wait to go on", () -> GameView.stateTicks > ticks + 2);
        }
        Phone.waitFor("the title", () -> GameView.state == 9 && Phone.current() == Phone.game);
    }
}
