/*
 * Follows one new game through its starting gear, a fight, a pick-up, a death and the stairs down.
 * The monster helper returns the first sprite after slot 0 that is not null and not kind 99.
 * Game-thread blocks place sprites and set hp directly, while key presses drive everything else as
 * a player would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    private static Sprite monster(GameplayScreen world) {
        for (int i = 1; i < world.spawner.count; i++) {
            if (world.spawner.sprites[i] != null && world.spawner.sprites[i].kind != 99) {
                return world.spawner.sprites[i];
            }
        }
        // Reaching here means every sprite after slot 0 is null or kind 99.
        throw new AssertionError("no monster on the floor");
    }

    @Test
    public void newGameFightLootStairsAndDeath() {
        GameplayScreen world = HeadlessPhone.newGame();
        TOB3 game = HeadlessPhone.game;
        assertEquals(300, world.coins);
        assertEquals(0, world.stage);
        assertEquals("the dagger is equipped", 0, world.inventory.findFlagged(0));
        assertEquals("the tunic is equipped", 1, world.inventory.findFlagged(1));
        assertEquals("the herbs sit in the first quick slot", 402, world.slotItems[0] & 0xfff);
        // The equipped dagger adds 3 to base attack; RingMenuTest sees the same 3 go when the
        // dagger is unequipped.
        assertEquals(world.hero.baseAttack + 3, world.hero.attack);
        assertTrue(world.spawner.count > 10);

        // a fight: a monster in front of the hero, fire until it falls
        Sprite foe = monster(world);

        // lining up a shot, a monster steps along the axis on which it is nearer to the hero
        int[] facings = new int[2];
        HeadlessPhone.onGameThread(() -> {
            for (int i = 0; i < 2; i++) {
                // Pass 0 puts the monster 10 off on x and 40 off on y, pass 1 40 on x and 10 on y;
                // steerAxis picks the axis with the smaller gap, asserted as facing 2 for x and 3
                // for y.
                foe.worldX = world.hero.worldX + 10 + 30 * i;
                foe.worldY = world.hero.worldY + 40 - 30 * i;
                // Resetting state and movement lets each pass steer from rest, not from the first
                // pass's step.
                foe.state = 0;
                foe.moving = false;
                world.spawner.steerAxis(foe, world.hero.worldX, world.hero.worldY);
                facings[i] = foe.facing;
            }
        });
        assertEquals("along x", 2, facings[0]);
        assertEquals("along y", 3, facings[1]);

        int score = world.score;
        HeadlessPhone.kill(world, foe);
        HeadlessPhone.waitFor("the score", () -> world.score > score);
        // A fallen monster in state 14 holds the dropped item's id in pauseTimer, and the next
        // line takes it as the item to pick up.
        HeadlessPhone.waitFor("the drop", () -> foe.state == 14 && foe.pauseTimer > 0);
        int item = foe.pauseTimer;
        int before = world.inventory.sumCount(item);
        HeadlessPhone.onGameThread(() -> {
            foe.worldX = world.hero.worldX + 20;
            foe.worldY = world.hero.worldY;
        });
        // The drop lies 20 px to the hero's right, so holding RIGHT walks into it until the count
        // rises.
        HeadlessPhone.hold(HeadlessPhone.RIGHT, "the pick-up", () -> world.inventory.sumCount(item) > before);

        // death: the floor comes back as it was entered, the hero healed
        HeadlessPhone.onGameThread(() -> {
            world.hero.hpCurrent = 1;
            // resolveHit repeats until hp reaches zero, however little one hit takes.
            while (world.hero.hpCurrent > 0) {
                world.spawner.resolveHit(world.hero, foe);
            }
        });
        HeadlessPhone.waitFor("the death question", () -> game.state == 4096 && game.panelId == 70 && game.subState == 1);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the floor again", () -> world.state == 3 && game.state == 65536 && world.hero.state == 0);
        assertEquals(world.hero.hpMax, world.hero.hpCurrent);
        // The count back at its pre-pick-up value shows the floor was restored as it was entered.
        assertEquals("the pick-up is undone", before, world.inventory.sumCount(item));

        // the stairs down: bump into the marker, accept, read the dialog
        HeadlessPhone.onGameThread(() -> {
            // Entry 1 places the hero by the stairs marker, as toTown uses entry 2 for the town
            // marker; holding LEFT then bumps into it.
            world.entryIndex = 1;
            world.placeHero();
        });
        HeadlessPhone.hold(HeadlessPhone.LEFT, "the stairs question", () -> game.panelId == 10 && game.subState == 1);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the stairs dialog", () -> game.state == 8192 && game.subState == 1);
        HeadlessPhone.choose(0);
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the next floor", () -> world.stage == 1 && world.state == 3);
        assertTrue(world.spawner.count > 10);
    }
}
