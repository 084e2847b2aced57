import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RingMenuTest {
    // Opens the ring menu from the world and picks its entry
    private static void ring(GameplayScreen world, int slot) {
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the ring menu", () -> world.state == 261 && world.subState == 1);
        while (world.ringMenu.getSlotIndex() != slot) {
            HeadlessPhone.press(HeadlessPhone.LEFT);
            HeadlessPhone.waitFor("the ring to turn", () -> world.ringMenu.currentSlot == world.ringMenu.pendingSteps);
        }
        HeadlessPhone.press(HeadlessPhone.FIRE);
    }

    // In the open item grid: moves to the cell and opens its menu
    private static void itemMenu(GameplayScreen world, int index) {
        HeadlessPhone.waitFor("the items", () -> world.state == 512 && world.subState == 1);
        while (world.gridPanel.selectedIndex % 6 != index % 6) {
            HeadlessPhone.press(HeadlessPhone.RIGHT);
        }
        while (world.gridPanel.selectedIndex != index) {
            HeadlessPhone.press(HeadlessPhone.DOWN);
        }
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the item's menu", () -> HeadlessPhone.game.state == 12288 && HeadlessPhone.game.subState == 1);
    }

    @Test
    public void everyRingEntryAndTheItemActions() {
        GameplayScreen world = HeadlessPhone.newGame();
        TOB3 game = HeadlessPhone.game;
        int attack = world.hero.speedStat;

        ring(world, 0);
        itemMenu(world, 0);
        assertEquals("unequip, info, drop", 3, game.menuList.itemCount);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the dagger off", () -> world.inventory.findFlagged(0) == -1);
        assertEquals(attack - 3, world.hero.speedStat);
        itemMenu(world, 0);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the dagger on", () -> world.inventory.findFlagged(0) == 0);
        assertEquals(attack, world.hero.speedStat);

        HeadlessPhone.onGameThread(() -> world.hero.hpCurrent = 10);
        itemMenu(world, 2);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the potion drunk", () -> world.inventory.sumCount(400) == 0);
        assertEquals(50, world.hero.hpCurrent);

        itemMenu(world, 1);
        HeadlessPhone.choose(1);
        HeadlessPhone.waitFor("the tunic's info", () -> game.state == 16384 && game.subState == 1);
        assertEquals(1, game.panelId);
        HeadlessPhone.press(HeadlessPhone.FIRE);

        itemMenu(world, 2);
        HeadlessPhone.choose(3);
        HeadlessPhone.waitFor("the drop question", () -> game.panelId == 30 && game.subState == 1);
        assertEquals("Herb", game.panelStrings[0]);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the herbs dropped", () -> world.inventory.sumCount(402) == 0);
        assertEquals("their quick slot empties", 0, world.slotItems[0]);
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the world", () -> world.state == 3);

        ring(world, 2);
        HeadlessPhone.waitFor("the status", () -> game.state == 16384 && game.panelId == 100 && game.subState == 1);
        assertEquals(world.level, game.panelValues[0]);
        assertEquals(world.hero.speedStat, game.panelValues[4]);
        assertEquals(world.hero.armor, game.panelValues[5]);
        assertEquals(world.hero.hpMax, game.panelValues[6]);
        assertEquals(world.hero.hpCurrent, game.panelValues[7]);
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the world", () -> game.state == 65536 && world.state == 3);

        ring(world, 1);
        HeadlessPhone.waitFor("the quests", () -> game.state == 65537 && game.subState == 1);
        assertEquals(-1, ((ScrollableList) game.widgets.itemAt(0)).getFrameIndex(0));
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the world", () -> game.state == 65536 && world.state == 3);

        ring(world, 3);
        HeadlessPhone.waitFor("the map", () -> world.state == 262 && world.subState == 1);
        assertTrue(world.popupScreen != null);
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the world", () -> world.state == 3);
    }
}
