import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        assertEquals("New Game", GameView.text.getString(StringTable.MENU_BASE + GameView.menuSelection));
        assertTrue(GameView.menuEnabled[1] && GameView.menuEnabled[2] && GameView.menuEnabled[5]);
    }
}
