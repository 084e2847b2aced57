/*
 * Saves at the inn into slot 0, refuses and then accepts an overwrite, changes coins and herbs,
 * loads slot 0 from the pause menu, then quits to the main menu twice. saveAtInn enters page 0,
 * picks save and then a slot. pause opens the pause menu with the left soft key and picks an
 * entry. The last check compares the state stack's size with its size on first reaching the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveLoadTest {
    // At the inn: save, then pick the slot
    private static void saveAtInn(GameplayScreen world, int slot) {
        TOB3 game = HeadlessPhone.game;
        HeadlessPhone.enterPage(world, 0);
        HeadlessPhone.choose(1);
        HeadlessPhone.waitFor("the save screen", () -> game.state == 768 && game.subState == 1);
        HeadlessPhone.choose(slot);
    }

    private static void pause(int entry) {
        TOB3 game = HeadlessPhone.game;
        HeadlessPhone.press(HeadlessPhone.SOFT_LEFT);
        HeadlessPhone.waitFor("the pause menu", () -> game.panelId == 101 && game.state == 4096 && game.subState == 1);
        HeadlessPhone.choose(entry);
    }

    @Test
    public void saveLoadOverwriteAndQuit() {
        // The stack depth is taken before any game starts, as the level a later quit must not go
        // above.
        int menuStack = HeadlessPhone.toMainMenu().stackSize;
        GameplayScreen world = HeadlessPhone.newGame();
        TOB3 game = HeadlessPhone.game;
        HeadlessPhone.toTown(world);
        int gold = world.coins;

        saveAtInn(world, 0);
        HeadlessPhone.waitFor("the innkeeper again", () -> game.state == 8192 && game.subState == 1);
        // Each save costs 10 coins, already taken when the innkeeper's dialog returns.
        assertEquals(gold - 10, world.coins);
        // Reading 16 chars from the FAT record store gives the saved slot's label, here naming the
        // first floor.
        RecordStream index = new RecordStream();
        index.open("FAT", false);
        assertEquals("1. floor", index.readString(16));
        index.close();
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the town", () -> game.state == 65536 && world.state == 5 && world.subState == 1);

        // a used slot asks first: no keeps it, yes writes it again
        saveAtInn(world, 0);
        HeadlessPhone.waitFor("the overwrite question", () -> game.panelId == 75 && game.subState == 1);
        // Refusing the overwrite goes back to the save screen and charges nothing.
        HeadlessPhone.choose(1);
        HeadlessPhone.waitFor("the save screen", () -> game.state == 768 && game.subState == 1);
        assertEquals(gold - 10, world.coins);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the overwrite question", () -> game.panelId == 75 && game.subState == 1);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the innkeeper again", () -> game.state == 8192 && game.subState == 1);
        assertEquals(gold - 20, world.coins);
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the town", () -> game.state == 65536 && world.state == 5 && world.subState == 1);
        // The save is written before the fee is taken, so the saved gold is the current coins plus
        // the 10 just paid.
        int saved = world.coins + 10;

        // the game moves on, then the pause menu loads the save
        HeadlessPhone.onGameThread(() -> {
            world.coins = 7;
            world.takeItem(402, 10);
        });
        pause(1);
        HeadlessPhone.waitFor("the load screen", () -> game.state == 769 && game.subState == 1);
        // Slot 1 was never written, so choosing it must leave the load screen in place, checked
        // after a 300 ms pause.
        HeadlessPhone.choose(1);
        HeadlessPhone.pause(300);
        assertEquals("an empty slot does not load", 769, game.state);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the saved town", () -> game.state == 65536 && world.state == 5 && world.subState == 1);
        assertEquals("the gold as written, before the fee", saved, world.coins);
        assertEquals(10, world.inventory.sumCount(402));
        assertEquals(0, world.stage);

        // resume, then quit: no returns to the pause menu, yes clears the game
        pause(0);
        HeadlessPhone.waitFor("the town", () -> game.state == 65536 && world.state == 5);
        pause(4);
        HeadlessPhone.waitFor("the quit question", () -> game.panelId == 99 && game.subState == 1);
        HeadlessPhone.choose(1);
        HeadlessPhone.waitFor("the pause menu", () -> game.panelId == 101 && game.subState == 1);
        HeadlessPhone.choose(4);
        HeadlessPhone.waitFor("the quit question", () -> game.panelId == 99 && game.subState == 1);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the main menu", () -> game.state == 4096 && game.panelId == 100);
        // Quitting clears the page entries and leaves the spawner with a single sprite.
        assertNull(world.pageEntries);
        assertEquals(1, world.spawner.count);

        // a new game quit again leaves the state stack no fuller than a fresh start's main menu
        HeadlessPhone.newGame();
        pause(4);
        HeadlessPhone.waitFor("the quit question", () -> game.panelId == 99 && game.subState == 1);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the main menu", () -> game.state == 4096 && game.panelId == 100);
        assertTrue("the state stack holds " + game.stackSize, game.stackSize <= menuStack);
    }
}
