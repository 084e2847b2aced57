import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs TOB3 in MicroEmulator's headless host inside the test JVM and presses its keys
// through the host's event queue, as the phone window does.
public final class HeadlessPhone {
    /**
     * Key codes passed straight to keyPressed; the soft keys, FIRE and arrows are all negative.
     */
    public static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * One MIDlet per JVM, shared by every test class, so each test starts from whatever the
     * previous one left.
     */
    public static TOB3 game;
    /**
     * Read only when start() first runs; setting it after that changes nothing.
     */
    public static String jad = "TOB3.jad";

    public interface Condition {
        boolean holds();
    }

    public static TOB3 start() {
        if (game == null) {
            // The system class loader makes the cast to TOB3 below work, since a TOB3 from another
            // loader would be a different class.
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "TOB3"});
            game = (TOB3) MIDletBridge.getCurrentMIDlet();
        }
        return game;
    }

    public static void waitFor(String what, Condition condition) {
        // Twenty seconds per wait; the message carries all three states to show where it stuck.
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + game.state + ", sub-state "
                        + game.subState + ", game state " + game.game.state + ")");
            }
            // The condition reads game fields from the test thread without locking, so it is
            // polled every 10 ms.
            pause(10);
        }
    }

    // A key as a player presses it: after the screen has drawn, held for a frame or two
    public static void press(int key) {
        // The 120 ms lead lets the previous key's screen draw before this press.
        pause(120);
        // A press during the cooldown could be missed by the game, so wait until it reaches 0.
        waitFor("the key cooldown", () -> game.keyCooldown == 0);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        pause(60);
        display.keyReleased(key);
        pause(60);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the test thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    // Starts the game and answers the intro with sound off; returns once the main menu panel is open
    public static TOB3 toMainMenu() {
        // Only the first call answers the intro; later calls just wait for a main menu already
        // open.
        if (game == null) {
            start();
            waitFor("the intro question", () -> game.state == 260 && game.subState == 1);
            // DOWN then FIRE picks the second answer, sound off, which MainMenuTest's first sound
            // check relies on.
            press(DOWN);
            press(FIRE);
            waitFor("the title", () -> game.state == 261 && game.subState == 1);
            press(FIRE);
        }
        waitFor("the main menu", () -> game.state == 4096 && game.panelId == 100 && game.subState == 1);
        return game;
    }

    // Holds a key until the condition holds, then lets it go
    public static void hold(int key, String what, Condition condition) {
        // No cooldown wait here, unlike press(): the key stays down until the condition holds,
        // however long the walk takes.
        pause(120);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        try {
            waitFor(what, condition);
        } finally {
            // Released even on timeout so the key is not left down for later tests.
            display.keyReleased(key);
            pause(60);
        }
    }

    // Runs the action between two frames, as the game's own events run
    public static void onGameThread(Runnable action) {
        // A one-element array because the lambda cannot assign a local.
        final boolean[] done = {false};
        game.canvas.display.callSerially(() -> {
            action.run();
            done[0] = true;
        });
        // Returns only after the action has run, so callers can read what it wrote.
        waitFor("the game thread", () -> done[0]);
    }

    // From the main menu: a new game, its opening skipped, its dialog read, up to the floor's first hint closed
    public static GameplayScreen newGame() {
        toMainMenu();
        choose(0);
        waitFor("the opening scroll", () -> game.state == 65536 && game.game.state == 1 && game.subState == 2);
        press(SOFT_RIGHT);
        waitFor("the opening dialog", () -> game.state == 8192 && game.subState == 1);
        // Fires until the dialog state ends, whatever its page count.
        while (game.state == 8192) {
            press(FIRE);
        }
        // The same page state 0x10004 that help and about pages use; SOFT_RIGHT closes it.
        waitFor("the first-play hint", () -> game.state == 0x10004 && game.subState == 1);
        press(SOFT_RIGHT);
        waitFor("the world", () -> game.state == 65536 && game.game.state == 3);
        return game.game;
    }

    // From the world: to the floor's way-to-town marker, bumps into it and accepts
    public static void toTown(GameplayScreen world) {
        waitFor("the hero standing", () -> world.hero.state == 0);
        onGameThread(() -> {
            // Entry 2 puts the hero beside the town marker (entry 1 is beside the stairs), so
            // holding LEFT bumps into it.
            world.entryIndex = 2;
            world.placeHero();
        });
        hold(LEFT, "the town question", () -> game.panelId == 20 && game.subState == 1);
        choose(0);
        waitFor("the town", () -> world.state == 5 && world.subState == 1);
    }

    // In town: walks to the page and enters its dialog
    public static void enterPage(GameplayScreen world, int page) {
        // One RIGHT per page, and the move must settle before the next press.
        while (world.pageIndex != page) {
            press(RIGHT);
            waitFor("the page", () -> world.subState == 1);
        }
        press(FIRE);
        waitFor("the dialog", () -> game.state == 8192 && game.subState == 1);
    }

    // Opens the ring menu from the world and picks its entry
    public static void ring(GameplayScreen world, int slot) {
        press(SOFT_RIGHT);
        waitFor("the ring menu", () -> world.state == 261 && world.subState == 1);
        // Turns one step at a time and waits until currentSlot catches up with pendingSteps before
        // reading the slot again.
        while (world.ringMenu.getSlotIndex() != slot) {
            press(LEFT);
            waitFor("the ring to turn", () -> world.ringMenu.currentSlot == world.ringMenu.pendingSteps);
        }
        press(FIRE);
    }

    // In the open item grid: moves to the cell and opens its menu
    public static void itemMenu(GameplayScreen world, int index) {
        waitFor("the items", () -> world.state == 512 && world.subState == 1);
        // Six cells per row: RIGHT to the column first, then DOWN to the row; index 8 is column 2,
        // reached with two RIGHTs and one DOWN.
        while (world.gridPanel.selectedIndex % 6 != index % 6) {
            press(RIGHT);
        }
        while (world.gridPanel.selectedIndex != index) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the item's menu", () -> game.state == 12288 && game.subState == 1);
    }

    // A fight: the monster in front of the hero, fire until it falls
    public static void kill(GameplayScreen world, Sprite foe) {
        // A state of 10 or more ends the loop; each round sets hp to 1 so one hit fells the foe,
        // and stops it walking off.
        while (foe.state < 10) {
            onGameThread(() -> {
                // Twenty units toward +x with the hero facing 0 puts the foe in front of it.
                foe.worldX = world.hero.worldX + 20;
                foe.worldY = world.hero.worldY;
                foe.hpCurrent = 1;
                foe.moving = false;
                world.hero.facing = 0;
            });
            press(FIRE);
        }
    }

    // Picks entry n of the open panel or list: moves there from the entry it shows selected, then fire
    public static void choose(int n) {
        // Widget 0 is the open panel; anything not a RichTextPanel is taken to be a
        // ScrollableList.
        Widget widget = game.widgets.itemAt(0);
        int at = widget instanceof RichTextPanel ? ((RichTextPanel) widget).selectedLink : ((ScrollableList) widget).selectedIndex;
        // Moves from the shown selection, so n is an absolute entry, not a step count.
        for (; at < n; at++) {
            press(DOWN);
        }
        for (; at > n; at--) {
            press(UP);
        }
        press(FIRE);
    }
}
