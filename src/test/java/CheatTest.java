/*
 * Starts a new game from the cheat JAD and checks three things: the cheat flag, a start of 1000
 * coins and ten of item 400, and that a monster moved 20 px beside the hero neither blocks it nor
 * lowers its hp after the spawner's collectNearby pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    @Test
    public void cheatStartsRichAndMonstersDoNotHit() {
        // HeadlessPhone reads jad only when it first starts the emulator, so this file takes
        // effect only if no earlier test in the same JVM started the game.
        HeadlessPhone.jad = "src/test/resources/TOB3-cheat.jad";
        GameplayScreen world = HeadlessPhone.newGame();
        assertTrue(TOB3.cheatEnabled);
        assertEquals(1000, world.coins);
        assertEquals(10, world.inventory.sumCount(400));
        int health = world.hero.hpCurrent;
        boolean[] hit = new boolean[1];
        HeadlessPhone.onGameThread(() -> {
            Sprite foe = world.spawner.sprites[1];
            foe.worldX = world.hero.worldX - 20;
            foe.worldY = world.hero.worldY;
            foe.facing = 0;
            world.spawner.collectNearby();
            hit[0] = world.spawner.blockedBySprite(foe);
        });
        assertFalse(hit[0]);
        assertEquals(health, world.hero.hpCurrent);
    }
}
