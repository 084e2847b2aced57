/**
 * Holds one mission read from script 4: its type, rewards, title, up to three goal key/target
 * pairs, and progress for each goal. Type 1 counts sprites whose kind matches a goal through
 * onProgress; types 2 to 4 mirror inventory totals through onHit, with onRelease lowering progress
 * for types 2 and 3; type 5 completes when all three listed items are unlocked. checkComplete
 * records completion both in done and in game flag index + 100. Only index, progress and done are
 * saved, so load rebuilds everything else by running setup again.
 */
public final class Mission {

    public static final int MAX_TARGETS = 3;

    public int index;
    public String title;
    public int type;
    public int rewardScore;
    public int rewardEffect;
    public int rewardAmount;
    public int[] goalKeys   = new int[MAX_TARGETS];
    public int[] goalTargets = new int[MAX_TARGETS];
    public int[] progress  = new int[MAX_TARGETS];
    public boolean done;

    public int[] itemIds = new int[3];
    public String[] goalNames  = null;
    public String[] displayNames = null;

    public GameplayScreen game;

    public Mission(GameplayScreen g, int idx) {
        game = g;
        done = false;
        setup(idx);
    }

    public Mission(GameplayScreen g, RecordStream dis) {
        game = g;
        done = false;
        load(dis);
    }

    public final void save(RecordStream dos) {
        dos.writeInt(index);
        dos.writeInts(progress);
        dos.writeBoolean(done);
    }

    public final void load(RecordStream dis) {
        index = dis.readInt();
        // setup resets progress and may fill it from the inventory, so the saved progress and done
        // must be read after it to take effect.
        setup(index);
        dis.readInts(progress);
        done = dis.readBoolean();
    }

    public final void setup(int idx) {
        index = idx;
        TextLoader sc = new TextLoader();
        sc.loadScript(4, idx);

        // Type + rewards
        sc.readValues(0);
        type = sc.getValue(0);
        rewardScore  = sc.getValue(1);
        rewardEffect = sc.getValue(2);
        rewardAmount = sc.getValue(3);
        title = sc.readLine();

        // Goals
        sc.readValues(type == 1 ? 1 : 2);
        for (int i = 0; i < MAX_TARGETS; ++i) {
            goalKeys[i]    = sc.getValue(i * 2);
            goalTargets[i] = sc.getValue(i * 2 + 1);
            progress[i]  = 0;
        }

        // Extra item ids
        if (type == 3 || type == 5) {
            // The section number equals the type, 3 or 5.
            sc.readValues(type);
            for (int i = 0; i < 3; ++i) {
                itemIds[i] = sc.getValue(i);
            }
            // Item names for type 5
            if (type == 5) {
                goalNames   = new String[3];
                displayNames = new String[3];
                for (int i = 0; i < 3; ++i) {
                    // A missing section 20 + i leaves both names null for that slot; a name shows
                    // as --- until its item is unlocked.
                    if (sc.readValues(20 + i)) {
                        goalNames[i] = sc.readLine();
                        displayNames[i] = game.isUnlocked(itemIds[i])
                                ? goalNames[i] : "---";
                    }
                }
            }
        }

        // Pre-existing items count toward progress
        if (type != 1) {
            if (type == 4) {
                // Make sure the inventory holds the goal amounts
                for (int i = 0; i < MAX_TARGETS; ++i) {
                    if (game.inventory.sumCount(goalKeys[i]) >= goalTargets[i]) continue;
                    game.inventory.addAmount(goalKeys[i], goalTargets[i] - game.inventory.sumCount(goalKeys[i]));
                }
            }
            for (int i = 0; i < MAX_TARGETS; ++i) {
                // progress was just zeroed, so this skip applies only to targets of zero or less;
                // larger holdings are clamped, e.g. 7 held against a target of 5 gives 5.
                if (progress[i] >= goalTargets[i]) continue;
                progress[i] = game.inventory.sumCount(goalKeys[i]);
                if (progress[i] > goalTargets[i]) {
                    progress[i] = goalTargets[i];
                }
            }
            checkComplete();
        }
    }

    public final boolean checkComplete() {
        for (int i = 0; i < MAX_TARGETS; ++i) {
            // Type 5 ignores progress and checks only that each listed item is unlocked.
            if (type == 5) {
                if (!game.isUnlocked(itemIds[i])) return false;
            } else if (progress[i] < goalTargets[i]) {
                return false;
            }
        }
        game.setFlag(index + 100, true);
        done = true;
        return true;
    }

    public final void onProgress(Sprite s) {
        if (done) return;
        switch (type) {
        case 1:
            // Only the first unfinished goal matching the sprite's kind advances, and by one, so a
            // sprite matching two goals counts once.
            for (int i = 0; i < MAX_TARGETS; ++i) {
                if (s.kind != goalKeys[i]) continue;
                if (progress[i] < goalTargets[i]) {
                    ++progress[i];
                    game.topLog.addMessage(s.name + " "
                            + progress[i] + "/" + goalTargets[i]);
                    checkComplete();
                    break;
                }
            }
            break;
        default:
            break;
        }
    }

    public final void onItemPickup(LootTable loot) {
        switch (type) {
        case 3:
            // For type 3, loot whose id equals the first item id gains an entry built from all
            // three item ids.
            if (loot.id == itemIds[0]) {
                loot.addEntry(itemIds[0], itemIds[1], itemIds[2]);
            }
            break;
        default:
            break;
        }
    }

    public final void refreshNames() {
        if (type == 5) {
            for (int i = 0; i < 3; ++i) {
                displayNames[i] = game.isUnlocked(itemIds[i])
                        ? goalNames[i] : "---";
            }
            checkComplete();
            return;
        }
    }

    public final void onHit(int code) {
        if (done) return;
        // Only the low 12 bits name the goal key: code 0x3005 gives key 5.
        int key = code & 0xFFF;
        switch (type) {
        case 2:
        case 3:
        case 4:
            for (int i = 0; i < MAX_TARGETS; ++i) {
                if (key != goalKeys[i]) continue;
                if (progress[i] < goalTargets[i]) {
                    // Progress is copied from the inventory total rather than incremented, then
                    // clamped to the target.
                    progress[i] = game.inventory.sumCount(key);
                    if (progress[i] > goalTargets[i]) {
                        progress[i] = goalTargets[i];
                    }
                    if (game.topLog != null) {
                        game.topLog.addMessage(
                                Inventory.statName(key) + " "
                                + progress[i] + "/" + goalTargets[i]);
                    }
                    checkComplete();
                    break;
                }
            }
            break;
        default:
            break;
        }
    }

    public final void onRelease(int code) {
        int key = code & 0xFFF;
        switch (type) {
        case 2:
        case 3:
            for (int i = 0; i < MAX_TARGETS; ++i) {
                if (key != goalKeys[i]) continue;
                int actual = game.inventory.sumCount(key);
                // Progress drops to the current total only if items were lost, and doing so clears
                // both done and the completion flag; only the first goal with this key is checked.
                if (progress[i] > actual) {
                    progress[i] = actual;
                    game.setFlag(index + 100, false);
                    done = false;
                }
                break;
            }
            break;
        default:
            break;
        }
    }

    public final void applyReward() {
        index = -1;
        game.coins += rewardScore;
        if (rewardAmount > 0) {
            // Effects 200 to 202 also set spell level 0, 1 or 2 to 1 (201 sets spellLevels[1])
            // before the item is given.
            if (rewardEffect == 200 || rewardEffect == 201 || rewardEffect == 202) {
                game.spellLevels[rewardEffect % 200] = 1;
            }
            game.giveItem(rewardEffect, rewardAmount);
        }
        switch (type) {
        case 2:
        case 3:
        case 4:
            // Types 2 to 4 consume the collected goal items; types 1 and 5 take nothing.
            for (int i = 0; i < MAX_TARGETS; ++i) {
                game.takeItem(goalKeys[i], goalTargets[i]);
            }
            break;
        default:
            break;
        }
    }
}
