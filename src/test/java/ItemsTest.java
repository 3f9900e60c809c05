/*
 * Checks picking up, equipping, using, swapping and dropping items on level 1 by pressing keys
 * through Phone and reading GameView's arrays. In these tests slots 0 to 7 are the backpack, slot
 * 8 holds armour, slot 12 the weapon or a potion in the hand, and cursor slot 9 is the drop slot.
 * Stats are compared as exact numbers, so each test starts a new game to begin from the same base
 * values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Items on level 1: picking up, the inventory and potions in the hand slot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void a_pickUpUntilTheBackpackIsFull() throws Exception {
        Phone.newGame();
        Phone.keys("UU");
        assertEquals(StringTable.LABEL_ATTACK + 1, GameView.messageIndex); // Take
        Phone.fire();
        assertEquals(1, GameView.inventory[0]);
        // Bit 1 of tileFlags marks an item on a square; taking the one at (2,8) clears it.
        assertEquals(0, GameView.level.tileFlags[2][8] & 1);
        Phone.keys("RUFUFUFUFUFUFUF");
        // Each fire takes the next item, so slots 0 to 7 hold items 1 to 8 in the order found.
        for (int slot = 0; slot < 8; slot++) assertEquals(slot + 1, GameView.inventory[slot]);
        Phone.keys("UF");
        assertEquals(2, GameView.messageTimer); // backpack full
        // With all eight slots full, the ninth item, index 8, stays at x 10 and its square keeps
        // bit 1.
        assertEquals(10, GameView.level.itemX[8]);
        assertEquals(1, GameView.level.tileFlags[10][8] & 1);
    }

    @Test
    public void b_inventoryEquipsUsesSwapsAndDrops() throws Exception {
        Phone.newGame();
        Phone.keys("UUFRUFUFUF"); // dagger, leather armour, two potions
        Phone.keys("T");
        assertEquals(12, GameView.state);
        assertEquals(StringTable.LABEL_SELECT, GameView.messageIndex);
        // Fire twice selects slot 0 and places the dagger in slot 12, giving attack 10 and
        // dexterity 12.
        Phone.keys("FF");
        assertEquals(1, GameView.inventory[12]);
        assertEquals(10, GameView.attack);
        assertEquals(12, GameView.dexterity);
        Phone.keys("RFF");
        assertEquals(2, GameView.inventory[8]);
        // The armour raises defense to 8 and dexterity from 12 to 13; in d_ dropping it brings
        // them back to 5 and 10.
        assertEquals(8, GameView.defense);
        assertEquals(13, GameView.dexterity);
        Phone.keys("DFF"); // the backpack potion
        assertEquals(42, GameView.health);
        assertEquals(0, GameView.inventory[3]);
        Phone.keys("LFU");
        assertEquals(StringTable.LABEL_SWAP, GameView.messageIndex);
        Phone.fire();
        // Confirming the swap moves the potion from slot 2 into the emptied slot 0.
        assertEquals(3, GameView.inventory[0]);
        assertEquals(0, GameView.inventory[2]);
        // armour does not go into the weapon slot
        Phone.keys("RRFDDF");
        assertEquals(2, GameView.inventory[8]);
        assertEquals(1, GameView.inventory[12]);
        // an equipped item selected twice is dropped
        Phone.keys("UUF");
        assertEquals(0, GameView.inventory[8]);
        assertEquals(5, GameView.defense);
        // Dropping the armour, level item 1, puts it at x 5 and takes its defense bonus back from
        // 8 to 5.
        assertEquals(5, GameView.level.itemX[1]);
        // a backpack item is dropped with the right soft key
        Phone.keys("LLF");
        assertEquals(StringTable.LABEL_DROP, GameView.statusIndex);
        Phone.keys("T");
        assertEquals(0, GameView.inventory[0]);
        assertEquals(5, GameView.level.itemX[2]);
        // The potion, level item 2, lands at (5,8).
        assertEquals(8, GameView.level.itemY[2]);
    }

    @Test
    public void c_handPotionsHealAndStartTimedEffects() throws Exception {
        Phone.newGame();
        Phone.keys("UURUUFLURUUUUUF"); // healing potion at (4,8), then the one at (9,7)
        GameView.health = 20;
        Phone.keys("TFFTT");
        assertEquals(3, GameView.inventory[12]);
        assertEquals(3, GameView.state);
        Phone.fire();
        // From health 20, firing with the potion in the hand slot leaves health at 50 and empties
        // slot 12.
        assertEquals(50, GameView.health);
        assertEquals(0, GameView.inventory[12]);
        Phone.keys("TRFFTTF");
        assertEquals(0, GameView.inventory[12]);
        int left = GameView.level.effectTimers[2];
        // The second potion starts effect timer 2 above 100, and one tick is enough to see it
        // fall.
        assertTrue(left > 100);
        Phone.tick();
        assertTrue("the effect runs out", GameView.level.effectTimers[2] < left);
    }

    @Test
    public void d_fireOnTheDropSlotDropsTheSelectedItem() throws Exception {
        Phone.newGame();
        Phone.keys("UUFRUF"); // dagger, leather armour
        // The square is compared as x + 32 * y, one number for both coordinates in the 32-wide
        // grid, so (5,8) becomes 261.
        int x = GameView.playerX, y = GameView.playerY;
        Phone.keys("TFRRR");
        assertEquals(9, GameView.cursorSlot);
        assertEquals(StringTable.LABEL_DROP, GameView.messageIndex);
        Phone.fire();
        assertEquals(0, GameView.inventory[0]);
        assertEquals(x + 32 * y, GameView.level.itemX[0] + 32 * GameView.level.itemY[0]);
        // an equipped item gives its bonus back
        Phone.keys("LLFFRFR");
        assertEquals(8, GameView.defense);
        Phone.fire();
        assertEquals(0, GameView.inventory[8]);
        assertEquals(5, GameView.defense);
        assertEquals(10, GameView.dexterity);
        assertEquals(x + 32 * y, GameView.level.itemX[1] + 32 * GameView.level.itemY[1]);
        // with nothing selected it does nothing
        Phone.fire();
        // With no selection, fire keeps selectedSlot at -1 and the cursor on drop slot 9.
        assertEquals(-1, GameView.selectedSlot);
        assertEquals(9, GameView.cursorSlot);
    }
}
