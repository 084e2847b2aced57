/*
 * Sets flags 3, 4 and 5 and reads back the first three missions. The goblin loot table, rebuilt
 * for a FrameSprite2, must end with item 306 at weight 20. Mission 1 must be done with item 302 in
 * the pack, and mission 2 follows map flags 451 to 453, done only when all three are set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestRulesTest {
    @Test
    public void lootDeliveryAndFlagQuests() {
        GameplayScreen world = HeadlessPhone.newGame();
        Mission[] quests = new Mission[3];
        LootTable[] goblins = new LootTable[1];
        HeadlessPhone.onGameThread(() -> {
            world.setFlag(3, true);
            world.setFlag(4, true);
            world.setFlag(5, true);
            for (int i = 0; i < 3; i++) {
                quests[i] = (Mission) world.missions.elementAt(i);
            }
            Sprite goblin = new FrameSprite2(world.midlet, 2);
            // Clearing the entries first makes ensureLootTable build a fresh table, so element 0
            // is the goblin's.
            world.spawner.entries.removeAllElements();
            world.spawner.ensureLootTable(goblin, 0);
            goblins[0] = (LootTable) world.spawner.entries.elementAt(0);
        });
        assertEquals("the goblins now drop ears", 306, goblins[0].ids[goblins[0].ids.length - 1]);
        assertEquals(20, goblins[0].weights[goblins[0].ids.length - 1]);

        assertEquals("the letter is handed over", 1, world.inventory.sumCount(302));
        assertTrue(quests[1].done);
        assertTrue(world.isUnlocked(104));

        assertEquals("---", quests[2].displayNames[0]);
        assertFalse(quests[2].done);
        HeadlessPhone.onGameThread(() -> {
            world.setFlag(451, true);
            world.setFlag(452, true);
            // Trigger 7 makes mission 2 read its flags again: with two of three set it names the
            // second floor but stays undone.
            world.onTrigger(7, null, 0);
        });
        assertEquals("Second floor", quests[2].displayNames[0]);
        assertFalse("the fourth floor's map is missing", quests[2].done);
        HeadlessPhone.onGameThread(() -> {
            world.setFlag(453, true);
            world.onTrigger(7, null, 0);
        });
        assertTrue(quests[2].done);
        assertTrue(world.isUnlocked(105));
    }
}
