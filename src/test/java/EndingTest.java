/*
 * Runs a cheat game from the first town through each town up to stage 11, takes page 3's first
 * choice down to the wyrm's floor, kills the wyrm, then follows the credits, the closing dialog
 * and the ending scroll back to the main menu panel.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
    @Test
    public void theBossFallsAndTheEndingPlaysToTheMainMenu() {
        HeadlessPhone.jad = "src/test/resources/TOB3-cheat.jad";
        GameplayScreen world = HeadlessPhone.newGame();
        TOB3 game = HeadlessPhone.game;
        HeadlessPhone.toTown(world);
        // Each press of key 1 in town moves one stage on; waiting for stage + 1 with the town
        // ready keeps the next press from landing mid-change, so the loop stops exactly at stage
        // 11.
        while (world.stage < 11) {
            int stage = world.stage;
            HeadlessPhone.press('1');
            HeadlessPhone.waitFor("the next town", () -> world.stage == stage + 1 && world.state == 5 && world.subState == 1);
        }
        HeadlessPhone.enterPage(world, 3);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the wyrm's floor", () -> world.stage == 12 && world.state == 3);
        // Spawn entry 1 reads zero here, which the message takes as no stairs down; of the two
        // sprites, slot 1 is the boss of kind 14.
        assertEquals("the last floor has no way down", 0, world.maze.spawns[1]);
        assertEquals(2, world.spawner.count);
        Sprite wyrm = world.spawner.sprites[1];
        assertEquals(14, wyrm.kind);

        HeadlessPhone.kill(world, wyrm);
        HeadlessPhone.waitFor("the credits", () -> world.state == 7);
        HeadlessPhone.waitFor("the last dialog", () -> game.state == 8192 && game.subState == 1);
        // Fire is pressed until state 8192 is left, however many pages the dialog has.
        while (game.state == 8192) {
            HeadlessPhone.press(HeadlessPhone.FIRE);
        }
        HeadlessPhone.waitFor("the ending scroll", () -> game.state == 2457);
        HeadlessPhone.waitFor("the last word", () -> game.panelId == 90 && game.subState == 1);
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the main menu", () -> game.state == 4096 && game.panelId == 100);
    }
}
