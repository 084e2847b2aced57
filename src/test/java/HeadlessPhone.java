import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs TOB3 in MicroEmulator's headless host inside the test JVM and presses its keys.
public final class HeadlessPhone {
    public static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;
    public static TOB3 game;

    public interface Condition {
        boolean holds();
    }

    public static TOB3 start() {
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "TOB3.jad", "TOB3"});
            game = (TOB3) MIDletBridge.getCurrentMIDlet();
        }
        return game;
    }

    public static Canvas canvas() {
        return game.canvas;
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + game.state + ", sub-state "
                        + game.subState + ", game state " + game.game.state + ")");
            }
            pause(10);
        }
    }

    public static void press(int key) {
        waitFor("the key cooldown", () -> game.keyCooldown == 0);
        game.canvas.keyPressed(key);
        pause(60);
        game.canvas.keyReleased(key);
        pause(60);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Starts the game and answers the intro with sound off; returns once the main menu panel is open
    public static TOB3 toMainMenu() {
        start();
        waitFor("the intro question", () -> game.state == 260 && game.subState == 1);
        press(DOWN);
        press(FIRE);
        waitFor("the title", () -> game.state == 261 && game.subState == 1);
        press(FIRE);
        waitFor("the main menu", () -> game.state == 4096 && game.panelId == 100 && game.subState == 1);
        return game;
    }
}
