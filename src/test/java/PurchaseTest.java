/*
 * Drives the in-game purchase from the Exit offer against a purchase server process that is
 * started before the phone and destroyed after the class. The two tests run in name order and
 * share the phone's static state. The first buys, is refused a licence and returns to the title
 * with the selection on Exit. The second reopens the offer from there, checks that the confirm
 * screen follows a fresh selection, then declines and ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The purchase job against the purchase server stand-in, from the offer page that Exit opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    static Process server;

    @BeforeClass
    public static void startPhone() throws Exception {
        server = Phone.startPurchaseServer();
        Phone.start();
    }

    @AfterClass
    public static void stopServer() {
        // Ends the server process, which would otherwise outlive the run and keep its port bound.
        server.destroy();
    }

    static String text(PurchaseForm form, int item) {
        return ((StringItem) form.get(item)).getText();
    }

    @Test
    public void a_listConfirmAndSmsLeaveTheGameUnlicensed() throws Exception {
        // From New Game at entry 1, two steps down land on Exit at entry 5, because Load Game and
        // Save Game are off while nothing is saved.
        Phone.down();
        Phone.down();
        Phone.fire(); // Exit offers the purchase first
        Phone.form(3);
        assertEquals(16, GameView.state);
        Phone.command(PurchaseForm.yesCommand);

        PurchaseForm list = Phone.form(0);
        // The item arrays follow the reply's order of codes, then SMS numbers, then prices, with
        // three of each.
        assertEquals(3, PurchaseManager.itemCodes.length);
        assertEquals("DE01", PurchaseManager.itemCodes[1].toString());
        assertEquals("80003", PurchaseManager.smsNumbers[2].toString());
        assertEquals("EUR 3.00", PurchaseManager.itemPrices[2].toString());
        assertEquals(3, list.countryChoice.size());
        assertTrue(PurchaseManager.userId > 0);
        RecordStore store = RecordStore.openRecordStore("SWARE", false);
        // The user id is kept as decimal text in the first record of the store.
        assertEquals(PurchaseManager.userId, Integer.parseInt(new String(store.getRecord(1))));
        store.closeRecordStore();

        list.countryChoice.setSelectedIndex(2, true);
        // Setting the selection in code does not notify the form's item state listener, so the
        // change is passed on by hand.
        list.itemStateChanged(list.countryChoice);
        assertEquals("EUR 3.00", text(list, 2));
        Phone.command(PurchaseForm.buyCommand);
        PurchaseForm confirm = Phone.form(1);
        assertEquals("Country: IT01", text(confirm, 1));
        assertEquals("EUR 3.00", text(confirm, 2));
        assertEquals(2, PurchaseManager.itemIndex);

        Phone.command(PurchaseForm.yesCommand);
        Phone.waitFor("the title", () -> GameView.state == 9 && Phone.current() == Phone.game);
        assertFalse(PurchaseManager.licensed);
        // The licence endpoint answers 001, so the response code is expected to be nonzero.
        assertTrue("the licence server refuses", PurchaseManager.responseCode != 0);
        assertTrue(GameView.bannerTimer > 0);
    }

    @Test
    public void b_confirmFollowsANewSelectionOnASecondPurchase() throws Exception {
        // the list is held from the first purchase; the selection starts again at the first entry
        Phone.fire();
        Phone.form(3);
        Phone.command(PurchaseForm.yesCommand);
        PurchaseForm list = Phone.form(0);
        assertEquals(0, list.countryChoice.getSelectedIndex());
        Phone.command(PurchaseForm.buyCommand);
        PurchaseForm confirm = Phone.form(1);
        assertEquals("Country: UK01", text(confirm, 1));
        assertEquals("GBP 3.00", text(confirm, 2));
        assertEquals(0, PurchaseManager.itemIndex);
        Phone.command(PurchaseForm.noCommand);
        // declined from the exit offer: the game ends
        Phone.waitFor("the exit", () -> Phone.game.exitRequested);
        assertEquals(14, GameView.state);
    }
}
