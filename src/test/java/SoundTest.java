/*
 * Switches sound on from the title, then opens the first door of a new game and checks that play
 * keeps ticking after the door's sound. The second test runs after the first by name order,
 * removes that sound's player and repeats the door.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound effects, switched on from the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void a_openingADoorPlaysItsSoundAndPlayGoesOn() throws Exception {
        while (GameView.menuSelection != 2) Phone.down();
        // Fire toggles the setting, so it is pressed only when sound is off, whatever the stored
        // setting was.
        if (!SoundPlayer.soundEnabled) Phone.fire();
        assertTrue(SoundPlayer.soundEnabled);
        Field f = SoundPlayer.class.getDeclaredField("players");
        f.setAccessible(true);
        for (Player p : (Player[]) f.get(GameView.sound)) assertNotNull("a player for each sound", p);
        openTheDoor();
    }

    static void openTheDoor() throws Exception {
        Phone.newGame();
        GameView.level.effectTimers[0] = 127; // the monsters behind the door hold still
        Phone.keys("RUUUURF");
        Phone.waitFor("the door to open", () -> GameView.level.doorState[2] == 16);
        int ticks = GameView.stateTicks;
        // Two or more ticks past the open door show that the game loop has not stalled on the
        // sound.
        Phone.waitFor("play to go on", () -> GameView.stateTicks > ticks + 2);
    }

    @Test
    public void b_aSoundWithoutAPlayerPlaysNothingAndPlayGoesOn() throws Exception {
        // The field yields the player's own array, so clearing slot 2 reaches the live sound
        // object.
        Field f = SoundPlayer.class.getDeclaredField("players");
        f.setAccessible(true);
        ((Player[]) f.get(GameView.sound))[2] = null; // the door's sound could not be realised
        openTheDoor();
    }
}
