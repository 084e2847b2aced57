/*
 * Tries each ring entry from the world: items (0), quests (1), status (2) and map (3). In the item
 * grid it unequips and re-equips the dagger, drinks the potion, opens the tunic's info and drops
 * the herbs. It then checks that a quick burst of taps leaves the ring one entry on, and that an
 * Inventory keeps one of two added daggers after one is removed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RingMenuTest {
    @Test
    public void everyRingEntryAndTheItemActions() {
        GameplayScreen world = HeadlessPhone.newGame();
        TOB3 game = HeadlessPhone.game;
        int attack = world.hero.attack;

        HeadlessPhone.ring(world, 0);
        HeadlessPhone.itemMenu(world, 0);
        assertEquals("unequip, info, drop", 3, game.menuList.itemCount);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the dagger off", () -> world.inventory.findFlagged(0) == -1);
        // Unequipping takes away the dagger's 3 attack, and equipping it again restores the
        // starting value.
        assertEquals(attack - 3, world.hero.attack);
        HeadlessPhone.itemMenu(world, 0);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the dagger on", () -> world.inventory.findFlagged(0) == 0);
        assertEquals(attack, world.hero.attack);

        // Hp is set to 10 first so the potion's healing shows, ending at the asserted 50.
        HeadlessPhone.onGameThread(() -> world.hero.hpCurrent = 10);
        // Cell 2 holds the potion, item 400, here; once the potion is used up, the herbs show in
        // cell 2, which the drop below opens again.
        HeadlessPhone.itemMenu(world, 2);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the potion drunk", () -> world.inventory.sumCount(400) == 0);
        assertEquals(50, world.hero.hpCurrent);

        HeadlessPhone.itemMenu(world, 1);
        HeadlessPhone.choose(1);
        HeadlessPhone.waitFor("the tunic's info", () -> game.state == 16384 && game.subState == 1);
        assertEquals(1, game.panelId);
        HeadlessPhone.press(HeadlessPhone.FIRE);

        HeadlessPhone.itemMenu(world, 2);
        // Entry 3 of the item menu is drop, which first asks with panel 30 naming the item.
        HeadlessPhone.choose(3);
        HeadlessPhone.waitFor("the drop question", () -> game.panelId == 30 && game.subState == 1);
        assertEquals("Herb", game.panelStrings[0]);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the herbs dropped", () -> world.inventory.sumCount(402) == 0);
        // Dropping all the herbs also clears the quick slot that held them.
        assertEquals("their quick slot empties", 0, world.slotItems[0]);
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the world", () -> world.state == 3);

        HeadlessPhone.ring(world, 2);
        HeadlessPhone.waitFor("the status", () -> game.state == 16384 && game.panelId == 100 && game.subState == 1);
        // The status panel's values hold the level at index 0 and, at 4 to 7, attack, armor, max
        // hp and current hp.
        assertEquals(world.level, game.panelValues[0]);
        assertEquals(world.hero.attack, game.panelValues[4]);
        assertEquals(world.hero.armor, game.panelValues[5]);
        assertEquals(world.hero.hpMax, game.panelValues[6]);
        assertEquals(world.hero.hpCurrent, game.panelValues[7]);
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the world", () -> game.state == 65536 && world.state == 3);

        HeadlessPhone.ring(world, 1);
        HeadlessPhone.waitFor("the quests", () -> game.state == 65537 && game.subState == 1);
        // A new game's quest list shows no frame (-1) on its first row.
        assertEquals(-1, ((ScrollableList) game.widgets.itemAt(0)).getFrameIndex(0));
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the world", () -> game.state == 65536 && world.state == 3);

        HeadlessPhone.ring(world, 3);
        HeadlessPhone.waitFor("the map", () -> world.state == 262 && world.subState == 1);
        assertTrue(world.minimap != null);
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the world", () -> world.state == 3);

        // two turns one way and one back before the first has ended: the ring comes to rest one entry on
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the ring menu", () -> world.state == 261 && world.subState == 1);
        int slot = world.ringMenu.currentSlot;
        HeadlessPhone.onGameThread(() -> {
            // All three taps land in one game-thread call, before the turn animates: two LEFT and
            // one RIGHT net one step, so currentSlot ends at slot + 1 once it catches up with
            // pendingSteps.
            world.onTap(HeadlessPhone.LEFT);
            world.onTap(HeadlessPhone.LEFT);
            world.onTap(HeadlessPhone.RIGHT);
        });
        HeadlessPhone.waitFor("the ring at rest", () -> world.ringMenu.currentSlot == world.ringMenu.pendingSteps);
        assertEquals(slot + 1, world.ringMenu.currentSlot);
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the world", () -> world.state == 3);

        // taking one of two daggers leaves the other
        int[] empty = new int[1];
        HeadlessPhone.onGameThread(() -> {
            Inventory bag = new Inventory();
            int dagger = world.inventory.slots[0] & 0xfff;
            bag.addAmount(dagger, 1);
            bag.addAmount(dagger, 1);
            bag.removeAmount(dagger, 1);
            empty[0] = bag.countEmpty();
        });
        // The removal takes only one of the two daggers, so the bag still has one slot in use and
        // reports 23 empty.
        assertEquals(23, empty[0]);
    }
}
