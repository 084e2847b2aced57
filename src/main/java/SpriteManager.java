import java.util.Enumeration;
import java.util.Vector;

// Owns the game's sprites, their spatial queries, AI steering and combat.
// Sprites live in a fixed-size array; the player is always slot 0.
public final class SpriteManager {
    public GameplayScreen game;

    // All active sprites (player is always [0])
    public Sprite[] sprites = new Sprite[32];
    public int count;

    // Subset of sprites near the player, used for rendering and combat (sorted by screenY)
    public Sprite[] visibleSprites = new Sprite[32];
    public int visibleCount;

    // Most recent player tile indices, newest first, used by chasing AI
    public int[] recentTiles = new int[10];

    // Shared ring effect given to every respawned sprite
    public Ring navigator = null;

    // One loot table per creature kind
    public Vector entries = new Vector();
    // Index of the next sprite to initialise in allFinished()
    public int cursor = 0;

    // Scratch array for AI direction selection
    public int[] steerDirs = new int[4];

    public SpriteManager(GameplayScreen game) {
        this.game = game;
        // Slot 0 is reserved for the player, so counting starts at 1.
        this.count = 1;
        sprites[0] = game.hero;
        navigator = new Ring(game.midlet, true);
        navigator.setRate(3);
    }

    // Creates the loot table for this sprite's kind unless one already exists.
    // Tier 0 adds nothing; higher tiers add more of items 400/401 and
    // level-dependent items.
    public final void ensureLootTable(Sprite s, int tier) {
        Enumeration elements = entries.elements();
        while (elements.hasMoreElements()) {
            // There is one table per kind, so a kind that already has one keeps it regardless of
            // tier.
            if (((LootTable) elements.nextElement()).id == s.kind)
                return;
        }
        LootTable table = new LootTable(game.midlet, s.kind);
        switch (tier) {
            case 0:
                break;
            case 1:
                table.addEntry(s.kind, 400, 5);
                table.addEntry(s.kind, 401, 5);
                break;
            case 2:
                table.addEntry(s.kind, 400, 6);
                table.addEntry(s.kind, 401, 6);
                table.addEntry(s.kind, 1 + game.level, 1);
                break;
            default:
                table.addEntry(s.kind, 400, 8);
                table.addEntry(s.kind, 401, 8);
                table.addEntry(s.kind, 1 + game.level, 2);
                table.addEntry(s.kind, 100 + game.level, 1);
                break;
        }
        // Missions see a table only once, when it is created.
        Enumeration rules = game.missions.elements();
        while (rules.hasMoreElements()) {
            ((Mission) rules.nextElement()).onItemPickup(table);
        }
        entries.addElement(table);
    }

    // Passes the sprite to every loot table
    public final void updateLootTables(Sprite s) {
        Enumeration elements = entries.elements();
        while (elements.hasMoreElements()) {
            ((LootTable) elements.nextElement()).applyDrop(s);
        }
    }

    // Serialize all entries to the record stream
    public final void saveEntries(RecordStream rs) {
        // The format is the table count followed by each table's own state. loadEntries reads the
        // same order and discards existing tables first.
        rs.writeInt(entries.size());
        Enumeration elements = entries.elements();
        while (elements.hasMoreElements()) {
            ((LootTable) elements.nextElement()).saveState(rs);
        }
    }

    // Deserialize entries from the record stream
    public final void loadEntries(RecordStream rs) {
        entries.removeAllElements();
        int count = rs.readInt();
        for (int i = 0; i < count; i++) {
            entries.addElement(new LootTable(game.midlet, rs));
        }
    }

    // Instantiates the Sprite subclass for the given creature type, appends it
    // and makes sure its kind has a loot table of the given tier.
    public final void spawnCreature(int type, int tier) {
        Sprite s = null;
        switch (type) {
            // Several types share a class, and types 3, 7 and 11 are created with the kind of
            // their neighbour (2, 6, 10).
            case 1:
                s = new FrameSprite(game.midlet, 1);
                break;
            case 2:
            case 3:
                s = new FrameSprite2(game.midlet, 2);
                break;
            case 4:
                s = new MobSprite(game.midlet, 4);
                break;
            case 5:
                s = new MobSprite2(game.midlet, 5);
                break;
            case 6:
            case 7:
                s = new MobSprite3(game.midlet, 6);
                break;
            case 8:
                s = new MobSprite2(game.midlet, 8);
                break;
            case 9:
                s = new WormSprite(game.midlet, 9, 0);
                break;
            case 10:
            case 11:
                s = new WormSprite(game.midlet, 10, 1);
                break;
            case 12:
                s = new WormSprite(game.midlet, 12, 2);
                break;
            case 13:
                s = new MobSprite4(game.midlet, 13);
                break;
            case 14:
                s = new WormSprite(game.midlet, 14, 3);
                break;
            default:
                break;
        }
        appendSprite(s);
        ensureLootTable(s, tier);
    }

    // Places an area effect (kind 99) next to the player in the first free slot.
    // Returns false if the array is full.
    public final boolean spawnEffect(int param) {
        // Fills the first null slot, which can lie past count.
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == null) {
                Sprite effect = new RadialEffect(game.midlet, 99, param);
                effect.worldX = game.hero.worldX + 1;
                effect.worldY = game.hero.worldY;
                effect.startTimer(5000);
                sprites[i] = effect;
                return true;
            }
        }
        return false;
    }

    // Add to the first empty slot.
    public final boolean addSprite(Sprite s) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == null) {
                sprites[i] = s;
                return true;
            }
        }
        return false;
    }

    // Remove a sprite.
    public final void removeSprite(Sprite s) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == s) {
                sprites[i] = null;
                return;
            }
        }
    }

    // Lets an area effect strike in all 4 directions, then optionally removes it.
    public final void updateAreaEffect(RadialEffect effect, boolean remove) {
        for (effect.facing = 0; effect.facing < 4; effect.facing++) {
            // Only slots below count are scanned, so sprites placed past count by addSprite or
            // spawnEffect are not struck here.
            for (int i = 0; i < count; i++) {
                if (sprites[i].state <= 8 && hasSight(sprites[i], effect, effect.labelOffsetY))
                    resolveHit(sprites[i], effect);
            }
        }
        if (remove) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] == effect)
                    sprites[i] = null;
            }
        }
    }

    // Casts one of the player's three spells. Spell 0 strikes in all 4
    // directions with line of sight, spell 1 hits a forward rectangle of
    // visible sprites, spell 2 hits every visible sprite.
    public final void applyEffect(HeroSprite player, int spell) {
        int prevFacing = player.facing;
        int prevRadius = player.size;
        // With size 1, the crit and null odds in resolveHit depend only on the defender's size.
        // The old size is restored afterwards.
        player.size = 1;
        // Raises non-positive HP to 1 so the hpMax / hpCurrent divisions below cannot divide by
        // zero.
        if (player.hpCurrent <= 0) player.hpCurrent = 1;

        // Calculate spell power based on skill level and player HP ratio
        switch (spell) {
            case 0:
                // Power grows as HP falls. Level 0, hpMax 100, hpCurrent 50 and attack 20 give 1 *
                // (2 * 10 + 20) / 2 = 20.
                player.attack = (game.spellLevels[spell] + 1)
                    * (player.hpMax / player.hpCurrent * 10 + player.attack) / 2;
                break;
            case 1:
                player.attack = (game.spellLevels[spell] + 1)
                    * (player.hpMax / player.hpCurrent * 10 + player.attack + player.hpMax) / 3;
                break;
            case 2:
                player.attack = (game.spellLevels[spell] + 1)
                    * (player.hpMax / player.hpCurrent * 10 + player.attack + player.baseArmor) / 4;
                break;
        }

        switch (spell) {
            case 0:
                // The victim is passed as the attacker, so this checks that the victim lies within
                // 48 pixels in the player's current facing.
                for (player.facing = 0; player.facing < 4; player.facing++) {
                    for (int i = 0; i < count; i++) {
                        if (sprites[i].state <= 8
                            && hasSight(sprites[i], player, 48))
                            resolveHit(sprites[i], player);
                    }
                }
                break;

            case 1:
                for (int i = 0; i < visibleCount; i++) {
                    if (visibleSprites[i] != null && visibleSprites[i].state <= 8
                        && isInView(visibleSprites[i], player, 128, 32))
                        resolveHit(visibleSprites[i], player);
                }
                break;

            case 2:
                // There is no facing test here, so each visible sprite takes four hits. The facing
                // only decides whether its armor applies.
                for (player.facing = 0; player.facing < 4; player.facing++) {
                    for (int i = 0; i < visibleCount; i++) {
                        if (visibleSprites[i] != null && visibleSprites[i] != player
                            && visibleSprites[i].state <= 8)
                            resolveHit(visibleSprites[i], player);
                    }
                }
                break;
        }

        player.facing = prevFacing;
        player.size = prevRadius;
        player.syncPosition();
    }

    // Check if target is within [range] of the attacker and lies in the
    // target's facing direction, no more than [span] off that axis.
    public final boolean isInView(Sprite attacker, Sprite target, int range, int span) {
        int dx = attacker.worldX - target.worldX;
        int dy = attacker.worldY - target.worldY;
        if (dx * dx + dy * dy > range * range) return false;

        // Facing 0 is +X, 1 is +Y, 2 is -X and 3 is -Y. dx is measured from target to attacker.
        switch (target.facing) {
            case 0: return dx > 0 && span > Math.abs(dy);
            case 1: return dy > 0 && span > Math.abs(dx);
            case 2: return dx < 0 && span > Math.abs(dy);
            case 3: return dy < 0 && span > Math.abs(dx);
        }
        return false;
    }

    // Respawn all non-player sprites
    public final void updateAll() {
        for (int i = 0; i < count; i++) {
            if (sprites[i] != game.hero && sprites[i] != null)
                respawnSprite(sprites[i]);
        }
    }

    // Respawn a single sprite at a random walkable tile near the player.
    // If it's the player, just trigger an event.
    public final void respawnSprite(Sprite s) {
        if (s == game.hero) {
            game.onTrigger(3, null, 0);
            return;
        }

        // Find a random walkable tile at least 1 tile away from the player's tile
        int tx, ty;
        do {
            tx = game.midlet.randomInt(16) - 8;
            ty = game.midlet.randomInt(16) - 8;
            // Shifts the offset away from zero: 1..7 becomes 2..8, and 0 or -8..-1 become -1..-9,
            // so the player's own tile is never picked. The loop only ends once a walkable tile is
            // drawn.
            tx = tx + (tx > 0 ? 1 : -1) + (game.hero.worldX >> 6);
            ty = ty + (ty > 0 ? 1 : -1) + (game.hero.worldY >> 6);
        } while (tx < 0 || ty <= 0 || tx > 60 || ty > 60 || (MazeGenerator.grid[tx + (ty << 6)] & 0x3) != 0x3);

        // Keeps the sprite's extent inside the tile. With labelOffsetY 8, the offset is 8..55.
        s.worldX = (tx << 6) + game.midlet.randomInt(64 - s.labelOffsetY * 2) + s.labelOffsetY;
        s.worldY = (ty << 6) + game.midlet.randomInt(64 - s.labelOffsetY * 2) + s.labelOffsetY;
        s.resetState();
        s.onEvent(9, -1);
        s.effectBehind = navigator;
        s.update();
    }

    // Append a sprite to the end of the array
    public final void appendSprite(Sprite s) {
        sprites[count++] = s;
    }

    // Clear everything except the player
    public final void resetSprites() {
        for (int i = 0; i < visibleSprites.length; i++)
            visibleSprites[i] = null;
        for (int i = 0; i < count; i++) {
            if (sprites[i] != game.hero && sprites[i] != null)
                sprites[i].unload();
            sprites[i] = null;
        }
        entries.removeAllElements();
        sprites[0] = game.hero;
        // Resetting cursor makes allFinished initialise newly queued sprites from the start.
        cursor = 0;
        count = 1;
        System.gc();
    }

    // Returns true when all queued sprites have finished loading.
    public final boolean allFinished() {
        // Each call initialises sprites in order until one reports not ready. The recursive result
        // is ignored because the cursor == count test below decides. Slots below count must be
        // non-null.
        while (cursor < count) {
            if (sprites[cursor].initStats()) {
                cursor++;
                allFinished();
            }
            break;
        }
        if (count == cursor) return true;
        return false;
    }

    // Remember the player's current tile so AI can follow the player's trail
    public final void recordTile() {
        int tileIndex;
        // The tile key packs X in the low 8 bits and Y above them: tile (3, 5) is 3 + 5 * 256 =
        // 1283. updateAi decodes keys the same way.
        if ((tileIndex = (game.hero.worldX >> 6)
            + ((game.hero.worldY >> 6) << 8))
            != recentTiles[0]) {
            // Only a change of tile is recorded, and shifting by one drops the oldest of the ten
            // entries.
            System.arraycopy(recentTiles, 0, recentTiles, 1, 9);
            recentTiles[0] = tileIndex;
        }
    }

    // Per-frame pass: AI updates, visibility collection and far-away respawns
    public final void collectNearby() {
        // Build the list of sprites near the player
        visibleCount = 1;
        visibleSprites[0] = game.hero;
        for (int i = 0; i < sprites.length; i++) {
            // Scans the whole array, not just up to count, so effects placed in free slots are
            // included.
            if (sprites[i] == null || game.hero == sprites[i]) continue;
            // Sprites within 160px (and all kind-99 sprites) count as visible
            if (!isWithin(game.hero, sprites[i], 160, 160) && sprites[i].kind != 99) {
                if (sprites[i].inPlace) {
                    updateAi(game.hero, sprites[i]);
                    sprites[i].update();
                }
                else if (!isWithin(game.hero, sprites[i], 640, 640))
                    respawnSprite(sprites[i]);
                continue;
            }
            updateAi(game.hero, sprites[i]);
            sprites[i].update();
            visibleSprites[visibleCount++] = sprites[i];
        }
        game.hero.update();
        recordTile();
        sortByDepth(0, visibleCount - 1);
    }

    // Recursive three-way quicksort of visibleSprites[lo..hi] by screenY.
    public final void sortByDepth(int lo, int hi) {
        if (lo >= hi) return;
        int i = lo;
        int j = lo;
        int right = hi;
        // Three-way partition: [lo, j) holds screenY below the pivot, [j, i) equal, and (right,
        // hi] above. Only the outer parts recurse, giving ascending screenY.
        int pivot = visibleSprites[(lo + hi) / 2].screenY;
        do {
            if (i > right) break;
            if (visibleSprites[right].screenY <= pivot) {
                Sprite spriteTmp = visibleSprites[i];
                visibleSprites[i] = visibleSprites[right];
                visibleSprites[right] = spriteTmp;
                if (visibleSprites[i].screenY < pivot) {
                    Sprite spriteTmp2 = visibleSprites[j];
                    visibleSprites[j] = visibleSprites[i];
                    visibleSprites[i] = spriteTmp2;
                    j++;
                }
                i++;
            } else {
                right--;
            }
        } while (true);
        sortByDepth(lo, j - 1);
        sortByDepth(right + 1, hi);
    }

    // Resolve a single hit between two sprites.
    // Returns true if the defender was killed.
    public final boolean resolveHit(Sprite defender, Sprite attacker) {
        boolean wasCrit = false;
        int dmg = attacker.attack * (game.midlet.randomInt(40) + 80) / 100;
        // Both odds are percentages from the size ratio. Defender size 2 against attacker size 1
        // gives a 10% crit chance and a 2% chance that the hit is nulled.
        int critChance = defender.size * 5 / attacker.size;
        int armorVal = attacker.size * 5 / defender.size;

        // Armor only counts when the two sprites face different directions
        if (defender.facing != attacker.facing) {
            if (dmg > defender.armor)
                dmg = dmg * (100 - defender.armor * 50 / dmg) / 100;
            else
                dmg = dmg * (dmg * 50 / defender.armor) / 100;
        }
        if (dmg <= 0) dmg = 1;

        if (game.midlet.randomInt(100) < critChance) {
            wasCrit = true;
            if (defender == game.hero)
                game.onTrigger(9, defender, 0);
            if (attacker == game.hero)
                game.onTrigger(8, attacker, 0);
            dmg <<= 1;
        }
        if (game.midlet.randomInt(100) < armorVal)
            dmg = 0;

        defender.hpCurrent -= dmg;

        // Reuse existing damage display or create new
        if (defender.effectOver != null && defender.effectOver.offset == 1)
            ((Burst2) defender.effectOver).spokeSpan += dmg;
        else {
            defender.effectOver = new Burst2(game.midlet, true);
            defender.effectOver.setRate(50);
        }
        // Only the displayed number becomes -1; the HP loss above is already applied.
        if (armorVal > 100) dmg = -1;
        ((Burst2) defender.effectOver).configure(wasCrit, dmg, defender);

        if (defender.hpCurrent <= 0) {
            defender.moving = false;
            defender.onEvent(10, -1);
            if (defender != game.hero)
                game.onTrigger(2, defender, 0);
            return true;
        }
        return false;
    }

    // Fires the event of any of the three packed cells matching this position.
    public final void checkTrigger(int worldX, int worldY) {
        // Works in 32-pixel units. Each packed cell has X in the low byte and Y above it.
        int tileX = worldX >> 5;
        int tileY = worldY >> 5;
        for (int i = 0; i < 3; i++) {
            int packed = game.maze.spawns[i];
            if (tileX == (packed & 0xFF)
                && tileY == (packed >> 8)) {
                game.onTrigger(1, null, i);
                return;
            }
        }
    }

    // Check if a world pixel position is on a walkable maze passage tile
    public final boolean isWalkable(int worldX, int worldY) {
        // Index is tileX + tileY * 64 on a 64-tile-wide grid, since worldY & -64 equals tileY *
        // 64. Example: (130, 200) gives 2 + 192 = 194, tile (2, 3). A cell is walkable only when
        // both low bits are set.
        int cell = MazeGenerator.grid[(worldX >> 6) + (worldY & -64)];
        if ((cell & 0x3) == 0x3) return true;
        return false;
    }

    // Check if two sprites are within specific X/Y distances
    public final boolean isWithin(Sprite a, Sprite b, int xBound, int yBound) {
        if (Math.abs(a.worldX - b.worldX) < xBound && Math.abs(a.worldY - b.worldY) < yBound)
            return true;
        return false;
    }

    // Check if attacker lies in the target's facing direction.
    // Returns false if outside sightRange or if a wall blocks the line.
    public final boolean hasSight(Sprite attacker, Sprite target, int sightRange) {
        int dx = attacker.worldX - target.worldX;
        int dy = attacker.worldY - target.worldY;
        if (dx * dx + dy * dy > sightRange * sightRange) return false;

        switch (target.facing) {
            // Each case requires the attacker within a 90-degree cone about the facing axis. The
            // sprite with the smaller coordinate is passed first so the sweep steps forward.
            case 0: if (dx > 0 && dx > Math.abs(dy)) return clearHorizontal(target, attacker); break;
            case 1: if (dy > 0 && dy > Math.abs(dx)) return clearVertical(target, attacker); break;
            case 2: if (dx < 0 && -dx > Math.abs(dy)) return clearHorizontal(attacker, target); break;
            case 3: if (dy < 0 && -dy > Math.abs(dx)) return clearVertical(attacker, target); break;
        }
        return false;
    }

    // Sweep for walls along the X axis between a and b
    public final boolean clearHorizontal(Sprite a, Sprite b) {
        int sx = a.worldX; int sy = a.worldY;
        int dx = b.worldX - sx; int dy = b.worldY - sy;
        // Samples every 16 pixels from a toward b. The loop runs only when b lies to the right of
        // a.
        for (int x = 0; x < dx; x += 16) {
            if (!isWalkable(x + sx, x * dy / dx + sy)) return false;
        }
        return true;
    }

    // Sweep for walls along the Y axis between a and b
    public final boolean clearVertical(Sprite a, Sprite b) {
        int sx = a.worldX; int sy = a.worldY;
        int dx = b.worldX - sx; int dy = b.worldY - sy;
        for (int y = 0; y < dy; y += 16) {
            if (!isWalkable(y * dx / dy + sx, y + sy)) return false;
        }
        return true;
    }

    // Turns the sprite toward (targetX, targetY), picking randomly among the
    // directions that close the distance. A moving sprite already facing one
    // of them keeps its direction. With no direction left, it stops chasing.
    public final void steerToward(Sprite s, int targetX, int targetY) {
        int n = 0;
        if (targetX > s.worldX) {
            steerDirs[n++] = 0;
        }
        if (targetX < s.worldX) {
            steerDirs[n++] = 2;
        }
        if (targetY > s.worldY) {
            steerDirs[n++] = 1;
        }
        if (targetY < s.worldY) {
            steerDirs[n++] = 3;
        }
        if (n > 0) {
            // An idle sprite (state 0) picks any closing direction. A moving one keeps its heading
            // if that still closes the distance.
            if (s.state == 0) {
                s.onEvent(1, steerDirs[game.midlet.randomInt(n)]);
                return;
            }
            for (int i = 0; i < n; i++) {
                if (s.facing == steerDirs[i]) return;
            }
            s.onEvent(1, steerDirs[game.midlet.randomInt(n)]);
            return;
        }
        // n is zero only when the sprite stands exactly on the target point.
        s.inPlace = false;
    }

    // Like steerToward, but only offers directions on a single axis.
    public final void steerAxis(Sprite s, int targetX, int targetY) {
        int n = 0;
        // Offers the directions of the smaller gap. This lines the sprite up with the target on
        // the other axis, which canReach needs within 16 pixels.
        if (Math.abs(targetX - s.worldX) < Math.abs(targetY - s.worldY)) {
            if (targetX > s.worldX) {
                steerDirs[n++] = 0;
            }
            if (targetX < s.worldX) {
                steerDirs[n++] = 2;
            }
        } else {
            if (targetY > s.worldY) {
                steerDirs[n++] = 1;
            }
            if (targetY < s.worldY) {
                steerDirs[n++] = 3;
            }
        }
        if (n > 0) {
            if (s.state == 0) {
                s.onEvent(1, steerDirs[game.midlet.randomInt(n)]);
                return;
            }
            for (int i = 0; i < n; i++) {
                if (s.facing == steerDirs[i]) return;
            }
            s.onEvent(1, steerDirs[game.midlet.randomInt(n)]);
            return;
        }
        s.inPlace = false;
    }

    // Moves the sprite right next to the player on its facing axis, if that spot is walkable
    public final void snapBeside(Sprite player, Sprite s) {
        int gap = player.labelOffsetY + s.labelOffsetY;
        int x = s.worldX;
        int y = s.worldY;
        switch (s.facing) {
            // Places the sprite behind the player along its own facing, the two extents apart.
            // Nothing moves if that spot is a wall.
            case 0: x = player.worldX - gap; break;
            case 1: y = player.worldY - gap; break;
            case 2: x = player.worldX + gap; break;
            case 3: y = player.worldY + gap; break;
            default: break;
        }
        if (isWalkable(x, y)) {
            s.worldX = x;
            s.worldY = y;
        }
    }

    // AI step for one sprite: attack, chase, follow the player's trail or wander
    public final void updateAi(Sprite player, Sprite a) {
        if (a.kind == 99 || a.state > 5) return;

        // inPlace marks a chasing sprite. Checks run in priority order: melee, ranged shot, close
        // steering, trail, then sight.
        if (a.inPlace) {
            if (isTouching(a, player)) {
                switch (a.state) {
                    case 0: snapBeside(player, a); a.onEvent(2, -1); break;
                    case 1: a.moving = false; a.onEvent(0, -1); break;
                }
                return;
            }
            if (a.rangedDelay > 0 && canReach(a, player)) {
                switch (a.state) {
                    case 0: a.onEvent(3, -1); break;
                    case 1: a.moving = false; a.onEvent(0, -1); break;
                }
                return;
            }
            if (isWithin(player, a, 64, 64)) {
                if (a.rangedDelay > 0)
                    steerAxis(a, player.worldX, player.worldY);
                else
                    steerToward(a, player.worldX, player.worldY);
                return;
            }
            if (a.animTimer > 0) return;

            int tileX = a.worldX >> 6;
            int tileY = a.worldY >> 6;
            int key = tileX + (tileY << 8);

            // Starts at 1 because entry i - 1 is the tile the player entered right after this one,
            // and the sprite heads there. The Y direction wins over X when both differ.
            for (int i = 1; i < 10; i++) {
                if (recentTiles[i] != key) continue;
                int px = recentTiles[i - 1] & 0xFF;
                int py = recentTiles[i - 1] >> 8;
                int dir = -1;
                if (px > tileX) dir = 0;
                if (px < tileX) dir = 2;
                if (py > tileY) dir = 1;
                if (py < tileY) dir = 3;
                a.onEvent(1, dir);
                return;
            }
            if (hasSight(player, a, a.sightRange)) {
                a.onEvent(1, -1);
                return;
            }
            // With nothing left to follow, the sprite stops chasing.
            a.inPlace = false;
            return;
        }
        if (hasSight(player, a, a.sightRange)) {
            a.inPlace = true;
            a.moving = false;
            a.animTimer = 0;
            steerToward(a, player.worldX, player.worldY);
            return;
        }
        if (a.animTimer < 0) {
            switch (a.state) {
                // Turns to one of the other three directions, never the current one: facing 2
                // gives 3, 0 or 1.
                case 0: a.onEvent(1, (game.midlet.randomInt(3) + a.facing + 1) & 0x3); break;
                default: a.onEvent(0, -1); break;
            }
        }
    }

    // Try to strike the player if within melee reach.
    public final boolean tryInteract(Sprite a) {
        // Hero states 9 and up take no hit.
        if (game.hero.state >= 9) return false;
        int dx = a.worldX - game.hero.worldX;
        int dy = a.worldY - game.hero.worldY;
        // Melee reach is a circle of radius labelOffsetY around the sprite.
        if (dx * dx + dy * dy <= a.labelOffsetY * a.labelOffsetY) {
            resolveHit(game.hero, a);
            return true;
        }
        return false;
    }

    // Hits sprites in front of the given sprite. The player checks every
    // visible sprite; others only check the player. Returns true when a
    // non-player sprite scored a hit.
    public final boolean blockedBySprite(Sprite a) {
        int checkX = a.worldX;
        int checkY = a.worldY;

        switch (a.facing) {
            case 0: checkX += a.labelOffsetY; break;
            case 1: checkY += a.labelOffsetY; break;
            case 2: checkX -= a.labelOffsetY; break;
            case 3: checkY -= a.labelOffsetY; break;
        }

        int boxW = a.labelOffsetY;
        int boxH = a.labelOffsetY;
        switch (a.facing) {
            // The box reaches 32 pixels along the facing axis and the sprite's extent across it.
            case 0: case 2: boxW = 32; break;
            case 1: case 3: boxH = 32; break;
        }

        int end = 1;
        int start = 0;

        // Non-player sprites only test visibleSprites[0].
        if (a == game.hero) {
            start = 0;
            end = visibleCount;
        }
        for (int i = start; i < end; i++) {
            // Non-player sprites never hit while this flag is set
            if (a != game.hero && TOB3.cheatEnabled)
                break;
            if (visibleSprites[i] == a || visibleSprites[i].state >= 9) continue;

            if (       visibleSprites[i].worldX <= checkX + boxW
                    && visibleSprites[i].worldX + visibleSprites[i].labelOffsetY >= checkX
                    && visibleSprites[i].worldY <= checkY + boxH
                    && visibleSprites[i].worldY + visibleSprites[i].labelOffsetY >= checkY) {
                resolveHit(visibleSprites[i], a);
                visibleSprites[i].inPlace = true;
                // The player's attack halves after each target it hits, so later targets in the
                // same swing take less. Other sprites stop at their first hit.
                if (a.kind == 0)
                    a.attack /= 2;
                else
                    return true;
            }
        }
        if (a.kind == 0)
            ((HeroSprite)a).syncPosition();
        return false;
    }

    // Apply movement in the facing direction with sliding wall collision.
    // Non-player sprites that are not chasing move at half speed.
    // Returns true if the sprite was not stopped by a wall.
    public final boolean moveWithCollision(Sprite a) {
        int x = a.worldX;
        int y = a.worldY;
        boolean canMove = true;
        // Step size and wall probe distance
        int stepK = (a.inPlace || a.kind == 0) ? a.speedDiv : (a.speedDiv / 2);
        int probeL = stepK + a.labelOffsetY;
        switch (a.facing) {
            case 0: canMove = isWalkable(x + probeL, y); if (canMove) x += stepK; else x = (x & -64) + 64 - a.labelOffsetY; break;
            case 1: canMove = isWalkable(x, y + probeL); if (canMove) y += stepK; else y = (y & -64) + 64 - a.labelOffsetY; break;
            case 2: canMove = isWalkable(x - probeL, y); if (canMove) x -= stepK; else x = (x & -64) + a.labelOffsetY; break;
            case 3: canMove = isWalkable(x, y - probeL); if (canMove) y -= stepK; else y = (y & -64) + a.labelOffsetY; break;
        }

        // Player: sprites in front block the move; walls may fire a cell event
        if (a == game.hero) {
            if (canMove)
            {
                for (int i = 1; i < visibleCount; i++) {
                    if ((visibleSprites[i].state <= 5 || visibleSprites[i].state == 14)
                        && isTouching(a, visibleSprites[i]))
                    {
                        // A touched sprite with a positive pauseTimer is taken as that item
                        // instead of blocking. It switches to state 12 only if giveItem accepts
                        // it.
                        if (visibleSprites[i].pauseTimer > 0)
                        {
                            if (game.giveItem(visibleSprites[i].pauseTimer, 1))
                                visibleSprites[i].state = 12;
                        }
                        else
                        {
                            // Returns before the position is written, so the player stays put
                            // behind a solid sprite.
                            return false;
                        }
                    }
                }
            }
            else
            {
                // Bumped into wall — check for a cell event 32px ahead
                switch (a.facing) {
                    case 0: checkTrigger(a.worldX + 32, a.worldY); break;
                    case 1: checkTrigger(a.worldX, a.worldY + 32); break;
                    case 2: checkTrigger(a.worldX - 32, a.worldY); break;
                    case 3: checkTrigger(a.worldX, a.worldY - 32); break;
                }
            }
        }

        // Post-move wall collision — nudge position to avoid wall overlap
        if (a.facing != 0 && a.facing != 2) {
            // Moving vertically — check horizontal walls
            if (!isWalkable(x - a.labelOffsetY, y)) x = (x & -64) + a.labelOffsetY;
            if (!isWalkable(x + a.labelOffsetY, y)) x = (x & -64) + 64 - a.labelOffsetY;
        } else {
            // Moving horizontally — check vertical walls
            if (!isWalkable(x, y - a.labelOffsetY)) y = (y & -64) + a.labelOffsetY;
            if (!isWalkable(x, y + a.labelOffsetY)) y = (y & -64) + 64 - a.labelOffsetY;
        }

        // The perpendicular axis was clamped above so the sprite's extent does not overlap a side
        // wall.
        a.worldX = x;
        a.worldY = y;
        return canMove;
    }

    // Checks if the subject can reach the target by aiming in any of 4 directions.
    // On success the subject keeps the matching facing.
    public final boolean canReach(Sprite subject, Sprite target) {
        int prevFacing = subject.facing;
        for (subject.facing = 0; subject.facing < 4; subject.facing++) {
            // The target must lie within sightRange along the tested direction and under 16 pixels
            // off its axis.
            if (isInView(target, subject, subject.sightRange, 16)) {
                return true;
            }
        }
        subject.facing = prevFacing;
        return false;
    }

    // Check if two sprites' collision boxes overlap, projected ahead in the subject's facing direction.
    // Returns false immediately if the subject can't deal damage (attackDelay == 0).
    public final boolean isTouching(Sprite subject, Sprite target) {
        if (subject.attackDelay == 0) return false;

        // Start at the subject's position and shift forward by its extent
        int attackX = subject.worldX;
        int attackY = subject.worldY;
        int rx = subject.labelOffsetY;
        int ry = subject.labelOffsetY;

        // The test box is the subject's extent, shifted forward by that extent.
        switch (subject.facing) {
            case 0: attackX += subject.labelOffsetY; break;
            case 1: attackY += subject.labelOffsetY; break;
            case 2: attackX -= subject.labelOffsetY; break;
            case 3: attackY -= subject.labelOffsetY; break;
        }

        if (target.worldX <= attackX + rx && target.worldX + target.labelOffsetY >= attackX
            && target.worldY <= attackY + ry && target.worldY + target.labelOffsetY >= attackY)
            return true;

        return false;
    }

}
