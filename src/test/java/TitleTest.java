/*
 * Checks the title menu, the splash screen, the locale tables and soft key detection on a freshly
 * started phone. The menu tests read and move the shared static selection. The soft key test saves
 * and restores the global key codes it overwrites, so later tests keep the real ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsTheTitleMenu() throws Exception {
        assertEquals(9, GameView.state);
        // The selection starts on entry 1, and MENU_BASE plus 1 holds New Game, as the locale
        // check below confirms.
        assertEquals("New Game", GameView.text.getString(StringTable.MENU_BASE + GameView.menuSelection));
        assertTrue(GameView.menuEnabled[1] && GameView.menuEnabled[2] && GameView.menuEnabled[5]);
        // nothing saved yet: no Continue, no Load Game
        assertFalse(GameView.menuEnabled[0] || GameView.menuEnabled[3]);
    }

    @Test
    public void selectionSkipsDisabledEntriesAndSoundSwitches() throws Exception {
        // This assumes the selection is still on New Game, so one step down reaches entry 2, where
        // fire toggles sound.
        Phone.down();
        assertEquals(2, GameView.menuSelection);
        boolean before = SoundPlayer.soundEnabled;
        Phone.fire();
        assertEquals(!before, SoundPlayer.soundEnabled);
        // The switch is also persisted and read back as a record flag.
        assertEquals(!before, GameUtils.getRecordFlag(GameUtils.soundRecordId, new StringBuffer("DUNS")));
        Phone.fire();
        assertEquals(before, SoundPlayer.soundEnabled);
        // Load Game and Save Game are off, so down goes on to Exit, and down again wraps past Continue
        Phone.down();
        assertEquals(5, GameView.menuSelection);
        Phone.down();
        assertEquals(1, GameView.menuSelection);
        // Up from 1 likewise skips entry 0 and wraps round to 5.
        Phone.up();
        assertEquals(5, GameView.menuSelection);
        Phone.down();
        assertEquals(1, GameView.menuSelection);
    }

    @Test
    public void splashKeepsItsImageOnEveryPaint() throws Exception {
        // Paints twice into a 176 by 220 image and samples its centre at 88,110; masking with
        // 0xffffff drops the alpha byte, so only the colour is compared.
        Image screen = Image.createImage(176, 220);
        SplashCanvas splash = new SplashCanvas(Phone.midlet);
        int[] pixel = new int[1];
        for (int paint = 0; paint < 2; paint++) {
            splash.paint(screen.getGraphics());
            screen.getRGB(pixel, 0, 1, 88, 110, 1, 1);
            assertEquals(0x781414, pixel[0] & 0xffffff);
        }
        // the splash hands on to the game once more
        Phone.waitFor("the game screen", () -> Display.getDisplay(Phone.midlet).getCurrent() == Phone.game);
    }

    @Test
    public void everyLocaleFillsEverySlotACallerReads() throws Exception {
        String[] locales = {"en-US", "de-DE", "fr-FR", "it-IT", "es-ES", "pt-PT"};
        String[] newGame = {"New Game", "Neues Spiel", "Nouvelle partie", "Nuova partita", "Nueva partida", "New Game"};
        for (int l = 0; l < locales.length; l++) {
            StringTable table = new StringTable(Phone.game, locales[l], null);
            // Every slot from 1 through LABEL_DEX + 29 must be present and non-empty in each
            // locale.
            for (int slot = 1; slot <= StringTable.LABEL_DEX + 29; slot++) {
                assertNotNull(locales[l] + " slot " + slot, table.getString(slot));
                assertTrue(locales[l] + " slot " + slot, table.getString(slot).length() > 0);
            }
            assertEquals(newGame[l], table.getString(StringTable.MENU_BASE + 1));
            // the built help text holds the heading and the five key lines
            assertEquals(table.getString(26) + table.getString(27) + table.getString(28) + table.getString(29)
                    + table.getString(30) + table.getString(31), table.getString(StringTable.TEXT_INTRO));
            assertTrue(table.getString(31).startsWith("|"));
        }
    }

    @Test
    public void softKeysFoundByNameStayWhenTheScanMeetsUnknownKeyCodes() throws Exception {
        // The fake names -20 and -19 as the soft keys and throws IllegalArgumentException above
        // 60, as Canvas does for an invalid key code; the test checks that the names it finds
        // survive the throw.
        Canvas phone = new Canvas() {
            protected void paint(Graphics g) {
            }

            public String getKeyName(int keyCode) {
                if (keyCode == -20) return "Soft 1";
                if (keyCode == -19) return "Soft 2";
                if (keyCode > 60) throw new IllegalArgumentException(); // no such key on this phone
                return "Key";
            }
        };
        // Saved so the real phone's soft keys can be restored after the probe.
        int left = GameUtils.leftSoftKey, right = GameUtils.rightSoftKey;
        GameUtils.initSoftKeys(phone);
        assertEquals(-20, GameUtils.leftSoftKey);
        assertEquals(-19, GameUtils.rightSoftKey);
        GameUtils.leftSoftKey = left;
        GameUtils.rightSoftKey = right;
    }
}
