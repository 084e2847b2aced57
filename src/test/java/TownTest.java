/*
 * Plays one long town scenario on a fresh game, with each step waiting on game or world state
 * before pressing keys. It buys from the smith and sells a tunic back, pays for the inn and the
 * temple, and takes the coach to another town. It then goes back to the maze and fires orbs from a
 * quick slot. Every step starts from the town state left by the one before, so their order
 * matters; edits to sprites and the inventory go through onGameThread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TownTest {
    @Test
    public void shopsInnTravelAndSkills() {
        GameplayScreen world = HeadlessPhone.newGame();
        TOB3 game = HeadlessPhone.game;
        HeadlessPhone.toTown(world);
        assertEquals("Ashford", world.pageTitle);

        // buy the first thing the smith has
        HeadlessPhone.enterPage(world, 1);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the smith's goods", () -> world.state == 515 && world.subState == 1);
        // Masking with 0xfff keeps the item id; statScaled on the same slot word gives the price
        // checked against the coin drop.
        int item = world.stockA.slots[0] & 0xfff;
        int price = Inventory.statScaled(world.stockA.slots[0]);
        int gold = world.coins;
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("buy or info", () -> game.state == 12288 && game.subState == 1);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the purchase", () -> world.coins == gold - price);
        assertTrue(world.inventory.sumCount(item) > 0);
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the town", () -> world.state == 5 && world.subState == 1);

        // sell the tunic back to the smith
        HeadlessPhone.enterPage(world, 1);
        HeadlessPhone.choose(1);
        HeadlessPhone.waitFor("the hero's goods", () -> world.state == 513 && world.subState == 1);
        int index = 0;
        // Each RIGHT press moves the cursor one slot in step with index, so FIRE acts on the
        // tunic, id 100; the loop stops only at a slot holding that id.
        while ((world.inventory.slots[index] & 0xfff) != 100) {
            HeadlessPhone.press(HeadlessPhone.RIGHT);
            index++;
        }
        int tunic = Inventory.statScaled(world.inventory.slots[index]);
        int before = world.coins;
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the menu", () -> game.state == 12288 && game.subState == 1);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the sale", () -> world.coins == before + tunic);
        assertEquals(0, world.inventory.sumCount(100));
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the town", () -> world.state == 5 && world.subState == 1);

        // the inn
        int purse = world.coins;
        HeadlessPhone.enterPage(world, 0);
        HeadlessPhone.choose(0);
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the town", () -> game.state == 65536 && world.state == 5);
        // The inn stay costs 2 coins.
        assertEquals(purse - 2, world.coins);

        // learn the fire art at the temple
        HeadlessPhone.enterPage(world, 3);
        HeadlessPhone.choose(0);
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the town", () -> game.state == 65536 && world.state == 5);
        // Learning the art sets the first spell level to 1 and adds one orb, id 200.
        assertEquals(1, world.spellLevels[0]);
        assertEquals(1, world.inventory.sumCount(200));

        // the coach to the third floor's town
        int fare = world.coins;
        HeadlessPhone.enterPage(world, 4);
        HeadlessPhone.choose(1);
        HeadlessPhone.waitFor("the coachman", () -> game.state == 8192 && game.subState == 1);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the other town", () -> world.stage == 2 && world.state == 5 && world.subState == 1);
        // The coach fare is 50 coins.
        assertEquals(fare - 50, world.coins);
        assertEquals("Coldwater", world.pageTitle);

        // back to the maze; the fire orb, charged, from a quick slot strikes the monsters around
        HeadlessPhone.enterPage(world, 4);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the maze", () -> game.state == 65536 && world.state == 3 && world.stage == 2);
        int orb = 0;
        while ((world.inventory.slots[orb] & 0xfff) != 200) {
            orb++;
        }
        HeadlessPhone.ring(world, 0);
        // Opens the item menu on the orb's inventory slot, whose first choice puts it in a quick
        // slot.
        HeadlessPhone.itemMenu(world, orb);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the orb in a quick slot", () -> world.hasSlotItem(200));
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the world", () -> world.state == 3);
        Sprite foe = world.spawner.sprites[1];
        int slot = 0;
        // Finds which quick slot holds the orb; keys maps that slot index to its key, slot 0 being
        // '*'.
        while ((world.slotItems[slot] & 0xfff) != 200) {
            slot++;
        }
        int[] keys = {'*', '0', '#', '1', '7', '9'};
        HeadlessPhone.onGameThread(() -> {
            foe.worldX = world.hero.worldX + 20;
            foe.worldY = world.hero.worldY;
        });
        // Placing the foe 20 units from the hero and waiting for its state to drop below 9 puts it
        // within reach before the cast.
        HeadlessPhone.waitFor("the monster's arrival", () -> foe.state < 9);
        HeadlessPhone.onGameThread(() -> {
            for (int i = 0; i < world.inventory.slots.length; i++) {
                if ((world.inventory.slots[i] & 0xfff) == 200) {
                    // Raising the orb stack from 1 to 99 charges it; the assertion after the cast
                    // expects 1 again, so the charged cast uses the 98 added.
                    world.inventory.addCount(i, 98);
                }
            }
            world.refreshSlotCounts();
            foe.worldX = world.hero.worldX + 20;
            foe.worldY = world.hero.worldY;
            // 5000 hit points and no movement keep the foe alive and in place, so any drop in hp
            // comes from the cast.
            foe.hpCurrent = foe.hpMax = 5000;
            foe.moving = false;
            // The hero faces direction 0 before the cast.
            world.hero.facing = 0;
        });
        HeadlessPhone.press(keys[slot]);
        HeadlessPhone.waitFor("the cast", () -> world.spellCasts[0] == 1 && world.state == 3);
        assertTrue(foe.hpCurrent < 5000);
        assertEquals("the orb's charge is spent", 1, world.inventory.sumCount(200));

        // the third orb strikes what is in view, not a monster that has walked out of it
        HeadlessPhone.onGameThread(() -> {
            // Index 1 is the foe too, so every sprite from 1 up is sent 400 units off and marked
            // not in place, and the foe alone is then brought back to 20.
            for (int i = 1; i < world.spawner.count; i++) {
                world.spawner.sprites[i].worldX = world.hero.worldX + 400;
                world.spawner.sprites[i].worldY = world.hero.worldY;
                world.spawner.sprites[i].inPlace = false;
            }
            foe.worldX = world.hero.worldX + 20;
        });
        HeadlessPhone.waitFor("the monster in view", () -> world.spawner.visibleCount == 2 && foe.state < 9);
        HeadlessPhone.onGameThread(() -> foe.worldX = world.hero.worldX + 300);
        // At 300 units the foe leaves view and visibleCount falls from 2 to 1, while the hp check
        // below still watches it.
        HeadlessPhone.waitFor("the monster out of view", () -> world.spawner.visibleCount == 1);
        // The orb with id 202 is used only once its cooldown progress reads 18.
        HeadlessPhone.waitFor("the orbs ready", () -> world.cooldownProgress(202) == 18);
        HeadlessPhone.onGameThread(() -> {
            foe.hpCurrent = 5000;
            world.giveItem(202, 99);
            world.useItem(202);
        });
        HeadlessPhone.waitFor("the cast", () -> world.spellCasts[2] == 1 && world.state == 3);
        // Unchanged hit points show the third orb skipped the foe once it was out of view.
        assertEquals(5000, foe.hpCurrent);
    }
}
