/*
 * Takes the rat and herb quests from the elder on page 5. It checks that the herb quest follows
 * the herb count both ways, kills rats on a maze floor until five are counted, then hands both
 * quests in for coins and reward items. mission finds a quest by index or returns null. talk picks
 * a choice, reads the dialog to its end and closes the quest details if they open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestTest {
    private static Mission mission(GameplayScreen world, int index) {
        for (int i = 0; i < world.missions.size(); i++) {
            if (((Mission) world.missions.elementAt(i)).index == index) {
                return (Mission) world.missions.elementAt(i);
            }
        }
        return null;
    }

    // At the elder: picks the choice, reads on until the dialog closes
    private static void talk(GameplayScreen world, int choice) {
        TOB3 game = HeadlessPhone.game;
        HeadlessPhone.enterPage(world, 5);
        HeadlessPhone.choose(choice);
        while (game.state == 8192) {
            HeadlessPhone.press(HeadlessPhone.FIRE);
        }
        // State 65538 is the quest details page that some choices open, and it must be closed with
        // SOFT_RIGHT before the town comes back.
        if (game.state == 65538) {
            HeadlessPhone.waitFor("the quest's details", () -> game.subState == 1);
            HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        }
        HeadlessPhone.waitFor("the town", () -> game.state == 65536 && world.state == 5 && world.subState == 1);
    }

    @Test
    public void killAndItemQuestsCompleteAndPay() {
        GameplayScreen world = HeadlessPhone.newGame();
        TOB3 game = HeadlessPhone.game;
        HeadlessPhone.toTown(world);
        talk(world, 0);
        talk(world, 2);
        Mission rats = mission(world, 1);
        Mission herbs = mission(world, 2);
        assertEquals("Rat hunt", rats.title);
        assertTrue("ten herbs in the pack already make three", herbs.done);
        assertTrue(world.isUnlocked(102));

        // the herb quest follows the inventory
        HeadlessPhone.onGameThread(() -> world.takeItem(402, 8));
        assertFalse(herbs.done);
        assertFalse(world.isUnlocked(102));
        assertEquals(2, herbs.progress[0]);
        HeadlessPhone.onGameThread(() -> world.giveItem(402, 1));
        assertTrue(herbs.done);

        // five rats in the maze
        HeadlessPhone.enterPage(world, 4);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the maze", () -> game.state == 65536 && world.state == 3);
        // Walks the spawner slots from 1 and kills only kind 1 sprites until progress shows five,
        // so the floor must hold five rats within its slots.
        for (int i = 1; rats.progress[0] < 5; i++) {
            if (world.spawner.sprites[i].kind == 1) {
                HeadlessPhone.kill(world, world.spawner.sprites[i]);
            }
        }
        assertTrue(rats.done);
        assertTrue(world.isUnlocked(101));
        assertEquals("Rat 5/5", world.topLog.lines[0]);

        // handing in pays and takes the items
        HeadlessPhone.toTown(world);
        int gold = world.coins;
        talk(world, 1);
        // The rat quest pays 100 and item 401 and leaves the mission list; the herb quest then
        // adds 150, for 250 in all, gives item 408 and takes every herb.
        assertEquals(gold + 100, world.coins);
        assertEquals(1, world.inventory.sumCount(401));
        assertEquals(null, mission(world, 1));
        talk(world, 3);
        assertEquals(gold + 250, world.coins);
        assertEquals(1, world.inventory.sumCount(408));
        assertEquals("the herbs are handed over", 0, world.inventory.sumCount(402));
        assertEquals(0, world.missions.size());
    }
}
