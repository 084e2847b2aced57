/**
 * Holds a weighted list of item ids for one sprite kind, filled from row id + 100 of a text table
 * or from a saved stream. applyDrop and rollDrop sum the weights, draw a random number, and take
 * the first entry whose running total reaches it. applyDrop also writes the chosen id and a tier
 * into the sprite and can remove ids 300..399 after they are picked. addEntry appends ids for the
 * matching table id, and saveState writes the arrays in the order loadState reads them.
 */
public final class LootTable {

    public int id; // loot table id
    public int[] ids; // weighted drop candidate item ids
    public int[] weights; // weight per drop candidate
    public TOB3 game;

    public LootTable(final TOB3 game, final int n) {
        this.ids = null;
        this.weights = null;
        this.game = game;
        this.bindId(n);
    }

    public LootTable(final TOB3 game, final RecordStream recordStream) {
        this.ids = null;
        this.weights = null;
        this.game = game;
        this.loadState(recordStream);
    }

    public final void saveState(final RecordStream recordStream) {
        recordStream.writeInt(this.id);
        recordStream.writeInt(this.ids.length);
        recordStream.writeInts(this.ids);
        recordStream.writeInts(this.weights);
    }

    public final void loadState(final RecordStream recordStream) {
        this.id = recordStream.readInt();
        final int count = recordStream.readInt();
        this.ids = new int[count];
        this.weights = new int[count];
        recordStream.readInts(this.ids);
        recordStream.readInts(this.weights);
    }

    public final void bindId(final int id) {
        this.id = id;
        // A negative id leaves ids and weights null.
        if (id < 0) {
            return;
        }
        this.game.textStore.loadScript(1, 0);
        this.game.textStore.firstOnly = true;
        if (this.game.textStore.readValues(this.id + 100)) {
            this.readEntries(this.game.textStore);
        }
        this.game.textStore.firstOnly = false;
    }

    public final void readEntries(final TextLoader textLoader) {
        int n;
        // Values come as id, weight pairs, and the first zero weight ends the list: 501, 10, 502,
        // 5, 0 gives two entries.
        for (n = 0; textLoader.getValue(n * 2 + 1) != 0; ++n) {
        }
        this.ids = new int[n];
        this.weights = new int[n];
        for (int i = 0; i < n; ++i) {
            this.ids[i] = textLoader.getValue(i * 2);
            this.weights[i] = textLoader.getValue(i * 2 + 1);
        }
    }

    public final void addEntry(final int n, final int n2, final int n3) {
        // Nothing happens for another table id, or for an id already listed.
        if (this.id != n) {
            return;
        }
        for (int i = 0; i < this.ids.length; ++i) {
            if (n2 == this.ids[i]) {
                return;
            }
        }
        final int[] ids = new int[this.ids.length + 1];
        final int[] weights = new int[this.weights.length + 1];
        System.arraycopy(this.ids, 0, ids, 0, this.ids.length);
        System.arraycopy(this.weights, 0, weights, 0, this.weights.length);
        ids[this.ids.length] = n2;
        weights[this.weights.length] = n3;
        this.ids = ids;
        this.weights = weights;
    }

    public final void applyDrop(final Sprite sprite) {
        if (sprite.kind != this.id) {
            return;
        }
        int n = 0;
        for (int i = 0; i < this.ids.length; ++i) {
            n += this.weights[i];
        }
        final int randomInt = this.game.randomInt(n);
        int n2 = 0;
        for (int j = 0; j < this.ids.length; ++j) {
            // Running totals decide the pick: weights 70, 25 and 5 give bounds 70, 95 and 100, and
            // the first bound not below the draw wins.
            if (randomInt <= (n2 += this.weights[j])) {
                sprite.pauseTimer = this.ids[j];
                // This is the entry's share of the total in percent. A share of 25 of 100 leaves
                // tier 0, while 5 of 100 passes both checks and gives tier 2.
                final int n3 = 100 * this.weights[j] / n;
                sprite.imageIndex = 0;
                if (n3 <= 20) {
                    ++sprite.imageIndex;
                }
                if (n3 <= 5) {
                    ++sprite.imageIndex;
                }
                if (this.ids[j] >= 506) {
                    sprite.imageIndex = 2;
                }
                // items 300..399 drop only once
                if (this.ids[j] >= 300 && this.ids[j] < 400) {
                    // Zeroing both the id and the weight takes the entry out of later sums without
                    // shrinking the arrays.
                    this.weights[j] = 0;
                    this.ids[j] = 0;
                    sprite.imageIndex = 2;
                }
                return;
            }
        }
    }

    /**
     * Makes the same weighted pick as applyDrop but changes nothing, and returns 0 when no entry
     * is chosen.
     */
    public final int rollDrop() {
        int n = 0;
        for (int i = 0; i < this.ids.length; ++i) {
            n += this.weights[i];
        }
        final int randomInt = this.game.randomInt(n);
        int n2 = 0;
        for (int j = 0; j < this.ids.length; ++j) {
            if (randomInt <= (n2 += this.weights[j])) {
                return this.ids[j];
            }
        }
        return 0;
    }
}
