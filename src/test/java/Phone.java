import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator as the phone does and presses its keys. */
class Phone {
    static DHMidlet midlet;
    static GameView game;

    /** Starts the MIDlet and waits for the title menu. */
    static void start() throws Exception {
        start("test.jad");
    }

    /** Starts the MIDlet from a test JAD, on a screen of the given width and height if given, and waits for the title menu. */
    static void start(String jad, String... screen) throws Exception {
        // records go to files in a new home for each test class, so a second start in the class finds them
        if (midlet == null) System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        List<String> args = new ArrayList<>(Arrays.asList("--appclassloader", "system", "--rms", "file"));
        if (screen.length > 0) args.addAll(Arrays.asList("--resizableDevice", screen[0], screen[1]));
        args.addAll(Arrays.asList("DHMidlet", "--propertiesjad", "src/test/resources/" + jad));
        Headless.main(args.toArray(new String[0]));
        midlet = (DHMidlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the title menu", () -> GameView.state == 9 && GameView.stateTicks > 2);
        game = (GameView) Display.getDisplay(midlet).getCurrent();
    }

    interface Condition { boolean holds(); }

    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (state " + GameView.state + ")");
            Thread.sleep(10);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a raw key code, then waits until the game has read it and ticked once more. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        waitFor("the key to be read", () -> GameView.keyReadIndex == GameView.keyWriteIndex);
        tick();
    }

    /** Presses the key of a game action (Canvas.UP, Canvas.FIRE, ...). */
    static void action(int gameAction) throws Exception {
        key(game.getKeyCode(gameAction));
    }

    static void up() throws Exception { action(Canvas.UP); }
    static void down() throws Exception { action(Canvas.DOWN); }
    static void left() throws Exception { action(Canvas.LEFT); }
    static void right() throws Exception { action(Canvas.RIGHT); }
    static void fire() throws Exception { action(Canvas.FIRE); }

    /** Presses keys in turn: U D L R F on the joystick, 1 3 7 9 * # on the keypad, S and T the left and right soft keys. */
    static void keys(String keys) throws Exception {
        for (char k : keys.toCharArray()) {
            switch (k) {
                case 'U': up(); break;
                case 'D': down(); break;
                case 'L': left(); break;
                case 'R': right(); break;
                case 'F': fire(); break;
                case 'S': key(GameUtils.leftSoftKey); break;
                case 'T': key(GameUtils.rightSoftKey); break;
                default: key(k);
            }
        }
    }

    /** Starts a new game from the title, or in play from the in-game menu, and closes the chapter text. */
    static void newGame() throws Exception {
        if (GameView.state == 9) {
            while (GameView.menuSelection != 1) down();
        } else {
            while (GameView.state != 13) keys("#");
            keys("*D");
        }
        fire();
        waitFor("the chapter text", () -> GameView.state == 3 && GameView.overlayText != null);
        fire();
        waitFor("level 1", () -> GameView.state == 3 && GameView.overlayText == null);
        int ticks = GameView.stateTicks;
        waitFor("a tick of play", () -> GameView.stateTicks > ticks + 1);
    }

    /** The screen the phone shows now. */
    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits for the purchase form to show the given page, and for the game thread to let go (it stops just after), and returns it. */
    static PurchaseForm form(int page) throws Exception {
        waitFor("purchase page " + page, () -> current() instanceof PurchaseForm && ((PurchaseForm) current()).state == page);
        tick();
        return (PurchaseForm) current();
    }

    /** Chooses a command of the screen shown, as its soft key would. */
    static void command(Command c) throws Exception {
        display().commandAction(c, current());
        tick();
    }

    /** Starts the purchase server stand-in on the port the test JAD names. */
    static Process startPurchaseServer() throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/PurchaseServer.java", "18088").redirectErrorStream(true).start();
        waitFor("the purchase server", () -> {
            try (Socket s = new Socket("localhost", 18088)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return p;
    }

    /** Waits for the game thread to finish its current tick and run one more. */
    static void tick() throws Exception {
        Thread.sleep(450);
    }
}
