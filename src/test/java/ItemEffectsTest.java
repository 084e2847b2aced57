/*
 * Gives the hero one each of items 403, 409, 421 and 415 and uses them in one game-thread call.
 * Each use must return 0 and do its work: item 200 rises to 81, flag 450 unlocks, weapon condition
 * goes from 40 to 70, and a monster 30 px away loses hp. After that, none of the four is left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemEffectsTest {
    @Test
    public void consumablesDoWhatTheySay() {
        GameplayScreen world = HeadlessPhone.newGame();
        int[] results = new int[4];
        Sprite foe = world.spawner.sprites[1];
        HeadlessPhone.onGameThread(() -> {
            foe.worldX = world.hero.worldX;
            foe.worldY = world.hero.worldY;
        });
        // The items are used only after the moved monster's state drops below 9, which the test
        // takes as its arrival.
        HeadlessPhone.waitFor("the monster's arrival", () -> foe.state < 9);
        HeadlessPhone.onGameThread(() -> {
            world.giveItem(200, 1);
            world.giveItem(403, 1);
            world.giveItem(409, 1);
            world.giveItem(421, 1);
            world.giveItem(415, 1);
            results[0] = world.useItem(403);
            results[1] = world.useItem(409);
            world.weaponCondition = 40;
            results[2] = world.useItem(421);
            foe.worldX = world.hero.worldX + 30;
            foe.worldY = world.hero.worldY;
            // Raising hp and hpMax to 5000 keeps the blast from killing the monster, so any drop
            // below 5000 shows the hit; the damage may land after this call returns, hence the
            // waitFor.
            foe.hpCurrent = foe.hpMax = 5000;
            results[3] = world.useItem(415);
        });
        assertEquals(0, results[0]);
        assertEquals("orb dust charges the fire orb four times over", 81, world.inventory.sumCount(200));
        assertEquals(0, results[1]);
        assertTrue("the map scroll reveals the floor", world.isUnlocked(450));
        assertEquals(0, results[2]);
        assertEquals("the whetstone mends the weapon", 70, world.weaponCondition);
        assertEquals(0, results[3]);
        HeadlessPhone.waitFor("the blast", () -> foe.hpCurrent < 5000);
        assertEquals("each is used up", 0, world.inventory.sumCount(403) + world.inventory.sumCount(409)
                + world.inventory.sumCount(421) + world.inventory.sumCount(415));
    }
}
